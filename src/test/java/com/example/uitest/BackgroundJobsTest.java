/*
 * Robolectric tests of MainActivity's start-up, the Xiaomi autostart dialog and the two WhatsApp
 * listeners. They run with Hebrew (Israel) resources unless a test overrides the qualifier. Each
 * test starts after Phone.ready, with overlay drawing reported as allowed, and reads results back
 * through Phone.prefs and the shadow application. The WhatsApp tests build bare notifications,
 * hand them to WhatsAppAccessibilty or WhatsAppListener, and check the text stored under
 * last_whatsapp_message and that no service was started.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.accessibility.AccessibilityEvent;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

/** MainActivity's start-up, the Xiaomi autostart dialogs and the WhatsApp listeners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class BackgroundJobsTest {

    @Before
    public void setUp() {
        Phone.ready();
        // Every test runs as if the draw-over-other-apps permission were granted.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void mainActivityStartsUpItsChannelsAndStopsTheBackgroundHelpers() {
        MainActivity activity = Phone.main();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("bipit_channel_id_high"));
        assertNotNull(notifications.getNotificationChannel("bipit_channel_id_low"));
        // Start-up must stop both background helpers: the voice service and the floating widget.
        assertTrue(Phone.stoppedServices().containsAll(java.util.Arrays.asList(
                VoiceActivateService.class.getName(), FloatingViewService.class.getName())));
        assertTrue(MyApplication.isActivityFront());
        // The default here is true, so this passes only if start-up stored false.
        assertTrue(!Phone.prefs().getBoolean("first_launch", true));
    }

    @Test
    public void onAXiaomiPhoneTheAutostartDialogFollowsThePermissions() {
        ShadowBuild.setManufacturer("Xiaomi");
        // The activity that the autostart intent names must be registered with the package
        // manager, so that the intent resolves during the test.
        Intent autostart = new Intent().setComponent(new ComponentName("com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.miui.securitycenter";
        info.activityInfo.name = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        // Without this ResolveInfo the shadow package manager has nothing to return for the
        // autostart intent.
        shadowOf(Phone.app().getPackageManager()).addResolveInfoForIntent(autostart, info);
        MainActivity activity = Phone.main();
        // The permission result is delivered directly, with request code 1 and RECORD_AUDIO
        // granted. The test expects the Xiaomi dialog's message to follow.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(activity.getString(R.string.another_message_xiaomi_body),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * A bare notification that carries only the title and text extras the listeners read.
     */
    private static Notification whatsApp(String title, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TITLE, title);
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        return notification;
    }

    @Test
    public void theAccessibilityListenerRemembersTheLastMessageAndTellsGroupsApart() {
        WhatsAppAccessibilty service = Robolectric.buildService(WhatsAppAccessibilty.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.whatsapp");
        event.setParcelableData(whatsApp("דני", "מה נשמע"));
        service.onAccessibilityEvent(event);
        // For a one-to-one chat, the title and text are stored joined with no separator.
        assertEquals("דנימה נשמע", Phone.prefs().getString("last_whatsapp_message", null));
        event.setParcelableData(whatsApp("החברים", "רותי: שלום"));
        service.onAccessibilityEvent(event);
        // In a group, a "sender: text" body is stored as the sender, the group name with the
        // Hebrew "from" prefix, and then the text.
        assertEquals("רותי מהחברים שלום", Phone.prefs().getString("last_whatsapp_message", null));
        // Reading is off (NEVER) in this build, so nothing is queued to be read.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
    }

    @Test
    @Config(qualifiers = "en")
    public void groupLinesNamingTheirGroupAfterAnAtSign() {
        // Phone.ready is called again inside the test, now under the English qualifier.
        Phone.ready();
        WhatsAppAccessibilty service = Robolectric.buildService(WhatsAppAccessibilty.class).create().get();
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.whatsapp");
        Notification styled = whatsApp("Friends", "2 new messages");
        // When EXTRA_TEXT_LINES is present, its line is used instead of the summary text. "Ruth @
        // Friends: hi" is stored as "Ruth from Friends hi".
        styled.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{new android.text.SpannableString("Ruth @ Friends: hi")});
        event.setParcelableData(styled);
        service.onAccessibilityEvent(event);
        assertEquals("Ruth from Friends hi", Phone.prefs().getString("last_whatsapp_message", null));

        Notification noColon = whatsApp("Friends", "2 new messages");
        noColon.extras.putCharSequenceArray(Notification.EXTRA_TEXT_LINES, new CharSequence[]{"Ruth @ Friends"});
        event.setParcelableData(noColon);
        service.onAccessibilityEvent(event);
        // A line without a colon is not split. It is stored after the title with no separator.
        assertEquals("FriendsRuth @ Friends", Phone.prefs().getString("last_whatsapp_message", null));
        // The notification listener gets the same colon-less notification, with no assertion: it
        // must only not throw.
        WhatsAppListener listener = Robolectric.buildService(WhatsAppListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                noColon, Process.myUserHandle(), null, 0));
    }

    @Test
    public void theNotificationListenerTakesOnlyWhatsAppAndQueuesNothingWhileReadingIsOff() {
        WhatsAppListener listener = Robolectric.buildService(WhatsAppListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0,
                whatsApp("דני", "מה נשמע"), Process.myUserHandle(), null, 0));
        // The second notification comes from another package and is the one the listener must
        // ignore.
        listener.onNotificationPosted(new StatusBarNotification("com.other", "com.other", 1, null, 0, 0,
                whatsApp("דני", "מה נשמע"), Process.myUserHandle(), null, 0));
        // Pending work is given 1000 ms to run before the check that no service was started.
        Phone.later(1000);
        assertNull(shadowOf(Phone.app()).getNextStartedService());
    }
}
