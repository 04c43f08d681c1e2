package net.lantalix.priceeye.chrome;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Run when Wi-Fi only is switched on: off Wi-Fi, the checks that are running are stopped.
 */
class WifiOnlyTask implements Runnable {

	final FragmentActivity activity;

	WifiOnlyTask(FragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// No network at all counts as not on Wi-Fi.
		if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
			// Stops every running check: PriceWatcher's StopReceiver listens for this action.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("aciton_stop_all_internet"));
		}
	}
}
