/*
 * Robolectric tests that unlock MainActivity through TestUtil, insert attempt and app rows, and
 * then wait with idleUntil until the attempts, apps and photo screens show them. Every test starts
 * from TestUtil.reset, and all times are built from the one instant taken in the field now. The
 * helpers measure and lay out a RecyclerView so each adapter position has a bound view holder
 * before rows are read or clicked. Deletes are followed through the undo snackbar: the attempt row
 * goes at once, while its apps and photo go only when the snackbar ends.
 */
package com.pellaria.safelock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.pellaria.safelock.TestUtil.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.model.Attempt;
import com.pellaria.safelock.screens.AppsFragment;
import com.pellaria.safelock.screens.AttemptsFragment;
import com.pellaria.safelock.screens.LikeDialogFragment;
import com.pellaria.safelock.screens.PremiumAttemptsAdapter;
import com.pellaria.safelock.utils.FormatUtils;
import com.pellaria.safelock.utils.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The attempts, apps and photo screens as MainActivity shows them after the password. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static final long DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * Taken when the test instance is built, so it is at or before any time the activity records;
     * the like-dialog test depends on this with first >= now.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() throws Exception {
        TestUtil.reset();
    }

    /** Attempt i (0 = newest) is i days and an hour old, so each shows its own date. */
    private long time(int i) {
        // Example: time(2) is now minus 2 days minus 1 hour, and time(0) is one hour ago, so even
        // the newest attempt lies in the past.
        return now - i * DAY - DateUtils.HOUR_IN_MILLIS;
    }

    private static String timeText(long t) {
        // Expected strings are built with the same formatter the rows use, so the tests never
        // hardcode a date format.
        return FormatUtils.getTimeString(t, TestUtil.context());
    }

    private static Fragment shown(MainActivity a) {
        // The fragment in fragment_container tells which screen MainActivity is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(MainActivity a) {
        return (RecyclerView) a.findViewById(R.id.list_attempts);
    }

    /** Lays the list out tall enough for every row; "ad" for ad rows, else the row's time. */
    private static List<String> rows(RecyclerView rv) {
        // The exact 1000 by 100000 size is tall enough for RecyclerView to bind every position; an
        // off-screen position would have no view holder and the next loop would throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 100000);
        List<String> out = new ArrayList<>();
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            View row = rv.findViewHolderForAdapterPosition(p).itemView;
            // Ad rows are recognised only by lacking an attempt_time view.
            out.add(row.findViewById(R.id.attempt_time) == null ? "ad" : text(row, R.id.attempt_time));
        }
        return out;
    }

    private static File photo(String name) throws Exception {
        File f = new File(TestUtil.context().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // One byte is enough for the file to exist, so the test can check when the delete
            // removes it.
            out.write(1);
        }
        return f;
    }

    private static int attemptRows(long id) {
        // Counts the attempt with this _id: 0 while it is deleted or gone, 1 once restored.
        return TestUtil.count(WatchOut.Attempts.CONTENT_URI, "_id=?", "" + id);
    }

    private static int appRows(long id) {
        // Counts the app rows that point at the attempt through attempt_id.
        return TestUtil.count(WatchOut.Applications.CONTENT_URI, "attempt_id=?", "" + id);
    }

    private static View undo(MainActivity a) {
        // Returns null when no snackbar is shown, so conditions use it to tell whether an undo is
        // still pending.
        return a.findViewById(android.support.design.R.id.snackbar_action);
    }

    @Test
    public void attemptsNewestInHeaderRestInListOnceEachBetweenAds() throws Exception {
        MainActivity a = TestUtil.unlocked();
        // With no attempts the adapter holds only the ad row; the empty view shows and the header
        // stays hidden.
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.attempts_empty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.attempt_header).getVisibility());

        // Inserted out of time order, one app each; the newest (successful) has a second one.
        List<String> expected = new ArrayList<>(Arrays.asList("ad"));
        long newest = 0;
        for (int k = 0; k < 12; k++) {
            // Because 5 and 12 share no factor, this visits every i from 0 to 11 exactly once, in
            // the order 0, 5, 10, 3, 8, 1, 6, 11, 4, 9, 2, 7.
            int i = k * 5 % 12;
            // Only i == 0 is successful, and it is the newest, so it goes to the header instead of
            // the list.
            long id = TestUtil.insertAttempt(time(i), i == 0, null);
            TestUtil.insertApp(id, "a.one", "One", time(i), 1000);
            if (i == 0) {
                newest = id;
            }
        }
        // A second app on the newest attempt makes the header count reach 2.
        TestUtil.insertApp(newest, "a.two", "Two", time(0) + 1, 1000);
        for (int i = 1; i <= 11; i++) {
            expected.add(timeText(time(i)));
            // Expected positions are: ad at 0, attempts 1 to 9 at 1 to 9, ad at 10, then attempts
            // 10 and 11, for 13 items.
            if (i == 9) {
                expected.add("ad");
            }
        }
        View header = a.findViewById(R.id.attempt_header);
        // Waits on the app count because the header fills in after the rows are loaded.
        TestUtil.idleUntil(() -> text(header, R.id.attempt_apps_used).equals("Apps used: 2"));
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.attempts_empty).getVisibility());
        assertEquals("Unlocked", text(header, R.id.attempt_status));
        assertEquals(timeText(time(0)), text(header, R.id.attempt_time));
        assertEquals(expected, rows(list(a)));

        // 19 in the list: the ad at 20 and the last attempt at 21.
        for (int i = 12; i <= 19; i++) {
            TestUtil.insertAttempt(time(i), false, null);
            expected.add(timeText(time(i)));
        }
        // Inserts the third ad before the last time, at index 20, which gives ads at positions 0,
        // 10 and 20.
        expected.add(expected.size() - 1, "ad");
        // 13 is the item count before these inserts, so this waits for the list to reload.
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() != 13);
        assertEquals(expected, rows(list(a)));
    }

    @Test
    public void premiumListHasNoAdsAndAppsScreenShowsEveryAppWithTotalTime() throws Exception {
        // Marks premium as owned in the billing stub, so hasPremium is true and the premium
        // adapter is used.
        IInAppBillingService.Stub.setOwnedForTest("premium");
        long id = TestUtil.insertAttempt(time(0), true, null);
        TestUtil.insertAttempt(time(1), false, null);
        long last = TestUtil.insertAttempt(time(2), true, null);
        // The durations add up to 60000 + 120000 + 3600000 = 3780000 ms, which is 63 minutes and
        // shows as "1 h 3 min".
        TestUtil.insertApp(id, "a.one", "One", time(0), 60_000);
        TestUtil.insertApp(id, "a.two", "Two", time(0) + 2, 120_000);
        TestUtil.insertApp(id, "a.three", "Three", time(0) + 1, 3_600_000);
        MainActivity a = TestUtil.unlocked();
        assertTrue(PrefsUtil.hasPremium(a));
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 2);
        assertTrue(list(a).getAdapter() instanceof PremiumAttemptsAdapter);
        // The newest attempt is in the header, and the premium list starts with no ad row.
        assertEquals(Arrays.asList(timeText(time(1)), timeText(time(2))), rows(list(a)));

        // Delete from the premium list: the long-pressed row's attempt goes, no ad offset.
        list(a).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        shown(a).onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 1 && undo(a) != null);
        assertEquals(0, attemptRows(last));
        assertEquals(Arrays.asList(timeText(time(1))), rows(list(a)));
        // Ten seconds on the main looper let the snackbar run out, so this delete is finished
        // before the header is used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        a.findViewById(R.id.attempt_header).performClick();
        idle();
        assertTrue(shown(a) instanceof AppsFragment);
        RecyclerView apps = (RecyclerView) a.findViewById(R.id.list_history);
        TestUtil.idleUntil(() -> apps.getAdapter().getItemCount() == 3);
        // Premium hides the buy panel, and all three apps are listed.
        assertEquals(View.GONE, a.findViewById(R.id.premium_layout).getVisibility());
        assertEquals("Time used: 1 h 3 min", text(a.findViewById(R.id.root), R.id.history_used_time));
    }

    @Test
    public void tapOpensPhotoForFailedAttemptAndAppsForSuccessfulOne() throws Exception {
        // The newest attempt failed and has a photo, so tapping the header opens PhotoActivity
        // rather than the apps screen.
        TestUtil.insertAttempt(time(0), false, "/p/zero.jpg");
        long ok = TestUtil.insertAttempt(time(1), true, "/p/one.jpg");
        TestUtil.insertAttempt(time(2), false, "/p/two.jpg");
        MainActivity a = TestUtil.unlocked();
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 3);
        // Called only for its layout, so that the view holders exist for the clicks below.
        rows(list(a)); // lays the rows out

        a.findViewById(R.id.attempt_header).performClick();
        Intent photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("/p/zero.jpg", photo.getStringExtra(Intent.EXTRA_TEXT));

        // In the free list, position 0 is the ad, 1 is time(1) and 2 is time(2).
        list(a).findViewHolderForAdapterPosition(2).itemView.performClick();
        photo = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("/p/two.jpg", photo.getStringExtra(Intent.EXTRA_TEXT));

        // A successful attempt starts no activity; it opens AppsFragment in place and passes the
        // Attempt as the EXTRA_UID parcelable.
        list(a).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shown(a) instanceof AppsFragment);
        Attempt shownAttempt = shown(a).getArguments().getParcelable(Intent.EXTRA_UID);
        assertEquals(ok, shownAttempt.getId());
    }

    @Test
    public void longPressDeleteUndoRestoresAndLettingGoRemovesAppsAndPhoto() throws Exception {
        TestUtil.insertAttempt(time(0), true, null);
        long kept = TestUtil.insertAttempt(time(1), true, null);
        File file = photo("c.jpg");
        long id = TestUtil.insertAttempt(time(2), true, file.getPath());
        TestUtil.insertApp(kept, "a.kept", "Kept", time(1), 1000);
        TestUtil.insertApp(id, "a.one", "One", time(2), 1000);
        TestUtil.insertApp(id, "a.two", "Two", time(2) + 1, 1000);
        MainActivity a = TestUtil.unlocked();
        AttemptsFragment f = (AttemptsFragment) shown(a);
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 3);
        // Kept so the test can check that undo brings back exactly the same rows.
        List<String> before = rows(list(a));

        // Position 2, after the ad and time(1), is the attempt that has the photo.
        list(a).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        assertTrue(f.onContextItemSelected(new RoboMenuItem(R.id.action_delete)));
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 2 && undo(a) != null);
        assertEquals(0, attemptRows(id));
        assertEquals(Arrays.asList("ad", timeText(time(1))), rows(list(a)));
        // While undo is still possible, only the attempt row is removed; its apps and its photo
        // are kept.
        assertEquals(2, appRows(id));
        assertTrue(file.exists());

        undo(a).performClick();
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 3 && undo(a) == null);
        assertEquals(1, attemptRows(id));
        assertEquals(before, rows(list(a)));
        // The apps were never deleted, so the restored attempt gets both of them back.
        assertEquals(2, appRows(id));

        list(a).findViewHolderForAdapterPosition(2).itemView.performLongClick();
        f.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
        TestUtil.idleUntil(() -> undo(a) != null);
        // The snackbar runs out (LENGTH_LONG) on the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestUtil.idleUntil(() -> undo(a) == null);
        assertEquals(0, attemptRows(id));
        assertEquals(0, appRows(id));
        assertFalse(file.exists());
        // Finishing the delete removes only the deleted attempt's apps, never those of kept.
        assertEquals(1, appRows(kept));

        // Two deletes in a row: the second snackbar ends the first, which finalizes only its own.
        long last = TestUtil.insertAttempt(time(3), true, null);
        TestUtil.insertApp(last, "a.last", "Last", time(3), 1000);
        // The list is now the ad, kept and last, which is 3 items.
        TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == 3);
        for (int n = 2; n > 0; n--) {
            // Lays the list out again so that position 1 belongs to the current data after the
            // previous removal.
            rows(list(a));
            list(a).findViewHolderForAdapterPosition(1).itemView.performLongClick();
            f.onContextItemSelected(new RoboMenuItem(R.id.action_delete));
            // Copied into an effectively final local so the lambda can use it.
            int items = n;
            TestUtil.idleUntil(() -> list(a).getAdapter().getItemCount() == items && undo(a) != null);
        }
        // The second delete was of last, and it dismissed kept's snackbar, so only kept's apps are
        // removed.
        TestUtil.idleUntil(() -> appRows(kept) == 0);
        assertEquals(1, appRows(last));
        // The remaining undo belongs to the second delete, so it restores last.
        undo(a).performClick();
        TestUtil.idleUntil(() -> attemptRows(last) == 1);
        assertEquals(1, appRows(last));
    }

    @Test
    public void appsScreenFreeShowsOneAppAndBuyPanel_menuDeleteReturnsWithUndo() throws Exception {
        long id = TestUtil.insertAttempt(time(0), true, null);
        // The apps are inserted out of time order; "First" has the earliest time.
        TestUtil.insertApp(id, "a.one", "Later", time(0) + 2, 1000);
        TestUtil.insertApp(id, "a.two", "First", time(0), 1000);
        TestUtil.insertApp(id, "a.three", "Middle", time(0) + 1, 1000);
        MainActivity a = TestUtil.unlocked();
        TestUtil.idleUntil(() -> a.findViewById(R.id.attempt_header).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.attempt_header).performClick();
        idle();
        AppsFragment apps = (AppsFragment) shown(a);
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.list_history);
        TestUtil.idleUntil(() -> rv.getAdapter().getItemCount() > 0);
        // The free screen shows a single app, the one with the earliest time.
        assertEquals(1, rv.getAdapter().getItemCount());
        // A bounded layout so that child 0 exists and its name can be read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 5000);
        assertEquals("First", text(rv.getChildAt(0), R.id.history_app_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.premium_layout).getVisibility());

        // Deleting from the apps menu goes back to the attempts screen with an undo.
        assertTrue(apps.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete)));
        TestUtil.idleUntil(() -> shown(a) instanceof AttemptsFragment && undo(a) != null);
        assertEquals(0, attemptRows(id));
        undo(a).performClick();
        TestUtil.idleUntil(() -> a.findViewById(R.id.attempt_header).getVisibility() == View.VISIBLE);
        assertEquals(1, attemptRows(id));
        // Undo restores the attempt together with all three of its apps.
        assertEquals(3, appRows(id));
    }

    @Test
    public void photoScreenUpAndBackFinishWithoutAskingForPassword() {
        Intent intent = new Intent(TestUtil.context(), PhotoActivity.class)
                .putExtra(Intent.EXTRA_TEXT, "/p/zero.jpg");
        PhotoActivity up = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // The flag is set at the start, so coming back to MainActivity would ask for the password.
        assertTrue(MainActivity.REQUEST_PASSWORD);
        // Both Up and Back finish the photo screen and clear the flag.
        assertTrue(up.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(up.isFinishing());
        assertFalse(MainActivity.REQUEST_PASSWORD);

        // Set again so that the Back path is checked on its own.
        MainActivity.REQUEST_PASSWORD = true;
        PhotoActivity back = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertFalse(MainActivity.REQUEST_PASSWORD);
    }

    @Test
    public void likeDialogOnceTwoDaysAfterFirstAttemptsScreen() throws Exception {
        MainActivity a = TestUtil.unlocked();
        // The first unlock records the first time the attempts screen was shown.
        long first = PrefsUtil.getFLTime(a);
        assertTrue(first >= now && first <= System.currentTimeMillis());
        assertNull(a.getSupportFragmentManager().findFragmentByTag("LikeDialogFragment"));

        // Two days minus an hour ago is still too early for the dialog.
        PrefsUtil.setFLTime(a, System.currentTimeMillis() - 2 * DAY + DateUtils.HOUR_IN_MILLIS);
        a = TestUtil.unlocked();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("LikeDialogFragment"));

        // Two days plus a minute ago passes the threshold, and the dialog is shown.
        PrefsUtil.setFLTime(a, System.currentTimeMillis() - 2 * DAY - 60_000);
        a = TestUtil.unlocked();
        LikeDialogFragment like = (LikeDialogFragment) a.getSupportFragmentManager().findFragmentByTag("LikeDialogFragment");
        assertNotNull(like);
        assertTrue(like.getDialog().isShowing());

        // Once shown, it does not appear on later unlocks.
        a = TestUtil.unlocked();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("LikeDialogFragment"));
    }
}
