/*
 * Stand-in for pocketsphinx for Android (its engine is a native library built only for Android
 * devices and cannot load on this JVM): the callbacks of the keyword spotter.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {
    void onBeginningOfSpeech();

    void onEndOfSpeech();

    void onPartialResult(Hypothesis hypothesis);

    void onResult(Hypothesis hypothesis);

    void onError(Exception e);

    void onTimeout();
}
