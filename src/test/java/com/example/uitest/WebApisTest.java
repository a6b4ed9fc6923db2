/*
 * Checks the app's web-backed features under Robolectric with Hebrew resources, against a local
 * GoogleApisServer that each test starts fresh and stops afterwards. Each test readies the phone,
 * opens MainActivity, speaks a Hebrew sentence through the recognizer, then checks the query
 * parameters the server recorded, the overlay fragment texts, what TextToSpeech said, toasts and
 * started intents. Tests that call serverUnreachable stop the server first and repoint
 * googleapis.url, so they check the app's behaviour when no answer comes.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.example.uitest.fragments.TranslationFragment;
import com.pzlapps.bipit.R;

import googleapis.GoogleApisServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.Map;

/** Translation, music from YouTube and English contact names, through the web API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class WebApisTest {

    private GoogleApisServer apis;

    @Before
    public void setUp() throws Exception {
        // Runs before the server starts so that the app's static state, permissions, providers and
        // engine languages are reset for this test.
        Phone.ready();
        // requests holds one map of query parameters per call, in arrival order, so index 0 is the
        // app's first call.
        apis = GoogleApisServer.start();
    }

    @After
    public void tearDown() {
        apis.stop();
    }

    /** Nothing answers at the address the app is pointed at. */
    private void serverUnreachable() {
        apis.stop();
        System.setProperty("googleapis.url", "http://127.0.0.1:9");
    }

    private static void engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The app speaks only from onInit, so the test reports SUCCESS by hand on the engine the
        // app created most recently.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Phone.idle();
    }

    @Test
    public void aSentenceIsTranslatedShownAndSpokenInThatLanguage() {
        // Without French here the engine lacks it, and the next test shows that path ending in a
        // toast instead of speech.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE);
        MainActivity activity = Phone.main();
        Phone.say(activity, "תרגם לצרפתית בוקר טוב");
        // The words after the language go out as q, with source iw from the device language and
        // target fr.
        Map<String, String> request = apis.requests.get(0);
        assertEquals("בוקר טוב", request.get("q"));
        assertEquals("iw", request.get("source"));
        assertEquals("fr", request.get("target"));
        // The fragment shows its class name, the sentence, then the server's answer, which is the
        // sentence prefixed by the target code, so בוקר טוב becomes [fr] בוקר טוב.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("TranslationFragment: בוקר טוב [fr] בוקר טוב"));
        engineReady();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("[fr] בוקר טוב", shadowOf(tts).getLastSpokenText());
        assertEquals("fr", shadowOf(tts).getCurrentLanguage().getLanguage());

        TranslationFragment fragment = Phone.shown(activity, TranslationFragment.class);
        Phone.tap(fragment.getView().findViewById(R.id.copy_translation));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("[fr] בוקר טוב", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.translation_result_copied), ShadowToast.getTextOfLatestToast());
        Phone.tap(fragment.getView().findViewById(R.id.share_translation));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("[fr] בוקר טוב"));
        // Repeating creates a new engine, so the old one is kept to check that it was shut down.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        Phone.tap(fragment.getView().findViewById(R.id.repeat_voice_translation));
        assertTrue("the engine it replaces is shut down", shadowOf(first).isShutdown());
        engineReady();
        assertEquals("[fr] בוקר טוב", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        Phone.tap(fragment.getView().findViewById(R.id.cancel_recording_button));
        assertTrue(!Phone.screen(activity).contains("TranslationFragment"));
    }

    @Test
    public void aLanguageTheEngineLacksIsToldAndMissingPartsAreAskedFor() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "תרגם לצרפתית בוקר טוב");
        engineReady();
        assertEquals(activity.getString(R.string.langauge_not_supported), ShadowToast.getTextOfLatestToast());

        MainActivity again = Phone.main();
        Phone.say(again, "תרגם לצרפתית");
        // With no sentence after the language, the prompt ends with the spoken language name.
        assertTrue(Phone.screen(again).contains(again.getString(R.string.translation_no_sentence) + " צרפתית"));
        MainActivity unknown = Phone.main();
        Phone.say(unknown, "תרגם לקלינגונית שלום");
        assertTrue(Phone.screen(unknown).contains(unknown.getString(R.string.langauge_not_supported)));
    }

    @Test
    public void musicNotOnThePhoneIsFoundOnYouTube() {
        Phone.prefs().edit().putString("timer_prefs", "1").commit();
        MainActivity activity = Phone.main();
        Phone.say(activity, "נגן שיר חדש");
        // Phone.ready leaves the music provider empty, so nothing local matches and the app falls
        // back to a YouTube search.
        Phone.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("http://www.youtube.com/watch?v=" + GoogleApisServer.videoId("שיר חדש"),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // The search is read from the end of the list rather than index 0.
        Map<String, String> search = apis.requests.get(apis.requests.size() - 1);
        assertEquals("video", search.get("type"));
        assertEquals("שיר חדש", search.get("q"));
    }

    @Test
    public void musicFoundNowhereIsToldWhenTheServerIsUnreachable() {
        serverUnreachable();
        MainActivity activity = Phone.main();
        Phone.say(activity, "נגן שיר חדש");
        // The failed search ends as text on screen, reached asynchronously, so it is polled for
        // before being asserted.
        Phone.await(() -> Phone.screen(activity).contains(activity.getString(R.string.no_music_math_found)));
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains(activity.getString(R.string.no_music_math_found)));
    }

    @Test
    public void aWakeUpSongLeftUntranslatedIsNotSearchedForAgain() throws Exception {
        serverUnreachable();
        Phone.music("אהבה|אריק|שירים|/sdcard/Music/ahava.mp3");
        java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        // An exception on a worker thread would not fail the test by itself, so every uncaught one
        // is collected here instead.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            MainActivity activity = Phone.main();
            Phone.say(activity, "השכמה בשבע עם השיר חדש");
            assertEquals(android.provider.AlarmClock.ACTION_SET_ALARM, shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            // Restored in finally so the collecting handler never outlives this test.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        // Comparing against an empty list prints any collected crashes when the assertion fails.
        assertEquals(new java.util.ArrayList<Throwable>(), crashes);
    }

    @Test
    public void englishContactNamesAreTranslatedBeforeMatching() {
        // With english_contacts on, the spoken name goes to the server with target en before
        // contacts are matched.
        Phone.prefs().edit().putBoolean("english_contacts", true).commit();
        Phone.contacts("דני=0521234567");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        assertEquals("דני", apis.requests.get(0).get("q"));
        assertEquals("en", apis.requests.get(0).get("target"));
        assertTrue(Phone.screen(activity).contains("CallFragment: דני 0521234567"));
    }

    @Test
    public void withTheServerUnreachableTheSentenceStaysUntranslated() {
        serverUnreachable();
        MainActivity activity = Phone.main();
        Phone.say(activity, "תרגם לצרפתית בוקר טוב");
        // With no answer, the sentence is shown unchanged as its own translation.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("TranslationFragment: בוקר טוב בוקר טוב"));
    }
}
