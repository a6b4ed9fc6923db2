package com.example.uitest;

/**
 * Carries no error detail; implementers only learn that speaking failed.
 */
public interface OnGoogleTtsError {

	/* implement this function in order to get notified
	 * when the tts reports an error
	 */
	void onError();
}
