// Stand-in for AdMob's com.google.android.gms.ads.rewarded.RewardedAdLoadCallback (the Google Mobile Ads SDK is not served here).
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {

    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
