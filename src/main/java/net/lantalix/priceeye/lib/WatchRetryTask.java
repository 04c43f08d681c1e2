/*
 * When run, and only if the watch, context and PriceCheckTask are all still reachable through
 * their weak references, it records check status 5 for the watch via PriceWatchesService and
 * cancels the task; otherwise it does nothing.
 */
package net.lantalix.priceeye.lib;

import android.content.Context;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.obj.PriceWatch;

class WatchRetryTask implements Runnable {
	WeakReference<PriceWatch> watchRef;
	WeakReference<Context> contextRef;
	WeakReference<PriceCheckTask> taskRef;

	WatchRetryTask(PriceWatch watch, Context context, PriceCheckTask task) {
		this.watchRef = new WeakReference<PriceWatch>(watch);
		this.contextRef = new WeakReference<Context>(context);
		this.taskRef = new WeakReference<PriceCheckTask>(task);
	}

	@Override
	public void run() {
		Context context = this.contextRef.get();
		PriceWatch watch = this.watchRef.get();
		PriceCheckTask task = this.taskRef.get();
		if (context != null && watch != null && task != null) {
			PriceWatchesService.recordCheckStatus(watch, 5, context);
			task.cancel(true);
		}
	}
}
