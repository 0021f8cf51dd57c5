// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.common.InitializationListener (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.common;

public interface InitializationListener {

    void onInitializationCompleted();
}
