/*
 * Walks the user through the grants the app needs, in a fixed order: device administrator, then
 * usage access on Lollipop and later, then camera and storage permissions. Each onResume re-checks
 * from the top, picks the first grant still missing, stores it in mCurrentState and shows its text
 * and picture. The confirm button opens the matching system screen, and coming back from it
 * triggers the next check. Once all grants are present the activity leaves through onBackPressed,
 * which clears REQUEST_PASSWORD, and a first launch is marked finished.
 */
package com.pellaria.safelock;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellaria.safelock.service.DeviceAdminListener;
import com.pellaria.safelock.utils.PrefsUtil;

public class SetupActivity extends AppCompatActivity {
    private static final String TAG = SetupActivity.class.getSimpleName();
    private static final int REQUEST_CODE_ENABLE_ADMIN = 102;
    private static final int PERMISSIONS_REQUEST_CAMERA = 101;

    private static final int STATE_OK = 200;
    private static final int STATE_APP_ADMIN = 201;
    private static final int STATE_USAGE_STATS = 202;
    private static final int STATE_APP_PERMISSIONS = 203;

    /**
     * Starts at the admin step and is overwritten by every onResume with the first missing grant,
     * so onConfirm always acts on the current gap.
     */
    private int mCurrentState = STATE_APP_ADMIN;

    @Bind(R.id.toolbar)
    Toolbar mToolbar;

    @Bind(R.id.setup_image)
    ImageView ivImage;

    @Bind(R.id.setup_info)
    TextView tvInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);

    }




    @Override
    protected void onResume() {
        super.onResume();

        // Order matters because each branch assumes the ones above passed. For example, with admin
        // granted but usage access and camera both off, the usage step is shown first.
        if (!hasAdministratorPermissions()) {
            mCurrentState = STATE_APP_ADMIN;
            tvInfo.setText(R.string.allow_app_admin);
            ivImage.setImageResource(R.drawable.setup0);
        } else if (!isUsageStatsAllowed()) {
            mCurrentState = STATE_USAGE_STATS;
            tvInfo.setText(R.string.allow_usage_stats);
            ivImage.setImageResource(R.drawable.setup3);
        } else if (!permissionsGranted()) {
            mCurrentState = STATE_APP_PERMISSIONS;
            tvInfo.setText(R.string.allow_permissions);
            ivImage.setImageResource(R.drawable.setup2);
        } else if (!PrefsUtil.isFirstLaunch(this)) {
            new AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.setup_completed)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            onBackPressed();
                        }
                    }).show();
        } else {
            // Clearing the first-launch flag is what stops MainActivity from opening setup again
            // on its next create.
            PrefsUtil.setFirstLaunch(this, false);
            onBackPressed();
        }
    }


    @Override
    public void onBackPressed() {

        // Cleared before leaving so that the MainActivity underneath resumes without its password
        // screen.
        MainActivity.REQUEST_PASSWORD = false;

        super.onBackPressed();
    }

    @OnClick(R.id.setup_btn_confirm)
    public void onConfirm() {

        // The STATE_OK branch mirrors the completion branch of onResume, but adds an explicit
        // finish after onBackPressed.
        switch (mCurrentState) {
            case STATE_OK:
                if (!PrefsUtil.isFirstLaunch(this)) {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.setup_completed)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    onBackPressed();
                                    finish();
                                }
                            }).show();
                } else {
                    PrefsUtil.setFirstLaunch(this, false);
                    onBackPressed();
                    finish();
                }
                break;
            case STATE_APP_ADMIN:
                requestAdministratorPermission();
                break;
            case STATE_USAGE_STATS:
                // The usage access settings action exists from Lollipop on, the same bound
                // isUsageStatsAllowed uses before it checks anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    showUsageAccessSettings();
                    break;
                }
                // below Lollipop falls through to the permissions request
            case STATE_APP_PERMISSIONS:
                requestPermissions();
                break;
        }

    }


    /**
     * Any exception from starting the settings screen, such as no activity handling the action,
     * leads to the fallback. That dialog can't be cancelled, so the user must go through it to
     * continue.
     */
    private void showUsageAccessSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        } catch (Exception e) {
            // no usage access screen available, offer the security settings instead
            Log.e(TAG, "No activity can open Usage Settings here");
            e.printStackTrace();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.grant_usage_access)
                    .setCancelable(false)
                    .setMessage(R.string.usage_access_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            showSecuritySettings();
                        }
                    }).show();
        }
    }

    /**
     * Second fallback level: it tries the security settings first and, if that screen is missing
     * too, the top-level settings after a non-cancellable dialog.
     */
    private void showSecuritySettings() {
        try {
            startActivityForResult(new Intent(Settings.ACTION_SECURITY_SETTINGS), 0);
        } catch (Exception e) {
            // no security settings screen available, offer the main settings instead
            Log.e(TAG, "No activity can open Security Settings here");
            e.printStackTrace();

            new AlertDialog.Builder(this)
                    .setTitle(R.string.grant_usage_access)
                    .setCancelable(false)
                    .setMessage(R.string.usage_access_message_no_activities)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                        }
                    }).show();
        }
    }

    /**
     * Both camera and external storage write must be granted; if either is missing, setup moves to
     * the permissions step.
     */
    private boolean permissionsGranted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Asks for both permissions in one system dialog. The outcome is picked up by the re-check in
     * the next onResume, since the result callback below does nothing.
     */
    private void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                PERMISSIONS_REQUEST_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Asks AppOpsManager for this app's GET_USAGE_STATS mode by its own uid and package name. Only
     * MODE_ALLOWED counts, so default or ignored modes read as not granted, and a failed lookup of
     * its own package also yields false.
     */
    private boolean isUsageStatsAllowed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // usage access is not needed before Lollipop
            return true;
        }
        boolean granted = false;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return granted;
    }

    /**
     * Checks whether the component returned by getWho is an active device administrator.
     * requestAdministratorPermission names the same component, so a grant there satisfies this
     * check.
     */
    private boolean hasAdministratorPermissions() {
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(new DeviceAdminListener().getWho(this));
    }

    /**
     * Opens the system prompt to activate that admin component, showing the policy description
     * string as the reason. After it closes, onResume re-checks and moves on to the next step if
     * the grant was given.
     */
    private void requestAdministratorPermission() {
        Intent adminIntent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        adminIntent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new DeviceAdminListener().getWho(this));
        adminIntent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.description_admin_policy));
        startActivityForResult(adminIntent, REQUEST_CODE_ENABLE_ADMIN);
    }
}
