package com.example.uitest;

/**
 * IncomingCall uses this to save and mute the ringer when speech begins.
 */
public interface OnGoogleTtsStart {

	// implement this function in order to get notified when google tts is
	// started
	void onStart();
}
