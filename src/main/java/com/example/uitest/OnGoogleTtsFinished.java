package com.example.uitest;

/**
 * IncomingCall uses this to continue once the caller's name has been spoken.
 */
public interface OnGoogleTtsFinished {

	// implement this function in order to get notified when 
	// google tts is done
	void onSpeakDone();
}
