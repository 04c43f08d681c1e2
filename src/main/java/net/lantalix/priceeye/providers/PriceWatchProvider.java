/*
 * Exposes the pricewatch table through a ContentProvider with the same URI scheme as the history
 * provider: code 1 for the table, code 2 for one row by id. Inserting a watch also writes its
 * first pricehistory row from orgprice and creationdate. Deletes cascade to history through the
 * foreign key enabled in PriceEyeDatabase.onOpen. Writes notify observers only when a row was
 * actually inserted, changed or removed.
 */
package net.lantalix.priceeye.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Manages the access to the pricewatch table
 * 
 */
public class PriceWatchProvider extends ContentProvider {

	/**
	 * The # wildcard accepts only digits, so code 2 guarantees that the id later concatenated into
	 * SQL is numeric.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(PriceWatchUris.CONTENT_URI.getAuthority(), PriceWatchUris.CONTENT_URI.getLastPathSegment(), 1);
		uriMatcher.addURI(PriceWatchUris.CONTENT_URI.getAuthority(), PriceWatchUris.CONTENT_URI.getLastPathSegment() + "/#", 2);
	}

	/**
	 * Static and shared with the history provider through the PriceEyeDatabase singleton, so both
	 * go through the same helper and lock.
	 */
	private static PriceEyeDatabase database;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		String wherePart = "";

		switch (uriMatcher.match(uri)) {
		case 1:
			wherePart = selection;
			break;
		case 2:
			String recordId = uri.getLastPathSegment();

			// For example, /pricewatch/7 with selection "deletepending != 1" becomes "_id = 7 AND
			// deletepending != 1".
			wherePart = "_id = " + recordId + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		ret = database.getWritableDatabase().delete("pricewatch", wherePart, selectionArgs);

		// A delete that matches no rows sends no notification, so observers of the URI do not
		// requery.
		if (ret > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return ret;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case 2:
			return "vnd.android.cursor.item/vdn.lantalix.priceeye.providers.pricewatchprovider.pricewatch";
		case 1:
			return "vnd.android.cursor.dir/vdn.lantalix.priceeye.providers.pricewatchprovider.pricewatch";
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long newRecordId = -1;
		Uri newUri = null;

		switch (uriMatcher.match(uri)) {
		case 1:
			newRecordId = database.getWritableDatabase().insert("pricewatch", null, values);

			// The URI is built before the check, so a failed insert still returns a URI ending in
			// -1, with no history row and no notification.
			newUri = ContentUris.withAppendedId(uri, newRecordId);

			if (newRecordId >= 0) {

				// Record the original price as the first history entry
				ContentValues historyValues = new ContentValues();

				// The new row id links this history entry to the watch just inserted.
				historyValues.put("pricewatchid", newRecordId);
				// orgprice becomes the first recorded price and creationdate its time; if
				// creationdate is absent, getAsLong returns null and NULL is stored. Status 0
				// marks the rows that UPDATE_LASTPRICE reads.
				historyValues.put("price", values.getAsString("orgprice"));
				historyValues.put("time", values.getAsLong("creationdate"));
				historyValues.put("status", 0);

				database.getWritableDatabase().insert("pricehistory", null, historyValues);

				// Only the watch URI is notified; observers of the history URI are not told about
				// the new history row.
				getContext().getContentResolver().notifyChange(uri, null);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return newUri;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		database = PriceEyeDatabase.getInstance(getContext());

		return database != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = database.getWritableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		builder.setTables("pricewatch");

		switch (uriMatcher.match(uri)) {
		case 2:
			// Falls through to case 1; the builder ANDs the id test with the caller's selection.
			builder.appendWhere("_id = " + uri.getLastPathSegment());
		case 1:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Get cursor
		Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Register to observe uri
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int ret = 0;
		String wherePart = "";

		SQLiteDatabase db = database.getWritableDatabase();

		switch (uriMatcher.match(uri)) {
		case 2:
			String recordId = uri.getLastPathSegment();

			wherePart = "_id = " + recordId + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			break;
		case 1:
			wherePart = selection;
			break;
		default:
			throw new IllegalArgumentException("Unknow Uri: " + uri);
		}

		ret = db.update("pricewatch", values, wherePart, selectionArgs);

		// A zero update count sends no notification.
		if (ret > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}

		return ret;
	}

}
