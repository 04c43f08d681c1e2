/*
 * Run on a background thread by RefreshScheduler.startRefresh. It stores the watch id under the
 * key refreshing<id> and broadcasts pricewatchupdated; RefreshEndTask and StopAllRefreshTask
 * remove that key again.
 */
package net.lantalix.priceeye.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class RefreshStartTask implements Runnable {
	final RefreshScheduler scheduler;
	private final Long watchId;

	RefreshStartTask(RefreshScheduler scheduler, Long watchId) {
		this.scheduler = scheduler;
		this.watchId = watchId;
	}

	@Override
	public void run() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(scheduler.watcher
						.getApplicationContext());
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putLong("refreshing" + watchId.toString(), watchId);
		// apply exists only from Gingerbread on; older releases use the synchronous commit.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
			prefEditor.commit();
		} else {
			prefEditor.apply();
		}
		scheduler.watcher.broadcastPriceWatch("pricewatchupdated", this.watchId);
	}

}
