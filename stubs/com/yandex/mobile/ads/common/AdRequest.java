// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.common.AdRequest (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.common;

/** An ad request; the stand-in sends it nowhere. */
public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
