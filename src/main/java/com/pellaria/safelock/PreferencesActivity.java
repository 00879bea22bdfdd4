/*
 * Hosts the settings screen under a toolbar with an Up button. It keeps the same REQUEST_PASSWORD
 * rule as the other secondary screens: Home and Back clear the flag before leaving so MainActivity
 * skips its password prompt. Each resume either shows the preferences or, when the flag is still
 * set, finishes; either way the flag is set again afterwards.
 */
package com.pellaria.safelock;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pellaria.safelock.screens.PreferencesFragment;

public class PreferencesActivity extends AppCompatActivity implements FragmentCallback {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prefs);

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unlike PhotoActivity, onCreate here does not clear the flag, so the first resume shows
        // the preferences only if the flag was already false when this screen opened.
        if (MainActivity.REQUEST_PASSWORD) {
            // password is required again, leave this screen
            finish();
        } else {
            showPreferences();
        }

        MainActivity.REQUEST_PASSWORD = true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            // this avoids the password screen
            MainActivity.REQUEST_PASSWORD = false;
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        MainActivity.REQUEST_PASSWORD = false;
        super.onBackPressed();
    }


    @Override
    public void showFragment(String fragmentTag, Bundle args, boolean addToBackstack) {
        FragmentManager mgr = getSupportFragmentManager();
        FragmentTransaction ft = mgr.beginTransaction();
        if (addToBackstack) {
            ft.addToBackStack(fragmentTag);
        }
        ft.replace(R.id.fragment_container, Fragment.instantiate(this, fragmentTag, args)).commitAllowingStateLoss();

    }

    /**
     * Uses the framework fragment manager rather than the support one used by showFragment, and
     * replaces the container on every resume that passes the flag check.
     */
    public void showPreferences() {
        android.app.FragmentManager mgr = getFragmentManager();
        android.app.FragmentTransaction ft = mgr.beginTransaction();
        ft.replace(R.id.fragment_container, new PreferencesFragment()).commitAllowingStateLoss();
    }
}
