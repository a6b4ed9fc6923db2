/*
 * Stand-in for Nuance SpeechKit (a speech server that cannot be had here): only the listener
 * type that ReceiverPositioningAlarm hands on.
 */
package com.nuance.nmdp.speechkit;

public interface Vocalizer {

    interface Listener {
        void onSpeakingBegin(Vocalizer vocalizer, String text, Object context);

        void onSpeakingDone(Vocalizer vocalizer, String text, SpeechError error, Object context);
    }
}
