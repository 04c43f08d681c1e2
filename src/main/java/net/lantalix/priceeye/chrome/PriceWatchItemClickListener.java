/*
 * Turns a tap on a watch row into a Bundle holding the row id under "pricewatch_id".
 */
package net.lantalix.priceeye.chrome;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

class PriceWatchItemClickListener implements AdapterView.OnItemClickListener {

	final PriceWatchListFragment fragment;

	PriceWatchItemClickListener(PriceWatchListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView adapter, View listItem, int pos, long id) {
		Bundle args = new Bundle();
		args.putLong("pricewatch_id", id);
		// With no callback set, the tap is ignored.
		if (fragment.callback != null) {
			fragment.callback.handleBundle(args);
		}

	}
}
