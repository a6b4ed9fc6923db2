/*
 * Stand-in for Nuance SpeechKit (a speech server that cannot be had here): the error a
 * Vocalizer reports.
 */
package com.nuance.nmdp.speechkit;

public class SpeechError {

    private final String errorDetail;

    public SpeechError(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
