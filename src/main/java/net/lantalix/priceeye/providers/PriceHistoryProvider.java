/*
 * Exposes the pricehistory table through a ContentProvider, where URI code 1 addresses the whole
 * table and code 2 a single row by numeric id. Each operation turns the URI into a where clause,
 * runs it on the shared PriceEyeDatabase set in onCreate, then notifies observers of that URI.
 * Query cursors register the same URI, so they see those notifications.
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

public class PriceHistoryProvider extends ContentProvider {

	/**
	 * Code 1 matches .../pricehistory and code 2 matches .../pricehistory/<number>; the # wildcard
	 * accepts only digits, so the id spliced into where clauses is numeric.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(PriceHistoryUris.CONTENT_URI.getAuthority(), PriceHistoryUris.CONTENT_URI.getLastPathSegment(), 1);
		uriMatcher.addURI(PriceHistoryUris.CONTENT_URI.getAuthority(), PriceHistoryUris.CONTENT_URI.getLastPathSegment() + "/#", 2);

	}

	/**
	 * Static, so all instances use the helper set by the latest onCreate; every operation depends
	 * on onCreate having run first.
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

			// The row id and the caller's selection are joined with AND: /pricehistory/5 with
			// "status = 0" gives "_id = 5 AND status = 0", and an empty selection leaves only the
			// id test.
			wherePart = "_id = " + recordId + (!TextUtils.isEmpty(selection) ? " AND " + selection : "");
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// On the table URI a null or empty selection is passed straight through, and
		// SQLiteDatabase.delete then removes every row.
		ret = database.getWritableDatabase().delete("pricehistory", wherePart, selectionArgs);

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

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
			return "vnd.android.cursor.item/vdn.lantalix.priceeye.providers.pricehistoryprovider.pricehistory";
		case 1:
			return "vnd.android.cursor.dir/vdn.lantalix.priceeye.providers.pricehistoryprovider.pricehistory";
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
			newRecordId = database.getWritableDatabase().insert("pricehistory", null, values);

			// SQLiteDatabase.insert returns -1 on failure, and that value is still appended to the
			// returned URI.
			newUri = ContentUris.withAppendedId(uri, newRecordId);

			getContext().getContentResolver().notifyChange(uri, null);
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

		builder.setTables("pricehistory");

		switch (uriMatcher.match(uri)) {
		case 2:
			// Falls through to case 1; the builder ANDs this id test with any selection the caller
			// passes to query.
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

		ret = db.update("pricehistory", values, wherePart, selectionArgs);

		// Notification here happens whatever the update count, including zero.
		getContext().getContentResolver().notifyChange(uri, null);

		return ret;
	}

}
