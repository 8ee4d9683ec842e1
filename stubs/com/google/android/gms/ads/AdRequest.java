/*
 * Stand-in for the AdMob SDK's AdRequest, with only the members this project calls.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
