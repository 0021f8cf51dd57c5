// Stand-in for AdMob's com.google.android.gms.ads.OnPaidEventListener (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

/** Only named as a type by the app (the stand-in pays no ad revenue, so it has no events). */
public interface OnPaidEventListener {
}
