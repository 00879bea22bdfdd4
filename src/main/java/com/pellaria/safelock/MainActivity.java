/*
 * Entry screen of the app. On a fresh start it launches the watch and app services if the app is
 * enabled, schedules the cleanup alarm, and sends first-time users to SetupActivity.
 * REQUEST_PASSWORD is a static flag shared with the other activities: they clear it just before
 * closing through Home or Back, so this screen's onResume skips the password fragment once and
 * then re-arms the flag. Every screen here is swapped into one container through showFragment,
 * which also records the last class name shown.
 */
package com.pellaria.safelock;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.pellaria.safelock.screens.AttemptsFragment;
import com.pellaria.safelock.screens.PasswordFragment;
import com.pellaria.safelock.service.AppService;
import com.pellaria.safelock.service.WatchService;
import com.pellaria.safelock.utils.PrefsUtil;
import com.pellaria.safelock.utils.StoreManager;
import com.pellaria.safelock.utils.Utils;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

public class MainActivity extends AppCompatActivity implements FragmentCallback {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Read and reset in onResume, so one clear by another screen spares exactly one resume from
     * the password prompt.
     */
    public static boolean REQUEST_PASSWORD = true;

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Class name last passed to showFragment; being static, it is shared by all instances of this
     * activity.
     */
    private static String LAST_FRAGMENT;
    private StoreManager mStoreManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        mStoreManager = StoreManager.getInstance(this);

        MobileAds.initialize(getApplicationContext(), getString(R.string.admob_app_id));

        // Skipped when the activity is recreated with saved state, so the service starts and the
        // alarm setup run only on a fresh start.
        if (savedInstanceState == null) {
            if (PrefsUtil.isAppEnabled(this)) {

                if (!Utils.isMyServiceRunning(this, WatchService.class)) {
                    Intent intent = new Intent(this, WatchService.class);
                    startService(intent);
                }

                if (!Utils.isMyServiceRunning(this, AppService.class)) {
                    Intent intent = new Intent(this, AppService.class);
                    startService(intent);
                }
            }

            setupCleanUp();
        }

        if (PrefsUtil.isFirstLaunch(this)) {
            // apply default settings before the first setup
            PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
            startActivity(new Intent(this, SetupActivity.class));
        }

        hitAnalytics();
    }


    private void hitAnalytics() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("app_open", null);

    }

    // schedules the periodic cleanup through the alarm manager
    private void setupCleanUp() {
        Utils.setupAlarmManager(this);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // True unless another screen cleared it on its way back. For example, Back from
        // PreferencesActivity lands here with no password prompt.
        if (REQUEST_PASSWORD) {
            showFragment(PasswordFragment.class.getName(), null, false);
        }
        REQUEST_PASSWORD = true; // reset state

        if (mStoreManager != null)
            mStoreManager.onCreate();

    }



    @Override
    protected void onPause() {
        if (mStoreManager != null)
            mStoreManager.onDestroy();

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // leaving the attempts screen closes the activity
        super.onBackPressed();
        // The back-stack pop does not update LAST_FRAGMENT, so it still names the fragment that
        // was on screen when Back was pressed.
        if (LAST_FRAGMENT != null && LAST_FRAGMENT.equals(AttemptsFragment.class.getName())) {
            getSupportFragmentManager().popBackStack();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void showFragment(String fragmentTag, Bundle args, boolean addToBackstack) {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        if (addToBackstack) {
            ft.addToBackStack(fragmentTag);
        }
        // The tag doubles as the fragment class name for instantiate. commitAllowingStateLoss lets
        // the swap go through even after state was saved, but then the change may be lost if the
        // activity is restored.
        ft.replace(R.id.fragment_container, Fragment.instantiate(this, fragmentTag, args)).commitAllowingStateLoss();
        LAST_FRAGMENT = fragmentTag;
    }
}
