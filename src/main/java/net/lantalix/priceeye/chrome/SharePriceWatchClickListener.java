/*
 * Click handler for the detail screen's rescan button. It sends an ACTION_SEND intent aimed at
 * PriceEyePicker, carrying the watch URL as EXTRA_TEXT and its row id as "pricewatch_id". It reads
 * fragment.priceWatch at click time, so that field must be set by then.
 */
package net.lantalix.priceeye.chrome;

import android.content.Intent;
import android.view.View;

import net.lantalix.priceeye.PriceEyePicker;

class SharePriceWatchClickListener implements View.OnClickListener {


    final PriceWatchDetailFragment fragment;

    SharePriceWatchClickListener(PriceWatchDetailFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Intent sharePriceWatchIntent = new Intent(Intent.ACTION_SEND, null, fragment.getActivity().getApplicationContext(), PriceEyePicker.class);
        sharePriceWatchIntent.putExtra(Intent.EXTRA_TEXT, fragment.priceWatch.url);
        sharePriceWatchIntent.putExtra("pricewatch_id", fragment.priceWatch.rowId);
        fragment.getActivity().startActivity(sharePriceWatchIntent);
    }
}
