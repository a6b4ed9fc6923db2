/*
 * Drives the main screen's speech recognizer through Robolectric's shadow recognizer under a
 * Hebrew, Israel locale, and checks which fragment the screen shows, what is spoken back, and
 * which dialogs or activities appear. Each test starts from Phone.ready() and builds MainActivity
 * through Phone. It then either taps the record button itself or speaks a sentence with Phone.say.
 * Recognizer events such as end of speech or an error are fired by hand on the latest shadow
 * recognizer before the screen text is checked.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** The recognizer's own paths: listening, end of speech, errors, unknown sentences, missing parts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class RecognizerTest {

    @Before
    public void setUp() {
        Phone.ready();
    }

    /**
     * Creates the main screen and taps its record button. Normally that leaves a recognizer
     * listening; the permission and missing-package tests reuse this helper to see what happens
     * instead.
     */
    private static MainActivity listening() {
        MainActivity activity = Phone.main();
        Phone.tap(activity.findViewById(R.id.recordImageButton));
        return activity;
    }

    @Test
    public void theRecordButtonListensInTheAppLanguageAndEndOfSpeechShowsLoading() {
        MainActivity activity = listening();
        // The intent given to the latest recognizer must carry the app language, iw from the
        // locale qualifier, and ask for up to 10 candidate results.
        Intent intent = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("iw", intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals(10, intent.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        assertTrue(Phone.screen(activity).contains("RecordingFragment"));
        // Ending speech by hand must swap the RecordingFragment for the LoadingFragment. Both
        // checks are needed, since either one alone would pass if the two fragments were shown
        // together.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnEndOfSpeech();
        Phone.idle();
        assertTrue(Phone.screen(activity).contains("LoadingFragment"));
        assertFalse(Phone.screen(activity).contains("RecordingFragment"));
    }

    @Test
    public void anErrorIsShownAndSpoken() {
        MainActivity activity = listening();
        // The network error is only checked after Phone.later(1000). The message on screen and the
        // text spoken must both be the no-connection string.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        Phone.later(1000);
        String message = activity.getString(R.string.error_no_conncetion);
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("MessageFragment: " + message));
        assertEquals(message, Phone.spoken());
    }

    @Test
    public void anUnknownSentenceIsShownSpokenAndClearedWhenSpeechEnds() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "בלה בלה");
        String message = activity.getString(R.string.command_not_found);
        assertTrue(Phone.screen(activity).contains("MessageFragment: " + message));
        assertEquals(message, Phone.spoken());
        // With that text already spoken, the screen must hold no MessageFragment at all, not
        // merely a different message.
        assertFalse(Phone.screen(activity), Phone.screen(activity).contains("MessageFragment"));
    }

    @Test
    public void aFailedDictationAsksAgainAndListensAgain() {
        // A known contact makes the sentence name someone, so it leads to a second
        // RecordingFragment; Phone.await holds the test until that fragment is up.
        Phone.contacts("דני=0521234567");
        Phone.prefs().edit().putString("timer_prefs", "1").commit();
        MainActivity activity = Phone.main();
        Phone.say(activity, "הודעה לדני");
        Phone.await(() -> Phone.screen(activity).contains("RecordingFragment"));
        // The recognizer from that second listening is kept and the timeout fires on it. The retry
        // text and the say-again speech therefore come from the dictation path, and a
        // RecordingFragment must be back on screen afterwards.
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        Phone.later(1000);
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.command_not_recognize_try_again)));
        assertEquals(activity.getString(R.string.say_again_please), Phone.spoken());
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("RecordingFragment"));
    }

    @Test
    public void withoutTheGoogleAppItOffersToInstallIt() {
        // With this package removed, tapping record shows the install dialog instead of listening.
        // The positive button must open the store details for the same package id.
        shadowOf(Phone.app().getPackageManager()).removePackage("com.google.android.googlequicksearchbox");
        MainActivity activity = listening();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.google_app_install), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("market://details?id=com.google.android.googlequicksearchbox",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheMicrophonePermissionTheMissingPermissionDialogShows() {
        // With RECORD_AUDIO denied, tapping record must show a dialog naming the speech action and
        // must never create a recognizer, so the latest shadow recognizer stays null.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = listening();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains(activity.getString(R.string.action_recognize_speech)));
        assertEquals(null, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
}
