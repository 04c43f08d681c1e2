/*
 * Reads every "_id" from the adapter's cursor and asks PriceWatchesService to refresh those
 * watches.
 */
package net.lantalix.priceeye.chrome;

import android.database.Cursor;

import net.lantalix.priceeye.lib.PriceWatchesService;

class WatchIdsRunnable implements Runnable {
	final PriceWatchListFragment fragment;
	WatchIdsRunnable(PriceWatchListFragment frag){
		this.fragment = frag;
		// The cursor is taken when the runnable is built, so a cursor swapped into the adapter
		// later is not seen by run.
		c = frag.cursorAdapter.getCursor();
	}
	private final Cursor c;
	@Override
	public void run() {
		long arIds[] = new long[c.getCount()];
		int index = 0;
		// An empty cursor fails moveToFirst, so no refresh is requested. Rows with ids "4", "7"
		// and "9" give the array [4, 7, 9].
		if (c.moveToFirst()) {
			String id;
			do {
				id = c.getString(c
						.getColumnIndex("_id"));
				try {
					arIds[index] = Long.parseLong(id);
					index++;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			} while (c.moveToNext());
			PriceWatchesService.refresh(arIds, fragment.getActivity().getApplicationContext());
		}

	}

}
