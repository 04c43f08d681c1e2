package net.lantalix.priceeye;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import net.lantalix.priceeye.lib.StartedServices;
import net.lantalix.priceeye.obj.PriceWatch;

/**
 * Plays the device's part for the screen tests: a fresh app with a battery,
 * and time for the loaders' own threads.
 */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The database helper outlives a test's application; each test starts on a new, empty one. */
	static void freshApp() throws ReflectiveOperationException {
		StartedServices.freshDatabase();
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// AppCompat's TintResources load drawable classes through the system class loader, which on
		// a device holds the framework's. Here it is the JVM's: the spinner's drawable class is
		// loaded once through the app's own loader, where the framework keeps it for later.
		new ProgressBar(app());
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
		return StartedServices.save(watch);
	}
}
