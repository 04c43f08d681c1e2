package net.lantalix.priceeye.chrome;

/**
 * When onRemoved() is called, the fragment forgets its discard dialog and resets the count.
 */
class DismissListener implements de.keyboardsurfer.android.widget.crouton.LifecycleCallback {
	final PriceWatchListFragment fragment;
	DismissListener(PriceWatchListFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void onDisplayed() {

	}

	@Override
	public void onRemoved() {
		fragment.discardDialog = null;
		fragment.discardCount = 0;

	}
}
