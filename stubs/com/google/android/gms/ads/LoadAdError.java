// Stand-in for AdMob's com.google.android.gms.ads.LoadAdError (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads;

/** Why an ad did not load. */
public final class LoadAdError {

    private final int code;
    private final String message;
    private final ResponseInfo responseInfo = new ResponseInfo();

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message='" + message + "'}";
    }
}
