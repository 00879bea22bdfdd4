/*
 * Lists the recorded unlock attempts, newest first, loaded from the attempts content provider
 * through a CursorLoader. Each finished load puts the newest attempt in a header, whose app-row
 * count is read in the background, and the rest into one of two adapters chosen by the premium
 * preference. A change to that preference swaps the adapter and restarts the loader. A long-press
 * records a row's dataset index so the context-menu delete can remove that attempt, and then a
 * snackbar offers undo. Undo reinserts the row, while any other dismissal deletes the attempt's
 * app rows and photo file.
 */
package com.pellaria.safelock.screens;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.pellaria.safelock.FragmentCallback;
import com.pellaria.safelock.MainActivity;
import com.pellaria.safelock.PhotoActivity;
import com.pellaria.safelock.PreferencesActivity;
import com.pellaria.safelock.R;
import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.model.Attempt;
import com.pellaria.safelock.utils.CropCircleTransformation;
import com.pellaria.safelock.utils.FormatUtils;
import com.pellaria.safelock.utils.PrefsUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AttemptsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Argument key. When it is present, onCreate keeps the parcelled attempt and raises the undo
     * flag so that onCreateView shows the undo snackbar.
     */
    public static final String EXTRA_ATTEMPT_UNDO = "attemptUndo";
    /**
     * Shared by initLoader and restartLoader, so a restart replaces the same loader rather than
     * adding a second one.
     */
    private static final int LOADER_ID = 101;
    private static final String TAG = AttemptsFragment.class.getSimpleName();
    private Toolbar mToolbar;
    private View root;
    /**
     * Attempt that the next undo snackbar refers to, and the flag asking for that snackbar. Both
     * are set by the arguments or by deleteAttempt, and showUndoSnackbarIfNeeded clears the flag
     * on every call.
     */
    Attempt mUndoDeleteAttempt;
    boolean mShowUndo = false;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private ImageView ivHeaderImage;
    private TextView tvHeaderStatus;
    private TextView tvHeaderTime;
    private TextView tvHeaderAppsUsed;
    private TextView tvEmpty;
    private View vHeader;

    /**
     * Picks the adapter class and also which cast the context menu, delete and loader callbacks
     * apply to mAdapter, so it must always match the adapter that is actually set.
     */
    boolean mHasPremium = false;
    /**
     * Newest attempt, shown in the header. setupHeader sets it, and it is null when there are no
     * attempts, in which case a header click does nothing.
     */
    Attempt mFirstAttempt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(EXTRA_ATTEMPT_UNDO)) {
            mShowUndo = true;
            mUndoDeleteAttempt = arguments.getParcelable(EXTRA_ATTEMPT_UNDO);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_attempts, container, false);

        // assign the Toolbar
        mToolbar = root.findViewById(R.id.toolbar);
        mToolbar.setTitle(R.string.app_name);
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
        }

        mRecyclerView = root.findViewById(R.id.list_attempts);
        vHeader = root.findViewById(R.id.attempt_header);
        ivHeaderImage = root.findViewById(R.id.attempt_photo);
        tvHeaderStatus = root.findViewById(R.id.attempt_status);
        tvHeaderTime = root.findViewById(R.id.attempt_time);
        tvHeaderAppsUsed = root.findViewById(R.id.attempt_apps_used);

        tvEmpty = root.findViewById(R.id.attempts_empty);

        // A header click opens the newest attempt, the same way a row click opens its attempt.
        vHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFirstAttempt != null) {
                    openAttempt(getActivity(), mFirstAttempt);
                }
            }
        });

        // Each ViewHolderRow installs its own context-menu listener that adds the delete item
        // handled in onContextItemSelected.
        registerForContextMenu(mRecyclerView);

        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts with a null dataset, so it shows no items until the loader delivers
        // one.
        mHasPremium = PrefsUtil.hasPremium(getActivity());
        if (mHasPremium) {
            mAdapter = new PremiumAttemptsAdapter(getActivity(), null);
        } else {
            mAdapter = new AttemptsRecyclerAdapter(getActivity(), null);
        }
        mRecyclerView.setAdapter(mAdapter);

        // start load data
        getLoaderManager().initLoader(LOADER_ID, null, this);
        setHasOptionsMenu(true);

        // Covers an undo passed in through the arguments. After a delete, onPostExecute raises the
        // flag again and calls this method a second time.
        showUndoSnackbarIfNeeded(root);

        checkLike();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onDestroy.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the premium key matters. The new adapter is created with no data, so the loader is
        // restarted to refill it.
        if (key.equals(getString(R.string.pref_premium))) {
            mHasPremium = PrefsUtil.hasPremium(getActivity());
            if (mHasPremium) {
                mAdapter = new PremiumAttemptsAdapter(getActivity(), null);
            } else {
                mAdapter = new AttemptsRecyclerAdapter(getActivity(), null);
            }
            mRecyclerView.setAdapter(mAdapter);
            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no row is selected. getPosition returns the dataset index recorded by the last
        // long-press, or -1 if no row has been long-pressed.
        int position = -1;

        // If the cast does not match the adapter that is actually set, the item falls through to
        // the default handling.
        try {
            if (mHasPremium) {
                position = ((PremiumAttemptsAdapter) mAdapter).getPosition();
            } else {
                position = ((AttemptsRecyclerAdapter) mAdapter).getPosition();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "Cannot get item position for context menu");
            return super.onContextItemSelected(item);
        }

        switch (item.getItemId()) {
            case R.id.action_delete:
                Log.d(TAG, "Content menu -> delete: " + position);
                if (position > -1) {
                    deleteAttempt(position);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * onPreExecute runs on the UI thread and reads the resolver and the attempt at this dataset
     * index before the background delete. Only the attempt's own row is deleted here. Its app rows
     * and photo stay until the snackbar is dismissed without undo, which lets undo reinsert the
     * attempt intact.
     */
    private void deleteAttempt(final int position) {
        new AsyncTask<Void, Void, Void>() {

            private ContentResolver cr;
            private Attempt mAttempt;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Context context = getActivity();
                if (context != null) {
                    cr = context.getContentResolver();
                }
                if (mAdapter != null) {
                    if (mHasPremium) {
                        mAttempt = ((PremiumAttemptsAdapter) mAdapter).getAttempt(position);
                    } else {
                        mAttempt = ((AttemptsRecyclerAdapter) mAdapter).getAttempt(position);
                    }
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (cr != null && mAttempt != null) {
                    // Deletes by primary key, so at most the one attempt row is removed.
                    int count = cr.delete(WatchOut.Attempts.CONTENT_URI, "_id=?", new String[]{"" + mAttempt.getId()});
                    Log.d(TAG, "Attempts deleted: " + count);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // If no attempt was found, mAttempt is null and the call below shows nothing but
                // still clears the flag.
                mUndoDeleteAttempt = mAttempt;
                mShowUndo = true;
                if (root != null) {
                    showUndoSnackbarIfNeeded(root);
                }
            }
        }.execute();
    }

    /**
     * Clears mShowUndo whether or not a snackbar was shown, so each request produces at most one
     * snackbar.
     */
    private void showUndoSnackbarIfNeeded(View root) {
        if (mShowUndo && mUndoDeleteAttempt != null) {
            // Undo re-inserts the attempt. Any other dismissal removes its app rows and photo for
            // good. Each snackbar keeps its own attempt, since a later delete replaces the field.
            final Attempt attempt = mUndoDeleteAttempt;
            Snackbar.make(root, R.string.snackbar_text, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restoreAttempt(attempt);
                        }
                    })
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            // DISMISS_EVENT_ACTION means undo was pressed. Swipe, timeout or being
                            // replaced by a newer snackbar all count as other events and purge the
                            // attempt's data.
                            if (event != DISMISS_EVENT_ACTION) {
                                deleteDataForAttempt(attempt);
                            }
                        }
                    })
                    .show();
        }
        mShowUndo = false;
    }

    /**
     * Reinserts the attempt from its stored column values. Nothing happens when the fragment has
     * no activity or the attempt is null.
     */
    private void restoreAttempt(Attempt a) {
        Context context = getActivity();
        if (context != null && a != null) {
            ContentResolver cr = context.getContentResolver();
            Uri result = cr.insert(WatchOut.Attempts.CONTENT_URI, a.getDBValues());
            Log.d(TAG, "Attempt was restored: " + (result != null));
        }
    }

    /**
     * Runs only after an undo snackbar goes away without undo. In the background it removes the
     * attempt's application rows by attempt_id and then its photo file.
     */
    private void deleteDataForAttempt(final Attempt a) {
        new AsyncTask<Void, Void, Void>() {

            private ContentResolver cr;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Context context = getActivity();
                if (context != null) {
                    cr = context.getContentResolver();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (cr != null && a != null) {

                    int count = cr.delete(WatchOut.Applications.CONTENT_URI, "attempt_id=?", new String[]{"" + a.getId()});
                    Log.d(TAG, "Apps deleted: " + count);

                    // Can only reach 0 or 1, and it is used only in the log.
                    int imagesDeleted = 0;
                    String filepath = a.getPhotopath();
                    if (filepath != null) {
                        File image = new File(filepath);
                        // Skips a path that no longer exists or that names a directory.
                        if (image.exists() && image.isFile()) {
                            boolean deleted = image.delete();
                            if (deleted) {
                                imagesDeleted++;
                            }
                        }
                    }
                    Log.d(TAG, "Images deleted: " + imagesDeleted);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Shows or hides the header at once from the given attempt. It then counts the newest
     * attempt's application rows in the background and writes the count into the header.
     */
    public void setupHeader(Attempt a) {
        mFirstAttempt = a;
        if (a != null) {
            vHeader.setVisibility(View.VISIBLE);
            Picasso.with(getActivity())
                    .load("file://" + a.getPhotopath())
                    .resize(200, 200)
                    .centerCrop()
                    .transform(new CropCircleTransformation())
                    .into(ivHeaderImage);
            tvHeaderStatus.setText(FormatUtils.getStatusString(a.isSuccessful(), getActivity()));
            tvHeaderTime.setText(FormatUtils.getTimeString(a.getTimestamp(), getActivity()));
        } else {
            vHeader.setVisibility(View.GONE);
        }

        new AsyncTask<Void, Void, Integer>() {

            ContentResolver cr;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Context ctx = getActivity();
                if (ctx != null) {
                    cr = ctx.getContentResolver();
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {

                int appsCount = 0;

                if (cr != null && mFirstAttempt != null) {
                    Cursor appCursor = cr.query(WatchOut.Applications.CONTENT_URI,
                            WatchOut.Applications.DEFAULT_PROJECTION,
                            "attempt_id=?",
                            new String[]{"" + mFirstAttempt.getId()},
                            null);
                    // moveToFirst is false for an empty cursor, leaving the count at 0, and the
                    // cursor is closed in both cases.
                    if (appCursor != null) {
                        if (appCursor.moveToFirst()) {
                            appsCount = appCursor.getCount();
                        }
                        appCursor.close();
                    }
                }

                return appsCount;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // The task can finish after the fragment is detached, and getString needs it
                // attached, so the update is skipped then.
                if (isAdded() && tvHeaderAppsUsed != null) {
                    tvHeaderAppsUsed.setText(getString(R.string.apps_used_template, integer));
                }
            }
        }.execute();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.attempts_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            // The flag on MainActivity is cleared before another screen is started, as openAttempt
            // also does before opening the photo screen.
            MainActivity.REQUEST_PASSWORD = false;
            getActivity().startActivity(new Intent(getActivity(), PreferencesActivity.class));
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows are sorted by timestamp descending, so the first row is the newest attempt, which
        // the header and getArrayAttempts both rely on.
        return new CursorLoader(getActivity(),
                WatchOut.Attempts.CONTENT_URI,
                WatchOut.Attempts.DEFAULT_PROJECTION,
                null,
                null,
                "timestamp DESC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The first cursor row goes to the header and every later row goes to the list.
        setupHeader(getFirstAttempt(data));
        if (mHasPremium) {
            ((PremiumAttemptsAdapter) mAdapter).setDataset(getArrayAttempts(data));
        } else {
            ((AttemptsRecyclerAdapter) mAdapter).setDataset(getArrayAttempts(data));
        }

        // The empty text depends on the whole cursor. With a single attempt, the list gets no rows
        // but the header shows it, so the empty text stays hidden.
        if (data != null && data.getCount() > 0) {
            tvEmpty.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // An empty list is passed rather than null, so the free adapter still counts its leading
        // ad position.
        if (mHasPremium) {
            ((PremiumAttemptsAdapter) mAdapter).setDataset(getArrayAttempts(null));
        } else {
            ((AttemptsRecyclerAdapter) mAdapter).setDataset(getArrayAttempts(null));
        }
        tvEmpty.setVisibility(View.VISIBLE);
        vHeader.setVisibility(View.GONE);
    }

    /**
     * Moves the cursor to its first row and builds an Attempt from it. It returns null for a null
     * or empty cursor.
     */
    private Attempt getFirstAttempt(Cursor data) {
        Attempt a = null;
        if (data != null && data.moveToFirst()) {
            a = new Attempt(data);
        }
        return a;
    }

    // skips the first attempt, which is shown in the header
    private ArrayList<Attempt> getArrayAttempts(Cursor data) {
        // Never returns null. For example, a cursor of 3 rows yields the attempts from rows 2 and
        // 3, and a null or empty cursor yields an empty list.
        ArrayList<Attempt> result = new ArrayList<>();
        int i = 0;
        if (data != null) {
            if (data.moveToFirst()) {
                do {
                    if (i > 0) {
                        result.add(new Attempt(data));
                    }
                    i++;
                } while (data.moveToNext());
            }
        }
        return result;
    }

    /**
     * Opens an attempt: the apps used after a successful one, the photo of a failed one. The
     * context is the activity, which shows the fragments.
     */
    static void openAttempt(Context context, Attempt attempt) {
        // A successful attempt is passed to AppsFragment under EXTRA_UID, which requires the
        // context to implement FragmentCallback. A failed attempt's photo path goes to
        // PhotoActivity as EXTRA_TEXT.
        if (attempt.isSuccessful()) {
            Bundle arguments = new Bundle();
            arguments.putParcelable(Intent.EXTRA_UID, attempt);
            ((FragmentCallback) context).showFragment(AppsFragment.class.getName(), arguments, true);
        } else {
            MainActivity.REQUEST_PASSWORD = false;
            Intent intent = new Intent(context, PhotoActivity.class);
            intent.putExtra(Intent.EXTRA_TEXT, attempt.getPhotopath());
            context.startActivity(intent);
        }
    }

    /** Shows an attempt in an item_attempt row: round photo, status, time and status icon. */
    static void bindAttemptRow(Context context, Attempt a, ImageView ivPhoto, TextView tvStatus,
                               TextView tvTime, ImageView ivIcon) {
        // List rows use a 100 by 100 circular crop of the photo file.
        Picasso.with(context)
                .load("file://" + a.getPhotopath())
                .resize(100, 100)
                .centerCrop()
                .transform(new CropCircleTransformation())
                .into(ivPhoto);

        tvStatus.setText(FormatUtils.getStatusString(a.isSuccessful(), context));
        tvTime.setText(FormatUtils.getTimeString(a.getTimestamp(), context));
        ivIcon.setImageResource(FormatUtils.getStatusIconId(a.isSuccessful()));
    }

    /**
     * Free adapter. Every position divisible by ADS_NUMBER holds a banner ad, and the other
     * positions map to dataset indexes. Clicks and long-presses report dataset indexes, not
     * adapter positions.
     */
    public class AttemptsRecyclerAdapter extends RecyclerView.Adapter<AttemptsRecyclerAdapter.ViewHolder> implements ViewHolderClicks {

        /**
         * Ads sit at positions 0, 10, 20 and so on, with nine attempt rows between each pair.
         */
        private static final int ADS_NUMBER = 10;
        private static final int VIEW_TYPE_EARLIER_ACCESS = 1;
        private static final int VIEW_TYPE_AD = 2;

        private ArrayList<Attempt> mDataset;
        private Context mContext;
        private View mAds;
        private AdRequest mAdRequest;
        /**
         * Dataset index of the row last long-pressed, read by the fragment's context-menu handler.
         */
        private int mPosition = -1;
        private boolean adLoaded = false;

        public AttemptsRecyclerAdapter(Context context, ArrayList<Attempt> data) {
            mContext = context;
            mDataset = data;
            // One request is built once and reused for every banner this adapter binds.
            mAdRequest = new AdRequest.Builder().build();
        }

        @Override
        public void onItemClick(int position) {
            // The position passed here is the holder's dataset index, set in onBindViewHolder, so
            // it indexes mDataset directly.
            Attempt attempt = getAttempt(position);
            if (attempt != null) {
                openAttempt(getActivity(), attempt);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            /**
             * Dataset index, not adapter position, assigned when a row is bound.
             */
            public int position;
            public ViewHolderClicks mListener;

            public ViewHolder(View v) {
                super(v);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        }

        public void setDataset(ArrayList<Attempt> data) {
            mDataset = data;
            notifyDataSetChanged();
        }

        /**
         * Returns null when there is no dataset or the index is at or past its end.
         */
        public Attempt getAttempt(int position) {
            return mDataset != null && position < mDataset.size()
                    ? mDataset.get(position)
                    : null;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder vh;
            if (viewType == VIEW_TYPE_EARLIER_ACCESS) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_attempt, parent, false);
                vh = new ViewHolderRow(v);
                // Only row holders get the click listener, so clicking an ad cell opens nothing.
                vh.mListener = this;
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ads, parent, false);
                vh = new ViewHolderAd(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int pos) {

            // The current adapter position is used, and the same value picks both the view type
            // and the dataset index.
            final int position = holder.getAdapterPosition();

            // Maps an adapter position to a dataset index. The final -1 accounts for the ad at
            // position 0. For example, position 1 gives 1/10 = 0 ads and index 1-0-1 = 0, and
            // position 11 gives 11/10 = 1 ad and index 11-1-1 = 9.
            final int numberOfAds = position / ADS_NUMBER;

            // Math.max guards the ad at position 0, where the sum would be 0-0-1 = -1.
            final int convertedPos = Math.max(0, position - numberOfAds - 1);

            if (getItemViewType(position) == VIEW_TYPE_EARLIER_ACCESS) {

                // Records the row's index before the context menu opens. Returning false leaves
                // the long press unconsumed, so the context menu still appears.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        setPosition(convertedPos);
                        return false;
                    }
                });

                // Bounds check, since the dataset can change between binds.
                if (mDataset != null && convertedPos < mDataset.size() && convertedPos >= 0) {
                    Attempt a = getAttempt(convertedPos);
                    holder.position = convertedPos;

                    ViewHolderRow h = (ViewHolderRow) holder;
                    bindAttemptRow(mContext, a, h.ivPhoto, h.tvStatus, h.tvTime, h.ivIcon);


                }

            } else {
                // Clears the listener so that a reused holder cannot record a stale index.
                holder.itemView.setOnLongClickListener(null);

                final ViewHolderAd vha = (ViewHolderAd) holder;
                // The banner is made invisible right after loadAd, which keeps its space in the
                // layout, and the listener makes it visible once an ad arrives.
                vha.bannerAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        vha.bannerAd.setVisibility(View.VISIBLE);
                    }
                });
                vha.bannerAd.loadAd(mAdRequest);
                vha.bannerAd.setVisibility(View.INVISIBLE);

            }
        }

        @Override
        public void onViewRecycled(AttemptsRecyclerAdapter.ViewHolder holder) {
            // Drops the long-click listener, and with it the captured index, when a holder is
            // recycled.
            holder.itemView.setOnLongClickListener(null);
            super.onViewRecycled(holder);
        }

        public int getPosition() {
            return mPosition;
        }

        public void setPosition(int position) {
            mPosition = position;
        }

        /**
         * Row holder whose four view fields are filled by ButterKnife. Its context menu has a
         * single delete item, whose id onContextItemSelected handles.
         */
        public class ViewHolderRow extends ViewHolder implements View.OnCreateContextMenuListener {

            public @Bind(R.id.attempt_photo)
            ImageView ivPhoto;
            public @Bind(R.id.attempt_status)
            TextView tvStatus;
            public @Bind(R.id.attempt_time)
            TextView tvTime;
            public @Bind(R.id.attempt_icon)
            ImageView ivIcon;

            public ViewHolderRow(View v) {
                super(v);
                ButterKnife.bind(this, v);
                v.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(Menu.NONE, R.id.action_delete, Menu.NONE, mContext.getString(R.string.delete));
            }
        }

        public class ViewHolderAd extends ViewHolder {

            AdView bannerAd;

            public ViewHolderAd(View v) {
                super(v);
                bannerAd = v.findViewById(R.id.adView);
            }
        }

        @Override
        public int getItemCount() {
            // The item count is the attempts plus one ad per full 9 attempts (an ad and 9 attempts
            // fill each 10 positions) plus the ad at 0. For example, 25 attempts give 25+2+1 = 28
            // items with ads at 0, 10 and 20. An empty list still gives 1 ad, and a null dataset
            // gives 0.
            return mDataset != null ? mDataset.size() + mDataset.size() / (ADS_NUMBER - 1) + 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always an ad, so the first attempt row is at position 1.
            return position % ADS_NUMBER == 0
                    ? VIEW_TYPE_AD
                    : VIEW_TYPE_EARLIER_ACCESS;
        }
    }

}
