/*
 * Starts a price check for one watch when its row's refresh area is tapped, using the application
 * context reached from the tapped view; the adapter reference is never read.
 */
package net.lantalix.priceeye.lib;

import android.content.Context;
import android.view.View;

class RefreshClickListener implements View.OnClickListener {
    final PriceWatchAdapter adapter;
    private long watchId;

    public RefreshClickListener(PriceWatchAdapter parent, long watchId) {
        this.adapter = parent;
        this.watchId = watchId;
    }

    @Override
    public void onClick(View v) {
        Context context = v.getContext();
        PriceWatchesService.startPriceWatcherForWatch(context
                .getApplicationContext(), watchId);
    }
}
