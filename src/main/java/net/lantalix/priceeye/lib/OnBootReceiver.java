package net.lantalix.priceeye.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Enabled only while checks are on (PriceEye and the settings switch it), so after a boot it arms
 * the alarms.
 */
public class OnBootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AlarmService.startAlarms(context);
	}
}
