package net.lantalix.priceeye.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.providers.PriceEyeSchema;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * One repeating alarm per enabled watch, at its alarminmillis. Each fires AlarmReceiver with the
 * watch's id, under a request code made from that id, so cancelAlarm finds it again.
 */
public class AlarmService {

	private static PendingIntent alarmIntent(Context context, long id, int flags){
		Intent intent = new Intent(context, AlarmReceiver.class).putExtra("pricewatch_id", id);
		return PendingIntent.getBroadcast(context, (int) id, intent, flags);
	}

	/**
	 * Arms every enabled watch not pending deletion. A watch already armed keeps its schedule, so
	 * calling this again postpones nothing.
	 */
	public static void startAlarms(Context context){
		Cursor cursor = context.getContentResolver().query(PriceWatchUris.CONTENT_URI,
				new String[] { "_id", "alarminmillis" },
				"ENABLED = ? AND " + PriceEyeSchema.DELETE_PENDING_FILTER, new String[] { "1" }, null);
		if (cursor != null){
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			while (cursor.moveToNext()){
				long id = cursor.getLong(0);
				long interval = cursor.getLong(1);
				if (interval > 0 && alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE) == null){
					am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
							interval, alarmIntent(context, id, 0));
				}
			}
			cursor.close();
		}
	}

	public static void cancelAlarms(Context context){
		Cursor cursor = context.getContentResolver().query(PriceWatchUris.CONTENT_URI,
				new String[] { "_id" }, null, null, null);
		if (cursor != null){
			while (cursor.moveToNext()){
				cancelAlarm(context, cursor.getLong(0));
			}
			cursor.close();
		}
	}

	static void cancelAlarm(Context context, long id){
		PendingIntent pending = alarmIntent(context, id, PendingIntent.FLAG_NO_CREATE);
		if (pending != null){
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
			pending.cancel();
		}
	}

	/**
	 * As PriceEye decides on resume: checks are on, unless they pause for a low battery.
	 */
	static boolean alarmsWanted(Context context){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		return pref.getBoolean(context.getString(R.string.pref_key_enablepricewatches), true)
				&& !(pref.getBoolean(context.getString(R.string.pref_key_disablelowpower), true)
						&& pref.getBoolean(context.getString(R.string.pref_key_low_battery), false));
	}
}
