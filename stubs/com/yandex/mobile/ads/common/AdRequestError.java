// Stand-in for Yandex Mobile Ads' com.yandex.mobile.ads.common.AdRequestError (the Yandex Mobile Ads SDK is not served here).
package com.yandex.mobile.ads.common;

/** Why an ad did not load. */
public final class AdRequestError {

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "AdRequestError{code=" + code + ", description='" + description + "'}";
    }
}
