/*
 * Stand-in for pocketsphinx for Android (its engine is a native library built only for Android
 * devices and cannot load on this JVM): a keyword spotter on the microphone. It keeps its
 * listeners, its keyphrase searches and whether it is listening; it hears nothing by itself.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final float keywordThreshold;
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphraseSearches = new HashMap<>();
    private String searchName;

    SpeechRecognizer(float keywordThreshold) {
        this.keywordThreshold = keywordThreshold;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        keyphraseSearches.put(name, phrase);
    }

    public boolean startListening(String searchName) {
        if (!keyphraseSearches.containsKey(searchName)) {
            throw new IllegalArgumentException("no search named " + searchName);
        }
        this.searchName = searchName;
        return true;
    }

    public boolean stop() {
        boolean wasListening = searchName != null;
        searchName = null;
        return wasListening;
    }

    /** Releases the microphone: no listener or search is kept. */
    public void shutdown() {
        listeners.clear();
        keyphraseSearches.clear();
    }
}
