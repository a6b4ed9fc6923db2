/*
 * Robolectric tests, run in the Hebrew (iw-rIL) locale unless a test overrides it, that drive
 * driving mode end to end. They cover the options-menu switch, the spoken notices when driving
 * mode ends, GPS detection through positioning alarms, Bluetooth connect and disconnect
 * broadcasts, the voice wake-up phrase that opens MainActivity, and the floating widget. Each test
 * sets preferences and then triggers a menu click, a broadcast, an alarm or a service start. It
 * then checks preferences, started or stopped services, spoken text and screen text. The helpers
 * alarmWith and bluetooth let a test feed in a GPS fix or a device event.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.WindowManager;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import edu.cmu.pocketsphinx.Hypothesis;

/** Driving mode: by hand, by GPS, by Bluetooth; voice activation and the floating widget. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class DrivingModeTest {

    /**
     * Overlay drawing is allowed for every test, because DrivingRulesTest shows that
     * FloatingViewService is not started when overlays are forbidden.
     */
    @Before
    public void setUp() {
        Phone.ready();
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void theMenuSwitchEntersDrivingModeAndPlaysTheClip() {
        // With the driving-mode widget enabled, entering driving mode must also start
        // FloatingViewService, and the test checks this below.
        Phone.prefs().edit().putBoolean("floating_widget_driving", true).commit();
        MainActivity activity = Phone.main();
        // The click flips driving_mode from its default of false to true, which the next assertion
        // checks.
        shadowOf(activity).clickMenuItem(R.id.action_driving_mode);
        Phone.idle();
        assertTrue(Phone.prefs().getBoolean("driving_mode", false));
        // The activation clip is played through the static MainActivity.ttsMediaPlayer, so its
        // source resource shows which clip played.
        assertEquals(R.raw.driving_mode, shadowOf(MainActivity.ttsMediaPlayer).getSourceResId());
        assertEquals(FloatingViewService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.driving_mode_activated_manualy)));
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        // The menu is prepared again by hand so the item's icon reflects the new state before it
        // is read.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(R.drawable.drivemode_on, shadowOf(menu.findItem(R.id.action_driving_mode).getIcon()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "en")
    public void leavingDrivingModeSaysSoAndThenTheCustomNotice() {
        Phone.ready();
        Phone.prefs().edit().putBoolean("driving_mode", true).putString("driving_mode_custom_notification", "Take the keys").commit();
        MainActivity activity = Phone.main();
        Phone.stoppedServices();
        shadowOf(activity).clickMenuItem(R.id.action_driving_mode);
        assertFalse(Phone.prefs().getBoolean("driving_mode", true));
        // Phone.spoken() is read twice in order: first the out-of-driving-mode string, then the
        // custom notice stored under driving_mode_custom_notification.
        assertEquals(activity.getString(R.string.bipit_out_driving_mode), Phone.spoken());
        assertEquals("Take the keys", Phone.spoken());
        assertTrue(Phone.stoppedServices().contains(FloatingViewService.class.getName()));
    }

    @Test
    @Config(qualifiers = "en")
    public void aNoticeWithAnExtraIsReadToItsEnd() {
        Phone.ready();
        // With completion set to true, the service speaks text first and the extra afterwards, and
        // only then stops itself. The two stop checks below pin that order.
        Intent read = new Intent().putExtra("text", "Out of driving mode").putExtra("completion", true).putExtra("extra", "Take the keys");
        ServiceController<DrivingNotifTtsService> service = Robolectric.buildService(DrivingNotifTtsService.class, read).create().startCommand(0, 1);
        assertEquals("Out of driving mode", Phone.spoken());
        // Between the two utterances the service must still be running, or the extra would never
        // be read.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Take the keys", Phone.spoken());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** The positioning alarm fires with the GPS reporting this fix. */
    private static void alarmWith(Location location) {
        LocationManager locations = Phone.app().getSystemService(LocationManager.class);
        // The GPS provider is enabled and given this fix as its last known location, so the
        // positioning code reads exactly this fix when the alarm fires.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        ShadowAlarmManager alarms = shadowOf(Phone.app().getSystemService(AlarmManager.class));
        // An alarm must already be scheduled, which is what SrvPositioning does once started; if
        // none is scheduled the test fails here instead of silently doing nothing.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        alarms.fireAlarm(alarm);
        Phone.idle();
    }

    @Test
    public void gpsFixesInARowEnterDrivingAndASlowOneLeavesIt() throws Exception {
        // Choosing GPS as the detection method makes MainActivity start SrvPositioning, which the
        // loop below searches for.
        Phone.prefs().edit().putString("driving_pref", "GPS").commit();
        Phone.main();
        Intent positioning = shadowOf(Phone.app()).getNextStartedService();
        // Other services may be started first, so started intents are consumed until the one for
        // SrvPositioning turns up.
        while (positioning != null && !positioning.getComponent().getClassName().equals(SrvPositioning.class.getName())) {
            positioning = shadowOf(Phone.app()).getNextStartedService();
        }
        assertNotNull(positioning);
        // The service is created from the captured intent and started so that it schedules the
        // positioning alarm that alarmWith fires.
        Robolectric.buildService(SrvPositioning.class, positioning).create().startCommand(0, 1);
        // The first argument of gpsFix is a speed in m/s and the second is the fix's age in
        // milliseconds. A single fast fix at 20 m/s does not enter driving.
        alarmWith(Phone.gpsFix(20, 0));
        assertFalse(Phone.prefs().getBoolean("GPSDrivingDetection", false));
        Thread.sleep(5);
        alarmWith(Phone.gpsFix(18, 0));
        // A second fast fix in a row enters driving, and DrivingNotifTtsService is started with
        // the in-driving text to announce it.
        assertTrue(Phone.prefs().getBoolean("GPSDrivingDetection", false));
        Intent announce = shadowOf(Phone.app()).getNextStartedService();
        assertEquals(DrivingNotifTtsService.class.getName(), announce.getComponent().getClassName());
        assertEquals(Phone.app().getString(R.string.bipit_in_driving_mode), announce.getStringExtra("text"));

        Thread.sleep(5);
        // A 1 m/s fix followed by 151 seconds through Phone.later ends GPS driving.
        alarmWith(Phone.gpsFix(1, 0));
        Phone.later(151 * 1000);
        assertFalse(Phone.prefs().getBoolean("GPSDrivingDetection", true));
        Intent leave = null;
        // Every started intent is consumed, and the last one is kept as the leaving announcement.
        for (Intent i; (i = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            leave = i;
        }
        assertEquals(Phone.app().getString(R.string.bipit_out_driving_mode), leave.getStringExtra("text"));
        // No custom notice was set, so the extra carries the default value from the string
        // resource.
        assertEquals(Phone.app().getString(R.string.voice_custom_notification_default_value), leave.getStringExtra("extra"));
    }

    private static void bluetooth(String action, String address) {
        // The device for the address comes from the default adapter and is sent as EXTRA_DEVICE,
        // the way the system reports ACL events; Phone.idle() lets the receivers handle it.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Phone.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Phone.idle();
    }

    @Test
    public void connectedBluetoothDevicesMeanDriving() {
        // With answering enabled only for driving and no device connected, the preference is
        // NEVER; one connected device counts as driving and gives SMS_CALL.
        Phone.prefs().edit().putBoolean("call_driving_answering_prefs", true).commit();
        assertEquals(SettingsUtil.AnswerPref.NEVER, SettingsUtil.getAnswerPrefs(Phone.app()));
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        // ReceiverBlue.connectedDevices is a static collection of connected devices: connecting
        // adds one entry, and disconnecting the same address removes it.
        assertEquals(1, ReceiverBlue.connectedDevices.size());
        assertEquals(SettingsUtil.AnswerPref.SMS_CALL, SettingsUtil.getAnswerPrefs(Phone.app()));
        bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, "00:11:22:33:44:55");
        assertEquals(0, ReceiverBlue.connectedDevices.size());
        // The device is connected again so that the adapter-off broadcast has something to clear.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        // Voice activation listens for the adapter turning off.
        Robolectric.buildService(VoiceActivateService.class).create();
        // The adapter turning off empties the connected-device collection, with no per-device
        // disconnect needed.
        Phone.app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Phone.idle();
        assertEquals(0, ReceiverBlue.connectedDevices.size());
    }

    @Test
    public void theChosenCustomDeviceIsTheOnlyOneThatCounts() {
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        // The settings screen records this address as the chosen device; the flag set next makes
        // detection use only that device.
        settings.onBluetoothDeviceChosen("AA:BB:CC:DD:EE:FF");
        Phone.prefs().edit().putBoolean("custom_bluetooth_device", true).commit();
        // Any other address is ignored while a custom device is set, so the count stays 0 until
        // the chosen address connects.
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "00:11:22:33:44:55");
        assertEquals(0, ReceiverBlue.connectedDevices.size());
        bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:FF");
        assertEquals(1, ReceiverBlue.connectedDevices.size());
    }

    @Test
    public void theWakeUpPhraseOpensMainActivityWhichListens() {
        // Starting the service puts it in the foreground, which is why it has a foreground
        // notification.
        ServiceController<VoiceActivateService> service = Robolectric.buildService(VoiceActivateService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The partial hypothesis carries the wake-up phrase, and the service reacts to it even
        // before a final result arrives.
        service.get().onPartialResult(new Hypothesis("execute beep it"));
        // MainActivity is started only after a delay, so 1100 ms are let pass before the started
        // activity is read.
        Phone.later(1100);
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.example.uitest.MainActivity", open.getComponent().getClassName());
        // The quickLaunck extra, read under this exact key, makes MainActivity go straight to
        // listening.
        assertTrue(open.getBooleanExtra("quickLaunck", false));
        MainActivity activity = Phone.main(open);
        Phone.later(1100);
        // The screen text is also passed as the failure message, so a failure shows what was
        // displayed.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("RecordingFragment"));
    }

    @Test
    public void voiceActiveActivityCountsDownAndStartsVoiceActivation() {
        Robolectric.buildActivity(VoiceActiveActivity.class).setup();
        // The activity counts down before it starts the service, so the test waits until any
        // service has been started.
        Phone.await(() -> shadowOf(Phone.app()).peekNextStartedService() != null);
        assertEquals(VoiceActivateService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theWidgetAppearsWhenMainActivityGoesToTheBackground() {
        Phone.prefs().edit().putBoolean("floating_widget_normal", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.idle();
        // Sending MainActivity to the background with pause and stop is what starts the widget
        // service when floating_widget_normal is on.
        controller.pause().stop();
        Intent widget = shadowOf(Phone.app()).getNextStartedService();
        while (!widget.getComponent().getClassName().equals(FloatingViewService.class.getName())) {
            widget = shadowOf(Phone.app()).getNextStartedService();
        }
        ShadowWindowManagerImpl windows = Shadow.extract(Phone.app().getSystemService(WindowManager.class));
        // The count of views present beforehand lets the check below prove that the service adds
        // exactly one view, at index before.
        int before = windows.getViews().size();
        ServiceController<FloatingViewService> service = Robolectric.buildService(FloatingViewService.class, widget).create();
        assertEquals(before + 1, windows.getViews().size());
        // Tapping the widget view brings MainActivity back.
        windows.getViews().get(before).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(Phone.app()).getNextStartedActivity().getComponent().getClassName());
        // Destroying the service removes its view, so the view count returns to what it was.
        service.destroy();
        assertEquals(before, windows.getViews().size());
    }
}
