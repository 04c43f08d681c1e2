/*
 * Run on a background thread by RefreshScheduler.cancelAll. It clears every preference whose key
 * starts with refreshing, which covers all markers RefreshStartTask writes, then broadcasts
 * pricewatchstoppedall with -1 because no single watch applies.
 */
package net.lantalix.priceeye.lib;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

class StopAllRefreshTask implements Runnable {

		final RefreshScheduler scheduler;

		StopAllRefreshTask(RefreshScheduler scheduler) {
			this.scheduler = scheduler;
		}

		@Override
		public void run() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(scheduler.watcher.getApplicationContext());
			Map<String, ?> prefMap = prefs.getAll();
			SharedPreferences.Editor prefEditor = prefs.edit();
			// Iterates the snapshot from getAll while the editor gathers removals, so all keys go
			// out in one write.
			for (Map.Entry<String, ?> entry : prefMap.entrySet()) {
				if(entry.getKey().startsWith("refreshing")){
					prefEditor.remove(entry.getKey());
				}
			}
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) {
				prefEditor.commit();
			} else {
				prefEditor.apply();
			}
			this.scheduler.watcher.broadcastPriceWatch("pricewatchstoppedall", -1L);
		}
		
	}
