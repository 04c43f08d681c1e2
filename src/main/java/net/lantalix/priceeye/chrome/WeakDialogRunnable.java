package net.lantalix.priceeye.chrome;

import android.app.Activity;

import java.lang.ref.WeakReference;

import net.lantalix.priceeye.lib.PriceWatchesService;

/**
 * Deferred step that deletes the discarded watches and hides the discard crouton. Both are held
 * weakly, so a posted runnable keeps neither alive.
 */
class WeakDialogRunnable implements Runnable {

	WeakReference<de.keyboardsurfer.android.widget.crouton.Crouton> croutonRef;
	WeakReference<Activity> activityRef;

	public WeakDialogRunnable(final de.keyboardsurfer.android.widget.crouton.Crouton dlg, final Activity activity) {
		croutonRef = new WeakReference<de.keyboardsurfer.android.widget.crouton.Crouton>(dlg);
		activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void run() {
		final Activity fragAct = activityRef.get();
		if(fragAct!=null){
			// Deletion is skipped if the activity has been collected.
			PriceWatchesService.deleteDiscarded(fragAct);
		}

		final de.keyboardsurfer.android.widget.crouton.Crouton dlg = croutonRef.get();
		// The crouton is hidden only if it still exists; deletion does not depend on it.
		if (dlg != null) {
			dlg.hide();
		}

	}
}
