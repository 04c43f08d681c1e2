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

	private static final String V1_PRICEWATCH = "create table pricewatch ( _id INTEGER PRIMARY KEY, url TEXT,"
			+ " orgsig TEXT, orgclass TEXT, orgid TEXT, orgprice TEXT, curprice TEXT, curpricedate INTEGER,"
			+ " hiprice TEXT, hipricedate INTEGER, loprice TEXT, lopricedate INTEGER, lastwatchdate INTEGER,"
			+ " lastwatchstatus INTEGER, regextypeindex INTEGER, regextype TEXT, alarmtimeunitindex INTEGER,"
			+ " alarmfrequency INTEGER, alarminmillis INTEGER, ENABLED INTEGER, creationdate INTEGER,"
			+ " description TEXT";
	private static final String OLD_PRICEHISTORY = "create table pricehistory ( _id INTEGER PRIMARY KEY,"
			+ " pricewatchid INTEGER REFERENCES pricewatch ( _id ) ON DELETE CASCADE, time INTEGER,"
			+ " price INTEGER, status INTEGER )";
	private static final String LONG_SIG = "PPPPPPPPPPPPPPPPPPPP" + "S".repeat(80);

	private ContentResolver resolver;

	/** Drops the database singleton (Robolectric gives each test a new data dir), then registers both providers. */
	public static ContentResolver freshProviders() throws Exception {
		StartedServices.freshDatabase();
		Robolectric.setupContentProvider(PriceWatchProvider.class, PriceWatchUris.CONTENT_URI.getAuthority());
		Robolectric.setupContentProvider(PriceHistoryProvider.class, PriceHistoryUris.CONTENT_URI.getAuthority());
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Inserts a watch as the creator does and returns its id. */
	public static long insertWatch(ContentResolver resolver, String price, long created) {
		ContentValues v = new ContentValues();
		v.put("url", "http://shop.example/item");
		v.put("orgprice", price);
		v.put("creationdate", created);
		return ContentUris.parseId(resolver.insert(PriceWatchUris.CONTENT_URI, v));
	}

	private String column(Uri uri, String column, String selection, String order) {
		StringBuilder sb = new StringBuilder();
		try (Cursor c = resolver.query(uri, new String[] { column }, selection, null, order)) {
			while (c.moveToNext()) {
				sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
			}
		}
		return sb.toString();
	}

	@Test
	public void newWatchGetsItsOriginalPriceAsFirstHistoryRow() throws Exception {
		resolver = freshProviders();
		long id = insertWatch(resolver, "19.99", 5000L);

		try (Cursor c = resolver.query(PriceHistoryUris.CONTENT_URI, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals(id, c.getLong(c.getColumnIndex("pricewatchid")));
			assertEquals(19.99, c.getDouble(c.getColumnIndex("price")), 0);
			assertEquals(5000L, c.getLong(c.getColumnIndex("time")));
			assertEquals(0, c.getInt(c.getColumnIndex("status")));
		}
	}

	@Test
	public void deletingWatchDeletesOnlyItsHistory() throws Exception {
		resolver = freshProviders();
		long gone = insertWatch(resolver, "10", 1000L);
		long kept = insertWatch(resolver, "20", 1000L);
		ContentValues h = new ContentValues();
		h.put("pricewatchid", gone);
		h.put("price", 11);
		h.put("time", 2000L);
		h.put("status", 0);
		resolver.insert(PriceHistoryUris.CONTENT_URI, h);

		assertEquals(1, resolver.delete(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, gone), null, null));

		assertEquals(String.valueOf(kept), column(PriceHistoryUris.CONTENT_URI, "pricewatchid", null, null));
	}

	@Test
	public void deletePendingFilterHidesMarkedWatches() throws Exception {
		resolver = freshProviders();
		long marked = insertWatch(resolver, "10", 1000L);
		long plain = insertWatch(resolver, "20", 1000L);
		ContentValues v = new ContentValues();
		v.put("deletepending", 1);
		resolver.update(ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, marked), v, null, null);

		assertEquals(String.valueOf(plain),
				column(PriceWatchUris.CONTENT_URI, "_id", PriceEyeSchema.DELETE_PENDING_FILTER, null));
	}

	/** Writes priceeye.db with the given pricewatch table, version and rows, as an older app left it. */
	private void oldDatabase(int version, String pricewatch, String... inserts) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File file = context.getDatabasePath("priceeye.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL(pricewatch);
		db.execSQL(OLD_PRICEHISTORY);
		for (String sql : inserts) {
			db.execSQL(sql);
		}
		db.setVersion(version);
		db.close();
	}

	@Test
	public void upgradeFromVersion1AddsColumnsFillsLastPriceAndCutsSignatures() throws Exception {
		// Watch 1: status 0 prices 10 (t1), 12.5 (t2), 11 (t4); the status 1 row at t3 is left out,
		// so the second newest price is 12.5. Watch 2 has one distinct price, so it gets NULL.
		oldDatabase(1, V1_PRICEWATCH + ")",
				"insert into pricewatch (_id, orgsig) values (1, '" + LONG_SIG + "')",
				"insert into pricewatch (_id, orgsig) values (2, 'short')",
				"insert into pricehistory (pricewatchid, time, price, status) values"
						+ " (1, 1, 10, 0), (1, 2, 12.5, 0), (1, 3, 15, 1), (1, 4, 11, 0), (2, 1, 20, 0), (2, 2, 20, 0)");
		resolver = freshProviders();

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
		oldDatabase(2, V1_PRICEWATCH + ", lastprice TEXT, deletepending INTEGER NOT NULL DEFAULT 0)",
				"insert into pricewatch (_id, orgsig, lastprice) values (1, '" + LONG_SIG + "', '9')",
				"insert into pricehistory (pricewatchid, time, price, status) values (1, 1, 10, 0), (1, 2, 12, 0)");
		resolver = freshProviders();

		Uri watch = ContentUris.withAppendedId(PriceWatchUris.CONTENT_URI, 1);
		assertEquals("S".repeat(80), column(watch, "orgsig", null, null));
		assertEquals("9", column(watch, "lastprice", null, null));
	}
}
