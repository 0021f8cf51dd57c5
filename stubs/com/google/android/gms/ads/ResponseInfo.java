// Stand-in for AdMob's com.google.android.gms.ads.ResponseInfo (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

/** Information on an ad response; the stand-in has no ad network, so it holds none. */
public final class ResponseInfo {

    @Override
    public String toString() {
        return "ResponseInfo{no ad network}";
    }
}
