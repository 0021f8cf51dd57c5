// Stand-in for AdMob's com.google.android.gms.ads.initialization.InitializationStatus (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads.initialization;

/** Result of MobileAds.initialize; the app reads nothing from it. */
public final class InitializationStatus {
}
