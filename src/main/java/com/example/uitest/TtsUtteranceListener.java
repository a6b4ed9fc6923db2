/*
 * Passes speech-engine progress events on to the completion listener held by the outer object.
 * When an utterance finishes, its onSpeakDone is called; errors are only logged, and starts are
 * ignored.
 */
package com.example.uitest;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

class TtsUtteranceListener extends UtteranceProgressListener {

    TtsUtteranceListener(MainActivity$45 outer) {
        super();

        this.outer = outer;
    }

    public void onDone(String s)
    {
       // If the listener is null, nothing is notified when speech ends.
       if (outer.val$completionListener != null) {
            ((OnGoogleTtsFinished)outer.val$completionListener).onSpeakDone();
        }
    }

    public void onError(String s)
    {
       Log.d("cbfd",s);
    }

    public void onStart(String s)
    {
    }

    final MainActivity$45 outer;
}
