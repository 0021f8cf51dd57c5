// Stand-in for AdMob's com.google.android.gms.ads.interstitial.InterstitialAd (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/** A full-screen ad. load() answers with an empty ad whose show() reports shown and dismissed. */
public abstract class InterstitialAd {

    public InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new EmptyInterstitialAd(adUnitId)));
    }

    public abstract String getAdUnitId();

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract OnPaidEventListener getOnPaidEventListener();

    public abstract ResponseInfo getResponseInfo();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback);

    public abstract void setImmersiveMode(boolean immersiveMode);

    public abstract void setOnPaidEventListener(OnPaidEventListener onPaidEventListener);

    public abstract void show(Activity activity);

    private static final class EmptyInterstitialAd extends InterstitialAd {
        private final String adUnitId;
        private final ResponseInfo responseInfo = new ResponseInfo();
        private FullScreenContentCallback fullScreenContentCallback;
        private OnPaidEventListener onPaidEventListener;

        EmptyInterstitialAd(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return fullScreenContentCallback;
        }

        @Override
        public OnPaidEventListener getOnPaidEventListener() {
            return onPaidEventListener;
        }

        @Override
        public ResponseInfo getResponseInfo() {
            return responseInfo;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
            this.fullScreenContentCallback = fullScreenContentCallback;
        }

        @Override
        public void setImmersiveMode(boolean immersiveMode) {
        }

        @Override
        public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
            this.onPaidEventListener = onPaidEventListener;
        }

        /** Nothing is drawn: the callback hears the ad shown, then dismissed. */
        @Override
        public void show(Activity activity) {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(callback::onAdShowedFullScreenContent);
                handler.post(callback::onAdDismissedFullScreenContent);
            }
        }
    }
}
