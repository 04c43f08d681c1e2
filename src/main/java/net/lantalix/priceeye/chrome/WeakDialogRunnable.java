package net.lantalix.priceeye.chrome;

import android.app.Activity;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.lib.PriceWatchesService;

/**
 * Both references are weak, so a delayed post keeps neither the dialog nor the activity alive.
 */
class WeakDialogRunnable implements Runnable {

	WeakReference<a.a.a.a.a.c> contextRef;
	WeakReference<Activity> activityRef;

	public WeakDialogRunnable(final a.a.a.a.a.c dlg, final Activity activity) {
		contextRef = new WeakReference<a.a.a.a.a.c>(dlg);
		activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void run() {
		// Deletion is skipped if the activity is gone; the dialog is still handled afterwards.
		final Activity fragAct = activityRef.get();
		if(fragAct!=null){
			PriceWatchesService.deleteDiscarded(fragAct);
		}

		final a.a.a.a.a.c dlg = contextRef.get();
		if (dlg != null) {
			dlg.d();
		}

	}
}
