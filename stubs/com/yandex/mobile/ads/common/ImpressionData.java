// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.common.ImpressionData (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.common;

/** Only named as a type by the app (the stand-in records no impressions). */
public interface ImpressionData {
}
