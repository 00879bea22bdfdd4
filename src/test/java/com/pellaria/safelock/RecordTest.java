package com.pellaria.safelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pellaria.safelock.data.WatchOut.Applications;
import com.pellaria.safelock.data.WatchOut.Attempts;
import com.pellaria.safelock.service.AppService;
import com.pellaria.safelock.service.CleanupService;
import com.pellaria.safelock.service.DeviceAdminListener;
import com.pellaria.safelock.service.WatchService;
import com.pellaria.safelock.utils.CameraManager;
import com.pellaria.safelock.utils.PrefsUtil;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowUsageStatsManager;

/** Services instrumented so their System.currentTimeMillis() is the fake clock, not the machine's. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.pellaria.safelock.service")
public class RecordTest {

    private static final long HOUR = 3600_000L;
    private Context context;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
        context = TestUtil.context();
        ShadowCamera.clearCameraInfo(); // not reset between tests
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        PrefsUtil.setAppEnabled(context, true);
    }

    private static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    private void setPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    /** As the system does: the admin broadcast to the manifest's receiver, then the service it starts. */
    private void failUnlock() {
        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_FAILED)
                .setComponent(new ComponentName(context, DeviceAdminListener.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) context).getNextStartedService();
        assertEquals(WatchService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WatchService.class, started).create().startCommand(0, 1).destroy();
    }

    private void userPresent() {
        context.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int attempts(boolean successful) {
        return TestUtil.count(Attempts.CONTENT_URI, Attempts.COLUMN_NAME_ISSUCCESSFUL + "=?", successful ? "1" : "0");
    }

    @Test
    public void failedUnlockRecordsAttemptWithPhotoOrNoneWithoutCamera() {
        failUnlock();
        ShadowCamera.clearCameraInfo();
        failUnlock();
        try (Cursor c = context.getContentResolver().query(Attempts.CONTENT_URI, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
            int photoCol = c.getColumnIndexOrThrow(Attempts.COLUMN_NAME_PHOTOPATH);
            c.moveToFirst();
            File photo = new File(c.getString(photoCol));
            assertTrue(photo.isFile());
            assertEquals(CameraManager.getDir().getAbsoluteFile(), photo.getParentFile());
            c.moveToNext();
            assertTrue(c.isNull(photoCol));
        }
        assertEquals(2, attempts(false));
    }

    @Test
    public void userPresentWhileWatchingRecordsSuccessUntilDestroyed() {
        ServiceController<WatchService> watch = Robolectric.buildService(WatchService.class).create();
        userPresent();
        assertEquals(1, attempts(true));
        assertEquals(0, attempts(false));

        watch.destroy();
        userPresent();
        assertEquals(1, attempts(true));
    }

    @Test
    public void watchSettingAndDisabledAppChooseWhatIsRecorded() {
        Robolectric.buildService(WatchService.class).create();

        setPref(PrefsUtil.PREF_WATCH_SETTINGS, "1"); // failures only
        userPresent();
        failUnlock();
        assertEquals(0, attempts(true));
        assertEquals(1, attempts(false));

        setPref(PrefsUtil.PREF_WATCH_SETTINGS, "2"); // successes only
        userPresent();
        failUnlock();
        assertEquals(1, attempts(true));
        assertEquals(1, attempts(false));

        setPref(PrefsUtil.PREF_WATCH_SETTINGS, "0");
        PrefsUtil.setAppEnabled(context, false);
        userPresent();
        failUnlock();
        assertEquals(2, TestUtil.count(Attempts.CONTENT_URI, null));
    }

    private void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private void event(String pkg, long time, int type) {
        shadowOf(context.getSystemService(UsageStatsManager.class)).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent()
                .setPackage(pkg).setTimeStamp(time).setEventType(type).build());
    }

    @Test
    public void appsUsedAfterSuccessfulUnlockAreRecordedUnderIt() {
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        long now = now();
        Robolectric.buildService(AppService.class).create();
        int fg = UsageEvents.Event.MOVE_TO_FOREGROUND;
        int bg = UsageEvents.Event.MOVE_TO_BACKGROUND;

        // used after a failed attempt only: recorded nowhere
        TestUtil.insertAttempt(now + 100, false, null);
        event("com.example.mail", now + 200, fg);
        event("com.example.mail", now + 500, bg);
        long attempt = TestUtil.insertAttempt(now + 1000, true, null);
        event("com.example.mail", now + 2000, fg);
        event("com.example.maps", now + 3000, fg); // mail leaves as maps comes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, TestUtil.count(Applications.CONTENT_URI, null));

        // maps still in front at the first check, leaves before the second
        event("com.example.maps", now + 7500, bg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        String[] columns = {"package_name", "label", "time_start", "time_spent", "attempt_id"};
        try (Cursor c = context.getContentResolver().query(Applications.CONTENT_URI, columns, null, null, null)) {
            assertEquals(2, c.getCount());
            for (String expected : new String[]{"com.example.mail Mail 2000 1000", "com.example.maps Maps 3000 4500"}) {
                c.moveToNext();
                assertEquals(expected, c.getString(0) + " " + c.getString(1) + " " + (c.getLong(2) - now) + " " + c.getLong(3));
                assertEquals(attempt, c.getLong(4));
            }
        }
    }

    @Test
    public void cleanupScheduledAtLaunchRemovesAttemptsOlderThanInterval() throws Exception {
        TestUtil.launch();
        AlarmManager am = context.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(CleanupService.class.getName(), alarm.getComponent().getClassName());

        long now = now();
        File dir = CameraManager.getDir();
        dir.mkdirs();
        File oldPhoto = new File(dir, "old.jpg");
        File newPhoto = new File(dir, "new.jpg");
        assertTrue(oldPhoto.createNewFile() && newPhoto.createNewFile());
        long old = TestUtil.insertAttempt(now - 48 * HOUR, false, oldPhoto.getPath());
        long recent = TestUtil.insertAttempt(now - HOUR, true, newPhoto.getPath());
        TestUtil.insertApp(old, "com.example.mail", "Mail", now - 47 * HOUR, 1000);
        TestUtil.insertApp(recent, "com.example.maps", "Maps", now - HOUR, 1000);

        setPref(context.getString(R.string.pref_clean_setting), "0"); // never
        Robolectric.buildService(CleanupService.class, alarm).create().startCommand(0, 1);
        assertEquals("1 1 true", kept(old, oldPhoto));
        assertEquals("1 1 true", kept(recent, newPhoto));

        setPref(context.getString(R.string.pref_clean_setting), "1"); // one day
        Robolectric.buildService(CleanupService.class, alarm).create().startCommand(0, 1);
        assertEquals("0 0 false", kept(old, oldPhoto));
        assertEquals("1 1 true", kept(recent, newPhoto));
    }

    /** Rows of the attempt, rows of its apps, whether its photo is there. */
    private static String kept(long attempt, File photo) {
        return TestUtil.count(Attempts.CONTENT_URI, "_id=?", "" + attempt) + " "
                + TestUtil.count(Applications.CONTENT_URI, Applications.COLUMN_NAME_ATTEMPT + "=?", "" + attempt)
                + " " + photo.exists();
    }

    @Test
    public void providerServesBothTablesWholeAndById() {
        ContentResolver cr = context.getContentResolver();
        Uri[] tables = {Attempts.CONTENT_URI, Applications.CONTENT_URI};
        String[] column = {Attempts.COLUMN_NAME_PHOTOPATH, Applications.COLUMN_NAME_LABEL};
        String[][] types = {{Attempts.CONTENT_TYPE, Attempts.CONTENT_ITEM_TYPE},
                {Applications.CONTENT_TYPE, Applications.CONTENT_ITEM_TYPE}};
        for (int t = 0; t < 2; t++) {
            ContentValues values = new ContentValues();
            values.put(column[t], "a");
            Uri first = cr.insert(tables[t], values);
            Uri second = cr.insert(tables[t], values);
            assertEquals(Uri.withAppendedPath(tables[t], "" + ContentUris.parseId(second)), second);
            assertEquals(types[t][0], cr.getType(tables[t]));
            assertEquals(types[t][1], cr.getType(second));

            values.put(column[t], "b");
            assertEquals(1, cr.update(second, values, null, null));
            try (Cursor c = cr.query(second, null, null, null, null)) {
                assertEquals(1, c.getCount());
                c.moveToFirst();
                assertEquals("b", c.getString(c.getColumnIndexOrThrow(column[t])));
            }
            assertEquals(1, TestUtil.count(tables[t], column[t] + "=?", "a"));
            values.put(column[t], "c");
            assertEquals(2, cr.update(tables[t], values, null, null));

            assertEquals(1, cr.delete(first, null, null));
            assertEquals(1, TestUtil.count(tables[t], null));
            assertEquals(1, cr.delete(tables[t], null, null));
            assertEquals(0, TestUtil.count(tables[t], null));
        }

        Uri unknown = Uri.parse("content://org.pellaria.safelock/photos");
        Runnable[] calls = {() -> cr.query(unknown, null, null, null, null), () -> cr.insert(unknown, new ContentValues()),
                () -> cr.update(unknown, new ContentValues(), null, null), () -> cr.delete(unknown, null, null),
                () -> cr.getType(unknown)};
        for (Runnable call : calls) {
            try {
                call.run();
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
