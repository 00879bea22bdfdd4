/*
 * Shows one unlock attempt as a header (circular photo, attempt time, total usage time) above a
 * list of the apps used during it, read from the WatchOut Applications provider by a CursorLoader.
 * onCreate reads the Attempt from the arguments, and onCreateView builds the views and starts the
 * loader. Each cursor it delivers feeds both the header total and the adapter. A premium flag read
 * from preferences decides whether the whole list is shown or a single row plus a purchase prompt,
 * and a change to that preference restarts the loader. Delete removes the attempt on a background
 * task and hands it to AttemptsFragment for undo.
 */
package com.pellaria.safelock.screens;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.pellaria.safelock.MainActivity;
import com.pellaria.safelock.PhotoActivity;
import com.pellaria.safelock.R;
import com.pellaria.safelock.data.WatchOut;
import com.pellaria.safelock.model.App;
import com.pellaria.safelock.model.Attempt;
import com.pellaria.safelock.utils.CropCircleTransformation;
import com.pellaria.safelock.utils.FormatUtils;
import com.pellaria.safelock.utils.PrefsUtil;
import com.pellaria.safelock.utils.StoreManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the applications used after an unlock attempt.
 * Without premium only a single application is listed.
 */
public class AppsFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = AppsFragment.class.getSimpleName();

    /**
     * Same id for initLoader and restartLoader, so a restart replaces this fragment's one loader
     * instead of adding another.
     */
    private static final int LOADER_ID = 102;

    private Toolbar mToolbar;

    private View vHeader;
    private ImageView ivHeaderImage;
    private TextView tvHeaderTime;
    private TextView tvHeaderUsedTime;
    private TextView tvEmpty;
    private Button btnBuyPremium;
    private View viewPremium;
    private RecyclerView mRecyclerView;
    private AppsRecyclerAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Set in onCreate and refreshed on a premium preference change; onLoadFinished reads it to
     * choose between the full list and a single row.
     */
    private boolean mHasPremium;

    private StoreManager mStoreManager;
    /**
     * Raised by buyPremium and cleared on every onResume, so onResume queries purchases only when
     * coming back from the purchase flow.
     */
    private boolean mStoreLaunched;
    /**
     * Null when the fragment has no arguments; then the header views are never set up and
     * onCreateLoader returns no loader.
     */
    private Attempt mAttempt;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getArguments();
        if (extras != null) {

            // The attempt is read under the Intent.EXTRA_UID key, so whoever opens this fragment
            // must store it under that key.
            mAttempt = extras.getParcelable(Intent.EXTRA_UID);
        }
        mHasPremium = PrefsUtil.hasPremium(getActivity());
        mStoreManager = StoreManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_history, container, false);
        // Binding applies AppsFragment$$ViewBinder, which only attaches the debounced buy-premium
        // click handler; all other views here are found by hand.
        ButterKnife.bind(this, root);

        setHasOptionsMenu(true);
        mToolbar = root.findViewById(R.id.toolbar);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.history);
        }

        viewPremium = root.findViewById(R.id.premium_layout);
        tvEmpty = root.findViewById(R.id.history_empty);

        // Header views are looked up only when there is an attempt; otherwise they stay null,
        // which is why calculateUsageTime checks tvHeaderUsedTime before using it.
        if (mAttempt != null) {

            vHeader = root.findViewById(R.id.root);
            ivHeaderImage = root.findViewById(R.id.history_photo);
            tvHeaderTime = root.findViewById(R.id.history_attempt_time);
            tvHeaderUsedTime = root.findViewById(R.id.history_used_time);

            // The photo is a local file path, loaded at 200x200, center-cropped and then cut to a
            // circle; with no path the image view keeps its layout default.
            if (mAttempt.getPhotopath() != null) {
                Picasso.with(getActivity())
                        .load("file://" + mAttempt.getPhotopath())
                        .resize(200, 200)
                        .centerCrop()
                        .transform(new CropCircleTransformation())
                        .into(ivHeaderImage);
            }

            tvHeaderTime.setText(FormatUtils.getShortTimeString(mAttempt.getTimestamp(), getActivity()));

            ivHeaderImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPhotoClick();
                }
            });
        }

        mRecyclerView = root.findViewById(R.id.list_history);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter starts with null data, so getItemCount reports 0 until the loader delivers
        // rows.
        mAdapter = new AppsRecyclerAdapter(getActivity(), null);
        mRecyclerView.setAdapter(mAdapter);

        // initLoader reuses an existing loader with this id, redelivering its last cursor, instead
        // of querying again when the view is recreated.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        return root;
    }

    @OnClick(R.id.btn_buy_premium)
    public void buyPremium() {
        if (mStoreManager != null) {
            mStoreLaunched = true;

            // The flag is lowered before leaving for the purchase flow and raised again in
            // onResume; onPhotoClick does the same before opening the photo screen.
            MainActivity.REQUEST_PASSWORD = false;
            mStoreManager.purchaseItem("premium");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mStoreLaunched && mStoreManager != null) {
            // On return from the store the purchased items are queried again; any change to the
            // premium preference then reaches onSharedPreferenceChanged.
            mStoreManager.getPurchasedItems();
        }

        // Both are reset on every resume, including the first, so REQUEST_PASSWORD is true again
        // once this fragment is back in front.
        mStoreLaunched = false;
        MainActivity.REQUEST_PASSWORD = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The listener registered here stays registered until onDestroy.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the premium key matters; restarting the loader re-runs the query so onLoadFinished
        // applies the new mHasPremium to fresh rows.
        if (getString(R.string.pref_premium).equals(key)) {
            mHasPremium = PrefsUtil.hasPremium(getActivity());

            getLoaderManager().restartLoader(LOADER_ID, null, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.history_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            deleteAttempt();
            return true;
        }

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onPhotoClick() {
        if (mAttempt != null) {
            MainActivity.REQUEST_PASSWORD = false;
            Intent i = new Intent(getActivity(), PhotoActivity.class);
            i.putExtra(Intent.EXTRA_TEXT, mAttempt.getPhotopath());
            getActivity().startActivity(i);
        }
    }

    /**
     * The content resolver is taken on the UI thread in onPreExecute, where getActivity may return
     * null if the fragment is detached; the delete then runs off the UI thread.
     */
    private void deleteAttempt() {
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

                // Without a resolver or an attempt nothing is deleted, but onPostExecute still
                // navigates; the provider's count of removed rows is only logged.
                if (cr != null && mAttempt != null) {
                    int deleted = cr.delete(
                            WatchOut.Attempts.CONTENT_URI,
                            "_id=?",
                            new String[]{String.valueOf(mAttempt.getId())}
                    );

                    Log.d(TAG, "Attempts deleted: " + deleted);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                // The attempt is passed to AttemptsFragment for its undo whether or not a row was
                // deleted.
                Bundle bundle = new Bundle();
                bundle.putParcelable(AttemptsFragment.EXTRA_ATTEMPT_UNDO, mAttempt);

                mCallback.showFragment(AttemptsFragment.class.getName(), bundle, false);
            }
        }.execute();
    }

    /**
     * Sums the time-spent column over every row, so rows of 120000 and 30000 give 150000 for the
     * formatter; a null or empty cursor gives 0. It leaves the cursor past its last row, which is
     * harmless because getArrayApps has already read it.
     */
    private void calculateUsageTime(Cursor cursor) {
        long usageTime = 0;
        if (cursor != null && cursor.moveToFirst()) {

            do {
                usageTime += cursor.getLong(cursor.getColumnIndex(WatchOut.Applications.COLUMN_NAME_TIME_SPENT));

            } while (cursor.moveToNext());
        }

        if (tvHeaderUsedTime != null) {
            tvHeaderUsedTime.setText(getString(R.string.time_used_template, FormatUtils.getTimeStringForUsageTime(usageTime, getActivity())));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects the Applications rows whose attempt_id matches this attempt, newest time_start
        // first; with no attempt no loader is returned.
        return mAttempt != null ? new CursorLoader(
                getActivity(),
                WatchOut.Applications.CONTENT_URI,
                WatchOut.Applications.DEFAULT_PROJECTION,
                "attempt_id=?",
                new String[] {String.valueOf(mAttempt.getId())},
                "time_start DESC") : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The rows are copied into App objects before the cursor is walked again for the total;
        // both walks start with moveToFirst, so their order does not matter.
        ArrayList<App> apps = getArrayApps(data);

        calculateUsageTime(data);

        // A count above zero guarantees apps is non-empty, so taking the last element below cannot
        // fail.
        if (data != null && data.getCount() > 0) {
            tvEmpty.setVisibility(View.GONE);

            if (mHasPremium) {
                mAdapter.setData(apps);
                viewPremium.setVisibility(View.GONE);
            } else {
                // Without premium only the last row is kept; with the DESC order that is the
                // earliest app. Apps started at 10:00, 10:05 and 10:10 arrive as 10:10, 10:05,
                // 10:00, so the 10:00 app is shown.
                ArrayList<App> singleItem = new ArrayList<>();
                singleItem.add(apps.get(apps.size() - 1));

                mAdapter.setData(singleItem);
                viewPremium.setVisibility(View.VISIBLE);
            }

        } else {
            // With no rows the empty message appears and the purchase prompt is hidden, since
            // there is nothing to unlock.
            tvEmpty.setVisibility(View.VISIBLE);
            viewPremium.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The old cursor is about to be closed, so the list is emptied and the header total falls
        // back to zero.
        mAdapter.setData(null);
        calculateUsageTime(null);
        tvEmpty.setVisibility(View.VISIBLE);
        viewPremium.setVisibility(View.GONE);
    }

    /**
     * Builds one App per row through App(Cursor), which reads the row the cursor is on; a null or
     * empty cursor yields an empty list.
     */
    private ArrayList<App> getArrayApps(Cursor c) {

        ArrayList<App> result = new ArrayList<>();

        if (c != null && c.moveToFirst()) {

            do {
                result.add(new App(c));

            } while (c.moveToNext());
        }

        return result;
    }

    /**
     * Adapter to display recycler view
     */
    public class AppsRecyclerAdapter extends RecyclerView.Adapter<AppsRecyclerAdapter.ViewHolder> implements ViewHolderClicks  {
        /**
         * Every row uses the same layout, so one view type is enough.
         */
        private final static int VIEW_TYPE_APP = 0;
        private ArrayList<App> mDataset;

        private Context mContext;
        private PackageManager pm;

        /**
         * Opens the app of the tapped row through its launch intent. The package manager returns
         * no intent for a package without a launcher, which is only logged; any exception from
         * starting the activity is caught and printed.
         */
        @Override
        public void onItemClick(int position) {
            App app = getApp(position);

            if (app != null && app.getPackageName() != null && pm != null) {
                try {
                    Intent i = pm.getLaunchIntentForPackage(app.getPackageName());
                    if (i != null) {
                        getActivity().startActivity(i);
                    } else {
                        Log.e(TAG, "Cannot found this app");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Holds the butterknife-injected views of the layout 'item_history.xml'.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            @Bind(R.id.history_app_logo)ImageView ivLogo;
            @Bind(R.id.history_app_name)TextView tvLabel;
            @Bind(R.id.history_time_used) TextView tvTimeUsed;

            /**
             * Written in onBindViewHolder and passed to the listener on click, so a tap reports
             * the row that was last bound to this holder.
             */
            public int position;

            /**
             * Set to the adapter in onCreateViewHolder; a holder without a listener ignores
             * clicks.
             */
            public ViewHolderClicks mListener;

            public ViewHolder(View root) {
                super(root);
                ButterKnife.bind(this, root);
                // The whole row is the click target, not a single child view.
                root.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        }

        public AppsRecyclerAdapter(Context context, ArrayList<App> data) {
            this.mContext = context;
            this.mDataset = data;
            // The package manager is taken once from the given context, so a null context fails
            // here.
            pm = mContext.getPackageManager();
        }

        /**
         * Replaces the list reference and redraws every row; null empties the list.
         */
        public void setData(ArrayList<App> data) {
            this.mDataset = data;
            this.notifyDataSetChanged();
        }

        /**
         * Returns the App at the given position.
         *
         * @param position position of App in array that should return.
         * @return Application or null if index is incorrect or no application
         */
        public App getApp(int position) {
            // A position at or past the end of the list, or a null list, yields null instead of an
            // exception.
            if (mDataset != null && position < mDataset.size()) {
                return mDataset.get(position);
            }
            return null;
        }

        @Override
        public int getItemViewType(int position) {
            return VIEW_TYPE_APP;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			/*
			 * Load layout resource file 'item_history.xml' for one row
			 */
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_history, parent, false);
            ViewHolder vh = new ViewHolder(v);
            vh.mListener = this;

            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int pos) {
            // The holder's current adapter position is used instead of the pos argument.
            final int position = holder.getAdapterPosition();

            if (mDataset != null) {
                App app = getApp(position);
                holder.position = position;

                if (app != null) {

                    // The icon comes from the installed package; if it is not installed,
                    // NameNotFoundException is printed and the image view keeps whatever icon it
                    // already showed.
                    if (pm != null && app.getPackageName() != null) {
                        try {
                            ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                            if (ai != null) {
                                Drawable d = pm.getApplicationIcon(ai);

                                if (d != null) {
                                    holder.ivLogo.setImageDrawable(d);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    holder.tvLabel.setText(app.getLabel());
                    // Each row's time is formatted the same way as the header's total.
                    holder.tvTimeUsed.setText(FormatUtils.getTimeStringForUsageTime(app.getTimeSpent(), mContext));
                }
            }
        }

        @Override
        public int getItemCount() {
            return mDataset != null ? mDataset.size() : 0;
        }
    }
}
