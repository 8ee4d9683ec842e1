/*
 * Stand-in for the AdMob SDK's RewardedAdLoadCallback, with only the members this project calls.
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd ad);

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
