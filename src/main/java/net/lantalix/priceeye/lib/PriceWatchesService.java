/*
 * Queues watch changes and check results onto the service's worker thread, which handles one
 * intent at a time: the static helpers pack a command number and its extras into an Intent, and
 * onHandleIntent reads them back and acts through the content resolver. Create and update answer
 * with a local broadcast of a result code and a success flag. Create, restore and rechecking
 * updates re-arm alarms through AlarmService when alarmsWanted allows, while delete and discard
 * cancel the watch's alarm. Recorded statuses and prices also go to PriceHistoryService, and a
 * changed price may post a notification. The refresh helpers instead send command 2 to
 * PriceWatcher with the ids to check.
 */
package net.lantalix.priceeye.lib;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

import net.lantalix.priceeye.PriceEye;
import net.lantalix.priceeye.R;
import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceEyeSchema;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * Saves, changes, deletes and records the checks of watches through the two providers. The static
 * methods queue a command: 1 create, 2 update, 3 update and recheck, 4 delete, 5 discard, 6
 * restore discarded, 7 delete discarded, 8 record a status, 9 record a price, 10 refresh all.
 */
public class PriceWatchesService extends IntentService {
	/**
	 * IntentService passes this name on to its worker thread.
	 */
	public PriceWatchesService(){ //REQUIRED default constructor
		super("PriceWatchesService");
	}

	/**
	 * The command number always travels under service_command; onHandleIntent reads it with
	 * default 0, which matches no case.
	 */
	private static Intent command(Context context, Class<?> service, int command){
		return new Intent(context, service).putExtra("service_command", command);
	}

	public static void createPriceWatch(PriceWatch watch, Context context){
		context.startService(command(context, PriceWatchesService.class, 1)
				.putExtra("content_values", watch.toContentValues()));
	}

	public static void updatePriceWatch(long id, ContentValues values, Context context){
		context.startService(command(context, PriceWatchesService.class, 2)
				.putExtra("pricewatch_id", id).putExtra("content_values", values));
	}

	public static void updatePriceWatchAndRecheck(long id, ContentValues values, Context context){
		context.startService(command(context, PriceWatchesService.class, 3)
				.putExtra("pricewatch_id", id).putExtra("content_values", values));
	}

	public static void deletePriceWatch(long rowId, long creationDate, Context context){
		context.startService(command(context, PriceWatchesService.class, 4)
				.putExtra("pricewatch_id", rowId).putExtra("creationdate", creationDate));
	}

	public static void discard(long id, long creationDate, Context context){
		context.startService(command(context, PriceWatchesService.class, 5)
				.putExtra("pricewatch_id", id).putExtra("creationdate", creationDate));
	}

	public static void restoreDiscarded(Context context){
		context.startService(command(context, PriceWatchesService.class, 6));
	}

	public static void deleteDiscarded(Context context){
		context.startService(command(context, PriceWatchesService.class, 7));
	}

	public static void recordCheckStatus(PriceWatch watch, int status, Context context){
		context.startService(command(context, PriceWatchesService.class, 8)
				.putExtra("pricewatch_id", watch.rowId).putExtra("status", status));
	}

	public static void recordPriceCheck(PriceWatch watch, double price, int status, Context context){
		context.startService(command(context, PriceWatchesService.class, 9)
				.putExtra("pricewatch_id", watch.rowId).putExtra("status", status)
				.putExtra("price", price));
	}

	public static void refresh(Context context){
		context.startService(command(context, PriceWatchesService.class, 10));
	}

	/**
	 * Goes to PriceWatcher rather than to this service, with the ids under pricewatchids;
	 * refreshAll and the recheck of command 3 both end here.
	 */
	public static void refresh(long[] ids, Context context){
		context.startService(command(context, PriceWatcher.class, 2).putExtra("pricewatchids", ids));
	}

	public static void refreshPriceWatch(Context context, long id){
		refresh(new long[] { id }, context);
	}

	/**
	 * PriceWatcher's command 1: starts a check of the watch, or stops the one that is running.
	 */
	public static void startPriceWatcherForWatch(Context context, long id){
		context.startService(command(context, PriceWatcher.class, 1).putExtra("pricewatch_id", id));
	}

	/**
	 * Listeners of receivebcastfrombwservices tell the command apart by result_code: 201 for a
	 * create, 203 for an update with or without a recheck.
	 */
	private void answer(int resultCode, boolean success){
		Intent result = new Intent("receivebcastfrombwservices");
		result.putExtra("result_code", resultCode);
		result.putExtra("service_was_success", success);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * The history entry gets the same time as the row, with price 0.
	 */
	private void recordStatus(Uri uri, long id, int status){
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("lastwatchstatus", status);
		values.put("lastwatchdate", now);
		// A watch deleted while it was checked gets no history entry.
		if (getContentResolver().update(uri, values, null, null) > 0){
			PriceHistoryService.enqueueHistory(id, 0, now, status, this);
		}
	}

	/**
	 * The first check starts the high and the low from the stored current price, then a higher or
	 * lower price takes over with the time of this check.
	 */
	private void recordPrice(Uri uri, long id, double price, int status){
		Cursor cursor = getContentResolver().query(uri, null, null, null, null);
		PriceWatch watch = new PriceWatch(cursor);
		if (cursor != null){
			cursor.close();
		}
		// Nothing is written unless the watch read back carries the id that was asked for.
		if (watch.rowId != id){
			return;
		}
		long now = System.currentTimeMillis();
		// The price is stored as text: for example, 19.9 becomes "19.9".
		String newPrice = String.valueOf(price);
		ContentValues values = new ContentValues();
		values.put("curprice", newPrice);
		// notifyPriceChange reads a negative result as a drop and a positive one as a rise.
		int change = PriceWatch.comparePrices(newPrice, watch.currentPrice);
		// Only a real change moves the old price into lastprice and restamps curpricedate; an
		// equal price leaves both as they were.
		if (change != 0){
			values.put("lastprice", watch.currentPrice);
			values.put("curpricedate", now);
		}
		if (watch.highestPrice == null){
			watch.highestPrice = watch.currentPrice;
			watch.highestPriceDate = watch.currentPriceDate;
		}
		if (watch.lowestPrice == null){
			watch.lowestPrice = watch.currentPrice;
			watch.lowestPriceDate = watch.currentPriceDate;
		}
		// Example: current 20, no high yet, new price 25: the high first becomes 20 with the
		// current price's date, then 25 with now, while the low stays 20. If the current price was
		// null too, the null test lets the new price become both high and low.
		if (watch.highestPrice == null || price > PriceWatch.parsePrice(watch.highestPrice)){
			watch.highestPrice = newPrice;
			watch.highestPriceDate = now;
		}
		if (watch.lowestPrice == null || price < PriceWatch.parsePrice(watch.lowestPrice)){
			watch.lowestPrice = newPrice;
			watch.lowestPriceDate = now;
		}
		values.put("hiprice", watch.highestPrice);
		values.put("hipricedate", watch.highestPriceDate);
		values.put("loprice", watch.lowestPrice);
		values.put("lopricedate", watch.lowestPriceDate);
		values.put("lastwatchstatus", status);
		values.put("lastwatchdate", now);
		// update returns 0 once the row is gone, so history and notification are skipped then.
		if (getContentResolver().update(uri, values, null, null) > 0){
			PriceHistoryService.enqueueHistory(id, price, now, status, this);
			if (change != 0){
				notifyPriceChange(watch, newPrice, change);
			}
		}
	}

	/**
	 * The setting's values are notifyMeValues: the first notifies on a drop, the second on a rise,
	 * the third on any change, the fourth never.
	 */
	private void notifyPriceChange(PriceWatch watch, String newPrice, int change){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		// If the stored value is not found in notifyMeValues, indexOf gives -1 and no notification
		// is made.
		String setting = pref.getString(getString(R.string.pref_key_enablednotifications), "0");
		int choice = Arrays.asList(getResources().getStringArray(R.array.notifyMeValues)).indexOf(setting);
		if ((choice == 0 && change < 0) || (choice == 1 && change > 0) || choice == 2){
			// Vibrate and sound each add their flag unless switched off, so with both on the
			// defaults are DEFAULT_VIBRATE | DEFAULT_SOUND.
			int defaults = 0;
			if (pref.getBoolean(getString(R.string.pref_key_enablevibrate), true)){
				defaults |= Notification.DEFAULT_VIBRATE;
			}
			if (pref.getBoolean(getString(R.string.pref_key_enablesound), true)){
				defaults |= Notification.DEFAULT_SOUND;
			}
			// PriceEye opens the watch from this VIEW in handleViewIntent.
			Intent view = new Intent(Intent.ACTION_VIEW,
					ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, watch.rowId), this, PriceEye.class);
			// The new price comes first and the old one second; watch.currentPrice still holds the
			// old price, because recordPrice only changed the ContentValues.
			String text = getString(change < 0 ? R.string.lbl_notify_price_down : R.string.lbl_notify_price_up,
					PriceWatch.formatPrice(newPrice, watch.regexTypeIndex),
					PriceWatch.formatPrice(watch.currentPrice, watch.regexTypeIndex));
			// Request code and notification id are both the row id, so a later change replaces the
			// watch's earlier notification rather than adding another.
			Notification notification = new NotificationCompat.Builder(this)
					.setSmallIcon(change < 0 ? R.drawable.ic_down : R.drawable.ic_up)
					.setContentTitle(watch.description)
					.setContentText(text)
					.setContentIntent(PendingIntent.getActivity(this, (int) watch.rowId, view,
							PendingIntent.FLAG_UPDATE_CURRENT))
					.setDefaults(defaults)
					.setAutoCancel(true)
					.build();
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify((int) watch.rowId, notification);
		}
	}

	/**
	 * Gathers every watch not pending deletion into one PriceWatcher command; no rows means
	 * nothing is sent.
	 */
	private void refreshAll(){
		Cursor cursor = getContentResolver().query(PriceWatchUris.CONTENT_URI, new String[] { "_id" },
				PriceEyeSchema.DELETE_PENDING_FILTER, null, null);
		if (cursor != null){
			long[] ids = new long[cursor.getCount()];
			for (int i = 0; cursor.moveToNext(); i++){
				ids[i] = cursor.getLong(0);
			}
			cursor.close();
			if (ids.length > 0){
				refresh(ids, this);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		ContentResolver resolver = getContentResolver();
		// A command that matches no case does nothing but the backup notice at the end.
		int command = intent.getIntExtra("service_command", 0);
		// Commands without an id get -1 and a uri ending in -1; cases 1, 6, 7 and 10 use neither.
		long id = intent.getLongExtra("pricewatch_id", -1);
		Uri uri = ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id);
		ContentValues values = intent.getParcelableExtra("content_values");
		// Delete and discard touch the row only while it still has the creation date the caller saw.
		String[] created = { String.valueOf(intent.getLongExtra("creationdate", 0)) };
		// marked selects discarded rows; mark is filled only by the case that needs it.
		String[] marked = { "1" };
		ContentValues mark = new ContentValues();

		switch (command){
		case 1:
			Uri row = resolver.insert(PriceWatchUris.CONTENT_URI, values);
			// Success needs both a returned row URI and a non-negative id parsed from it.
			answer(201, row != null && ContentUris.parseId(row) >= 0);
			// startAlarms skips watches already armed, so the new watch is armed and the others
			// keep their schedules.
			if (AlarmService.alarmsWanted(this)){
				AlarmService.startAlarms(this);
			}
		break;
		case 2:
		case 3:
			// A row that matched nothing answers false and, for command 3, skips the recheck.
			boolean updated = resolver.update(uri, values, null, null) > 0;
			answer(203, updated);
			if (command == 3 && updated){
				// The old alarm goes, so the new frequency is armed from now.
				AlarmService.cancelAlarm(this, id);
				if (AlarmService.alarmsWanted(this)){
					AlarmService.startAlarms(this);
				}
				refreshPriceWatch(this, id);
			}
		break;
		case 4:
			resolver.delete(uri, "creationdate = ?", created);
			AlarmService.cancelAlarm(this, id);
		break;
		case 5:
			// Discard only flags the row: DELETE_PENDING_FILTER then hides it from the list and
			// from startAlarms, until case 7 deletes it or case 6 brings it back.
			mark.put("deletepending", 1);
			resolver.update(uri, mark, "creationdate = ?", created);
			AlarmService.cancelAlarm(this, id);
		break;
		case 6:
			mark.put("deletepending", 0);
			// Every discarded row comes back, not only the latest batch, and startAlarms re-arms
			// those that are enabled.
			resolver.update(PriceWatchUris.CONTENT_URI, mark, "deletepending = ?", marked);
			if (AlarmService.alarmsWanted(this)){
				AlarmService.startAlarms(this);
			}
		break;
		case 7:
			// Their alarms went already when case 5 flagged them.
			resolver.delete(PriceWatchUris.CONTENT_URI, "deletepending = ?", marked);
		break;
		case 8:
			recordStatus(uri, id, intent.getIntExtra("status", 0));
		break;
		case 9:
			recordPrice(uri, id, intent.getDoubleExtra("price", 0), intent.getIntExtra("status", 0));
		break;
		case 10:
			refreshAll();
		break;
		}
		// Android runs PriceEyeBackupAgent only once the app says that its data changed.
		new BackupManager(this).dataChanged();
	}
}
