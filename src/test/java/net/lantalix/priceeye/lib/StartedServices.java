package net.lantalix.priceeye.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceEyeDatabase;
import net.lantalix.priceeye.providers.PriceHistoryProvider;
import net.lantalix.priceeye.providers.PriceWatchProvider;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * Plays the system's part for the services the code under test starts, and makes and reads back
 * watches through the app's own service and provider.
 */
public final class StartedServices {
	static final long HOUR = 3600000;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The database helper is a singleton that outlives a test's application: a test that calls this
	 * first starts on the new application's empty database. The providers keep their helper in a
	 * static field, and a load the last test left running may have made this test's provider with
	 * the last test's helper: both fields get the new one.
	 */
	public static void freshDatabase() throws ReflectiveOperationException {
		synchronized (PriceEyeDatabase.lock) {
			Field instance = PriceEyeDatabase.class.getDeclaredField("instance");
			instance.setAccessible(true);
			PriceEyeDatabase old = (PriceEyeDatabase) instance.get(null);
			if (old != null) {
				old.close();
			}
			instance.set(null, null);
			PriceEyeDatabase fresh = PriceEyeDatabase.getInstance(app());
			for (Class<?> provider : new Class<?>[] { PriceWatchProvider.class, PriceHistoryProvider.class }) {
				Field database = provider.getDeclaredField("database");
				database.setAccessible(true);
				database.set(null, fresh);
			}
		}
	}

	/**
	 * Runs every queued PriceWatchesService and PriceHistoryService intent, as their worker thread
	 * would, until none is left; returns the others (PriceWatcher's) in order.
	 */
	public static List<Intent> drain() {
		ShadowApplication shadow = shadowOf(app());
		List<Intent> others = new ArrayList<Intent>();
		for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			if (name.equals(PriceWatchesService.class.getName())) {
				ServiceController<PriceWatchesService> service = Robolectric.buildService(PriceWatchesService.class, intent).create();
				service.get().onHandleIntent(intent);
				service.destroy();
			} else if (name.equals(PriceHistoryService.class.getName())) {
				ServiceController<PriceHistoryService> service = Robolectric.buildService(PriceHistoryService.class, intent).create();
				service.get().onHandleIntent(intent);
				service.destroy();
			} else {
				others.add(intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return others;
	}

	/** Local broadcasts of the action, as they arrive. */
	static List<Intent> listen(String action) {
		final List<Intent> heard = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, new IntentFilter(action));
		return heard;
	}

	/** A watch of the description's price, saved as the creator saves it; returns its id. */
	public static long saveWatch(String description, String price, boolean enabled, long created) {
		PriceWatch watch = new PriceWatch();
		watch.url = "http://shop.test/" + description.toLowerCase();
		watch.description = description;
		watch.originalPrice = price;
		watch.originalId = "price";
		watch.originalSignature = "0A1B";
		watch.enabled = enabled;
		watch.alarmFrequency = 6;
		watch.alarmTimeUnitIndex = 2;
		watch.alarmInMillis = 6 * HOUR;
		watch.creationDate = created;
		watch.currentPriceDate = created;
		PriceWatchesService.createPriceWatch(watch, app());
		drain();
		Cursor cursor = app().getContentResolver().query(PriceWatchUris.CONTENT_URI, new String[] { "_id" }, null, null, "_id DESC");
		cursor.moveToFirst();
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	/** The watch's row, or a blank watch (rowId 0) when there is none. */
	public static PriceWatch load(long id) {
		Cursor cursor = app().getContentResolver().query(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id), null, null, null, null);
		PriceWatch watch = new PriceWatch(cursor);
		cursor.close();
		return watch;
	}
}
