/*
 * Turns the boot receiver component on or off and keeps the alarms in step with it. When
 * disabling, it also sends a local broadcast with action "aciton_stop_all_internet". The settings
 * fragment creates one per change to the price-watch or low-power preferences.
 */
package net.lantalix.priceeye.chrome;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.lib.AlarmService;
import net.lantalix.priceeye.lib.OnBootReceiver;

class ComponentToggleThread extends Thread {
	/**
	 * Weak, so a queued toggle does not keep the activity alive; if it has been collected, run
	 * does nothing.
	 */
	private WeakReference<Context> contextRef;
	private boolean enabled;

	ComponentToggleThread(boolean enabled, android.support.v4.app.FragmentActivity context) {
		contextRef = new WeakReference<Context>(context);
		this.enabled = enabled;
	}

	@Override
	public void run() {
		int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		Context context = contextRef.get();

		if (context != null) {
			ComponentName receiver = new ComponentName(context,
					OnBootReceiver.class);
			PackageManager pm = context.getPackageManager();

			// DONT_KILL_APP keeps the app's process running while the component state changes.
			pm.setComponentEnabledSetting(receiver, newState,
					PackageManager.DONT_KILL_APP);

			if (enabled) {
				AlarmService.startAlarms(context);
			} else {
				AlarmService.cancelAlarms(context);
				Intent stopAllWEBIntent = new Intent(
						"aciton_stop_all_internet");
				android.support.v4.content.LocalBroadcastManager.getInstance(context)
						.sendBroadcast(stopAllWEBIntent);
			}
		}

	}
}
