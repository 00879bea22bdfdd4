package com.pellaria.safelock.model;

import android.database.Cursor;

import com.pellaria.safelock.data.WatchOut;

/**
 * An application used after an unlock, read by column name from a cursor of
 * WatchOut.Applications.DEFAULT_PROJECTION.
 */
public class App {

    private String mPackageName;
    private String mLabel;
    private long mTimeSpent;

    public App(Cursor c) {
        mPackageName = c.getString(c.getColumnIndex(WatchOut.Applications.COLUMN_NAME_PACKAGE_NAME));
        mLabel = c.getString(c.getColumnIndex(WatchOut.Applications.COLUMN_NAME_LABEL));
        mTimeSpent = c.getLong(c.getColumnIndex(WatchOut.Applications.COLUMN_NAME_TIME_SPENT));
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getLabel() {
        return mLabel;
    }

    public long getTimeSpent() {
        return mTimeSpent;
    }
}
