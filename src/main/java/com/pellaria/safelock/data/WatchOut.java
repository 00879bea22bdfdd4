package com.pellaria.safelock.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * WatchOut holds the contract of the provider: its authority and static
 * classes that define the names and columns of its tables.
 */
public class WatchOut {
	private WatchOut() {
	}

	/**
	 * The authority feeds both the URI matcher and every CONTENT_URI, so it must equal the
	 * authority this provider is registered under.
	 */
	public static final String AUTHORITY = "org.pellaria.safelock";
	/**
	 * Cursor column indexes valid only with Attempts.DEFAULT_PROJECTION: _id is 0, timestamp 1,
	 * isSuccessful 2, photoPath 3.
	 */
	public static final int COL_ID = 0;
	public static final int COL_TIME = 1;
	public static final int COL_SUCCESSFUL = 2;
	public static final int COL_PHOTOPATH = 3;

	public static final class Attempts implements BaseColumns {

		private Attempts() {
		}

		/**
		 * Must equal the attempts table name created by the provider's database helper.
		 */
		public static final String TABLE_NAME = "attempts";
		private static final String SCHEME = "content://";
		private static final String PATH_ATTEMPTS = "/attempts";
		/**
		 * The trailing slash lets ContentUris.withAppendedId produce paths like /attempts/5.
		 */
		private static final String PATH_ATTEMPTS_ID = "/attempts/";

		/**
		 * <b>timestamp</b> : Time in milliseconds, a long field
		 */
		public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
		/**
		 * <b>isSuccessful</b> : Whether or not the attempt was successful.
		 *             Field type is integer. 0 is false, 1 is true.
		 *             Default is false.
		 */
		public static final String COLUMN_NAME_ISSUCCESSFUL = "isSuccessful";

		/**
		 * <b>photoPath</b> : Photo file path on the file system, a string field
		 */
		public static final String COLUMN_NAME_PHOTOPATH = "photoPath";
		/**
		 * <b>extra1</b> : extra column, a string field
		 */
		public static final String COLUMN_NAME_EXTRA1 = "extra1";
		/**
		 * <b>extra2</b> : extra column, a string field
		 */
		public static final String COLUMN_NAME_EXTRA2 = "extra2";
		
		public static final int ATTEMPTS_ID_PATH_POSITION = 1;

		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_ATTEMPTS);
		/**
		 * The base URI for an attempt with a specified id.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_ATTEMPTS_ID);
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_ATTEMPTS_ID + "/#");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of Attempts.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.attempts";
		/**
		 * The MIME type of a single attempt.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.attempts";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "timestamp ASC";

		/**
		 * Reordering this shifts the COL_* indexes. A column left out here cannot be queried
		 * through the provider.
		 */
		public static final String[] DEFAULT_PROJECTION = new String[] { _ID, COLUMN_NAME_TIMESTAMP,
				COLUMN_NAME_ISSUCCESSFUL, COLUMN_NAME_PHOTOPATH, COLUMN_NAME_EXTRA1, COLUMN_NAME_EXTRA2 };
	}
	
	/**
	 * Static class that represent info about Applications table.
	 */
	public static final class Applications implements BaseColumns {

		private Applications() {
		}
		
		/**
		 * Must equal the applications table name created by the provider's database helper.
		 */
		public static final String TABLE_NAME = "applications";
		private static final String SCHEME = "content://";
		private static final String PATH_APPLICATIONS = "/applications";
		private static final String PATH_APPLICATIONS_ID = "/applications/";

		public static final String COLUMN_NAME_PACKAGE_NAME = "package_name";

		public static final String COLUMN_NAME_ICON = "icon";

		public static final String COLUMN_NAME_LABEL = "label";

		/**
		 * Also used as the insert null-column hack and the default sort key.
		 */
		public static final String COLUMN_NAME_TIME_START = "time_start";

		public static final String COLUMN_NAME_TIME_SPENT = "time_spent";

		public static final String COLUMN_NAME_ATTEMPT = "attempt_id";
		
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_APPLICATIONS);
		/**
		 * The base URI for an application with a specified id.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_APPLICATIONS_ID);
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_APPLICATIONS_ID + "/#");

		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of Applications.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.applications";
		/**
		 * The MIME type of a single application.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.applications";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = COLUMN_NAME_TIME_START + " ASC";
		
		/**
		 * Same segment layout as attempts: /applications/7 gives index 1 = "7".
		 */
		public static final int APPLICATIONS_ID_PATH_POSITION = 1;

		/**
		 * A column left out here cannot be queried through the provider. No COL_* indexes are
		 * defined for this order.
		 */
		public static final String[] DEFAULT_PROJECTION = new String[] { _ID, COLUMN_NAME_PACKAGE_NAME,
				COLUMN_NAME_LABEL, COLUMN_NAME_TIME_START, COLUMN_NAME_TIME_SPENT, COLUMN_NAME_ICON, COLUMN_NAME_ATTEMPT};
	}
}
