// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here.
// Callback base class; with the stand-in AdView no ad loads, so it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * Only this callback exists here; the SDK's AdListener also has others, such as
     * onAdFailedToLoad and onAdOpened.
     */
    public void onAdLoaded() {
    }
}
