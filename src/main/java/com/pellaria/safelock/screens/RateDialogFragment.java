package com.pellaria.safelock.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pellaria.safelock.MainActivity;
import com.pellaria.safelock.R;

/**
 * Asks the user to rate the app; yes opens the app's page in the store.
 */
public class RateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return storeDialog(getActivity(), R.string.rate_app);
    }

    /**
     * Asks the question; yes opens the app's page in the store, no closes the dialog.
     */
    static Dialog storeDialog(final Activity activity, int question) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(question)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.REQUEST_PASSWORD = false;
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create();
    }
}
