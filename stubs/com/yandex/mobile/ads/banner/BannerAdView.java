// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.banner.BannerAdView (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.yandex.mobile.ads.common.AdRequest;

/** An empty banner view: loadAd fetches nothing and reports onAdLoaded to the listener. */
public final class BannerAdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private BannerAdEventListener bannerAdEventListener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener bannerAdEventListener) {
        this.bannerAdEventListener = bannerAdEventListener;
    }

    /** The listener in place when the main looper runs the answer gets onAdLoaded. */
    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bannerAdEventListener != null) {
                bannerAdEventListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        bannerAdEventListener = null;
    }
}
