package net.lantalix.priceeye.chrome;

/**
 * When b() is called, the fragment forgets its discard dialog and resets the count.
 */
class DismissListener implements a.a.a.a.a.e {
	final PriceWatchListFragment fragment;
	DismissListener(PriceWatchListFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void a() {

	}

	@Override
	public void b() {
		fragment.discardDialog = null;
		fragment.discardCount = 0;

	}
}
