/*
 * Stand-in for Google Mobile Ads' AdListener (play-services-ads is not served): the banner
 * callbacks a_2 overrides, doing nothing by default.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
