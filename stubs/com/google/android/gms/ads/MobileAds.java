// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here.
// initialize() only logs; no ad network is ever contacted.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.d(TAG, "initialize (stand-in, no ads): " + applicationId);
    }
}
