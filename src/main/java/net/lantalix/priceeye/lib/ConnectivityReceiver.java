package net.lantalix.priceeye.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import net.lantalix.priceeye.R;

/**
 * A usable connection arms the alarms; losing it stops the running checks through StopReceiver.
 * With Wi-Fi only set, a connection other than Wi-Fi counts as none.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm.getActiveNetworkInfo();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		boolean wifiOnly = pref.getBoolean(context.getString(R.string.pref_key_wifi_only), false);

		if (active != null && active.isConnected()
				&& (!wifiOnly || active.getType() == ConnectivityManager.TYPE_WIFI)){
			if (AlarmService.alarmsWanted(context)){
				AlarmService.startAlarms(context);
			}
		} else {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("aciton_stop_all_internet"));
		}
	}
}
