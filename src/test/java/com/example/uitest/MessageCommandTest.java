/*
 * Drives MainActivity through its voice flow for dictated messages: a command sentence names the
 * recipient, a second recognizer result carries the text, and the tests read the intent the
 * activity starts or the words its screen shows. Contacts come from the provider that setUp fills,
 * so a recipient name resolves to the number listed there.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Dictating an SMS or a WhatsApp message by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class MessageCommandTest {

    @Before
    public void setUp() {
        Phone.ready();
        Phone.prefs().edit().putString("timer_prefs", "1").commit();
        // Each entry is name=number; the second contact's number has no digits, which the last
        // test needs for its WhatsApp error.
        Phone.contacts("דני=0521234567", "גרופ=קבוצה");
    }

    /** The countdown of the message screen ends, and the recognizer listens for the dictation. */
    private static void dictate(MainActivity activity, String recipient, String... dictation) {
        Phone.say(activity, recipient);
        // Polls for up to three seconds, idling the main looper between tries, so the countdown's
        // timer thread has time to open the recording screen before the words are heard.
        Phone.await(() -> org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null
                && Phone.screen(activity).contains("RecordingFragment"));
        Phone.hear(dictation);
    }

    @Test
    public void aDictatedSmsOpensTheSmsAppWithTheText() {
        MainActivity activity = Phone.main();
        dictate(activity, "הודעה לדני", "מה נשמע פסיק אני בדרך סימן קריאה");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:0521234567", sms.getDataString());
        // The spoken punctuation words become marks: "פסיק" turns into the comma and "סימן קריאה"
        // into the exclamation mark, each set right after a space.
        assertEquals("מה נשמע ,אני בדרך !", sms.getStringExtra("sms_body"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aWhatsAppMessageGoesToWhatsAppWithTheCountryCode() {
        // A French SIM gives country code 33, so 0521234567 loses its leading 0 and becomes
        // 33521234567 in the jid.
        shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setSimCountryIso("fr");
        MainActivity activity = Phone.main();
        dictate(activity, "הודעה וואטסאפ לדני", "אני בדרך");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.whatsapp", send.getPackage());
        assertEquals("33521234567@s.whatsapp.net", send.getStringExtra("jid"));
        assertEquals("אני בדרך", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aWhatsAppMessageWithoutANameAsksForOne() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "הודעה וואטסאפ");
        // With nothing after the command, the screen shows the contact-name prompt as soon as the
        // command is heard.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains(activity.getString(R.string.contact_name_needed)));
    }

    @Test
    public void aWhatsAppCountryCodeDefaultsTo972() {
        MainActivity activity = Phone.main();
        dictate(activity, "וואטסאפ את דני", "אני בדרך");
        // Without a SIM country the prefix is 972, so 0521234567 becomes 972521234567.
        assertEquals("972521234567@s.whatsapp.net", shadowOf(activity).getNextStartedActivity().getStringExtra("jid"));
    }

    @Test
    public void aWhatsAppRecipientWithoutDigitsIsExplained() {
        MainActivity activity = Phone.main();
        dictate(activity, "וואטסאפ לגרופ", "אני בדרך");
        // The contact's number has no digits, so instead of a WhatsApp intent the screen shows the
        // no-number error.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains(activity.getString(R.string.whatsapp_error_no_number)));
    }
}
