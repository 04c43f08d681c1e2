/*
 * Holds the one SQLiteOpenHelper for the priceeye.db file at schema version 3, which both content
 * providers share. Instance creation, getWritableDatabase and the create, open and upgrade
 * callbacks all synchronise on the public static lock, so these steps never run at the same time.
 * The SQL itself comes from PriceEyeSchema.
 */
package net.lantalix.priceeye.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class PriceEyeDatabase extends SQLiteOpenHelper {

	/**
	 * Shared monitor for instance creation and every helper callback; it is public, so other code
	 * can synchronise on the same object.
	 */
	public static Object lock = new Object();

	private static PriceEyeDatabase instance;

	private PriceEyeDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	public static PriceEyeDatabase getInstance(Context context) {
		synchronized (lock) {
			if (instance == null) {
				// SQLiteOpenHelper compares version 3 with the version stored in the file to
				// choose between onCreate and onUpgrade when the database is first opened.
				instance = new PriceEyeDatabase(context, "priceeye.db", null, 3);
			}

			return instance;
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (lock) {
			return super.getWritableDatabase();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		synchronized (lock) {
			db.execSQL(PriceEyeSchema.CREATE_PRICEWATCH_TABLE);
			db.execSQL(PriceEyeSchema.CREATE_PRICEHISTORY_TABLE);
		}
	}

	@Override
	public void onOpen(SQLiteDatabase db) {

		synchronized (lock) {
			super.onOpen(db);

			if (!db.isReadOnly()) {
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		synchronized (lock) {

			// Execute script in order
			switch (oldVersion) {
			// The cases fall through on purpose: a version 1 database gets both new columns and
			// the lastprice backfill, then also the orgsig truncation from the version 2 step.
			case 1:
				db.execSQL(PriceEyeSchema.ADD_LASTPRICE_COLUMN);
				db.execSQL(PriceEyeSchema.ADD_DELETEPENDING_COLUMN);
				db.execSQL(PriceEyeSchema.UPDATE_LASTPRICE);
			case 2:
				db.execSQL(PriceEyeSchema.TRUNCATE_ORGSIG);
			default:
				break;
			}
		}
	}
}
