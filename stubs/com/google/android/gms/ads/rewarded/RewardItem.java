// Stand-in for AdMob's com.google.android.gms.ads.rewarded.RewardItem (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads.rewarded;

/** The reward for watching a rewarded ad. */
public final class RewardItem {

    private final int amount;
    private final String type;

    public RewardItem(int amount, String type) {
        this.amount = amount;
        this.type = type;
    }

    public int getAmount() {
        return amount;
    }

    public String getType() {
        return type;
    }
}
