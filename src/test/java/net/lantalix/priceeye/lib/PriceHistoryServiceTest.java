/*
 * Checks how PriceHistoryService stores and trims a watch's price history under three preferences:
 * compact errors, compact history and history length. record queues a row with enqueueHistory and
 * then runs the service on the intent that call started, so each row is written before the next
 * one is queued. history renders the rows oldest first as price@time/status, so a whole history is
 * compared as one string. Each watch's first row, 10@1000/0, comes from saveWatch.
 */
package net.lantalix.priceeye.lib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.preference.PreferenceManager;

import net.lantalix.priceeye.R;
import net.lantalix.priceeye.providers.PriceEyeProvidersTest;
import net.lantalix.priceeye.providers.PriceHistoryUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PriceHistoryServiceTest {

	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resolver = PriceEyeProvidersTest.freshProviders();
	}

	private void prefs(boolean compactErrors, boolean compactHistory, int length) {
		// commit() writes the values at once, before the next record reads them.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_key_compacterrors), compactErrors)
				.putBoolean(app.getString(R.string.pref_key_compacthistory), compactHistory)
				.putInt(app.getString(R.string.pref_key_historylength), length).commit();
	}

	/** Queues a history row as the watcher does and runs the service on the intent it started. */
	private void record(long watch, double price, long time, int status) {
		PriceHistoryService.enqueueHistory(watch, price, time, status, app);
		// The service is built on the next started intent, which is the one enqueueHistory just
		// started, and handles it on this thread.
		Robolectric.buildIntentService(PriceHistoryService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
	}

	/** The watch's history, oldest first, as price@time/status. */
	private String history(long watch) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = resolver.query(PriceHistoryUris.CONTENT_URI, null, "pricewatchid = ?",
				new String[] { String.valueOf(watch) }, "time ASC")) {
			while (c.moveToNext()) {
				// The price is read as an int, so a price of 12.5 would show as 12.
				sb.append(sb.length() > 0 ? " " : "").append(c.getInt(c.getColumnIndex("price"))).append('@')
						.append(c.getLong(c.getColumnIndex("time"))).append('/').append(c.getInt(c.getColumnIndex("status")));
			}
		}
		return sb.toString();
	}

	@Test
	public void errorRunKeepsTwoRowsWhenCompacted() {
		prefs(true, false, 200);
		long watch = StartedServices.saveWatch("Kettle", "10", true, 1000L);
		record(watch, 0, 2000L, 2);
		record(watch, 0, 3000L, 3);
		record(watch, 0, 4000L, 2);
		record(watch, 11, 5000L, 0);
		// In the run of error rows with statuses 2, 3 and 2, compaction keeps the first and last
		// (2000 and 4000) and drops the 3000 row; the status 0 row at 5000 is then added.
		assertEquals("10@1000/0 0@2000/2 0@4000/2 11@5000/0", history(watch));

		prefs(false, false, 200);
		long plain = StartedServices.saveWatch("Kettle", "10", true, 1000L);
		record(plain, 0, 2000L, 2);
		record(plain, 0, 3000L, 3);
		record(plain, 0, 4000L, 2);
		// With compact errors off, all three error rows stay.
		assertEquals("10@1000/0 0@2000/2 0@3000/3 0@4000/2", history(plain));
	}

	@Test
	public void historyPastItsLengthIsTrimmed() {
		// Without compaction the oldest row goes.
		prefs(false, false, 4);
		long watch = StartedServices.saveWatch("Kettle", "10", true, 1000L);
		record(watch, 10, 2000L, 0);
		record(watch, 10, 3000L, 0);
		record(watch, 12, 4000L, 0);
		record(watch, 13, 5000L, 0);
		// With a length of 4, the fifth row pushes out the oldest, the saveWatch row at 1000.
		assertEquals("10@2000/0 10@3000/0 12@4000/0 13@5000/0", history(watch));

		// With compaction a repeated price inside the first three quarters goes instead.
		prefs(false, true, 4);
		long compact = StartedServices.saveWatch("Kettle", "10", true, 1000L);
		record(compact, 10, 2000L, 0);
		record(compact, 10, 3000L, 0);
		record(compact, 12, 4000L, 0);
		record(compact, 13, 5000L, 0);
		// Here the 2000 row, between two rows of price 10, goes instead, and the creation row at
		// 1000 stays.
		assertEquals("10@1000/0 10@3000/0 12@4000/0 13@5000/0", history(compact));
	}
}
