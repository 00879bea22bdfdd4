/*
 * Base for the app's support fragments: it takes the host activity as a FragmentCallback on
 * attach, and offers checkLike, which records a first-launch time and later shows
 * LikeDialogFragment once enough time has passed.
 */
package com.pellaria.safelock.screens;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.pellaria.safelock.FragmentCallback;
import com.pellaria.safelock.utils.PrefsUtil;

public class BaseFragment extends Fragment {

    private static final String TAG = BaseFragment.class.getSimpleName();

    protected FragmentCallback mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement FragmentCallback, the cast fails, the exception
            // is only printed, and mCallback stays null.
            mCallback = (FragmentCallback) activity;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void checkLike() {
        // A stored value of -1 means no time has been recorded yet.
        final long startTime = PrefsUtil.getFLTime(getActivity());
        long currentTime = System.currentTimeMillis();
        // Yes , it is first launch
        if (startTime == -1) {
            PrefsUtil.setFLTime(getActivity(), currentTime);
        } else {
            long diff = currentTime - startTime;
            Log.d(TAG, "Check Like diff: " + diff / 1000 + " s");
            // Ask after two or more days
            if (diff >= PrefsUtil.TIME_TO_THINK) {
                LikeDialogFragment dialog = new LikeDialogFragment();
                dialog.show(getFragmentManager(), LikeDialogFragment.class.getSimpleName());
                // Storing Long.MAX_VALUE makes every later diff negative, so the dialog is shown
                // at most once.
                PrefsUtil.setFLTime(getActivity(), Long.MAX_VALUE);
            }
        }
    }

}
