/*
 * Stand-in for the AdMob SDK's FullScreenContentCallback, with only the members this project calls.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }
}
