package com.pellaria.safelock.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.utils.PrefsUtil;

import java.io.File;

/**
 * Started by the alarm: removes the attempts older than the chosen clean-up interval, with their
 * applications rows and photos.
 */
public class CleanupService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int interval = PrefsUtil.getCleanUpInterval(this);
        if (interval > 0) {
            cleanUp(System.currentTimeMillis() - interval);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void cleanUp(long before) {
        ContentResolver cr = getContentResolver();
        String where = WatchOut.Attempts.COLUMN_NAME_TIMESTAMP + "<?";
        String[] args = {String.valueOf(before)};
        Cursor c = cr.query(WatchOut.Attempts.CONTENT_URI, WatchOut.Attempts.DEFAULT_PROJECTION, where, args, null);
        if (c != null) {
            while (c.moveToNext()) {
                cr.delete(WatchOut.Applications.CONTENT_URI, WatchOut.Applications.COLUMN_NAME_ATTEMPT + "=?",
                        new String[]{c.getString(WatchOut.COL_ID)});
                String photo = c.getString(WatchOut.COL_PHOTOPATH);
                if (photo != null) {
                    new File(photo).delete();
                }
            }
            c.close();
        }
        cr.delete(WatchOut.Attempts.CONTENT_URI, where, args);
    }
}
