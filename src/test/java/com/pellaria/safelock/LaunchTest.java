package com.pellaria.safelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pellaria.safelock.screens.AttemptsFragment;
import com.pellaria.safelock.screens.PasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    @Test
    public void launcherShowsPasswordScreenAndUnlocks() throws Exception {
        MainActivity activity = TestUtil.launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PasswordFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.repeat_password).getVisibility());
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        activity = TestUtil.unlocked();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof AttemptsFragment);
    }
}
