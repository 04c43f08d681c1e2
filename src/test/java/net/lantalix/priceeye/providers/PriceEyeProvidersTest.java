/*
 * Tests the watch and history providers over a fresh database: a saved watch gets its original
 * price as its first history row, deleting a watch removes only its own history, and an older
 * database is upgraded when it is opened. The upgrade tests write priceeye.db directly with an old
 * schema and version number and close it, then freshProviders opens it through the app's helper,
 * so the upgrade has run before any query. column joins one column of a result with commas, so a
 * whole result compares in one assertion.
 */
package net.lantalix.priceeye.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.lantalix.priceeye.lib.StartedServices;

@RunWith(RobolectricTestRunner.class)
public class PriceEyeProvidersTest {

	/**
	 * The version 1 table, left without its closing parenthesis so a test can close it as it is or
	 * add version 2's lastprice and deletepending columns first.
	 */
	private static final String V1_PRICEWATCH = "create table pricewatch ( _id INTEGER PRIMARY KEY, url TEXT,"
			+ " orgsig TEXT, orgclass TEXT, orgid TEXT, orgprice TEXT, curprice TEXT, curpricedate INTEGER,"
			+ " hiprice TEXT, hipricedate INTEGER, loprice TEXT, lopricedate INTEGER, lastwatchdate INTEGER,"
			+ " lastwatchstatus INTEGER, regextypeindex INTEGER, regextype TEXT, alarmtimeunitindex INTEGER,"
			+ " alarmfrequency INTEGER, alarminmillis INTEGER, ENABLED INTEGER, creationdate INTEGER,"
			+ " description TEXT";
	/**
	 * The history table used under both old versions, with rows cascading from pricewatch on
	 * delete.
	 */
	private static final String OLD_PRICEHISTORY = "create table pricehistory ( _id INTEGER PRIMARY KEY,"
			+ " pricewatchid INTEGER REFERENCES pricewatch ( _id ) ON DELETE CASCADE, time INTEGER,"
			+ " price INTEGER, status INTEGER )";
	/**
	 * Twenty P's followed by 80 S's; the upgrade is expected to leave only the 80 S's.
	 */
	private static final String LONG_SIG = "PPPPPPPPPPPPPPPPPPPP" + "S".repeat(80);

	/**
	 * Set by each test from freshProviders; column queries through it.
	 */
	private ContentResolver resolver;

	/** Drops the database singleton (Robolectric gives each test a new data dir), then registers both providers. */
	public static ContentResolver freshProviders() throws Exception {
		// Runs before the providers are set up, so they find the new application's helper in their
		// static field rather than one from an earlier test.
		StartedServices.freshDatabase();
		Robolectric.setupContentProvider(PriceWatchProvider.class, PriceWatchUris.CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(PriceHistoryProvider.class, PriceHistoryUris.CONTENT_URI.getAuthority());
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private String column(Uri uri, String column, String selection, String order) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, null, order)) {
			while (c.moveToNext()) {
				// The comma goes only between values; no rows gives "", and a NULL value appends
				// "null".
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
			}
		}
		return sb.toString();
	}

	@Test
	public void newWatchGetsItsOriginalPriceAsFirstHistoryRow() throws Exception {
		resolver = freshProviders();
		// The creation time 5000 should come back as the history row's time.
		long id = StartedServices.saveWatch("Kettle", "19.99", true, 5000L);

		try (Cursor c = resolver.query(PriceHistoryUris.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(id, c.getLong(c.getColumnIndex("pricewatchid")));
			// The price saved as the string "19.99" reads back as the double 19.99.
			assertEquals(19.99, c.getDouble(c.getColumnIndex("price")), 0);
			assertEquals(5000L, c.getLong(c.getColumnIndex("time")));
			assertEquals(0, c.getInt(c.getColumnIndex("status")));
		}
	}

	@Test
	public void deletingWatchDeletesOnlyItsHistory() throws Exception {
		resolver = freshProviders();
		long gone = StartedServices.saveWatch("Kettle", "10", true, 1000L);
		long kept = StartedServices.saveWatch("Kettle", "20", true, 1000L);
		ContentValues h = new ContentValues();
		h.put("pricewatchid", gone);
		h.put("price", 11);
		h.put("time", 2000L);
		h.put("status", 0);
		// Watch gone now has two history rows, its first one and this one; kept has only its
		// first.
		resolver.insert(PriceHistoryUris.CONTENT_URI, h);

		// Exactly one watch row is reported deleted.
		assertEquals(1, resolver.delete(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, gone), null, null));

		// Only kept's first row is left, so both of gone's history rows went with it.
		assertEquals(String.valueOf(kept), column(PriceHistoryUris.CONTENT_URI, "pricewatchid", null, null));
	}

	/** Opens priceeye.db with the given pricewatch table and version, as an older app left it, for its rows. */
	private SQLiteDatabase oldDatabase(int version, String pricewatch) {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("priceeye.db");
		// The databases folder may not exist yet in the test's new data directory.
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL(pricewatch);
		db.execSQL(OLD_PRICEHISTORY);
		// The stored version is what the helper's upgrade starts from when freshProviders reopens
		// the file.
		db.setVersion(version);
		// Left open so the test can add rows; it must be closed before freshProviders opens the
		// same file.
		return db;
	}

	private static void history(SQLiteDatabase db, Object[]... rows) {
		for (Object[] row : rows) {
			// Each row gives pricewatchid, time, price and status, in that order.
			db.execSQL("insert into pricehistory (pricewatchid, time, price, status) values (?, ?, ?, ?)", row);
		}
	}

	@Test
	public void upgradeFromVersion1AddsColumnsFillsLastPriceAndCutsSignatures() throws Exception {
		// Watch 1: status 0 prices 10 (t1), 12.5 (t2), 11 (t4); the status 1 row at t3 is left out,
		// so the second newest price is 12.5. Watch 2 has one distinct price, so it gets NULL.
		SQLiteDatabase db = oldDatabase(1, V1_PRICEWATCH + ")");
		// Watch 1 has the long signature; watch 2 has a short one that should come through
		// unchanged.
		db.execSQL("insert into pricewatch (_id, orgsig) values (?, ?)", new Object[] { 1, LONG_SIG });
		db.execSQL("insert into pricewatch (_id, orgsig) values (?, ?)", new Object[] { 2, "short" });
		history(db, new Object[] { 1, 1, 10, 0 }, new Object[] { 1, 2, 12.5, 0 }, new Object[] { 1, 3, 15, 1 },
				new Object[] { 1, 4, 11, 0 }, new Object[] { 2, 1, 20, 0 }, new Object[] { 2, 2, 20, 0 });
		db.close();
		resolver = freshProviders();

		// The filter is passed as the app passes it, and both rows still match, so the upgrade
		// marks neither one pending.
		String filter = PriceEyeSchema.DELETE_PENDING_FILTER;
		assertEquals("S".repeat(80) + ",short", column(PriceWatchUris.CONTENT_URI, "orgsig", filter, "_id"));
		assertEquals("12.5", column(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, 1), "lastprice", null, null));
		try (Cursor c = resolver.query(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, 2),
				new String[] { "lastprice" }, null, null, null)) {
			c.moveToFirst();
			assertNull(c.getString(0));
		}
	}

	@Test
	public void upgradeFromVersion2OnlyCutsSignatures() throws Exception {
		// Version 2 already has lastprice; its stored 9 is not the 10 the history would give, so
		// the assert on it shows that this upgrade leaves lastprice alone.
		SQLiteDatabase db = oldDatabase(2, V1_PRICEWATCH + ", lastprice TEXT, deletepending INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("insert into pricewatch (_id, orgsig, lastprice) values (?, ?, ?)", new Object[] { 1, LONG_SIG, "9" });
		history(db, new Object[] { 1, 1, 10, 0 }, new Object[] { 1, 2, 12, 0 });
		db.close();
		resolver = freshProviders();

		Uri watch = ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, 1);
		// From version 2 only the signature cut applies.
		assertEquals("S".repeat(80), column(watch, "orgsig", null, null));
		assertEquals("9", column(watch, "lastprice", null, null));
	}
}
