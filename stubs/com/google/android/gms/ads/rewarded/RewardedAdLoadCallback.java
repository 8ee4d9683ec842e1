/*
 * Stand-in for the AdMob SDK's RewardedAdLoadCallback, with only the member this project calls.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public abstract void onAdLoaded(RewardedAd ad);
}
