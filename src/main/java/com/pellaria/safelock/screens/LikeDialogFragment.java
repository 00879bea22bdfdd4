package com.pellaria.safelock.screens;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pellaria.safelock.R;

/**
 * Asks whether the user likes the app; yes opens the app's page in the store.
 */
public class LikeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return RateDialogFragment.storeDialog(getActivity(), R.string.like_app);
    }
}
