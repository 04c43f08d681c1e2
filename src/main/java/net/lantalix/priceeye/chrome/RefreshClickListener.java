/*
 * Click handler for the spinning refresh action view: each tap starts another price check for the
 * fragment's watchId through PriceWatchesService, using the application context.
 */
package net.lantalix.priceeye.chrome;

import android.view.View;

import net.lantalix.priceeye.lib.PriceWatchesService;

class RefreshClickListener implements View.OnClickListener {

    final PriceWatchDetailFragment fragment;

    RefreshClickListener(PriceWatchDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        PriceWatchesService.startPriceWatcherForWatch(fragment.getActivity().getApplicationContext(), fragment.watchId);
    }
}
