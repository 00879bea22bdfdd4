// Stand-in for the Google Mobile Ads SDK (play-services-ads), which cannot be had here.
// An AdRequest carries nothing; Builder.build() just returns an empty request.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
