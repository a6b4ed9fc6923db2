/*
 * Robolectric tests of incoming-call handling in the Hebrew locale, with the RecordingTelecom
 * shadow counting ended calls or refusing to end them. Phone-state broadcasts check the music-stop
 * and kill broadcasts, the services stopped, the speaker, and the return of voice activation.
 * CallTextToSpeechService is run through a hand-fired TTS init to check ring-volume muting and
 * restoring and the answer screen it opens. Then MainActivity is opened as that answer screen, and
 * heard words answer, end, cancel or turn into an SMS reply.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.example.uitest.fragments.CallInProgressFragment;
import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

/** The phone-state receiver, the caller read aloud, and answering, rejecting or replying by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL", shadows = RecordingTelecom.class)
public class IncomingCallTest {

    private AudioManager audio;
    private TelephonyManager telephony;

    @Before
    public void setUp() {
        Phone.ready();
        // RecordingTelecom keeps its counter and refusal flag in static fields, so they are reset
        // before every test.
        RecordingTelecom.endedCalls = 0;
        RecordingTelecom.refuses = false;
        audio = Phone.app().getSystemService(AudioManager.class);
        telephony = Phone.app().getSystemService(TelephonyManager.class);
    }

    private void phoneState(String state, int callState) {
        // The shadow call state is set together with the broadcast, so code that queries
        // TelephonyManager agrees with the state in the extras.
        shadowOf(telephony).setCallState(callState);
        Phone.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0521234567"));
        Phone.idle();
    }

    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // All broadcasts sent so far are collected, so a missing action means it was never sent
        // during this test.
        for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void aRingingPhoneStopsTheMusicAndVoiceActivation() {
        Phone.stoppedServices();
        // A ring sends stopmusic but not kill while no reply is in progress, and it stops
        // VoiceActivateService.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(broadcasts().contains("com.pzlapps.bipit.stopmusic"));
        assertFalse(broadcasts().contains("com.pzlapps.bipit.kill"));
        assertTrue(Phone.stoppedServices().contains(VoiceActivateService.class.getName()));
    }

    @Test
    public void aRingDuringAReplyClosesTheReply() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE);
        // With this static flag marking an SMS reply in progress, a ring also sends kill and
        // clears the flag.
        MainActivity.isReactingtoIncomingSMS = true;
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING);
        assertTrue(broadcasts().contains("com.pzlapps.bipit.kill"));
        assertFalse(MainActivity.isReactingtoIncomingSMS);
    }

    @Test
    public void theSpeakerFollowsTheCallAndVoiceActivationReturnsAfterIt() {
        Phone.prefs().edit().putBoolean("voice_activation_normal", true).commit();
        MainActivity.shouldTurnSpeakerOn = true;
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK);
        // The speaker is switched on after a delay, so 1100 ms pass before it is read. It consumes
        // the shouldTurnSpeakerOn flag, and no service is started during the call.
        Phone.later(1100);
        assertTrue(audio.isSpeakerphoneOn());
        assertFalse(MainActivity.shouldTurnSpeakerOn);
        assertEquals(null, shadowOf(Phone.app()).getNextStartedService());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE);
        assertFalse(audio.isSpeakerphoneOn());
        // Voice activation is enabled for normal mode, so some time after the call ends
        // VoiceActivateService is started again.
        Phone.later(1100);
        assertEquals(VoiceActivateService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void afterAManualShutDownItDoesNothing() {
        // After a manual shut-down the receiver ignores the ring and sends no stopmusic broadcast.
        Phone.prefs().edit().putBoolean("manual_shut_down", true).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING);
        assertFalse(broadcasts().contains("com.pzlapps.bipit.stopmusic"));
    }

    @Test
    public void theCallerIsReadAloudAndTheAnswerScreenOpens() {
        Phone.prefs().edit().putBoolean("call_normal_answering_prefs", true).commit();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ring volume of 5 makes both the muting to 0 and the later restore observable.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent start = new Intent(Phone.app(), CallTextToSpeechService.class)
                .putExtra("text", "שיחה מדני").putExtra("name", "דני").putExtra("phone", "0521234567");
        ServiceController<CallTextToSpeechService> service = Robolectric.buildService(CallTextToSpeechService.class, start).create().startCommand(0, 1);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The TTS init callback is fired by hand with SUCCESS, since speaking only starts after
        // it.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("שיחה מדני", shadowOf(tts).getLastSpokenText());
        Phone.idle();
        // With answering enabled the ring stays muted while MainActivity opens as the answer
        // screen, carrying the number, contact and both call flags.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));
        Intent answer = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.example.uitest.MainActivity", answer.getComponent().getClassName());
        assertEquals("0521234567", answer.getStringExtra("phone"));
        assertEquals("דני", answer.getStringExtra("contact"));
        assertTrue(answer.getBooleanExtra("isPhone", false));
        assertTrue(answer.getBooleanExtra("firstCall", false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutCallAnsweringTheRingVolumeIsRestored() {
        // Answering is off here, so after the announcement the ring volume returns to 5 and no
        // activity is started.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Robolectric.buildService(CallTextToSpeechService.class, new Intent().putExtra("text", "שיחה מדני")).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Phone.idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(null, shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void aCallAnsweredWhileItIsReadGetsTheRingVolumeBack() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Intent start = new Intent().putExtra("text", "שיחה מדני");
        ServiceController<CallTextToSpeechService> service = Robolectric.buildService(CallTextToSpeechService.class, start).create();
        // onStartCommand is called directly so that its START_NOT_STICKY return value can be
        // checked.
        assertEquals(android.app.Service.START_NOT_STICKY, service.get().onStartCommand(start, 0, 1));
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The call is answered while the text is being read, which restores the ring volume and
        // stops the service.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Phone.idle();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The announcement played as a clip ends after the call was answered too.
        IncomingCall receiver = new IncomingCall();
        // The receiver is built directly without onReceive, so its context is set by hand before
        // onCompletion uses it.
        receiver.mContext = Phone.app();
        // The static lastRingVolume holds the volume to restore; when the clip completes, the ring
        // goes back from 0 to 4.
        IncomingCall.lastRingVolume = 4;
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        receiver.onCompletion(new android.media.MediaPlayer());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    private MainActivity answering() {
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // These are the extras that CallTextToSpeechService puts on the answer screen, as checked
        // in the test above, so MainActivity starts in call-answering mode.
        Intent intent = new Intent().setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity")
                .putExtra("phone", "0521234567").putExtra("contact", "דני")
                .putExtra("isPhone", true).putExtra("firstCall", true);
        MainActivity activity = Phone.main(intent);
        // 600 ms are let pass so the screen is ready to hear a word before the callers feed one.
        Phone.later(600);
        return activity;
    }

    @Test
    public void anAnswerWordAnswersTheRingingCall() {
        // After the call is answered by voice, the ring volume comes back from lastRingVolume.
        IncomingCall.lastRingVolume = 4;
        MainActivity activity = answering();
        Phone.hear("ענה");
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("CallInProgressFragment: " + activity.getString(R.string.call_with) + " דני"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void aDisconnectWordEndsTheRingingCall() {
        answering();
        Phone.hear("נתק");
        assertEquals(1, RecordingTelecom.endedCalls);
    }

    @Test
    public void theHangUpButtonEndsTheCallAndSaysSo() {
        MainActivity activity = answering();
        Phone.hear("ענה");
        CallInProgressFragment fragment = Phone.shown(activity, CallInProgressFragment.class);
        // Ending succeeds, so RecordingTelecom counts one ended call and the finished message is
        // shown without closing the activity.
        Phone.tap(fragment.getView().findViewById(R.id.hangup_call_button));
        assertEquals(1, RecordingTelecom.endedCalls);
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.call_finished)));
        assertFalse("the message stays on screen", activity.isFinishing());
    }

    @Test
    public void aCallThatCannotBeEndedKeepsItsScreen() {
        MainActivity activity = answering();
        Phone.hear("ענה");
        // With refusal on, ending the call fails, so the in-call fragment stays and no finished
        // message appears.
        RecordingTelecom.refuses = true;
        Phone.tap(Phone.shown(activity, CallInProgressFragment.class).getView().findViewById(R.id.hangup_call_button));
        assertTrue(Phone.screen(activity).contains("CallInProgressFragment"));
        assertFalse(Phone.screen(activity).contains(activity.getString(R.string.call_finished)));
    }

    @Test
    public void aCancelWordSaysCanceledAndCloses() {
        MainActivity activity = answering();
        Phone.hear("בטל");
        assertEquals(activity.getString(R.string.action_canceled), Phone.spoken());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anyOtherSentenceRejectsTheCallAndBecomesAnSmsReply() {
        MainActivity activity = answering();
        // A sentence that is no command word rejects the call and becomes the body of an sms:
        // intent to the caller's number.
        Phone.hear("אני בפגישה");
        assertEquals(1, RecordingTelecom.endedCalls);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("sms:0521234567", sms.getDataString());
        assertEquals("אני בפגישה", sms.getStringExtra("sms_body"));
    }
}
