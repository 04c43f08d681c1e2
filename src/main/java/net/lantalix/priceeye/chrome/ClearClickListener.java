package net.lantalix.priceeye.chrome;

import android.os.Handler;
import android.view.View;

import net.lantalix.priceeye.lib.PriceWatchesService;

/**
 * Click handler that undoes a pending discard of watches: it hides the discard dialog, cancels the
 * deferred deletion and restores the discarded watches.
 */
class ClearClickListener implements View.OnClickListener {
	final PriceWatchListFragment fragment;
	ClearClickListener(PriceWatchListFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void onClick(View v) {
		fragment.discardDialog.hide();
		fragment.discardDialog = null;
		if (fragment.pendingDiscard != null) {

			// The pending discard was posted to the decor view's handler, so it must be removed
			// from that same handler, or the deletion would still run after the restore.
			Handler pendingHandler = fragment.getActivity().getWindow()
					.getDecorView().getHandler();
			pendingHandler.removeCallbacks(fragment.pendingDiscard);
		}
		PriceWatchesService.restoreDiscarded(fragment.getActivity());

		// Resetting the count lets the next discard start from zero.
		fragment.discardCount = 0;

	}
}
