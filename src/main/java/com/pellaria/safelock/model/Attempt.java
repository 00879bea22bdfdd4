package com.pellaria.safelock.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pellaria.safelock.data.WatchOut;

/**
 * One unlock attempt, read from a cursor of WatchOut.Attempts.DEFAULT_PROJECTION.
 */
public class Attempt implements Parcelable {

    private long mId;
    private long mTimestamp;
    private boolean mSuccessful;
    private String mPhotopath;

    public Attempt(Cursor c) {
        mId = c.getLong(WatchOut.COL_ID);
        mTimestamp = c.getLong(WatchOut.COL_TIME);
        mSuccessful = c.getInt(WatchOut.COL_SUCCESSFUL) == 1;
        mPhotopath = c.getString(WatchOut.COL_PHOTOPATH);
    }

    private Attempt(Parcel in) {
        mId = in.readLong();
        mTimestamp = in.readLong();
        mSuccessful = in.readInt() == 1;
        mPhotopath = in.readString();
    }

    public long getId() {
        return mId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public String getPhotopath() {
        return mPhotopath;
    }

    /**
     * The row's values with its _id, so that a re-inserted attempt keeps the id its applications
     * rows point to.
     */
    public ContentValues getDBValues() {
        ContentValues values = new ContentValues();
        values.put(WatchOut.Attempts._ID, mId);
        values.put(WatchOut.Attempts.COLUMN_NAME_TIMESTAMP, mTimestamp);
        values.put(WatchOut.Attempts.COLUMN_NAME_ISSUCCESSFUL, mSuccessful ? 1 : 0);
        values.put(WatchOut.Attempts.COLUMN_NAME_PHOTOPATH, mPhotopath);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeLong(mTimestamp);
        dest.writeInt(mSuccessful ? 1 : 0);
        dest.writeString(mPhotopath);
    }

    public static final Parcelable.Creator<Attempt> CREATOR = new Parcelable.Creator<Attempt>() {
        @Override
        public Attempt createFromParcel(Parcel in) {
            return new Attempt(in);
        }

        @Override
        public Attempt[] newArray(int size) {
            return new Attempt[size];
        }
    };
}
