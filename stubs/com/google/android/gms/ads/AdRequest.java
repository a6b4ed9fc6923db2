/*
 * Stand-in for Google Mobile Ads (an ad service that cannot be had here): a request that the
 * stand-in ad classes answer with "no fill".
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
