package com.example.uitest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * Starts the app as a phone does (README): the Application, then the launcher SplashScreen, which
 * moves on to MainActivity. With -Dsay="..." (alternatives split by |) it taps the record button,
 * hands the sentence to the speech recognizer and prints what the app did.
 * Options: -Dlang=iw|en (default iw), -Dcontacts="name=number;...", -Dmusic="title|artist|album|path;...",
 * -Dthen="..." (the sentence for the recognizer that the app opens next, as for a dictated message).
 * The Google web APIs are answered by the stand-in server in stubs/googleapis; the geocoder finds
 * no place, so navigation goes by the spoken name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderWithPlaces.class)
public class Start {

    @Test
    public void start() throws Exception {
        googleapis.GoogleApisServer.start();
        if (System.getProperty("lang", "iw").equals("iw")) {
            // An Israeli SIM: MyApplication switches the app to Hebrew when the process starts.
            shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setSimCountryIso("il");
            Phone.app().onCreate();
        }
        Phone.ready();
        String contacts = System.getProperty("contacts", "");
        Phone.contacts(contacts.isEmpty() ? new String[0] : contacts.split(";"));
        String music = System.getProperty("music", "");
        Phone.music(music.isEmpty() ? new String[0] : music.split(";"));

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Phone.idle();
        MainActivity main = Phone.main(shadowOf(splash).getNextStartedActivity());
        Thread.sleep(500); // the contacts load on a thread of their own
        System.out.println("== Main screen\n" + Phone.screen(main) + "Title: "
                + main.getTitle());
        String say = System.getProperty("say");
        if (say == null) {
            return;
        }
        Phone.say(main, say.split("\\|"));
        System.out.println("== You said: " + say);
        System.out.println("== On screen\n" + Phone.screen(main));
        String then = System.getProperty("then");
        if (then != null) {
            android.speech.SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // After the countdown a new recognizer listens.
            awaitTenSeconds(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != first);
            Phone.hear(then.split("\\|"));
            System.out.println("== Then you said: " + then);
            System.out.println("== On screen\n" + Phone.screen(main));
        }
        System.out.println("== Spoken: " + Phone.spoken());
        if (org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== Toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        awaitTenSeconds(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        if (started == null) {
            started = shadowOf(Phone.app()).getNextStartedActivity();
        }
        if (started != null) {
            System.out.println("== Started: " + started.getAction() + " " + started.getData() + " " + extras(started.getExtras()));
        }
    }

    /** Lets the countdowns, which tick on timers of their own, run until the condition holds. */
    private static void awaitTenSeconds(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int second = 0; second < 10 && !condition.getAsBoolean(); second++) {
            Thread.sleep(1000);
            Phone.idle();
        }
    }

    private static String extras(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : bundle.keySet()) {
            text.append(key).append('=').append(bundle.get(key)).append(' ');
        }
        return text.toString();
    }
}
