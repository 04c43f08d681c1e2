package net.lantalix.priceeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ProgressBar;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import net.lantalix.priceeye.lib.PriceHistoryService;
import net.lantalix.priceeye.lib.PriceWatchesService;
import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceEyeDatabase;
import net.lantalix.priceeye.providers.PriceWatchUris;

/**
 * Plays the device's part for the screen tests: a fresh app with a battery, the app's queued
 * service intents run as their worker thread would, and time for the loaders' own threads.
 */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The database helper outlives a test's application; each test starts on a new, empty one. */
	static void freshApp() throws ReflectiveOperationException {
		Field instance = PriceEyeDatabase.class.getDeclaredField("instance");
		instance.setAccessible(true);
		PriceEyeDatabase old = (PriceEyeDatabase) instance.get(null);
		if (old != null) {
			old.close();
		}
		instance.set(null, null);
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// AppCompat's TintResources load drawable classes through the system class loader, which on
		// a device holds the framework's. Here it is the JVM's: the spinner's drawable class is
		// loaded once through the app's own loader, where the framework keeps it for later.
		new ProgressBar(app());
	}

	/** Runs every queued PriceWatchesService and PriceHistoryService intent; returns the others. */
	static List<Intent> drain() {
		ShadowApplication shadow = shadowOf(app());
		List<Intent> others = new ArrayList<Intent>();
		for (Intent intent = shadow.getNextStartedService(); intent != null; intent = shadow.getNextStartedService()) {
			String name = intent.getComponent().getClassName();
			Class<? extends android.app.IntentService> type = name.equals(PriceWatchesService.class.getName())
					? PriceWatchesService.class : name.equals(PriceHistoryService.class.getName()) ? PriceHistoryService.class : null;
			if (type == null) {
				others.add(intent);
				continue;
			}
			ServiceController<? extends android.app.IntentService> service = Robolectric.buildService(type, intent).create();
			ReflectionHelpers.callInstanceMethod(service.get(), "onHandleIntent", ClassParameter.from(Intent.class, intent));
			service.destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return others;
	}

	/** Lets the main thread run, a frame at a time, until done holds (loaders read on their own threads). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("the screen never got there");
		}
	}

	/** A watch saved as the creator saves it; returns its id. */
	static long saveWatch(String description, String price) {
		PriceWatch watch = new PriceWatch();
		watch.url = "http://shop.test/" + description.toLowerCase();
		watch.description = description;
		watch.originalPrice = price;
		watch.originalSignature = "0A1B";
		watch.enabled = true;
		watch.alarmFrequency = 6;
		watch.alarmTimeUnitIndex = 2;
		watch.alarmInMillis = 6 * 3600000L;
		watch.creationDate = System.currentTimeMillis();
		watch.currentPriceDate = watch.creationDate;
		PriceWatchesService.createPriceWatch(watch, app());
		drain();
		Cursor cursor = app().getContentResolver().query(PriceWatchUris.CONTENT_URI, new String[] { "_id" }, null, null, "_id DESC");
		cursor.moveToFirst();
		long id = cursor.getLong(0);
		cursor.close();
		return id;
	}

	/** The watch's row, or a blank watch (rowId 0) when there is none. */
	static PriceWatch load(long id) {
		Cursor cursor = app().getContentResolver().query(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id), null, null, null, null);
		PriceWatch watch = new PriceWatch(cursor);
		cursor.close();
		return watch;
	}
}
