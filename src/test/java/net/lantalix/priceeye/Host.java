package net.lantalix.priceeye;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.lantalix.priceeye.lib.StartedServices;

/**
 * Plays the device's part for the screen tests: a fresh app with a battery,
 * and time for the loaders' own threads.
 */
final class Host {

	/** The database helper outlives a test's application; each test starts on a new, empty one. */
	static void freshApp() throws ReflectiveOperationException {
		StartedServices.freshDatabase();
		StartedServices.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// AppCompat's TintResources load drawable classes through the system class loader, which on
		// a device holds the framework's. Here it is the JVM's: the spinner's drawable class is
		// loaded once through the app's own loader, where the framework keeps it for later.
		new ProgressBar(StartedServices.app());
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
}
