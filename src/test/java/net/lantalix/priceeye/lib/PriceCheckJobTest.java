/*
 * Runs price checks end to end: a watch is saved, PriceWatchesService is asked for a check, and
 * the first intent drained is fed to a PriceWatcher built as a service. loadPage reaches the
 * PriceCheckTask through RefreshScheduler's private runningTasks, waits for its WebView to load
 * the watch's URL, tells the client the page finished, and returns the bridge registered as
 * "PriceEye". The test then calls the bridge as the page script would, and finishePage waits for
 * the task to finish. The last test fires a watch's alarm with no network.
 */
package net.lantalix.priceeye.lib;

import static net.lantalix.priceeye.lib.StartedServices.app;
import static net.lantalix.priceeye.lib.StartedServices.drain;
import static net.lantalix.priceeye.lib.StartedServices.load;
import static net.lantalix.priceeye.lib.StartedServices.saveWatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.util.LongSparseArray;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;

import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceHistoryUris;

/**
 * Checks run as the app joins them: PriceWatcher's task loads the page in its WebView, the test
 * plays the page script's part through the bridge the task gave the page.
 */
@RunWith(RobolectricTestRunner.class)
public class PriceCheckJobTest {
	/**
	 * Set by loadPage and polled by finishPage; it holds the current test's one check.
	 */
	private PriceCheckTask task;

	@Before
	public void setUp() throws ReflectiveOperationException {
		StartedServices.freshDatabase();
	}

	private static PriceWatcher startWatcher(Intent intent) {
		// Creates the service and delivers the intent with flags 0 and start id 1.
		return Robolectric.buildService(PriceWatcher.class, intent).create().startCommand(0, 1).get();
	}

	/** Starts the check PriceWatcher was asked for, loads the page and returns the page's bridge. */
	private WebPriceBridge loadPage(Intent watcherIntent) throws Exception {
		PriceWatcher watcher = startWatcher(watcherIntent);
		// runningTasks is private, so it is read by reflection; valueAt(0) takes the single check
		// these tests start.
		Field running = RefreshScheduler.class.getDeclaredField("runningTasks");
		running.setAccessible(true);
		task = (PriceCheckTask) ((LongSparseArray<?>) running.get(watcher.fetcher)).valueAt(0);
		WebView view = (WebView) ((LoadUrlRunnable) task.loadUrlRunnable).viewRef.get();
		ShadowWebView page = shadowOf(view);
		// WatchLoadTask reads the row on its own thread, then posts the load.
		for (int i = 0; i < 2000 && page.getLastLoadedUrl() == null; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		// The URL of the watch saveWatch stores.
		assertEquals("http://shop.test/kettle", page.getLastLoadedUrl());
		// The page has loaded: the WebView tells its client so.
		page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
		assertTrue(page.getLastLoadedUrl().startsWith("javascript:var k0="));
		return (WebPriceBridge) page.getJavascriptInterface("PriceEye");
	}

	private void finishPage() throws InterruptedException {
		// Up to 4000 rounds of 5 ms for the task's background work, idling the main looper each
		// time so posted results are handled.
		for (int i = 0; i < 4000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
	}

	@Test
	public void checkRecordsPriceNewLowLastPriceAndHistory() throws Exception {
		long id = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		PriceWatchesService.refreshPriceWatch(app(), id);
		WebPriceBridge page = loadPage(drain().get(0));

		// Reports a 30-element page and a type C "was $24.00" entry, then the $15.00 entry with id
		// "price"; from a saved 20.00 the check gives current and lowest 15.0, last 20.00, highest
		// 20.00 and status 0.
		page.reportElementCount("30");
		page.reportProgress("1");
		page.reportPriceData("0A1B2C", "was $24.00", "old", "", "C");
		page.reportPriceData("0A1B2C3D", "$15.00", "price", "price", "");
		page.reportNotFound();
		finishPage();
		drain();

		PriceWatch watch = load(id);
		assertEquals("15.0", watch.currentPrice);
		assertEquals("20.00", watch.lastPrice);
		assertEquals("15.0", watch.lowestPrice);
		assertEquals("20.00", watch.highestPrice);
		assertEquals(0, watch.lastWatchStatus);
		// Two history rows: the one saveWatch wrote at creation and the row for this check, read
		// last by time.
		Cursor history = app().getContentResolver().query(PriceHistoryUris.CONTENT_URI, new String[] { "price", "status" },
				"pricewatchid = ?", new String[] { String.valueOf(id) }, "time");
		assertEquals(2, history.getCount());
		history.moveToLast();
		assertEquals(15.0, history.getDouble(0), 0);
		assertEquals(0, history.getInt(1));
		history.close();
	}

	@Test
	public void pageWithoutPricesRecordsItsStatus() throws Exception {
		long id = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		// refresh starts checks for all watches; with one saved watch, the first drained intent is
		// its check.
		PriceWatchesService.refresh(app());
		WebPriceBridge page = loadPage(drain().get(0));

		page.reportElementCount("30");
		// With only a count and reportNotFound, the check stores status 3 and leaves the current
		// price at 20.00.
		page.reportNotFound();
		finishPage();
		drain();

		PriceWatch watch = load(id);
		assertEquals(3, watch.lastWatchStatus);
		assertEquals("20.00", watch.currentPrice);
	}

	@Test
	public void offlineCheckRecordsStatus1OnAlarmAndTellsTheUser() {
		long id = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		// No active network info is how the test makes the device offline.
		shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		List<Intent> told = StartedServices.listen("action_internetstatus");

		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		// The only scheduled alarm is the one saveWatch set for the enabled watch.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		// The wake lock taken on the alarm path; it must be released once the offline check is
		// over.
		PowerManager.WakeLock alarmLock = ShadowPowerManager.getLatestWakeLock();
		startWatcher(drain().get(0));
		drain();
		// An alarm-started check with no network records status 1, broadcasts nothing to the user
		// and releases the lock.
		assertEquals(1, load(id).lastWatchStatus);
		assertTrue(told.isEmpty());
		assertFalse(alarmLock.isHeld());

		// A check started for one watch directly, with no network, broadcasts internet status with
		// nointernet set to true.
		PriceWatchesService.startPriceWatcherForWatch(app(), id);
		startWatcher(drain().get(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(told.get(0).getBooleanExtra("nointernet", false));
	}
}
