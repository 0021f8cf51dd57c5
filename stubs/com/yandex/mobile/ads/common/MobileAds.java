// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.common.MobileAds (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    /** Nothing to set up: the listener is called on the main looper. */
    public static void initialize(Context context, InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onInitializationCompleted);
    }
}
