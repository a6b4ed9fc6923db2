/*
 * Covers queued incoming messages, which ReadSmsService speaks and then hands to MainActivity for
 * a voice reply. Statics carry the state between the two: queueMessage and finnishedResponse on
 * ReadSmsService, lastPhoneNumber for the reply target, and MainActivity.lastMessageText for the
 * message being answered. A WAAP prefix marks a message as WhatsApp: it is kept in lastMessageText
 * but is not spoken or shown, and it decides whether a reply goes by WhatsApp or by the SMS app.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Messages read aloud by ReadSmsService, and replying to them by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class MessageReplyTest {

    @Before
    public void setUp() {
        Phone.ready();
        // Turns on the normal answering mode for SMS; the WhatsApp tests also set their own pref.
        Phone.prefs().edit().putBoolean("sms_normal_answering_prefs", true).commit();
    }

    /** ReadSmsService runs the start it was asked for, and the engine speaks. */
    private static String serviceReads() {
        // Consumes the start intent the queue recorded, then runs a real service instance from
        // that same intent, since Robolectric only records starts and does not run the service.
        Intent start = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(ReadSmsService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(ReadSmsService.class, start).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine never initializes by itself; firing onInit with SUCCESS lets the
        // service speak, and idle runs what that posts.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Phone.idle();
        return shadowOf(tts).getLastSpokenText();
    }

    private static MainActivity replying(String phone, String message) {
        // Set before the activity is built, so the reply screen finds the message it answers.
        MainActivity.lastMessageText = message;
        // The extras match those of the reply intent ReadSmsService starts, as the first test
        // checks.
        Intent intent = new Intent().setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity")
                .putExtra("phone", phone).putExtra("contact", phone)
                .putExtra("isPhone", false).putExtra("firstCall", true);
        MainActivity activity = Phone.main(intent);
        // Advances the main looper 1.1 seconds so the steps the reply screen schedules after it
        // starts run before the test speaks.
        Phone.later(1100);
        return activity;
    }

    @Test
    public void aQueuedMessageIsReadAndOpensTheReply() {
        // Leaves the queue free, so the next queued message is read at once.
        ReadSmsService.finnishedResponse(Phone.app());
        ReadSmsService.lastPhoneNumber = "0521234567";
        ReadSmsService.queueMessage("", Phone.app());
        // An empty message is not queued for reading: no service start is recorded.
        assertEquals(null, shadowOf(Phone.app()).peekNextStartedService());
        ReadSmsService.queueMessage("WAAPהודעת וואטסאפ מדני: מה נשמע", Phone.app());
        // Set after queueing but before the service runs, so the service sees it when it reads.
        Phone.prefs().edit().putBoolean("whatsapp_normal_mode_answering_prefs", true).commit();
        assertEquals("הודעת וואטסאפ מדני: מה נשמע", serviceReads());
        // The spoken text drops the WAAP marker, while lastMessageText keeps it for the reply
        // screen.
        assertEquals("WAAPהודעת וואטסאפ מדני: מה נשמע", MainActivity.lastMessageText);
        Intent reply = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.example.uitest.MainActivity", reply.getComponent().getClassName());
        assertEquals("0521234567", reply.getStringExtra("phone"));
        assertFalse(reply.getBooleanExtra("isPhone", true));
        assertTrue(reply.getBooleanExtra("firstCall", false));
    }

    @Test
    public void theNextMessageIsReadWhenTheReplyEnds() {
        ReadSmsService.finnishedResponse(Phone.app());
        ReadSmsService.lastPhoneNumber = "0521234567";
        ReadSmsService.queueMessage("הודעה ראשונה", Phone.app());
        ReadSmsService.queueMessage("הודעה שנייה", Phone.app());
        assertEquals("הודעה ראשונה", serviceReads());
        // Consumes the reply intent; the second message stays queued until finnishedResponse is
        // called.
        shadowOf(Phone.app()).getNextStartedActivity();
        ReadSmsService.finnishedResponse(Phone.app());
        assertEquals("הודעה שנייה", serviceReads());
    }

    @Test
    public void aRepeatWordReadsTheMessageAgainAndShowsItWithoutTheMarker() {
        Phone.prefs().edit().putBoolean("whatsapp_normal_mode_answering_prefs", true).commit();
        MainActivity activity = replying("0521234567", "WAAPהודעת וואטסאפ מדני: מה נשמע");
        Phone.hear("חזור");
        // The repeated message is shown without its WAAP marker, followed by the prompt for the
        // next choice.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("MessageFragment: הודעת וואטסאפ מדני: מה נשמע"));
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.say_repeat_cancel_dictate)));
    }

    @Test
    public void aWhatsAppGroupWithoutANumberIsWarned() {
        Phone.prefs().edit().putBoolean("whatsapp_normal_mode_answering_prefs", true).commit();
        // An empty phone stands for a group sender, which has no number to answer by SMS.
        MainActivity activity = replying("", "WAAPהודעת וואטסאפ מהחברים: שלום");
        Phone.hear("קרא");
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains(activity.getString(R.string.no_possible_sms_to_whatsapp_group)));
    }

    @Test
    public void aCancelWordCloses() {
        MainActivity activity = replying("0521234567", "מה נשמע");
        Phone.hear("בטל");
        // Phone.spoken fires the engine's onInit if nothing was spoken yet, so the cancel
        // confirmation is read back.
        assertEquals(activity.getString(R.string.action_canceled), Phone.spoken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aDictatedReplyGoesByTheSmsApp() {
        MainActivity activity = replying("0521234567", "מה נשמע");
        Phone.hear("הכל טוב");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // A message without the WAAP marker is answered through the SMS app, with the dictation as
        // sms_body.
        assertEquals("sms:0521234567", sms.getDataString());
        assertEquals("הכל טוב", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aDictatedReplyToWhatsAppGoesByWhatsApp() {
        MainActivity activity = replying("0521234567", "WAAPהודעת וואטסאפ מדני: מה נשמע");
        Phone.hear("הכל טוב");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", send.getPackage());
        // No SIM country is set, so the jid takes the default 972 prefix in place of the leading
        // 0.
        assertEquals("972521234567@s.whatsapp.net", send.getStringExtra("jid"));
        assertEquals("הכל טוב", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
