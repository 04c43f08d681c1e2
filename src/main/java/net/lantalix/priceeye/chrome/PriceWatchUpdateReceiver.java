package net.lantalix.priceeye.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Only refreshes the options menu, so the refresh icon follows the service's state.
 */
class PriceWatchUpdateReceiver extends BroadcastReceiver {

    final PriceWatchDetailFragment fragment;

    PriceWatchUpdateReceiver(PriceWatchDetailFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        boolean bPriceWatchReceived;
        boolean bPriceWatchesReceived;
        String action;

        action = intent.getAction();
        // A missing "pricewatch_id" extra reads as -1. An "all stopped" broadcast applies to every
        // watch regardless of id.
        if (action != null && action.equals("receivebcastpricewatcher"))
        {

            // try to get the key indicating that our price watch was updated
            bPriceWatchReceived = intent.getBooleanExtra("pricewatchupdated", false) &&
                    intent.getLongExtra("pricewatch_id", -1) == fragment.watchId;

            // try to get the key indicating that all price watches were stopped.
            bPriceWatchesReceived = intent.getBooleanExtra("pricewatchstoppedall", false);

            if (bPriceWatchReceived || bPriceWatchesReceived)
            {
                // refresh the options menu
                fragment.getActivity().supportInvalidateOptionsMenu();
            }
        }
    }
}
