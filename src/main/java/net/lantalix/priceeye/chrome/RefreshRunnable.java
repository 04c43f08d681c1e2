package net.lantalix.priceeye.chrome;

import net.lantalix.priceeye.lib.PriceWatchesService;

/**
 * Runnable that asks PriceWatchesService to refresh all watches, using the application context.
 */
class RefreshRunnable implements Runnable {

	final PriceWatchListFragment fragment;
	RefreshRunnable(PriceWatchListFragment fragment){
		this.fragment = fragment;
	}
	@Override
	public void run() {
		PriceWatchesService.refresh(fragment.getActivity().getApplicationContext());
	}

}
