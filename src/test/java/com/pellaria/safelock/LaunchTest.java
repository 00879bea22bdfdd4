package com.pellaria.safelock;

import static org.junit.Assert.*;
import static com.pellaria.safelock.TestUtil.idle;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.*;
import android.provider.Settings;
import android.view.View;
import android.widget.*;

import com.pellaria.safelock.screens.AttemptsFragment;
import com.pellaria.safelock.screens.PasswordFragment;
import com.pellaria.safelock.service.*;
import com.pellaria.safelock.utils.PrefsUtil;

import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context ctx = TestUtil.context();

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    private static Object screen(MainActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String field(MainActivity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** Types into the password screen (repeat: if not null) and presses its button. */
    private static void enter(MainActivity a, String password, String repeat) {
        ((EditText) a.findViewById(R.id.input_password)).setText(password);
        if (repeat != null) {
            ((EditText) a.findViewById(R.id.repeat_password)).setText(repeat);
        }
        a.findViewById(R.id.btn_ok).performClick();
        idle();
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstLaunchAsksForPasswordAppliesDefaultsOpensSetupAndSchedulesCleanUp() {
        MainActivity activity = TestUtil.launch().get();
        idle();
        assertTrue(screen(activity) instanceof PasswordFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.repeat_password).getVisibility());
        assertTrue(PrefsUtil.isAppEnabled(ctx));
        assertEquals(SetupActivity.class.getName(), className(shadowOf(activity).getNextStartedActivity()));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(12 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(CleanupService.class.getName(), className(shadowOf(alarm.operation).getSavedIntent()));
    }

    /** Services started since the last call; Robolectric lists bound ones (no component) too. */
    private static List<String> startedServices() {
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null) {
                started.add(className(i));
            }
        }
        return started;
    }

    @Test
    public void laterLaunchStartsTheServicesOnlyWhenEnabled() {
        PrefsUtil.setFirstLaunch(ctx, false);
        PrefsUtil.setPassword("secret", ctx);
        MainActivity activity = TestUtil.launch().get();
        assertEquals(List.of(), startedServices());
        PrefsUtil.setAppEnabled(ctx, true);
        TestUtil.launch();
        assertEquals(List.of(WatchService.class.getName(), AppService.class.getName()), startedServices());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void firstPasswordRefusesEmptyAndDifferentThenOpensAttempts() {
        MainActivity activity = TestUtil.launch().get();
        idle();
        enter(activity, "abc", "");
        assertEquals("Password cannot be empty", ShadowToast.getTextOfLatestToast());
        assertNull(PrefsUtil.getPassword(ctx));
        enter(activity, "abc", "abd");
        assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
        assertNull(PrefsUtil.getPassword(ctx));
        assertEquals("", field(activity, R.id.repeat_password));

        enter(activity, " abc ", "abc");
        assertEquals("abc", PrefsUtil.getPassword(ctx));
        assertTrue(screen(activity) instanceof AttemptsFragment);
    }

    @Test
    public void unlockRefusesWrongPasswordThenOpensAttempts() {
        PrefsUtil.setFirstLaunch(ctx, false);
        PrefsUtil.setPassword("secret", ctx);
        MainActivity activity = TestUtil.launch().get();
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.repeat_password).getVisibility());
        enter(activity, "secre", null);
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("", field(activity, R.id.input_password));
        assertTrue(screen(activity) instanceof PasswordFragment);

        enter(activity, "secret", null);
        assertTrue(screen(activity) instanceof AttemptsFragment);
    }

    /** Comes back to the setup screen, checks the step it explains, and presses its button. */
    private Intent step(ActivityController<SetupActivity> setup, int text) {
        setup.pause().resume();
        assertEquals(ctx.getString(text), ((TextView) setup.get().findViewById(R.id.setup_info)).getText().toString());
        setup.get().findViewById(R.id.setup_btn_confirm).performClick();
        idle();
        return shadowOf(setup.get()).getNextStartedActivity();
    }

    @Test
    public void setupAsksForAdminUsageAccessAndPermissionsInTurnThenFinishes() throws Exception {
        // a phone that has not given usage access yet (Robolectric allows every op by default)
        int uid = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), 0).uid;
        ShadowAppOpsManager appOps = shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE));
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, ctx.getPackageName(), AppOpsManager.MODE_DEFAULT);
        ActivityController<SetupActivity> setup = Robolectric.buildActivity(SetupActivity.class).setup();

        Intent intent = step(setup, R.string.allow_app_admin);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, intent.getAction());
        ComponentName admin = new ComponentName(ctx, DeviceAdminListener.class);
        assertEquals(admin, intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf((DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);

        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, step(setup, R.string.allow_usage_stats).getAction());
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);

        step(setup, R.string.allow_permissions);
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(wanted, shadowOf(setup.get()).getLastRequestedPermission().requestedPermissions);
        assertTrue(PrefsUtil.isFirstLaunch(ctx));
        assertFalse(setup.get().isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(wanted);
        setup.pause().resume();
        assertFalse(PrefsUtil.isFirstLaunch(ctx));
        assertTrue(setup.get().isFinishing());
    }
}
