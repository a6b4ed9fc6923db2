/*
 * Reads the app's settings from the default SharedPreferences and turns stored strings and
 * booleans into the enums and values that services and screens act on. Many getters pair a
 * "normal" key with a "driving" key, and the normal key wins when both are on. Several getters
 * also check whether the phone counts as driving. That holds when the driving_mode flag is set,
 * when the driving preference is BLUETOOTH and ReceiverBlue.connectedDevices is non-empty, or when
 * it is GPS and GPSDrivingDetection is set. The two checkAndStart methods use these getters to
 * decide whether to launch the floating widget service or the voice activation foreground service.
 */
package com.example.uitest;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.example.uitest.enums.NavigationPrefs;
import com.pzlapps.bipit.R;

public class SettingsUtil {

    /**
     * Result of the normal/driving getters: ALWAYS when the normal key is on, DRIVING when only
     * the driving key is on, NEVER otherwise.
     */
    public enum ReadingPref {
        ALWAYS, DRIVING, NEVER;
    }

    /**
     * Combination of reply channels for the current mode, built in getAnswerPrefs from one SMS
     * flag and one call flag.
     */
    public enum AnswerPref {
        SMS_CALL,SMS,CALL,NEVER;
    }

    /**
     * Which signal counts as driving in the driving check: a connected Bluetooth device or the
     * GPSDrivingDetection flag. NONE leaves only the manual driving_mode flag.
     */
    public enum DrivingPref {
        BLUETOOTH, GPS,NONE;
    }

    /**
     * Declaration order matters: getAppLanguage indexes values() by the stored number, so 0, 1 and
     * 2 select HEBREW, ENGLISH and ARABIC, and reordering these constants changes what stored
     * settings mean.
     */
    public enum AppLanguages {
        HEBREW, ENGLISH, ARABIC;
    }

    /**
     * Every getter reads the default preferences file of the context's package, so the keys read
     * here are shared with whatever writes that file.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppLanguages getAppLanguage(Context context){
        // The language is stored as a numeric string, and with nothing stored the default "1"
        // gives ENGLISH. A non-numeric value throws NumberFormatException and a number outside
        // 0..2 throws ArrayIndexOutOfBoundsException, because neither is caught here.
        int langVal = Integer.parseInt(getSharedPreferences(context).getString("app_language","1"));
        return AppLanguages.values()[langVal];
    }

    /**
     * Returns NEVER on every call without reading preferences. The group, SMS and call reading
     * getters below do the same, and confirmSms always returns false.
     */
    public static ReadingPref getWhatsAppReadingPrefs(Context context){
        return ReadingPref.NEVER;
    }

    public static ReadingPref getWhatsAppGroupReadingPrefs(Context context){
        return ReadingPref.NEVER;
    }

    public static ReadingPref getSMSReadingPref(Context context){
        return ReadingPref.NEVER;
    }

    public static boolean confirmSms(Context context){
        return false;
    }

    public static ReadingPref getCallReadingPref(Context context){
        return ReadingPref.NEVER;
    }

    public static ReadingPref getVoiceActivationPrefs(Context context){
        // Unlike the other pairs, driving defaults to on, so with nothing stored this returns
        // DRIVING. The normal key is checked first, so normal on with driving off still gives
        // ALWAYS.
        boolean drivingPref = getSharedPreferences(context).getBoolean("voice_activation_driving",true);
        boolean normalPref = getSharedPreferences(context).getBoolean("voice_activation_normal",false);
        if(normalPref){
            return ReadingPref.ALWAYS;
        }
        else if(drivingPref){
            return ReadingPref.DRIVING;
        }
        else{
            return ReadingPref.NEVER;
        }
    }

    public static ReadingPref getFloatingWidgetPrefs(Context context){
        // Both keys default to false, so with nothing stored this returns NEVER and
        // checkAndStartFloatingWidget starts nothing.
        boolean drivingPref = getSharedPreferences(context).getBoolean("floating_widget_driving",false);
        boolean normalPref = getSharedPreferences(context).getBoolean("floating_widget_normal",false);
        if(normalPref){
            return ReadingPref.ALWAYS;
        }
        else if(drivingPref){
            return ReadingPref.DRIVING;
        }
        else{
            return ReadingPref.NEVER;
        }
    }

    public static ReadingPref getBluetoothActivationPrefs(Context context){
        boolean drivingPref = getSharedPreferences(context).getBoolean("bluetooth_activation_driving",false);
        boolean normalPref = getSharedPreferences(context).getBoolean("bluetooth_activation_normal",false);
        if(normalPref){
            return ReadingPref.ALWAYS;
        }
        else if(drivingPref){
            return ReadingPref.DRIVING;
        }
        else{
            return ReadingPref.NEVER;
        }
    }

    public static boolean getWhatsAppAnswerPrefs(Context context){
        // Normal-mode answering returns true without checking driving. Otherwise the driving key
        // counts only while the driving check holds. Example: normal off, driving on, preference
        // GPS, GPSDrivingDetection false and driving_mode false gives false.
        boolean drivingPref = getSharedPreferences(context).getBoolean( "whatsapp_driving_answering_prefs",false);
        boolean normalPref = getSharedPreferences(context).getBoolean( "whatsapp_normal_mode_answering_prefs",false);
        if(normalPref){
            return true;
        }
        else{
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The same three driving conditions appear in getAnswerPrefs and both checkAndStart
            // methods; getDrivingPrefs is read again for each branch.
            if((preferences.getBoolean("driving_mode",false))|| (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) ||
                    (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS && preferences.getBoolean("GPSDrivingDetection",false))){
                return drivingPref;
            }
            else{
                return false;
            }
        }
    }

    public static AnswerPref getAnswerPrefs(Context context){
        // Only sms_driving_answering_prefs defaults to true, so with nothing stored this returns
        // SMS while driving and NEVER otherwise.
        boolean smsDriving = getSharedPreferences(context).getBoolean( "sms_driving_answering_prefs",true);
        boolean callDriving = getSharedPreferences(context).getBoolean( "call_driving_answering_prefs",false);
        boolean smsNormal = getSharedPreferences(context).getBoolean( "sms_normal_answering_prefs",false);
        boolean callNormal = getSharedPreferences(context).getBoolean( "call_normal_answering_prefs",false);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if((preferences.getBoolean("driving_mode",false))|| (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) ||
                (SettingsUtil.getDrivingPrefs(context) == SettingsUtil.DrivingPref.GPS && preferences.getBoolean("GPSDrivingDetection",false))){
            // The two flags of the active mode map to one value: both on gives SMS_CALL, one on
            // gives that channel, none gives NEVER. The normal branch below uses the same table.
            if(smsDriving && callDriving) {
                return AnswerPref.SMS_CALL;
            }
            else if(smsDriving)
                return AnswerPref.SMS;
            else if(callDriving)
                return AnswerPref.CALL;
            else
                return AnswerPref.NEVER;
        }
        else{
            if(smsNormal && callNormal) {
                return AnswerPref.SMS_CALL;
            }
            else if(smsNormal)
                return AnswerPref.SMS;
            else if(callNormal)
                return AnswerPref.CALL;
            else
                return AnswerPref.NEVER;
        }
    }

    public static boolean getAutoDrivingNotif(Context context){
        return getSharedPreferences(context).getBoolean("driving_mode_auto_notification",true);
    }

    public static String getCustomDrivingNotif(Context context){
        // When nothing is stored, the default text is read from a string resource on each call.
        return getSharedPreferences(context).getString("driving_mode_custom_notification",context.getString(R.string.voice_custom_notification_default_value));
    }

    public static String getQuickLaunchPhrase(Context context){
        // VoiceActivateService builds its keyword search and its notification text from this
        // phrase, so changing it changes what must be spoken.
        return getSharedPreferences(context).getString("quick_launch_keyword_new","execute bip it");
    }

    public static DrivingPref getDrivingPrefs(Context context){
        // Matching is exact and case-sensitive. "BLUETOOTH" is also the default when unset, "GPS"
        // selects GPS, and any other value, "gps" included, gives NONE.
        String val = getSharedPreferences(context).getString("driving_pref","BLUETOOTH");
        if(val.equals("BLUETOOTH")){
            return DrivingPref.BLUETOOTH;
        }
        else if(val.equals("GPS")){
            return DrivingPref.GPS;
        }
        else{
            return DrivingPref.NONE;
        }
    }

    @Nullable
    public static String getHomeFavourite(Context context){
        return getSharedPreferences(context).getString("navigation_favourites_home",null);
    }

    @Nullable
    public static String getWorkFavourite(Context context){
        return getSharedPreferences(context).getString("navigation_favourites_work",null);
    }

    public static boolean shouldConfirmRead(Context context){
        return getSharedPreferences(context).getBoolean("message_read_confirmation",true);
    }

    public static boolean quickLaunch(Context context){
        return getSharedPreferences(context).getBoolean( "quick_launch_option",false);
    }

    public static boolean customBluetooth(Context context){
        return getSharedPreferences(context).getBoolean( "custom_bluetooth_device",false);
    }

    public static boolean isPreferSco(Context context){
        // The key comes from a string resource rather than a literal, so it must match the key
        // used wherever this setting is written. The default is true.
        return getSharedPreferences(context).getBoolean(context.getString(R.string.prefsKey_preferSco),true);
    }

    public static NavigationPrefs getNavigationPrefs(Context context) {
        // Only the exact string "WAZE", which is also the default, selects Waze. Every other
        // stored value selects Google navigation.
        String pref = getSharedPreferences(context).getString("navigation_prefs","WAZE");
        if(pref.equals("WAZE")){
            return NavigationPrefs.NAV_WAZE;
        }
        else{
            return NavigationPrefs.NAV_GOOGLE;
        }
    }

    public static String getTimerValue(Context context){
        // Returned as a string with "7" when unset; any parsing is left to the caller.
        return getSharedPreferences(context).getString("timer_prefs","7");
    }

    /**
     * Base address of the Google web APIs (translate, YouTube search); the system property
     * googleapis.url points them elsewhere.
     */
    public static String googleApis(){
        return System.getProperty("googleapis.url", "https://www.googleapis.com");
    }

    public static boolean englishContacts(Context context){
        return getSharedPreferences(context).getBoolean("english_contacts",false);
    }

    /**
     * Returns true at once when the normal key is on and no Bluetooth device is connected.
     * Otherwise, if either key is on, true needs either manual driving_mode with no device
     * connected or GPS detection with its flag set. Example: driving key on, driving_mode on, one
     * device connected, preference BLUETOOTH: every test fails, giving false.
     */
    public static boolean should_turn_speaker_on(Context context){
        boolean bluetoothPref = getSharedPreferences(context).getBoolean("speaker_activation_driving",false);
        boolean normalPref = getSharedPreferences(context).getBoolean("speaker_activation_noraml",false);
        if(normalPref && ReceiverBlue.connectedDevices.size() == 0){
            return true;
        }
        if(bluetoothPref || normalPref){
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            if((preferences.getBoolean("driving_mode",false) && ReceiverBlue.connectedDevices.size() == 0)){
                return true;
            }
            else{
                return getDrivingPrefs(context) == DrivingPref.GPS && preferences.getBoolean("GPSDrivingDetection",false);
            }
        }
        else{
            return false;
        }
    }

    /**
     * Starts FloatingViewService with a plain startService unless manual_shut_down is set or the
     * draw-over-apps permission is missing. ALWAYS starts it outright, DRIVING starts it only
     * under one of the three driving conditions, and NEVER does nothing.
     */
    public static void checkAndStartFloatingWidget(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean driving = preferences.getBoolean("driving_mode",false);
        boolean shutdown = preferences.getBoolean("manual_shut_down",false);
        if(!shutdown) {
            if (Settings.canDrawOverlays(context)) {
                ReadingPref readingPref = SettingsUtil.getFloatingWidgetPrefs(context);
                if (readingPref != ReadingPref.NEVER) {
                    if (readingPref == ReadingPref.DRIVING) {
                        if (driving) {
                            context.startService(new Intent(context, FloatingViewService.class));
                        } else if (getDrivingPrefs(context) == DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
                            context.startService(new Intent(context, FloatingViewService.class));
                        } else if (getDrivingPrefs(context) == DrivingPref.GPS && preferences.getBoolean("GPSDrivingDetection", false)) {
                            context.startService(new Intent(context, FloatingViewService.class));
                        }
                    } else if (readingPref == ReadingPref.ALWAYS) {
                        context.startService(new Intent(context, FloatingViewService.class));
                    }
                }
            }
        }
    }

    /**
     * Uses the same shut-down and preference rules as the floating widget, with extra gates.
     * READ_PHONE_STATE must be granted, or the method returns before querying the call state. The
     * phone must also be idle, the app's activity must not be in front, and MusicPlayingService
     * must not be running. A service started with startForegroundService must call startForeground
     * soon after, which VoiceActivateService does in onStartCommand.
     */
    public static void checkAndStartVoiceActivation(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean driving = preferences.getBoolean("driving_mode",false);
        boolean shutdown = preferences.getBoolean("manual_shut_down",false);
        if(!shutdown) {
            if(context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return;
            int callState = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
            if(callState == TelephonyManager.CALL_STATE_IDLE && !MyApplication.isActivityFront() && !MainActivity.isMyServiceRunning(context, MusicPlayingService.class)) {
                ReadingPref readingPref = SettingsUtil.getVoiceActivationPrefs(context);
                if (readingPref != ReadingPref.NEVER) {
                    if (readingPref == ReadingPref.DRIVING) {
                        if (driving) {
                            ContextCompat.startForegroundService(context, new Intent(context, VoiceActivateService.class));
                        } else if (getDrivingPrefs(context) == DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) {
                            ContextCompat.startForegroundService(context, new Intent(context, VoiceActivateService.class));
                        } else if (getDrivingPrefs(context) == DrivingPref.GPS && preferences.getBoolean("GPSDrivingDetection", false)) {
                            ContextCompat.startForegroundService(context, new Intent(context, VoiceActivateService.class));
                        }
                    } else if (readingPref == ReadingPref.ALWAYS) {
                        ContextCompat.startForegroundService(context, new Intent(context, VoiceActivateService.class));
                    }
                }
            }
        }
    }

}
