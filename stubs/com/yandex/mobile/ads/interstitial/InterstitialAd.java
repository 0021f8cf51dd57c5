// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.interstitial.InterstitialAd (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

/** A full-screen ad with nothing to draw: load reports loaded, show reports shown then dismissed. */
public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private InterstitialAdEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdLoaded();
            }
        });
    }

    public void show() {
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onAdShown();
                listener.onAdDismissed();
            }
        });
    }
}
