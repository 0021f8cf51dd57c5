// Stand-in for AdMob's com.google.android.gms.ads.FullScreenContentCallback (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

/** Full-screen ad events; every method does nothing unless overridden. */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
