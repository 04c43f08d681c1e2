/*
 * Exercises PriceWatchesService and the alarm code through the app's own intents: the answer
 * broadcast and backup notice of a save, repeating alarms for enabled watches and their rebuild
 * after boot, the hide, restore and delete steps of a discard, and the notification a price drop
 * posts. Each test starts from StartedServices.freshDatabase. drain is called after each service
 * request so its effects are in place before load or a query reads them.
 */
package net.lantalix.priceeye.lib;

import static net.lantalix.priceeye.lib.StartedServices.app;
import static net.lantalix.priceeye.lib.StartedServices.drain;
import static net.lantalix.priceeye.lib.StartedServices.load;
import static net.lantalix.priceeye.lib.StartedServices.saveWatch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import net.lantalix.priceeye.obj.PriceWatch;
import net.lantalix.priceeye.providers.PriceEyeSchema;
import net.lantalix.priceeye.providers.PriceWatchUris;

@RunWith(RobolectricTestRunner.class)
public class PriceWatchesServiceTest {

	@Before
	public void setUp() throws ReflectiveOperationException {
		StartedServices.freshDatabase();
	}

	@Test
	public void createdWatchIsSavedAndAnswered201() {
		// Collects the broadcasts the services answer with.
		List<Intent> answers = StartedServices.listen("receivebcastfrombwservices");

		long id = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());

		PriceWatch saved = load(id);
		assertEquals("Kettle", saved.description);
		assertEquals("20.00", saved.currentPrice);
		assertEquals(1, answers.size());
		// A create is answered once, with result code 201 and the success flag set.
		assertEquals(201, answers.get(0).getIntExtra("result_code", 0));
		assertTrue(answers.get(0).getBooleanExtra("service_was_success", false));
		// Saving also tells the backup manager that data changed.
		assertTrue(shadowOf(new BackupManager(app())).isDataChanged());
	}

	private static List<Long> armedIds(ShadowAlarmManager alarms) {
		List<Long> ids = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// Every armed alarm must repeat every six hours, which matches the frequency of 6 a
			// saved watch starts with in WatchDetailTest.
			assertEquals(6 * StartedServices.HOUR, alarm.interval);
			// The watch id rides in the pending intent's pricewatch_id extra; -1 shows it is
			// missing.
			ids.add(shadowOf(alarm.operation).getSavedIntent().getLongExtra("pricewatch_id", -1));
		}
		return ids;
	}

	@Test
	public void alarmsAreSetForEnabledWatchesAndCancelled() {
		long enabled = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		// A disabled watch gets no alarm, so only the enabled one is listed.
		saveWatch("Kettle", "30.00", false, System.currentTimeMillis());
		ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
		assertEquals(List.of(enabled), armedIds(alarms));

		// After cancelling, no alarm is left scheduled.
		AlarmService.cancelAlarms(app());
		assertEquals(List.of(), armedIds(alarms));

		// PriceEye enables the boot receiver while checks are on.
		app().getPackageManager().setComponentEnabledSetting(new ComponentName(app(), OnBootReceiver.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		// The boot broadcast re-arms the enabled watch alone.
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(enabled), armedIds(alarms));
	}

	@Test
	public void discardedRowsAreHiddenRestoredAndDeleted() {
		long kept = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		long discarded = saveWatch("Kettle", "30.00", true, System.currentTimeMillis());

		// discard also takes the row's creation date, read from the saved watch.
		PriceWatchesService.discard(discarded, load(discarded).creationDate, app());
		drain();
		// A discarded row is hidden by the delete-pending filter but still loads by id until it is
		// deleted.
		assertEquals(List.of(kept), visibleIds());

		PriceWatchesService.restoreDiscarded(app());
		drain();
		// Restoring brings the discarded row back, and the ids come out in _id order.
		assertEquals(List.of(kept, discarded), visibleIds());

		PriceWatchesService.discard(discarded, load(discarded).creationDate, app());
		// Both requests go out before a single drain; the discarded row is then gone (rowId 0)
		// while the kept one remains.
		PriceWatchesService.deleteDiscarded(app());
		drain();
		assertEquals(kept, load(kept).rowId);
		assertEquals(0, load(discarded).rowId);
	}

	private static List<Long> visibleIds() {
		List<Long> ids = new ArrayList<Long>();
		// DELETE_PENDING_FILTER leaves out rows that are waiting to be deleted.
		Cursor cursor = app().getContentResolver().query(PriceWatchUris.CONTENT_URI,
				new String[] { "_id" }, PriceEyeSchema.DELETE_PENDING_FILTER, null, "_id");
		while (cursor.moveToNext()) {
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	@Test
	public void priceDropNotifiesAndNeverDoesNot() {
		long id = saveWatch("Kettle", "20.00", true, System.currentTimeMillis());
		ShadowNotificationManager notifications = shadowOf(app().getSystemService(NotificationManager.class));

		// A drop from 20.00 to 15.0 with status 0 posts a notification whose id is the watch id
		// cast to int.
		PriceWatchesService.recordPriceCheck(load(id), 15.0, 0, app());
		drain();
		Notification drop = notifications.getNotification((int) id);
		// Tapping the notification opens PriceEye with ACTION_VIEW on the watch's URI, the same
		// intent WatchDetailTest starts from.
		Intent opens = shadowOf(drop.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, opens.getAction());
		assertEquals(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, id), opens.getData());
		assertEquals("net.lantalix.priceeye.PriceEye", opens.getComponent().getClassName());

		app().getSystemService(NotificationManager.class).cancelAll();
		// With this preference set to "3", a further drop to 10.0 posts no notification, yet the
		// new price is still stored.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("pref_key_enablednotifications", "3").commit();
		PriceWatchesService.recordPriceCheck(load(id), 10.0, 0, app());
		drain();
		assertNull(notifications.getNotification((int) id));
		assertEquals("10.0", load(id).currentPrice);
	}
}
