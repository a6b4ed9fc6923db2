/*
 * Stand-in for Google Mobile Ads (an ad service that cannot be had here): the load callback of
 * the newer interstitial API.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(AdError adError) {
    }
}
