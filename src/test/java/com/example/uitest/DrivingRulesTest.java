/*
 * Robolectric tests that call SettingsUtil's decision methods directly and check which conditions
 * count as driving and what follows from that. The inputs are set by hand: preferences, the static
 * ReceiverBlue.connectedDevices, the telephony call state, overlay permission, the list of running
 * services and MyApplication's resumed flag. The GPS tests feed fixes straight to
 * ReceiverPositioningAlarm and read GPSDrivingDetection. The helper prefs writes a single
 * preference, started consumes the next started service, and alarm and standStill feed fixes.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

/** The rules that decide what "driving" changes: answering, speaker, widget, voice activation, GPS. */
@RunWith(RobolectricTestRunner.class)
public class DrivingRulesTest {

    private Context app;

    @Before
    public void setUp() {
        Phone.ready();
        app = Phone.app();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Only Boolean and String values are handled; any other type fails the String cast.
     */
    private static void prefs(String key, Object value) {
        if (value instanceof Boolean) {
            Phone.prefs().edit().putBoolean(key, (Boolean) value).commit();
        } else {
            Phone.prefs().edit().putString(key, (String) value).commit();
        }
    }

    private static String started() {
        Intent intent = shadowOf(Phone.app()).getNextStartedService();
        // The package prefix is stripped, so the widget service reads as ".FloatingViewService".
        // Each call consumes one started intent, and null means nothing was started since the
        // previous call.
        return intent == null ? null : intent.getComponent().getClassName().replace("com.example.uitest", "");
    }

    @Test
    public void answeringFollowsTheDrivingOrNormalSwitches() {
        // The traced results are as follows. Normal answering alone gives CALL. Manual driving
        // mode gives SMS. A connected device under the default detection also gives SMS. Under GPS
        // detection the device is ignored and the result is CALL until GPSDrivingDetection is set.
        // Detection NONE gives CALL despite both.
        prefs("call_normal_answering_prefs", true);
        assertEquals(SettingsUtil.AnswerPref.CALL, SettingsUtil.getAnswerPrefs(app));
        prefs("driving_mode", true);
        assertEquals(SettingsUtil.AnswerPref.SMS, SettingsUtil.getAnswerPrefs(app));
        prefs("driving_mode", false);
        ReceiverBlue.connectedDevices.add("00:11:22:33:44:55");
        assertEquals(SettingsUtil.AnswerPref.SMS, SettingsUtil.getAnswerPrefs(app));
        prefs("driving_pref", "GPS");
        assertEquals("a Bluetooth device means nothing under GPS detection", SettingsUtil.AnswerPref.CALL, SettingsUtil.getAnswerPrefs(app));
        prefs("GPSDrivingDetection", true);
        assertEquals(SettingsUtil.AnswerPref.SMS, SettingsUtil.getAnswerPrefs(app));
        prefs("driving_pref", "NONE");
        assertEquals(SettingsUtil.AnswerPref.CALL, SettingsUtil.getAnswerPrefs(app));
    }

    @Test
    public void theSpeakerTurnsOnOnlyWithoutABluetoothDevice() {
        // The speaker rule works like this. The normal switch turns the speaker on only while no
        // Bluetooth device is connected. The driving switch does the same while driving, where
        // driving means either manual mode or GPS detection under GPS.
        assertFalse(SettingsUtil.should_turn_speaker_on(app));
        prefs("speaker_activation_noraml", true);
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
        ReceiverBlue.connectedDevices.add("00:11:22:33:44:55");
        assertFalse(SettingsUtil.should_turn_speaker_on(app));
        prefs("speaker_activation_noraml", false);
        prefs("speaker_activation_driving", true);
        prefs("driving_mode", true);
        assertFalse(SettingsUtil.should_turn_speaker_on(app));
        ReceiverBlue.connectedDevices.clear();
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
        prefs("driving_mode", false);
        prefs("driving_pref", "GPS");
        prefs("GPSDrivingDetection", true);
        assertTrue(SettingsUtil.should_turn_speaker_on(app));
    }

    @Test
    public void theWidgetStartsAlwaysOrWhileDrivingWithOverlaysAllowed() {
        // The widget-for-driving switch alone does nothing while no device is connected. A
        // connected device counts as driving and starts the widget. The widget is not started when
        // overlays are forbidden or after a manual shut-down. The normal switch starts it with no
        // device at all.
        prefs("floating_widget_driving", true);
        SettingsUtil.checkAndStartFloatingWidget(app);
        assertNull(started());
        ReceiverBlue.connectedDevices.add("00:11:22:33:44:55");
        SettingsUtil.checkAndStartFloatingWidget(app);
        assertEquals(".FloatingViewService", started());
        ShadowSettings.setCanDrawOverlays(false);
        SettingsUtil.checkAndStartFloatingWidget(app);
        assertNull(started());
        ShadowSettings.setCanDrawOverlays(true);
        prefs("manual_shut_down", true);
        SettingsUtil.checkAndStartFloatingWidget(app);
        assertNull(started());
        prefs("manual_shut_down", false);
        ReceiverBlue.connectedDevices.clear();
        prefs("floating_widget_normal", true);
        SettingsUtil.checkAndStartFloatingWidget(app);
        assertEquals(".FloatingViewService", started());
    }

    @Test
    public void voiceActivationNeedsAnIdlePhoneTheAppBehindAndNoMusic() {
        // Each blocking condition below is set and then undone before the next one, so every
        // assertNull result comes from a single cause.
        prefs("driving_mode", true);
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertEquals(".VoiceActivateService", started());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertNull(started());
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // While MyApplication records an activity as resumed, the app is in front and voice
        // activation stays off; activityPaused clears this again.
        MyApplication.activityResumed();
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertNull(started());
        MyApplication.activityPaused();
        ActivityManager.RunningServiceInfo music = new ActivityManager.RunningServiceInfo();
        music.service = new ComponentName(app, MusicPlayingService.class);
        // A running MusicPlayingService counts as music playing and blocks voice activation.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(music));
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertNull(started());
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.emptyList());
        prefs("driving_mode", false);
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertNull("DRIVING is the default and nothing is driving", started());
        prefs("voice_activation_normal", true);
        SettingsUtil.checkAndStartVoiceActivation(app);
        assertEquals(".VoiceActivateService", started());
    }

    /** A positioning alarm with the GPS reporting this fix. */
    private void alarm(Location fix) {
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // onReceive is called directly with the refresh action, so no alarm has to be scheduled
        // first.
        new ReceiverPositioningAlarm().onReceive(app, new Intent(ReceiverPositioningAlarm.ACTION_REFRESH_SCHEDULE_ALARM));
    }

    /** A slow fix, and the car stands still long enough to leave driving. */
    private void standStill() throws Exception {
        // A 0 m/s fix followed by 151 seconds through Phone.later leaves driving, so this helper
        // also resets the detection state before a scenario.
        Thread.sleep(2);
        alarm(Phone.gpsFix(0, 0));
        Phone.later(151 * 1000);
    }

    @Test
    public void gpsDrivingNeedsFreshFastFixesInARowAndEndsAfterStandingStill() throws Exception {
        // The gpsFix arguments are the speed in m/s and the fix's age in milliseconds. A
        // 300-second-old fix is ignored as stale. After 6, a 3.8 fix breaks the streak, so 5.5
        // starts a new one and 4.5 completes it. While driving, 4 m/s keeps driving through the
        // 151 seconds.
        standStill();
        alarm(Phone.gpsFix(20, 0));
        Thread.sleep(2);
        alarm(Phone.gpsFix(20, 300 * 1000));
        assertFalse("a fix older than four minutes does not enter driving", Phone.prefs().getBoolean("GPSDrivingDetection", false));
        standStill();
        alarm(Phone.gpsFix(6, 0));
        Thread.sleep(2);
        alarm(Phone.gpsFix(3.8f, 0));
        assertFalse("the second fix in a row needs 4 m/s", Phone.prefs().getBoolean("GPSDrivingDetection", false));
        Thread.sleep(2);
        alarm(Phone.gpsFix(5.5f, 0));
        assertFalse("one fast fix is not enough", Phone.prefs().getBoolean("GPSDrivingDetection", false));
        Thread.sleep(2);
        alarm(Phone.gpsFix(4.5f, 0));
        assertTrue(Phone.prefs().getBoolean("GPSDrivingDetection", false));
        Thread.sleep(2);
        alarm(Phone.gpsFix(4, 0));
        Phone.later(151 * 1000);
        assertTrue("while driving 3.5 m/s is enough", Phone.prefs().getBoolean("GPSDrivingDetection", false));
        standStill();
        assertFalse(Phone.prefs().getBoolean("GPSDrivingDetection", true));
    }

    @Test
    public void noFixAtAllByTheExitCheckCountsAsStandingStill() throws Exception {
        // This runs with manual driving off and then on. A slow fix is followed by an alarm with
        // no last known fix at all, and after 151 seconds GPS driving has ended both times.
        for (boolean manual : new boolean[]{false, true}) {
            Phone.prefs().edit().putBoolean("driving_mode", manual).putBoolean("GPSDrivingDetection", true).commit();
            Thread.sleep(2);
            alarm(Phone.gpsFix(0, 0));
            alarm(null);
            Phone.later(151 * 1000);
            assertFalse(Phone.prefs().getBoolean("GPSDrivingDetection", true));
        }
    }
}
