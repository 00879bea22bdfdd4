/*
 * Lets a fragment ask its host activity to show another fragment.
 */
package com.pellaria.safelock;

import android.os.Bundle;

/**
 * Callback for showing new fragments in the hosting activity
 *
 */
public interface FragmentCallback {
    void showFragment(String tag, Bundle args, boolean backstack);
}
