/*
 * Shared Robolectric set-up for the tests, working on the Robolectric application that context()
 * returns. reset() puts static state back between tests and makes AsyncTasks run inline. launch()
 * and unlocked() open MainActivity from its launcher intent; unlocked() also enters the password.
 * The insert helpers and count() write and read WatchOut rows through the content resolver. idle()
 * drains the main looper, and idleUntil() keeps draining it while other threads finish their work.
 */
package com.pellaria.safelock;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;
import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.utils.PrefsUtil;
import com.pellaria.safelock.utils.StoreManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared set-up of the tests. */
public final class TestUtil {

    /** Clears the app's statics that outlive a test, and runs AsyncTasks on the calling thread. */
    public static void reset() throws Exception {
        // StoreManager's static mManager is set back to null through reflection, so a later test
        // does not reuse the last one; the field name is fixed here, so renaming the field makes
        // this throw NoSuchFieldException.
        Field manager = StoreManager.class.getDeclaredField("mManager");
        manager.setAccessible(true);
        manager.set(null, null);
        // The static flag is set back to true, so a value one test changed does not carry into the
        // next.
        MainActivity.REQUEST_PASSWORD = true;
        // Every test starts with no in-app item owned.
        IInAppBillingService.Stub.setOwnedForTest(null);
        // doInBackground then runs on the calling thread instead of on a pool thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds: loaders load on threads of their own. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep after each failed check, so it gives up after
        // about five seconds of sleeping.
        for (int i = 0; i < 500; i++) {
            // The looper is idled before each check, so callbacks that other threads posted are
            // delivered first.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    /** Opens the manifest's launcher entry, as the phone does. */
    public static ActivityController<MainActivity> launch() {
        // Uses the manifest's launcher intent instead of a bare one, so the activity gets the
        // intent a real start gives.
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A user who has done the setup and set the password: launched and unlocked. */
    public static MainActivity unlocked() throws Exception {
        // Written before launch, so the activity starts as if setup were done and a password were
        // set.
        PrefsUtil.setFirstLaunch(context(), false);
        PrefsUtil.setPassword("secret", context());
        MainActivity activity = launch().get();
        idle();
        ((android.widget.EditText) activity.findViewById(R.id.input_password)).setText("secret");
        // The typed text matches the stored password; the idle() that follows runs what the click
        // posted.
        activity.findViewById(R.id.btn_ok).performClick();
        idle();
        return activity;
    }

    /**
     * Returns the id of the new row, parsed from the inserted URI, for use as attemptId in
     * insertApp; successful is stored as 1 or 0.
     */
    public static long insertAttempt(long timestamp, boolean successful, String photoPath) {
        ContentValues values = new ContentValues();
        values.put(WatchOut.Attempts.COLUMN_NAME_TIMESTAMP, timestamp);
        values.put(WatchOut.Attempts.COLUMN_NAME_ISSUCCESSFUL, successful ? 1 : 0);
        values.put(WatchOut.Attempts.COLUMN_NAME_PHOTOPATH, photoPath);
        return ContentUris.parseId(context().getContentResolver().insert(WatchOut.Attempts.CONTENT_URI, values));
    }

    /**
     * attemptId links this row to an attempt row, for example the id that insertAttempt returned.
     */
    public static void insertApp(long attemptId, String pkg, String label, long start, long spent) {
        ContentValues values = new ContentValues();
        values.put(WatchOut.Applications.COLUMN_NAME_PACKAGE_NAME, pkg);
        values.put(WatchOut.Applications.COLUMN_NAME_LABEL, label);
        values.put(WatchOut.Applications.COLUMN_NAME_TIME_START, start);
        values.put(WatchOut.Applications.COLUMN_NAME_TIME_SPENT, spent);
        values.put(WatchOut.Applications.COLUMN_NAME_ATTEMPT, attemptId);
        context().getContentResolver().insert(WatchOut.Applications.CONTENT_URI, values);
    }

    /** Rows of a table matching the selection. */
    public static int count(android.net.Uri uri, String selection, String... args) {
        // Try-with-resources closes the cursor once the rows are counted.
        try (android.database.Cursor c = context().getContentResolver().query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }
}
