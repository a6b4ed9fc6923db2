/*
 * Stand-in for Google Mobile Ads (an ad service that cannot be had here): the listener of the
 * older InterstitialAd API that SplashScreen uses.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }
}
