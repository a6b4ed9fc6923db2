/*
 * Tests the app from its splash screen through the main pager, the menu, the overlay fragments,
 * the settings screen and app-wide broadcasts and timers, all under Robolectric. launch() follows
 * the splash screen to MainActivity and hands the started intent on. assertMainScreen checks the
 * example pages, the menu, and that paging forward comes back round to the first example. Settings
 * tests write preferences directly and check which activities, services, dialogs and broadcasts
 * follow. Other tests use Phone.later to move time and check auto-close, delayed reopening and
 * shutdown.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.InfoFragment;
import com.example.uitest.fragments.PrivacyFragment;
import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The app's start, its screens and its app-wide jobs. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void setUp() {
        // Overlays are allowed by default; the widget test turns this off to reach the overlay
        // permission screen.
        Phone.ready();
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * The splash screen must start MainActivity by class name and finish itself. The test then
     * builds the main screen from the very intent the splash screen started.
     */
    private static MainActivity launch() {
        Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Phone.idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        return Phone.main(next);
    }

    /**
     * Checks the example pages, the menu and page cycling. Turning the pager forward `pages`
     * times, without smooth scrolling, must show the call example again while the current item
     * keeps counting up. So the pages repeat with that period, for example 9 in Hebrew, rather
     * than stopping at an end. The menu must hold 4 items, and the settings title must be in the
     * expected language.
     */
    private static void assertMainScreen(MainActivity activity, int pages, String call, String settings) {
        ViewPager pager = activity.findViewById(R.id.pager);
        ExampleFragment page = Phone.shown(activity, ExampleFragment.class);
        assertNotNull(page);
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains(call));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals(4, menu.size());
        assertEquals(settings, menu.findItem(R.id.action_settings).getTitle().toString());
        int first = pager.getCurrentItem();
        for (int i = 0; i < pages; i++) {
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            Phone.idle();
        }
        assertTrue("the pages come round after " + pages, Phone.screen(activity).contains(call));
        assertEquals(first + pages, pager.getCurrentItem());
    }

    @Test
    public void anIsraeliSimStartsTheAppInHebrewWithItsNinePages() {
        // The SIM country is set first and the app's onCreate is run again, so the language choice
        // is made with an Israeli SIM present.
        shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setSimCountryIso("il");
        Phone.app().onCreate();
        assertEquals("iw", Locale.getDefault().getLanguage());
        assertEquals("ביפית", Phone.app().getString(R.string.app_name));
        MainActivity activity = launch();
        assertMainScreen(activity, 9, "התקשר לדני", "הגדרות");
    }

    @Test
    public void elsewhereTheAppStartsInEnglishWithSevenPages() {
        // With no SIM country set and no locale qualifier, the app starts in English with seven
        // pages.
        MainActivity activity = launch();
        assertMainScreen(activity, 7, "Call John", "Settings");
    }

    @Test
    public void theLanguageChosenInTheSettingsWinsOverTheSim() {
        shadowOf(Phone.app().getSystemService(TelephonyManager.class)).setSimCountryIso("il");
        // language_changed set to true together with app_language "1" must give English even with
        // an Israeli SIM.
        Phone.prefs().edit().putBoolean("language_changed", true).putString("app_language", "1").commit();
        Phone.app().onCreate();
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals("Bipit", Phone.app().getString(R.string.app_name));
    }

    @Test
    @Config(qualifiers = "iw-rIL-w360dp-h640dp") // a phone tall enough to show the page's arrows
    public void theArrowsTurnThePagesAndTheOverlaysOpenAndClose() {
        MainActivity activity = Phone.main();
        ViewPager pager = activity.findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        // The right arrow moves one page forward and the left arrow moves back to the start page.
        // Each tap looks up the currently shown ExampleFragment again, because the fragment
        // changes with the page.
        Phone.tap(Phone.shown(activity, ExampleFragment.class).getView().findViewById(R.id.example_right_arrow));
        assertEquals(first + 1, pager.getCurrentItem());
        Phone.tap(Phone.shown(activity, ExampleFragment.class).getView().findViewById(R.id.example_left_arrow));
        assertEquals(first, pager.getCurrentItem());
        // The translation page links to the languages; the reminder page to more reminders.
        page(activity, "תרגם").getView().findViewById(R.id.example_second_example).performClick();
        Phone.idle();
        // The languages overlay is closed through the close_more_reminders id, the same id the
        // reminders overlay uses below.
        com.example.uitest.fragments.MoreLanguagesFragment languages = Phone.shown(activity, com.example.uitest.fragments.MoreLanguagesFragment.class);
        assertTrue(Phone.screen(activity).contains("אנגלית, צרפתית, ערבית"));
        Phone.tap(languages.getView().findViewById(R.id.close_more_reminders));
        assertEquals(null, Phone.shown(activity, com.example.uitest.fragments.MoreLanguagesFragment.class));
        page(activity, "תזכורת").getView().findViewById(R.id.example_text_more_reminders).performClick();
        Phone.idle();
        com.example.uitest.fragments.MoreRemindersFragment reminders = Phone.shown(activity, com.example.uitest.fragments.MoreRemindersFragment.class);
        Phone.tap(reminders.getView().findViewById(R.id.close_more_reminders));
        assertEquals(null, Phone.shown(activity, com.example.uitest.fragments.MoreRemindersFragment.class));
    }

    /** Turns the pages until the one with this headline is loaded. */
    private static ExampleFragment page(MainActivity activity, String headline) {
        // Tries at most 10 page turns, checking every loaded ExampleFragment that has a view
        // before each turn. With nine Hebrew pages, that covers a full round. The AssertionError
        // is thrown if no headline ever matches.
        ViewPager pager = activity.findViewById(R.id.pager);
        for (int i = 0; i < 10; i++) {
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof ExampleFragment && fragment.getView() != null && headline.equals(
                        ((android.widget.TextView) fragment.getView().findViewById(R.id.example_headline)).getText().toString())) {
                    return (ExampleFragment) fragment;
                }
            }
            pager.setCurrentItem(pager.getCurrentItem() + 1, false);
            Phone.idle();
        }
        throw new AssertionError("no page " + headline);
    }

    @Test
    public void infoOpensOnceClosesAndReturnsAfterSharing() {
        MainActivity activity = Phone.main();
        // The menu item is clicked twice on purpose. Only one InfoFragment may end up shown, which
        // Phone.shown then returns.
        shadowOf(activity).clickMenuItem(R.id.action_info);
        shadowOf(activity).clickMenuItem(R.id.action_info);
        Phone.idle();
        // There is no locale qualifier here, so the info text is the English one.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("InfoFragment: Bipit Version 1.0"));
        InfoFragment info = Phone.shown(activity, InfoFragment.class);
        Phone.tap(info.getView().findViewById(R.id.share_info));
        // Sharing starts a chooser for a result with request code 1234. That result is fed back
        // later, after the info overlay has been closed.
        org.robolectric.shadows.ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1234, share.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, share.intent.getAction());
        Phone.tap(info.getView().findViewById(R.id.close_info));
        assertEquals(null, Phone.shown(activity, InfoFragment.class));
        // A RESULT_OK share result, followed by 600 ms, must bring the info overlay back even
        // though it was closed.
        shadowOf(activity).receiveResult(share.intent, Activity.RESULT_OK, null);
        Phone.later(600);
        assertNotNull(Phone.shown(activity, InfoFragment.class));
    }

    @Test
    public void settingsOpenFromTheMenuAndAChangedLanguageEndsTheApp() {
        MainActivity activity = Phone.main();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrefActivity.class.getName(), intent.getComponent().getClassName());
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, intent).setup().get();
        assertNotNull(settings.getFragmentManager().findFragmentById(android.R.id.content));
        // Writing app_language from the test is enough; the settings screen must react by setting
        // language_changed and broadcasting the kill_app action.
        Phone.prefs().edit().putString("app_language", "0").commit();
        assertTrue(Phone.prefs().getBoolean("language_changed", false));
        assertTrue(shadowOf(Phone.app()).getBroadcastIntents().stream().anyMatch(i -> "com.pzlapps.bipit.kill_app".equals(i.getAction())));
        Phone.idle();
        // MainActivity's receiver ends the process, so the next start picks up the language.
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void settingsStartAndStopTheWidgetVoiceActivationAndGps() {
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        Phone.stoppedServices();
        // Overlays are now refused, so ticking the widget preference must open the overlay
        // permission screen instead of starting the widget. Unticking it must stop
        // FloatingViewService.
        ShadowSettings.setCanDrawOverlays(false);
        Phone.prefs().edit().putBoolean("floating_widget_normal", true).commit();
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(settings).getNextStartedActivity().getAction());
        Phone.prefs().edit().putBoolean("floating_widget_normal", false).commit();
        assertTrue(Phone.stoppedServices().contains(FloatingViewService.class.getName()));
        // ALWAYS starts VoiceActivateService and shows the alert about music; NEVER stops it
        // again.
        Phone.prefs().edit().putString("voice_activation_prefs", "ALWAYS").commit();
        assertEquals(VoiceActivateService.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        assertEquals(Phone.app().getString(R.string.voice_activation_with_music_alert),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Phone.prefs().edit().putString("voice_activation_prefs", "NEVER").commit();
        assertTrue(Phone.stoppedServices().contains(VoiceActivateService.class.getName()));
        // GPS starts SrvPositioning; BLUETOOTH stops it.
        Phone.prefs().edit().putString("driving_pref", "GPS").commit();
        assertEquals(SrvPositioning.class.getName(), shadowOf(settings).getNextStartedService().getComponent().getClassName());
        Phone.prefs().edit().putString("driving_pref", "BLUETOOTH").commit();
        assertTrue(Phone.stoppedServices().contains(SrvPositioning.class.getName()));
    }

    @Test
    public void aCanceledBluetoothChoiceUnticksTheCustomDevice() {
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class).setup().get();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((android.preference.CheckBoxPreference) fragment.findPreference("custom_bluetooth_device")).setChecked(true);
        Phone.idle();
        settings.getFragmentManager().executePendingTransactions();
        android.app.DialogFragment dialog = (android.app.DialogFragment) settings.getFragmentManager().findFragmentByTag("bluetooth_dialog");
        assertNotNull(dialog);
        dialog.getDialog().cancel();
        Phone.idle();
        // The default of true means a missing key would fail. Only an explicit false written after
        // the cancel passes.
        assertFalse(Phone.prefs().getBoolean("custom_bluetooth_device", true));
    }

    @Test
    public void aWakeUpPhraseThatIsNotTwoWordsIsRefusedAndReset() throws Exception {
        Robolectric.buildActivity(PrefActivity.class).setup();
        // A one-word phrase is refused: the preference is reset to "execute bip it" and the
        // too-short dialog is shown. Phone.await is needed because the reset is not in place at
        // once.
        Phone.prefs().edit().putString("quick_launch_keyword_new", "hello").commit();
        Phone.await(() -> "execute bip it".equals(Phone.prefs().getString("quick_launch_keyword_new", null)));
        assertEquals("execute bip it", Phone.prefs().getString("quick_launch_keyword_new", null));
        assertEquals(Phone.app().getString(R.string.keyphrase_too_short_not_engilsh),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // "bip it" is also replaced by "execute bip it", but with the notification dialog about
        // that keyword instead of the refusal.
        Phone.prefs().edit().putString("quick_launch_keyword_new", "bip it").commit();
        Phone.await(() -> "execute bip it".equals(Phone.prefs().getString("quick_launch_keyword_new", null)));
        assertEquals(Phone.app().getString(R.string.bip_it_keyword_notification),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A two-word phrase must survive. The real 300 ms sleep and the idle give any delayed
        // reset the chance to run before the value is checked.
        Phone.prefs().edit().putString("quick_launch_keyword_new", "ok computer").commit();
        Thread.sleep(300);
        Phone.idle();
        assertEquals("ok computer", Phone.prefs().getString("quick_launch_keyword_new", null));
    }

    @Test
    public void turnOffStopsTheWidgetAndClosesAfterFiveSeconds() {
        MainActivity activity = Phone.main();
        Phone.stoppedServices();
        shadowOf(activity).clickMenuItem(R.id.turn_off_app);
        Phone.idle();
        // Turning off must record manual_shut_down, stop FloatingViewService and show the shutdown
        // message while the screen is still open.
        assertTrue(Phone.prefs().getBoolean("manual_shut_down", false));
        assertTrue(Phone.stoppedServices().contains(FloatingViewService.class.getName()));
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.manual_shutdown_on)));
        assertFalse(activity.isFinishing());
        // 5100 ms is just past five seconds, so the screen must be finishing only after that.
        Phone.later(5100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForAndPrivacyShowsTheAgreement() {
        // With READ_CONTACTS denied, starting the main screen shows the permission dialog. Its
        // neutral button opens the privacy agreement.
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity activity = Phone.main();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permission_dialog_body), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        PrivacyFragment privacy = Phone.shown(activity, PrivacyFragment.class);
        assertNotNull(privacy);
        Phone.tap(privacy.getView().findViewById(R.id.close_privacy));
        assertEquals(null, Phone.shown(activity, PrivacyFragment.class));
        // Closing the privacy overlay must show a new permission dialog, not the old one, and it
        // must be showing.
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        // The positive button must request permissions with request code 1, including
        // READ_CONTACTS. A denied answer for that code then shows the missing-permission toast.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(java.util.Arrays.asList(request.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.missin_permission_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theMissingPermissionDialogOpensTheAppDetails() {
        MainActivity activity = Phone.main();
        // The second argument is arbitrary here. Only the positive button's result is checked: the
        // app details screen for the app's own package.
        MainActivity.showMissingPermissionDialog(activity, "x");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.pzlapps.bipit", details.getDataString());
    }

    @Test
    public void twoMinutesWithoutATouchCloseTheMainScreen() {
        MainActivity activity = Phone.main();
        // After 100 s, a touch restarts the count. Another 100 s is still short of two minutes,
        // but 21 s more makes 121 s since the touch, so the screen must close with the auto-close
        // toast.
        Phone.later(100 * 1000);
        activity.findViewById(R.id.root_container).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Phone.later(100 * 1000);
        assertFalse("a touch restarts the count", activity.isFinishing());
        Phone.later(21 * 1000);
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.auto_close_notif), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachSentSmsIsToldOnceAndAClosedMainScreenLetsGoOfItsReceivers() {
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The pause and resume happen before the broadcast. One SMS_SENT sent to the app's own
        // package must then leave the static MainActivity.numOfAdDisplayAcions at exactly 2.
        controller.pause().resume();
        Phone.app().sendBroadcast(new Intent("SMS_SENT").setPackage(Phone.app().getPackageName()));
        Phone.idle();
        assertEquals(2, MainActivity.numOfAdDisplayAcions);

        // This activity is created and destroyed without ever being started. No receiver still
        // registered may belong to it, and a failure names that receiver's first action.
        MainActivity neverShown = Robolectric.buildActivity(MainActivity.class).create().destroy().get();
        for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : shadowOf(Phone.app()).getRegisteredReceivers()) {
            assertTrue(receiver.intentFilter.getAction(0), receiver.context != neverShown);
        }
    }

    @Test
    public void theKillBroadcastFinishesTheMainScreen() {
        MainActivity activity = Phone.main();
        // The broadcast is limited to the app's own package, and once it is delivered the main
        // screen must be finishing.
        Phone.app().sendBroadcast(new Intent("com.pzlapps.bipit.kill").setPackage(Phone.app().getPackageName()));
        Phone.idle();
        assertTrue(activity.isFinishing());
    }
}
