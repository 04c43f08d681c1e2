package net.lantalix.priceeye.lib;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * A watch's alarm: checks it with PriceWatcher's command 0 under a wake lock, which PriceWatcher
 * releases through completeWakefulIntent.
 */
public class AlarmReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent check = new Intent(context, PriceWatcher.class);
		check.putExtra("service_command", 0);
		check.putExtra("pricewatch_id", intent.getLongExtra("pricewatch_id", -1));
		startWakefulService(context, check);
	}
}
