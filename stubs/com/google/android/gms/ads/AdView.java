// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here.
// A plain, empty View that can be inflated from a layout; loadAd() only logs and no ad
// ever loads, so the AdListener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    private AdListener mAdListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * No check here that an ad size and ad unit ID were set, which the SDK's loadAd requires.
     */
    public void loadAd(AdRequest request) {
        Log.d(TAG, "loadAd (stand-in, no ad will load)");
    }
}
