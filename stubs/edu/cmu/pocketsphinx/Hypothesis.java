/*
 * Stand-in for pocketsphinx for Android (its engine is a native library built only for Android
 * devices and cannot load on this JVM): what the keyword spotter heard.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
