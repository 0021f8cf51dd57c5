// Stand-in for Play Billing's com.android.billingclient.api.BillingResult (the Play Billing library is not served here).
package com.android.billingclient.api;

/** Response code and debug message of a billing call. */
public final class BillingResult {

    private final int responseCode;
    private final String debugMessage;

    public BillingResult() {
        this(BillingClient.BillingResponseCode.OK, "");
    }

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
