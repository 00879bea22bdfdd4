/*
 * Robolectric tests of the settings screen, reached the same way a user gets there: unlock, pick
 * the attempts menu item, then build PreferencesActivity from the intent that was recorded.
 * Helpers click a preference by key and pick list-dialog entries, then idle so handlers run. The
 * assertions read back PrefsUtil values, the shadow queues of started activities, services and
 * alarms, and toasts and logs. Each test starts from TestUtil.reset, and open must run before any
 * helper that uses fragment.
 */
package com.pellaria.safelock;

import static org.junit.Assert.*;
import static com.pellaria.safelock.TestUtil.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.*;
import android.preference.*;
import android.provider.Settings;
import android.widget.EditText;

import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.screens.*;
import com.pellaria.safelock.service.*;
import com.pellaria.safelock.utils.CameraManager;
import com.pellaria.safelock.utils.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Context ctx = TestUtil.context();
    /**
     * Records started and stopped activities and services; each getNext call takes the oldest
     * entry off its queue.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * Set by open, and null until it has run.
     */
    private PreferencesFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    /** Unlocks, and opens the settings as the attempts screen's menu does. */
    private void open() throws Exception {
        MainActivity main = TestUtil.unlocked();
        assertTrue(((AttemptsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_settings)));
        // Robolectric only records the intent from the menu item, so the settings activity is
        // built here from that intent.
        PreferencesActivity settings =
                Robolectric.buildActivity(PreferencesActivity.class, started(PreferencesActivity.class)).setup().get();
        // Lets the fragment attach before it is looked up.
        idle();
        fragment = (PreferencesFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Intent started(Class<?> screen) {
        Intent intent = app.getNextStartedActivity();
        // Checks that the next recorded intent targets the expected screen, then hands it back so
        // the screen can be built.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private Preference click(String key) {
        Preference pref = fragment.findPreference(key);
        // Clicks as the UI would, so any dialog or intent that follows is the one the user would
        // get.
        pref.performClick(fragment.getPreferenceScreen());
        idle();
        return pref;
    }

    private void pick(String key, int entry) {
        // Chooses the entry at this index in the ListPreference dialog, which stores that entry's
        // value.
        shadowOf((AlertDialog) ((ListPreference) click(key)).getDialog()).clickOnItem(entry);
        idle();
    }

    private String summary(String key) {
        // String.valueOf turns a null summary into "null" instead of throwing.
        return String.valueOf(fragment.findPreference(key).getSummary());
    }

    @Test
    public void listSettingsShowTheChosenEntryAndCleanUpIsScheduledAgain() throws Exception {
        // The stored value "2" shows as "Successful only"; picking entry 1 shows "Failed only" and
        // turns success tracking off.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("prefWatchSetting", "2").commit();
        open();
        assertEquals("Successful only", summary("prefWatchSetting"));
        pick("prefWatchSetting", 1);
        assertEquals("Failed only", summary("prefWatchSetting"));
        assertFalse(PrefsUtil.isTrackSuccess(ctx));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes each alarm it returns, so this drains the earlier ones;
        // the next alarm after the pick then comes from the clean setting.
        while (alarms.getNextScheduledAlarm() != null) { }
        pick("prefCleanSetting", 0);
        assertEquals("After 1 day", summary("prefCleanSetting"));
        // The clean setting's alarm targets CleanupService through its PendingIntent.
        assertEquals(CleanupService.class.getName(),
                shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void appEnabledCheckBoxStopsAndStartsAppService() throws Exception {
        PrefsUtil.setAppEnabled(ctx, true);
        open();
        // Clears the queue so that the later check sees only the service started by checking the
        // box again.
        app.clearStartedServices();
        click("prefAppEnabled");
        assertFalse(PrefsUtil.isAppEnabled(ctx));
        assertEquals(AppService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        click("prefAppEnabled");
        assertTrue(PrefsUtil.isAppEnabled(ctx));
        assertEquals(AppService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    private void changePassword(String password, String repeat) {
        // The password dialog has two fields, which must match and must not be empty.
        AlertDialog dialog = (AlertDialog) ((DialogPreference) click("prefPassword")).getDialog();
        ((EditText) dialog.findViewById(R.id.password1)).setText(password);
        ((EditText) dialog.findViewById(R.id.password2)).setText(repeat);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void changePasswordRefusesEmptyAndDifferentAndTheNewOneUnlocks() throws Exception {
        open();
        changePassword("", "");
        assertTrue(ShadowToast.showedToast("Password cannot be empty"));
        // The empty password shows its own message first; the last toast is "Password not
        // changed".
        assertEquals("Password not changed", ShadowToast.getTextOfLatestToast());
        changePassword("new1", "new2");
        assertTrue(ShadowToast.showedToast("Passwords do not match"));
        // After both refusals the password set up for the test is unchanged.
        assertEquals("secret", PrefsUtil.getPassword(ctx));

        changePassword("fresh", "fresh");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        // A fresh launch asks for the password, and the new one opens the attempts screen.
        MainActivity main = TestUtil.launch().get();
        idle();
        ((EditText) main.findViewById(R.id.input_password)).setText("fresh");
        main.findViewById(R.id.btn_ok).performClick();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AttemptsFragment);
    }

    private static File photo(String name, int bytes) throws Exception {
        // Written where the camera stores photos, so the used-space summary and delete-all both
        // see it.
        File file = new File(CameraManager.getDir(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Test
    public void deleteAllDataShowsUsedSpaceAndEmptiesTablesAndPhotos() throws Exception {
        File first = photo("1.jpg", 300);
        File second = photo("2.jpg", 200);
        // An empty folder adds nothing, so the total is 300 + 200 = 500 B.
        new File(CameraManager.getDir(), "folder").mkdir();
        TestUtil.insertApp(TestUtil.insertAttempt(1000, true, first.getPath()), "com.example", "Example", 1000, 50);
        TestUtil.insertAttempt(2000, false, second.getPath());
        open();
        assertEquals("Used space: 500 B", summary("prefDeleteSetting"));

        click("prefDeleteSetting");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, TestUtil.count(WatchOut.Attempts.CONTENT_URI, null));
        assertEquals(0, TestUtil.count(WatchOut.Applications.CONTENT_URI, null));
        assertFalse(first.exists() || second.exists());
    }

    @Test
    public void rateShareReportUninstallAndSetupHandOn() throws Exception {
        open();
        click("prefRateUs");
        DialogFragment rate = (DialogFragment) fragment.getFragmentManager()
                .findFragmentByTag(RateDialogFragment.class.getName());
        ((AlertDialog) rate.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.pellaria.safelock", store.getDataString());

        click("prefShareApp");
        // The share intent comes wrapped in a chooser as EXTRA_INTENT.
        Intent share = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.pellaria.safelock"));

        click("prefReportProblem");
        // No activity handles message/rfc822 mail yet, so nothing is started.
        assertNull(app.getNextStartedActivity());
        // Registers a mail activity whose filter matches ACTION_SEND with message/rfc822, so the
        // second click goes through a chooser.
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
        pm.addActivityIfNotPresent(mail);
        pm.addIntentFilterForActivity(mail, filter);
        click("prefReportProblem");
        Intent report = app.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));

        click("prefUninstallSetting");
        Robolectric.buildActivity(UninstallActivity.class, started(UninstallActivity.class)).setup().get()
                .findViewById(R.id.setup_btn_confirm).performClick();
        idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, app.getNextStartedActivity().getAction());
        click("prefSetupSetting");
        started(SetupActivity.class);
    }

    @Test
    public void removeAdsAsksTheStoreWhichLeavesItUnpaid() throws Exception {
        open();
        Preference ads = click("prefRemoveAds");
        // The store stub gives no buy intent, so the store logs the failure, premium stays off and
        // the preference stays enabled.
        assertTrue(ShadowLog.getLogsForTag("StoreManager").stream()
                .anyMatch(log -> log.msg.startsWith("Cannot get buy intent")));
        assertFalse(PrefsUtil.hasPremium(ctx));
        assertTrue(ads.isEnabled());
    }
}
