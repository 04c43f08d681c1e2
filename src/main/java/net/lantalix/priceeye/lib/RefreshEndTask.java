/*
 * Runs on a background thread that RefreshScheduler starts when a watch stops refreshing. It
 * deletes the refreshing<id> preference written by RefreshStartTask, then broadcasts
 * pricewatchupdated so listeners see the cleared state.
 */
package net.lantalix.priceeye.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class RefreshEndTask implements Runnable {
	final RefreshScheduler scheduler;
	private final Long watchId;

	RefreshEndTask(RefreshScheduler scheduler, Long watchId) {
		this.scheduler = scheduler;
		this.watchId = watchId;
	}

	@Override
	public void run() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(scheduler.watcher
						.getApplicationContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.remove("refreshing" + this.watchId.toString());
		// apply exists only from Gingerbread on, so older releases fall back to the synchronous
		// commit.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			prefEditor.commit();
		} else {
			prefEditor.apply();
		}
		scheduler.watcher.broadcastPriceWatch("pricewatchupdated", this.watchId);
	}

}
