/*
 * A toolbar screen whose only action sends the user to the system security settings. If no
 * activity handles that action, the exception is printed and nothing else happens. Back clears
 * REQUEST_PASSWORD so MainActivity resumes without the password screen.
 */
package com.pellaria.safelock;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

/**
 * Screen whose confirm button opens the security settings.
 */
public class UninstallActivity extends AppCompatActivity {

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uninstall);

        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

    }


    @OnClick(R.id.setup_btn_confirm)
    public void onConfirm() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Without this clear, the MainActivity below would show its password screen when it
        // resumes.
        MainActivity.REQUEST_PASSWORD = false;
        super.onBackPressed();
    }




}
