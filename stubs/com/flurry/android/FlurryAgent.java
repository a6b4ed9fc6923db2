/*
 * Stand-in for Flurry analytics (an analytics service that cannot be had here): it sends
 * nothing.
 */
package com.flurry.android;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
    }
}
