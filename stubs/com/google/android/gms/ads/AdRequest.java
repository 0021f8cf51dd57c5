// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

/** An ad request; the stand-in sends it nowhere. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
