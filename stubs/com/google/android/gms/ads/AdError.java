/*
 * Stand-in for Google Mobile Ads (an ad service that cannot be had here): the error an ad load
 * or show answers with.
 */
package com.google.android.gms.ads;

public class AdError {

    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
