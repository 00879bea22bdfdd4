/*
 * Serves two SQLite tables, attempts and applications, through a content provider whose URIs a
 * static UriMatcher routes either to a whole table or to one row chosen by the numeric id in the
 * last path segment. onCreate only builds the DatabaseHelper, so the database is opened on the
 * first query, insert, update or delete, and the helper's onCreate then creates both tables. Reads
 * go through SQLiteQueryBuilder with identity projection maps and a default sort order per table.
 * Each returned cursor is tied to its request URI, so the notifyChange calls made after writes can
 * reach its observers. Table, column and URI names come from the WatchOut contract.
 */
package com.pellaria.safelock.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;

/**
 * Provides access to a database of attempts and started applications. Each attempt has a timestamp, a
 * success flag, a photo path, and extra fields.
 */
public class SafeLockProvider extends ContentProvider {
	/**
	 * Passed to SQLiteOpenHelper; raising it makes the helper run onUpgrade, which drops and
	 * recreates both tables.
	 */
	private static final int DATABASE_VERSION = 1;

	private DatabaseHelper dbHelper;
	/**
	 * Maps each requested column name to the name used in SQL; the static block fills both maps
	 * with each default-projection column mapped to itself.
	 */
	private static HashMap<String, String> sAttemptsProjectionMap;
	private static HashMap<String, String> sApplicationsProjectionMap;

	private static final int ATTEMPTS = 1;
	private static final int ATTEMPTS_ID = 2;
	private static final int APPS = 3;
	private static final int APPS_ID = 4;
	private static final UriMatcher sUriMatcher;

	/**
	 * A block that instantiates and sets static objects
	 */
	static {
		// URIs that match no pattern give NO_MATCH, which the switches below send to the throwing
		// default branch and which the check in insert rejects.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(WatchOut.AUTHORITY, "attempts", ATTEMPTS);
		// The # wildcard matches only a numeric segment, so a path like attempts/abc returns
		// NO_MATCH.
		sUriMatcher.addURI(WatchOut.AUTHORITY, "attempts/#", ATTEMPTS_ID);
		sUriMatcher.addURI(WatchOut.AUTHORITY, "applications", APPS);
		sUriMatcher.addURI(WatchOut.AUTHORITY, "applications/#", APPS_ID);
		sAttemptsProjectionMap = new HashMap<String, String>();
		sApplicationsProjectionMap = new HashMap<String, String>();
		for (int i = 0; i < WatchOut.Attempts.DEFAULT_PROJECTION.length; i++) {
			sAttemptsProjectionMap.put(WatchOut.Attempts.DEFAULT_PROJECTION[i], WatchOut.Attempts.DEFAULT_PROJECTION[i]);
		}
		for (int i = 0; i < WatchOut.Applications.DEFAULT_PROJECTION.length; i++) {
			sApplicationsProjectionMap.put(WatchOut.Applications.DEFAULT_PROJECTION[i], WatchOut.Applications.DEFAULT_PROJECTION[i]);
		}
	}

	/**
	 * DatabaseHelper creates, and upgrades on need, database. It contains methods that inherit from
	 * SQLiteOpenHelper to maintain latest database version
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public static final String DATABASE_TABLE_ATTEMPTS = "attempts";
		public static final String KEY_ROWID = "_id";
		public static final String KEY_TIMESTAMP = "timestamp";
		public static final String KEY_ISSUCCESSFUL = "isSuccessful";
		public static final String KEY_PHOTOPATH = "photoPath";
		public static final String KEY_EXTRA1 = "extra1";
		public static final String KEY_EXTRA2 = "extra2";

		public static final String DATABASE_TABLE_APPLICATIONS = "applications";
		public static final String KEY_PKG_NAME = "package_name";
		public static final String KEY_ICON = "icon";
		public static final String KEY_LABEL = "label";
		public static final String KEY_TIME_START = "time_start";
		public static final String KEY_TIME_SPENT = "time_spent";
		public static final String KEY_ATTEMPT_ID = "attempt_id";

		private static final String DATABASE_NAME = "SafeLock";

		/**
		 * Columns mirror WatchOut.Attempts; timestamp and isSuccessful default to 0 when an insert
		 * omits them.
		 */
		private static final String DATABASE_CREATE_TABLE_ATTEMPTS = "create table " + DATABASE_TABLE_ATTEMPTS
				+ " (_id integer primary key autoincrement, " + KEY_TIMESTAMP + " long default 0, "
				+ KEY_ISSUCCESSFUL + " integer default 0, " + KEY_PHOTOPATH + " string , " + KEY_EXTRA1 + " string , "
				+ KEY_EXTRA2 + " string );";

		/**
		 * attempt_id defaults to -1 when not given and is declared as a foreign key to
		 * attempts._id.
		 */
		private static final String DATABASE_CREATE_TABLE_APPLICATIONS = "create table " + DATABASE_TABLE_APPLICATIONS
				+ " (" + KEY_ROWID + " integer primary key autoincrement, " + KEY_PKG_NAME + " string , " + KEY_ICON
				+ " string , " + KEY_LABEL + " string , " + KEY_TIME_START + " long default 0, " + KEY_TIME_SPENT
				+ " long default 0, " + KEY_ATTEMPT_ID + " integer default -1, " + " FOREIGN KEY (" + KEY_ATTEMPT_ID
				+ ") REFERENCES " + DATABASE_TABLE_ATTEMPTS + " (" + KEY_ROWID + ") );";

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			db.execSQL(DATABASE_CREATE_TABLE_ATTEMPTS);
			db.execSQL(DATABASE_CREATE_TABLE_APPLICATIONS);
			Log.d("", "Database was created");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change discards every stored row, since both tables are dropped and then
			// rebuilt by onCreate.
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_ATTEMPTS);
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_APPLICATIONS);
			onCreate(db);
			Log.d("", "Database was updated");
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ATTEMPTS:
			count = db.delete(WatchOut.Attempts.TABLE_NAME, where, whereArgs);
			break;

		case ATTEMPTS_ID:
			// For a path ending in attempts/7 the segments are attempts and 7, so position 1
			// yields 7.
			String attemptId = uri.getPathSegments().get(WatchOut.Attempts.ATTEMPTS_ID_PATH_POSITION);
			// The id test is prefixed to any caller clause: id 7 with where "isSuccessful = ?"
			// becomes "_id = 7 AND (isSuccessful = ?)", and whereArgs still bind only the caller's
			// placeholders; with a null where only the id test remains.
			count = db.delete(WatchOut.Attempts.TABLE_NAME,
					WatchOut.Attempts._ID + " = " + attemptId + (where != null ? " AND (" + where + ")" : ""),
					whereArgs);
			break;
		case APPS:
			count = db.delete(WatchOut.Applications.TABLE_NAME, where, whereArgs);
			break;

		case APPS_ID:
			String appId = uri.getPathSegments().get(WatchOut.Applications.APPLICATIONS_ID_PATH_POSITION);
			count = db.delete(
					WatchOut.Applications.TABLE_NAME,
					WatchOut.Applications._ID + " = " + appId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the request URI are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String resType;
		// Table URIs get directory types and id URIs get item types, as declared in WatchOut.
		switch (sUriMatcher.match(uri)) {
		case ATTEMPTS:
			resType = WatchOut.Attempts.CONTENT_TYPE;
			break;
		case ATTEMPTS_ID:
			resType = WatchOut.Attempts.CONTENT_ITEM_TYPE;
			break;
		case APPS:
			resType = WatchOut.Applications.CONTENT_TYPE;
			break;
		case APPS_ID:
			resType = WatchOut.Applications.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return resType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Rows can only be inserted at table URIs; id URIs and unknown URIs are rejected before
		// the database is opened.
		if (sUriMatcher.match(uri) != ATTEMPTS && sUriMatcher.match(uri) != APPS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values;
		// Working on a copy leaves the caller's ContentValues untouched.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		long rowId;
		// Stays Uri.EMPTY when the insert fails, since SQLiteDatabase.insert returns -1 on error.
		Uri resUri = Uri.EMPTY;

		switch (sUriMatcher.match(uri)) {
		case ATTEMPTS:
			// The timestamp column is the null-column hack: with empty values SQLite still inserts
			// a row by writing NULL into that column.
			rowId = db.insert(WatchOut.Attempts.TABLE_NAME, WatchOut.Attempts.COLUMN_NAME_TIMESTAMP, values);

			if (rowId > 0) {
				// A new row id such as 12 gives CONTENT_ID_URI_BASE with 12 appended, and only
				// that row URI is notified.
				resUri = ContentUris.withAppendedId(WatchOut.Attempts.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(resUri, null);
			}

			break;
		case APPS:
			rowId = db.insert(WatchOut.Applications.TABLE_NAME, WatchOut.Applications.COLUMN_NAME_TIME_START, values);
			if (rowId > 0) {
				resUri = ContentUris.withAppendedId(WatchOut.Applications.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(resUri, null);
			}
			break;
		}
		return resUri;
	}

	@Override
	public boolean onCreate() {
		// Only the helper is built here, and returning true reports that the provider loaded.
		this.dbHelper = new DatabaseHelper(this.getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case ATTEMPTS:
			qb.setTables(WatchOut.Attempts.TABLE_NAME);
			// Requested column names are rewritten through the projection map, and a null
			// projection selects the mapped columns.
			qb.setProjectionMap(sAttemptsProjectionMap);
			// Callers that pass no sort order get attempts by ascending timestamp.
			if (sortOrder == null) {
				sortOrder = WatchOut.Attempts.DEFAULT_SORT_ORDER;
			}
			break;

		case ATTEMPTS_ID:
			qb.setTables(WatchOut.Attempts.TABLE_NAME);
			qb.setProjectionMap(sAttemptsProjectionMap);
			// The builder ANDs this id test with the caller's selection, so only the addressed row
			// can match.
			qb.appendWhere(WatchOut.Attempts._ID + "=" + uri.getPathSegments().get(WatchOut.Attempts.ATTEMPTS_ID_PATH_POSITION));
			if (sortOrder == null) {
				sortOrder = WatchOut.Attempts.DEFAULT_SORT_ORDER;
			}
			break;

		case APPS:
			qb.setTables(WatchOut.Applications.TABLE_NAME);
			qb.setProjectionMap(sApplicationsProjectionMap);
			// Applications default to ascending time_start.
			if (sortOrder == null) {
				sortOrder = WatchOut.Applications.DEFAULT_SORT_ORDER;
			}
			break;

		case APPS_ID:
			qb.setTables(WatchOut.Applications.TABLE_NAME);
			qb.setProjectionMap(sApplicationsProjectionMap);
			qb.appendWhere(WatchOut.Applications._ID + "="
					+ uri.getPathSegments().get(WatchOut.Applications.APPLICATIONS_ID_PATH_POSITION));
			if (sortOrder == null) {
				sortOrder = WatchOut.Applications.DEFAULT_SORT_ORDER;
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Opened only after the URI check, so unknown URIs fail without touching the database.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

		// Ties the cursor to the request URI, so a notifyChange from insert, update or delete on
		// it lets the cursor's observers reload.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case ATTEMPTS:
			count = db.update(WatchOut.Attempts.TABLE_NAME, values, where, whereArgs);
			break;

		case ATTEMPTS_ID:
			String attemptId = uri.getPathSegments().get(WatchOut.Attempts.ATTEMPTS_ID_PATH_POSITION);
			// Same id prefixing as in delete: the URI id is ANDed with the caller's where.
			count = db.update(WatchOut.Attempts.TABLE_NAME, values,
					WatchOut.Attempts._ID + " = " + attemptId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		case APPS:
			count = db.update(WatchOut.Applications.TABLE_NAME, values, where, whereArgs);
			break;

		case APPS_ID:
			String appId = uri.getPathSegments().get(WatchOut.Applications.APPLICATIONS_ID_PATH_POSITION);
			count = db.update(
					WatchOut.Applications.TABLE_NAME,
					values,
					WatchOut.Applications._ID + " = " + appId
							+ (where != null ? " AND (" + where + ")" : ""), whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// As in delete, the request URI is notified whatever count is.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
