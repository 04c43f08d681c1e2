package net.lantalix.priceeye.chrome;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A check of some watch started, ended or was stopped: the rows are bound again, so each one
 * follows its "refreshing"+id preference.
 */
class WatchListUpdateReceiver extends BroadcastReceiver {

	final PriceWatchListFragment fragment;

	WatchListUpdateReceiver(PriceWatchListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		fragment.cursorAdapter.notifyDataSetChanged();
	}
}
