/*
 * Settings screen built from R.xml.preferences that keeps list summaries in step with their
 * values, reacts to preference changes and handles clicks on action items. onCreate loads the
 * preferences and binds summaries. onResume opens the StoreManager, registers the
 * shared-preference listener, refreshes the remove-ads item and starts an asynchronous storage
 * count. onPause undoes the first two, so change callbacks arrive only while the screen is in the
 * foreground. Clicks dispatch by key to dialogs, intents, the purchase flow or data deletion.
 * Changes to the enable, cleanup and premium settings start or stop AppService, set up the alarm
 * again, or refresh the remove-ads item.
 */
package com.pellaria.safelock.screens;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.pellaria.safelock.MainActivity;
import com.pellaria.safelock.R;
import com.pellaria.safelock.SetupActivity;
import com.pellaria.safelock.UninstallActivity;
import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.service.AppService;
import com.pellaria.safelock.utils.CameraManager;
import com.pellaria.safelock.utils.FormatUtils;
import com.pellaria.safelock.utils.PrefsUtil;
import com.pellaria.safelock.utils.StoreManager;
import com.pellaria.safelock.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

/**
 * Acts as both listeners: shared-preference changes drive side effects, while per-preference
 * changes drive summary text.
 */
public class PreferencesFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    private static final String TAG = PreferencesFragment.class.getSimpleName();

    /**
     * Obtained in onCreate; its own onCreate and onDestroy are called from this fragment's
     * onResume and onPause, not from its create and destroy.
     */
    private StoreManager mStoreManager;
    private SharedPreferences mPrefs;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // Get the preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Only these two preferences get the change listener and an initial summary.
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_watch_setting)));
        bindPreferenceSummaryToValue(findPreference(getString(R.string.pref_clean_setting)));

        // Get Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Get a Store Manager instance
        mStoreManager = StoreManager.getInstance(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mStoreManager != null) {
            mStoreManager.onCreate();
        }
        // Register preference listener
        if (mPrefs != null) {
            mPrefs.registerOnSharedPreferenceChangeListener(this);
        }
        // Remove ads preference
        Preference pref = findPreference(getString(R.string.pref_remove_ads));
        if (pref != null) {
            // Disabled while premium is owned; this is re-checked on each resume and again in
            // onSharedPreferenceChanged when the premium value changes.
            pref.setEnabled(!PrefsUtil.hasPremium(getActivity()));
        }
        calculateStorageUsed();
    }

    @Override
    public void onPause() {
        if (mStoreManager != null) {
            mStoreManager.onDestroy();
        }
        // Pairs with the registration in onResume, so a paused fragment receives no change
        // callbacks.
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String prefName) {
        Preference pref = findPreference(prefName);
        // The watch setting re-reads its stored value into the summary here. The clean setting's
        // summary is updated through onPreferenceChange instead, and its branch below only sets up
        // the alarm again.
        if (prefName.equals(getString(R.string.pref_watch_setting))) {
            bindPreferenceSummaryToValue(pref);
        } else if (prefName.equals(getString(R.string.pref_app_enabled))) {
            restartServicesIfNeeded();
        } else if (prefName.equals(getString(R.string.pref_clean_setting))) {
            setupCleanUp();
        }else if (prefName.equals(getString(R.string.pref_premium))) {
            // Update remove ads preference state
            Preference prefAds = findPreference(getString(R.string.pref_remove_ads));
            prefAds.setEnabled(!PrefsUtil.hasPremium(getActivity()));
        }
    }

    /**
     * The file scan runs off the UI thread, while onPreExecute and onPostExecute run on the UI
     * thread, so the summary is only changed there.
     */
    private void calculateStorageUsed() {
         new AsyncTask<Void, Void, Void>() {

            Preference mDeleteDataPref;
            private long bytesUsed = 0L;

            @Override
            protected void onPreExecute() {
                mDeleteDataPref = findPreference(getString(R.string.pref_delete_setting));
                if (mDeleteDataPref != null) {
                    setPreferenceSummary(mDeleteDataPref, getString(R.string.calculating));
                }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                File dir = CameraManager.getDir();
                // Reset on each run. Only regular files directly inside the directory are summed,
                // without descending into subdirectories. For example, files of 1,000 and 2,500
                // bytes give 3,500, which is passed to FormatUtils.getUsedSpaceString.
                bytesUsed = 0;
                if (dir != null && dir.exists() && dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f != null && f.isFile()) {
                                bytesUsed += f.length();
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                setPreferenceSummary(mDeleteDataPref,
                        FormatUtils.getUsedSpaceString(bytesUsed, getActivity()));
            }
        }.execute();
    }

    /**
     * CheckBoxPreference values are booleans, and reading them with getString would throw
     * ClassCastException, so they only get the listener. A missing key reads as "", which for a
     * list preference matches no value and leaves the summary unchanged.
     */
    private void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(this);
        // Trigger the listener immediately with the preference's current value.
        if (!(preference instanceof CheckBoxPreference)) {
            onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    private void setPreferenceSummary(Preference preference, Object value) {
        // value must be non-null, since toString is called on it unconditionally.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            // For example, with values {"1","7"} and entries {"Day","Week"}, the value "7" gives
            // index 1 and the summary "Week". A value not in the list gives -1 and leaves the
            // summary as it was.
            int prefIndex = listPreference.findIndexOfValue(stringValue);
            if (prefIndex >= 0) {
                preference.setSummary(listPreference.getEntries()[prefIndex]);
            }
        } else {
            preference.setSummary(stringValue);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        setPreferenceSummary(preference, value);
        // Returning true lets the new value be saved.
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Starts true, so every matched key consumes the click; only unmatched keys fall through
        // to super.
        boolean handled = true;

        // Handle clicks for preference categories
        String key = preference.getKey();
        if (key.equals(getString(R.string.pref_delete_setting))) {
            // Local data
            showDeleteDialog();
        } else if (key.equals(getString(R.string.pref_rate_us))) {
            rateApp();
        } else if (key.equals(getString(R.string.pref_share_app))) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, null);
            shareApp();
        } else if (key.equals(getString(R.string.pref_uninstall_setting))) {
            // How can I uninstall my app?
            Bundle params = new Bundle();
            // A fixed item id and content type mark this click in the SELECT_CONTENT analytics
            // event.
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "03");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "uninstall_tutorial");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            showUninstallInfo();
        } else if (key.equals(getString(R.string.pref_setup_setting))) {
            // Check setup screen
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.ITEM_ID, "04");
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "check_setup");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

            runSetupAgain();
        } else if(key.equals(getString(R.string.pref_remove_ads))) {
            buyPremium();
        } else if(key.equals(getString(R.string.pref_report_problem))) {
            reportProblem();
        } else {
            handled = super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        return handled;
    }

    private void reportProblem() {
        // The static MainActivity.REQUEST_PASSWORD flag is cleared before handing off to another
        // app's chooser.
        MainActivity.REQUEST_PASSWORD = false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.admin_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.report_title));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.report_problem_header));

        // Checked first because startActivity throws when no activity can handle the intent.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_report)));
        } else {
            Log.e(TAG, "No app can send a report");
        }
    }

    private void buyPremium() {
        if (mStoreManager != null) {
            // Does nothing if StoreManager.getInstance returned null.
            mStoreManager.purchaseItem("premium");
        }
    }

    private void runSetupAgain() {
        startActivity(new Intent(getActivity(), SetupActivity.class));
    }

    private void showDeleteDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.delete_data_msg)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion runs only from the positive button; the negative button has a
                        // null listener and just dismisses the dialog.
                        deleteAllData();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private void rateApp() {
        RateDialogFragment dialog = new RateDialogFragment();
        dialog.show(getFragmentManager(), RateDialogFragment.class.getName());
    }

    private void shareApp() {
        // Any failure while building or starting the share chooser is printed and otherwise
        // ignored.
        try {
            MainActivity.REQUEST_PASSWORD = false;
            Intent recommendIntent = new Intent(Intent.ACTION_SEND);
            recommendIntent.setType("text/plain");
            recommendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String packageName = getActivity().getPackageName();
            // The app's package name is formatted into the recommendation template.
            String recommendText = getString(R.string.recommend_text_template, packageName);
            recommendIntent.putExtra(Intent.EXTRA_TEXT, recommendText);
            startActivity(Intent.createChooser(recommendIntent, getString(R.string.share_via)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showUninstallInfo() {
        startActivity(new Intent(getActivity(), UninstallActivity.class));
    }

    private void setupCleanUp() {
        // Runs whenever the clean setting changes, so the alarm is set up again after every
        // change.
        Utils.setupAlarmManager(getActivity());
    }

    private void restartServicesIfNeeded() {
        Context context = getActivity();
        if (PrefsUtil.isAppEnabled(context)) {
            // Start service if needed
            if (!Utils.isMyServiceRunning(context, AppService.class)) {
                // Started only when not already running; the stopService call below runs
                // unconditionally, which does nothing when the service is not running.
                context.startService(new Intent(context, AppService.class));
            }
        } else {
            // Stop service if needed
            context.stopService(new Intent(context, AppService.class));
        }
    }

    private void deleteAllData() {
        // The ContentResolver is fetched on the UI thread in onPreExecute, and if the fragment has
        // no activity by then, the background step does nothing. Order matters: photo paths are
        // read from the attempts rows, so the image files are deleted before those rows are.
        new AsyncTask<Void, Void, Void>() {

            private ContentResolver cr;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Context context = getActivity();
                if (context != null) {
                    cr = context.getContentResolver();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (cr != null) {
                    // Delete all applications
                    int appsDeleted = cr.delete(WatchOut.Applications.CONTENT_URI, null, null);
                    Log.d(TAG, "Apps deleted: " + appsDeleted);

                    // Delete all images
                    int imagesDeleted = 0;
                    Cursor cursor = cr.query(WatchOut.Attempts.CONTENT_URI, WatchOut.Attempts.DEFAULT_PROJECTION,
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            do {
                                // A null path or an already missing file is skipped, and only
                                // successful deletions are counted.
                                String filepath = cursor.getString(WatchOut.COL_PHOTOPATH);
                                if (filepath != null) {
                                    File image = new File(filepath);
                                    if (image.exists() && image.isFile()) {
                                        boolean deleted = image.delete();
                                        if (deleted) imagesDeleted++;
                                    }
                                }
                            } while (cursor.moveToNext());
                        }
                        // Reached for every non-null cursor, including an empty result where
                        // moveToFirst returns false.
                        cursor.close();
                    }
                    Log.d(TAG, "Images deleted: " + imagesDeleted);

                    // Delete all attempts
                    int attemptsDeleted = cr.delete(WatchOut.Attempts.CONTENT_URI, null, null);
                    Log.d(TAG, "Attempts deleted: " + attemptsDeleted);
                }
                return null;
            }
        }.execute();
    }
}
