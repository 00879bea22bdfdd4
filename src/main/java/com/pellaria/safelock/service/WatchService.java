package com.pellaria.safelock.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.utils.CameraManager;
import com.pellaria.safelock.utils.PrefsUtil;

/**
 * Records each unlock of the phone while it runs, and each failed unlock handed on by
 * DeviceAdminListener, with a front-camera photo.
 */
public class WatchService extends Service {

    public static final String ACTION_PASSWORD_FAILED = "com.pellaria.safelock.action.PASSWORD_FAILED";

    private final BroadcastReceiver mUnlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            recordAttempt(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mUnlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PASSWORD_FAILED.equals(intent.getAction())) {
            recordAttempt(false);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mUnlockReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void recordAttempt(final boolean successful) {
        boolean tracked = successful ? PrefsUtil.isTrackSuccess(this) : PrefsUtil.isTrackFails(this);
        if (!PrefsUtil.isAppEnabled(this) || !tracked) {
            return;
        }
        final long time = System.currentTimeMillis();
        CameraManager.takePhoto(new CameraManager.PhotoCallback() {
            @Override
            public void onPhotoTaken(String path) {
                ContentValues values = new ContentValues();
                values.put(WatchOut.Attempts.COLUMN_NAME_TIMESTAMP, time);
                values.put(WatchOut.Attempts.COLUMN_NAME_ISSUCCESSFUL, successful ? 1 : 0);
                values.put(WatchOut.Attempts.COLUMN_NAME_PHOTOPATH, path);
                getContentResolver().insert(WatchOut.Attempts.CONTENT_URI, values);
            }
        });
    }
}
