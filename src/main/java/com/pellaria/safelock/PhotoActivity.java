/*
 * Shows a single photo whose file path arrives as the intent's EXTRA_TEXT, loaded with Picasso and
 * scaled to fit inside the view. It follows the REQUEST_PASSWORD handshake: it clears the flag on
 * create, on Home and on Back, so the return to MainActivity skips the password. On every resume
 * it finishes itself if the flag is set, as it is after coming back from the background.
 * showFragment can fill the container, but each surviving resume hides the container again and
 * shows the photo.
 */
package com.pellaria.safelock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

public class PhotoActivity extends AppCompatActivity implements FragmentCallback {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.attempt_photo)
    ImageView ivPhoto;

    @Bind(R.id.fragment_container)
    FrameLayout container;

    private String mImagePath;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // Cleared so that the first onResume, which follows right after onCreate, shows the photo
        // instead of finishing.
        MainActivity.REQUEST_PASSWORD = false;

        Intent i = getIntent();

        if (i != null && i.hasExtra(Intent.EXTRA_TEXT)) {
            mImagePath = i.getStringExtra(Intent.EXTRA_TEXT);
        }

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

        ActionBar bar = getSupportActionBar();

        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }

        if (mImagePath != null) {
            // The file scheme prefix turns the plain path into a URI Picasso can load. With no
            // path, the image view stays empty.
            Picasso.with(this).load("file://" + mImagePath).fit().centerInside().into(ivPhoto);
        }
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
    protected void onResume() {
        super.onResume();
        if (MainActivity.REQUEST_PASSWORD) {
            // password is required again, leave this screen
            finish();
        } else {
            ivPhoto.setVisibility(View.VISIBLE);
            container.setVisibility(View.GONE);
        }

        MainActivity.REQUEST_PASSWORD = true;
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
}
