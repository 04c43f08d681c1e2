/*
 * Stops the price watcher service on a broadcast with the stop action and ignores other actions; a
 * null action fails the literal's equals and is ignored too.
 */
package net.lantalix.priceeye.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StopReceiver extends BroadcastReceiver {
    final PriceWatcher service;

    StopReceiver(PriceWatcher pws) {
        super();
        service = pws;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("aciton_stop_all_internet".equals(intent.getAction())) {
            service.stopSelf();
        }
    }

}
