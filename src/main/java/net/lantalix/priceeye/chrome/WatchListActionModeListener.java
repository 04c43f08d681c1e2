/*
 * Drives the list's multi-select action mode. It inflates the discard menu, keeps the title
 * showing how many rows are checked, and on discard passes each checked row's id and creation date
 * to PriceWatchesService.discard. Afterwards it reports the count to the fragment and closes the
 * mode.
 */
package net.lantalix.priceeye.chrome;

import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AbsListView;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.lib.PriceWatchesService;

class WatchListActionModeListener implements AbsListView.MultiChoiceModeListener {
	final PriceWatchListFragment fragment;

	WatchListActionModeListener(PriceWatchListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode,
			MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_content_discard:
			SparseBooleanArray selPositions = fragment.listView
					.getCheckedItemPositions();
			Cursor c = null;
			long id = -1, createDate = -1;
			// getCheckedItemPositions can hold false entries for rows that were unchecked, so each
			// value is tested before its position is used.
			for (int iIndex = 0; iIndex < selPositions.size(); iIndex++) {
				if (selPositions.valueAt(iIndex)) {
					// The adapter item at a checked position is read as a Cursor for that row.
					c = (Cursor) fragment.getAdapter().getItem(
							selPositions.keyAt(iIndex));

					if (c != null) {
						id = c.getLong(c.getColumnIndex("_id"));
						createDate = c
								.getLong(c
										.getColumnIndex("creationdate"));
						PriceWatchesService.discard(id, createDate, fragment.getActivity());
					}
				}
			}
			// The checked count is read before mode.finish(), because finishing the mode clears
			// the list's checked state.
			fragment.onWatchesDiscarded(fragment.listView.getCheckedItemCount());
			mode.finish();

			return true;
		default:
			return false;

		}
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode,
			Menu menu) {
		mode.getMenuInflater().inflate(
				R.menu.price_watch_list_actionmode, menu);
		return true;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {

	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode,
			int position, long id, boolean checked) {
		// With three rows checked, the title is the selected_pricewatches plural for quantity 3.
		mode.setTitle(fragment
				.getActivity()
				.getResources()
				.getQuantityString(
						R.plurals.selected_pricewatches,
						fragment.listView.getCheckedItemCount(),
						fragment.listView.getCheckedItemCount()));

	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode,
			Menu menu) {
		// Returning false means the menu is left as onCreateActionMode built it.
		return false;
	}
}
