/*
 * Stand-in for pocketsphinx for Android (its engine is a native library built only for Android
 * devices and cannot load on this JVM): builds the keyword spotter.
 */
package edu.cmu.pocketsphinx;

import java.io.File;
import java.io.IOException;

public class SpeechRecognizerSetup {

    private File acousticModel;
    private File dictionary;
    private float keywordThreshold;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setAcousticModel(File model) {
        acousticModel = model;
        return this;
    }

    public SpeechRecognizerSetup setDictionary(File dictionary) {
        this.dictionary = dictionary;
        return this;
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        keywordThreshold = threshold;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        if (acousticModel == null || dictionary == null) {
            throw new IOException("acoustic model and dictionary are required");
        }
        return new SpeechRecognizer(keywordThreshold);
    }
}
