/*
 * Background queue for price-history rows, handled one intent at a time on the IntentService
 * worker thread. enqueueHistory packs a check result into an intent with command 101, and
 * onHandleIntent sends 101 to saveHistory and 104 to deleteHistoryEntry. saveHistory inserts the
 * row, or overwrites the newest error row when error compacting is on. It then re-queries that
 * watch's history and calls trimHistory once the row count exceeds the configured length.
 * trimHistory removes either a run of repeated prices or the oldest row.
 */
package net.lantalix.priceeye.lib;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.providers.PriceHistoryUris;

public class PriceHistoryService extends IntentService {
	public PriceHistoryService(){ //REQUIRED default constructor
		this("PriceHistoryService");
	}
	
	public PriceHistoryService(String name) {
		super(name);
	}
	
	public static void enqueueHistory(long pricewatchid, double price, long time, int status, Context context){
		ContentValues vals = new ContentValues();
		// Requests with a negative watch id, a zero time or a negative status are dropped without
		// starting the service.
		if (pricewatchid >= 0 && time != 0 && status >= 0){
			Intent updatePricesIntent = new Intent(Intent.ACTION_SYNC, null, context, PriceHistoryService.class);
			vals.put("pricewatchid", pricewatchid);
			vals.put("price", price);
			vals.put("time", time);
			vals.put("status", status);
			updatePricesIntent.putExtra("service_command", 101);
			updatePricesIntent.putExtra("content_values", vals);
			context.startService(updatePricesIntent);		
		}
	}
	
	private void deleteHistoryEntry(Intent intent){
		long id = intent.getLongExtra("pricehistory_id", -1);
		if (id > -1){
			Uri pw = PriceHistoryUris.CONTENT_URI;
			getContentResolver().delete(ContentUris.withAppendedId(pw, id), null, null);
		}
	}
	
	private void trimHistory(Cursor cursor, int historySize){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		boolean reduce = pref.getBoolean(getString(R.string.pref_key_compacthistory), false);
		// The duplicate scan covers about three quarters of the allowed length; for example, a
		// length of 200 gives a target of 150.
		int targetHistorySize = Math.round((float)(historySize * .75));
		
		int count = 0;
		double latestPrice = 0;
		long id = 0;
		ArrayList<Long> duplicates = new ArrayList<Long>();
		
		boolean deleteOld = false;
		
		if (reduce && cursor.moveToFirst()){
			do {	
				deleteOld = false;
				// Each row is compared with the previous row's price, and a match records the
				// previous row's id. For prices p,p,p,q in rows A,B,C,D, ids A and B are
				// collected; A is removed from the list and B is deleted, so the first and last
				// rows of the run remain.
				if (cursor.getDouble(cursor.getColumnIndex("price")) == latestPrice){
					duplicates.add(id);
				} else if (duplicates.size() > 0){
					// keep the first entry of a run of equal prices, drop the rest
					duplicates.remove(0);
					for (long did : duplicates){
						getBaseContext().getContentResolver().delete(ContentUris.withAppendedId(PriceHistoryUris.CONTENT_URI, did), null, null);
						deleteOld = true;
					}
					duplicates.clear();
				}
				id = cursor.getLong(cursor.getColumnIndex("_id"));
				latestPrice = cursor.getDouble(cursor.getColumnIndex("price"));
				count++;
			} while (cursor.moveToNext() && count <= targetHistorySize && !deleteOld);
		}
		
		// When nothing was deleted (compaction off or no run found), the first row is removed
		// instead; because the cursor is sorted by time ascending, this is the oldest row.
		if (!deleteOld){
			cursor.moveToFirst();
			Long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			getBaseContext().getContentResolver().delete(ContentUris.withAppendedId(PriceHistoryUris.CONTENT_URI, itemId), null, null);
		}
	}
	
	private void saveHistory(Intent intent){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		boolean skipError = pref.getBoolean(getString(R.string.pref_key_compacterrors), false);
		// The configured history length defaults to 200 rows per watch.
		int historySize = pref.getInt(getString(R.string.pref_key_historylength), 200);
		
		ContentValues values = intent.getParcelableExtra("content_values");
		// The filter limits every query to the one watch. content_values must carry pricewatchid;
		// enqueueHistory always puts it.
		String where = "pricewatchid" + "=" + values.getAsLong("pricewatchid").longValue();
		Long newItemId = null;
		boolean updated = false;
		
		long lastStatus = values.getAsInteger("status");
		// Only non-zero statuses are candidates for compaction.
		if (skipError && lastStatus != 0)
		{
			Cursor cursor = getBaseContext().getContentResolver().query(PriceHistoryUris.CONTENT_URI, null, where, null, "pricewatchid, time ASC");
				
			if (cursor.moveToLast())
			{
				// The newest stored row is overwritten only when it and the row before it both
				// have non-zero statuses, so a streak of errors keeps its first row plus one
				// updated latest row.
				if (cursor.getInt(cursor.getColumnIndex("status")) != 0)
				{
					newItemId = cursor.getLong(cursor.getColumnIndex("_id"));
					
					// two errors in a row: overwrite the latest one instead of adding another
					if (cursor.moveToPrevious() && cursor.getInt(cursor.getColumnIndex("status")) != 0)
					{
						getBaseContext().getContentResolver().update(ContentUris.withAppendedId(PriceHistoryUris.CONTENT_URI, newItemId), values, null, null);
						updated = true;
					}
				}
			}

			if (cursor != null){
				cursor.close();
			}
		}
		
		// Successes, and errors that were not merged into an existing row, are appended as new
		// rows.
		if (lastStatus == 0 || !updated)
		{
			getBaseContext().getContentResolver().insert(PriceHistoryUris.CONTENT_URI, values);
		}
		
		// Re-querying after the write makes the count include the row just inserted.
		Cursor cursor = getBaseContext().getContentResolver().query(PriceHistoryUris.CONTENT_URI, null, where, null, "pricewatchid, time ASC");
		if (cursor.getCount() > historySize){
			trimHistory(cursor, historySize);
		}
		
		if (cursor != null){
			cursor.close();
		}
	}
	

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing command defaults to 100, which matches no case, so the intent is ignored.
		int command = intent.getIntExtra("service_command", 100);
			
		switch (command){
		case 101:
			saveHistory(intent);
		break;
		case 104:
			deleteHistoryEntry(intent);
		break;
		}
	}
}
