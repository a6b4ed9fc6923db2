/*
 * Listens to posted notifications and, for those from the com.whatsapp package, works out a sender
 * label and message text, then decides whether to hand them to ReadSmsService.
 * onNotificationPosted reads the title, text and text lines from the notification extras, or from
 * the content RemoteViews through reflection if that throws. It then rewrites title and message
 * into a sender label and body and marks group messages. Next it runs its filters in order: fixed
 * phrases, missed calls, reading and driving preferences, ringer mode and volume. It sends stop
 * and pause broadcasts and stops VoiceActivateService before queueing a delayed read, and
 * getContactNumberFromName turns a one-to-one sender's display name into a phone number.
 */
package com.example.uitest;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pzlapps.bipit.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhatsAppListener extends NotificationListenerService {
    /**
     * Used only to post toasts, so clearing handler's pending reads never drops a toast.
     */
    final Handler mHandler = new Handler();
    String title;
    String message;
    CharSequence[] textLines;
    /**
     * Starts as the title; for one-to-one chats it becomes the looked-up number with everything
     * but digits and dots removed.
     */
    String fromNumber;
    /**
     * Holds at most one pending delayed read, because onNotificationPosted clears it before each
     * post.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Also called again at the start of every posted notification.
        LocalUtils.updateConfig(this);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        LocalUtils.updateConfig(this);
        // Early exits, in order: no notification, another package, a non-idle call state, then the
        // manual_shut_down preference.
        if(sbn.getNotification() == null) {
            return;
        }
        if(!sbn.getPackageName().equalsIgnoreCase("com.whatsapp")) {
            return;
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing or ongoing call drops the notification; nothing here retries it afterwards.
        if(tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return;
        }

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (sp.getBoolean("manual_shut_down", false)) return;

        // These fields are cleared for every notification.
        title = null;
        message = null;
        textLines = null;

        try {
            // The extras path; title and message default to empty strings when their keys are
            // absent.
            message = sbn.getNotification().extras.getString(NotificationCompat.EXTRA_TEXT, "");
            title = sbn.getNotification().extras.getString(NotificationCompat.EXTRA_TITLE, "");
            // Null when the notification carries no text lines; otherwise its last entry later
            // replaces message.
            textLines = sbn.getNotification().extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES);
            Log.d("WAAP", "error " + title);

        } catch (Throwable t) {
            // Fall back to reading the texts out of the notification's RemoteViews actions
            RemoteViews views = sbn.getNotification().contentView;
            // Fallback path: reads private fields of the content RemoteViews by name.
            Class secretClass = views.getClass();

            try {
                Map<Integer, String> text = new HashMap<Integer, String>();

                Field outerFields[] = secretClass.getDeclaredFields();
                for (int i = 0; i < outerFields.length; i++) {
                    // Only a field named mActions is read; if no such field exists, the loop ends
                    // with title and message still null.
                    if (!outerFields[i].getName().equals("mActions")) continue;

                    outerFields[i].setAccessible(true);

                    ArrayList<Object> actions = (ArrayList<Object>) outerFields[i]
                            .get(views);
                    for (Object action : actions) {
                        // For each action, the fields named value, type and viewId are read,
                        // whichever the action declares.
                        Field innerFields[] = action.getClass().getDeclaredFields();

                        Object value = null;
                        Integer type = null;
                        Integer viewId = null;
                        for (Field field : innerFields) {
                            field.setAccessible(true);
                            if (field.getName().equals("value")) {
                                value = field.get(action);
                            } else if (field.getName().equals("type")) {
                                type = field.getInt(action);
                            } else if (field.getName().equals("viewId")) {
                                viewId = field.getInt(action);
                            }
                        }

                        // Only actions whose type is 9 or 10 are kept, keyed by viewId, so a later
                        // action for the same view replaces an earlier one.
                        if (type == 9 || type == 10) {
                            text.put(viewId, value.toString());
                        }
                    }

                    // A missing title is empty; a missing text gives null here.
                    title = text.getOrDefault(android.R.id.title, "");

                    // The id of the framework view named "text" is looked up at runtime from the
                    // system resources.
                    message = text.get(Resources.getSystem().getIdentifier("text", "id", "android"));

                    Log.d("WAAP", "error " + title);
                }
            } catch (Exception es) {

                es.printStackTrace();
                // Any failure while reflecting shows a toast and drops the notification.
                Toast.makeText(this, getString(R.string.whatsapp_cant_read_please_reinstal), Toast.LENGTH_LONG).show();
                return;
            }
        }

        boolean groupMsg = false;
        // A title equal to "whatsapp" (ignoring case) never marks a group; otherwise a colon or
        // "@" in the title, or a colon in the last text line, does.
        if(title.equalsIgnoreCase("whatsapp")) {
        } else if(title.contains(":") || title.contains("@")) {
            groupMsg = true;
        } else if(textLines != null && textLines[textLines.length - 1].toString().contains(":")) {
            groupMsg = true;
        }
        if(textLines != null || groupMsg) {
            if(textLines != null) {
                // For text lines "Sam: hi" and "Sam: bye", message becomes "Sam: bye".
                message = textLines[textLines.length - 1].toString();
            }
            if(title.contains("@")) {
                // For title "Sam @ Team", the "@ " becomes the whatsapp_from string plus a space,
                // giving "Sam <from> Team"; the space is dropped when the language is "iw".
                title = title.replace("@ ", getString(R.string.whatsapp_from) + (!Locale.getDefault().getLanguage().equals("iw") ? " " : ""));
            } else if(message.contains("@") && message.contains(":")) {
                // For message "Sam @ Team: hi", title becomes "Sam <from> Team" and message
                // becomes " hi".
                title = message.replace("@ ", getString(R.string.whatsapp_from) + (!Locale.getDefault().getLanguage().equals("iw") ? " " : ""));
                title= title.substring(0, title.indexOf(":"));
                message= message.substring(message.indexOf(":") + 1, message.length());
                groupMsg = true;
            } else if(!message.contains(":")) {

            } else {
                if(groupMsg) {
                    // For title "Team" and message "Sam: hi", title becomes "Sam <from> Team" and
                    // message becomes " hi".
                    title = message.substring(0, message.indexOf(":")) + " " + getString(R.string.whatsapp_from)
                            + (!Locale.getDefault().getLanguage().equals("iw") ? " " : "") + title;
                    message = message.substring(message.indexOf(":") + 1, message.length());
                } else {
                    // Reached without groupMsg only when the title is "whatsapp" ignoring case,
                    // since any other title with a colon in the last line already set groupMsg.
                    title = message.substring(0, message.indexOf(":"));
                    message = message.substring(message.indexOf(":") + 1, message.length());
                }
            }
        }

        // Logs the normalized form: trimmed, lowercased, and with every run of non-letters
        // removed.
        Log.d("WAAP", message.trim().toLowerCase().replaceAll("\\P{L}+", ""));


        // The normalized message is compared with the whatsapp_files array, so "📷 Photo" is
        // compared as "photo"; a message with no letters at all is also skipped.
        if(!Arrays.asList(getResources().getStringArray(R.array.whatsapp_files)).contains(message.trim().toLowerCase().replaceAll("\\P{L}+", "")) && !message.replaceAll("\\P{L}+", "").equals("")) { // if arrays contain equal

            // Titles containing the missed-call string are not read.
            if(title == null || !title.contains(getString(R.string.whatsapp_missed_call))) {

                // NEVER for all messages, or NEVER for groups on a group message, stops here.
                if (SettingsUtil.getWhatsAppReadingPrefs(this) == SettingsUtil.ReadingPref.NEVER ||
                        (groupMsg && SettingsUtil.getWhatsAppGroupReadingPrefs(this) == SettingsUtil.ReadingPref.NEVER)) {
                    return;
                }

                // DRIVING applies the group or one-to-one preference that matches this message.
                if ((!groupMsg && SettingsUtil.getWhatsAppReadingPrefs(this) == SettingsUtil.ReadingPref.DRIVING) ||
                        (groupMsg && SettingsUtil.getWhatsAppGroupReadingPrefs(this) == SettingsUtil.ReadingPref.DRIVING)) {
                    // When the driving_mode preference is true, the driving checks below are
                    // skipped.
                    if (!sp.getBoolean("driving_mode", false)) {
                        if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.BLUETOOTH) { // if selected Bluetooth
                            // Bluetooth mode requires at least one entry in
                            // ReceiverBlue.connectedDevices.
                            if (ReceiverBlue.connectedDevices.size() == 0) { // check if there are no connect BT devices
                                return;
                            }
                        } else if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.NONE) { // if selected NONE
                            // A driving preference of NONE never reads under DRIVING.
                            return;
                        } else { // if selected GPS
                            // GPS mode uses the last known fix only, and only when fine location
                            // permission is granted.
                            LocationManager mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                            Location location = null;
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            }
                            if (location != null) {
                                // Age is in seconds and getSpeed is in metres per second, so 4.9
                                // m/s (about 17.6 km/h) or a fix 241 s old counts as not driving.
                                long time = (System.currentTimeMillis() - location.getTime()) / 1000;
                                if (location.getSpeed() < 5 || time > 240) { // not driving
                                    return;
                                }
                            }
                            // A null location, including the case without permission, shows a
                            // toast and reads nothing.
                            if (location == null || (location != null && (System.currentTimeMillis() - location.getTime()) / 1000 > 240)) { // no location or only an old one
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(WhatsAppListener.this, getString(R.string.whatspp_while_driving_location_services), Toast.LENGTH_LONG).show();
                                    }
                                });
                                return;
                            }
                        }
                    }
                }

                AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                int currVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Vibrate or silent ringer mode shows a toast and reads nothing.
                if(am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(WhatsAppListener.this, getString(R.string.whatsapp_cant_read_silence_mode), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // A music stream volume index of 0, 1 or 2 is treated as too low.
                if(currVol < 3) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(WhatsAppListener.this, getString(R.string.whatsapp_reda_low_volume), Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                // These broadcasts and the service stop happen before the number and letter check,
                // so they take effect even when nothing is queued.
                Intent stopMusic = new Intent();
                stopMusic.setAction("com.pzlapps.bipit.stopmusic");
                this.sendBroadcast(stopMusic);

                stopService(new Intent(this, VoiceActivateService.class));


                PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);

                if (!powerManager.isScreenOn()) {
                    // The static flag is set whenever the screen is off; the kill broadcast also
                    // needs MyApplication to report the activity visible.
                    MainActivity.isScreenOff = true;
                    if (MyApplication.isActivityVisible()) {
                        Intent killIntent = new Intent();
                        killIntent.setAction("com.pzlapps.bipit.kill");
                        this.sendBroadcast(killIntent);
                    }
                }

                AudioManager audioManager = (AudioManager) this.getSystemService( Context.AUDIO_SERVICE );
                if(audioManager.isMusicActive()) {
                    // Sent only while music is active.
                    Intent intent = new Intent("com.android.music.musicservicecommand");
                    intent.putExtra("command", "pause");
                    this.sendBroadcast(intent);
                }


                fromNumber = title;

                    if (!groupMsg) {
                        // If no contact matches the title, the title itself is stripped; a stored
                        // "+1 555 010 0000" ends as "15550100000", 11 digits.
                        fromNumber = getContactNumberFromName(fromNumber, getContentResolver());
                        if (fromNumber == null) fromNumber = title;
                        fromNumber = fromNumber.replaceAll("[^\\d.]", "");
                    }

                Log.d("WAAP", groupMsg + " " + fromNumber);

                // Queued only for a group or when the number has 10 to 13 digits, with an optional
                // leading +, and the message has at least one Latin or Hebrew letter.
                if((groupMsg || fromNumber.matches("^[+]?[0-9]{10,13}$")) && message.matches(".*[a-zA-Z\u05d0-\u05ea]+.*"))  {
                    // Pending reads are cancelled, so readable notifications arriving within 500 ms
                    // of each other are read once, the latest. The runnable keeps this
                    // notification's texts, which the next notification overwrites in the fields.
                    final String fromNumber = this.fromNumber, message = this.message, title = this.title;
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            Log.d("WAAP11", fromNumber + " - " + message + " - " + title);
                            // Builds "<received string> Sam:  hi" from the copies captured above,
                            // not from the fields.
                            String text = getString(R.string.whataspp_message_recieved) + " " + title + ": " + message;
                            // lastPhoneNumber is set before both queue calls; an empty string is
                            // queued first, then the text prefixed with "WAAP".
                            ReadSmsService.lastPhoneNumber = fromNumber;
                            ReadSmsService.queueMessage("", WhatsAppListener.this);
                            ReadSmsService.queueMessage("WAAP" + text, WhatsAppListener.this);
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * Looks up a number through PhoneLookup and returns the first display name, or the input
     * unchanged when nothing matches.
     */
    private String getContactNameFromNumber(String unknownNumber, ContentResolver cr) {

        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(unknownNumber));
        Cursor myCursor = null;
        try {
            myCursor = cr.query(uri, new String[]{
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            }, null, null, null);

            if (myCursor.isAfterLast()) {
                return unknownNumber;
            }
            if (myCursor.moveToFirst()) {
                String name = myCursor.getString(myCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                try {
                    name = name.replace("\n", " ");
                    // Newlines and every character that is neither a letter nor whitespace become
                    // spaces, so "A.B" becomes "A B".
                    name = name.replaceAll("[^\\p{L}\\s]", " ");
                } catch (Exception e) {
                }
                return name;
            } else {
                return unknownNumber;
            }
        } finally {
            // The cursor is closed on every return path.
            myCursor.close();
        }
    }

    /**
     * Returns a phone number of the first contact whose display name equals name exactly, or null
     * when none matches or the query throws IllegalArgumentException.
     */
    private String getContactNumberFromName(String name, ContentResolver contentResolver) {

        String phoneNumber = null;

        // Use the content resolver to get a cursor for all the contact ID's, using
        // the DISPLAY_NAME field to filter
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    ContactsContract.Contacts.DISPLAY_NAME + " = ?",
                    new String[]{name},
                    null);
        } catch (IllegalArgumentException e) {
            // phoneNumber is still null here.
            return phoneNumber;
        }

        // Iterate the top level contacts that match the filter until a number is found
        while (cursor.moveToNext() && phoneNumber == null) {

            // Get the contact's ID
            String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

            // Get a cursor for all the phone numbers of the contact
            Cursor phoneCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId,
                    null,
                    null);

            // Iterate all phone numbers for the contact
            while (phoneCursor.moveToNext()) {
                // Stops scanning this contact's phones once a number has been chosen.
                if (phoneNumber != null) break;
                // Get the phone number
                String number = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // With language "iw", only numbers of at least 10 characters are considered,
                // stripped of spaces and dashes.
                if (Locale.getDefault().getLanguage().equals("iw") && number != null && number.length() >= 10) {
                    String strippedNumber = number.replace(" ", "").replace("-", "");
                    // Each prefix may match anywhere in the stripped number, not only at its
                    // start.
                    if (strippedNumber.contains("050") || strippedNumber.contains("052") || strippedNumber.contains("053") || strippedNumber.contains("054") || strippedNumber.contains("055") || strippedNumber.contains("056") || strippedNumber.contains("057") || strippedNumber.contains("058") ||
                            strippedNumber.contains("97250") || strippedNumber.contains("97252") || strippedNumber.contains("97253") || strippedNumber.contains("97254") || strippedNumber.contains("97255") || strippedNumber.contains("97256") || strippedNumber.contains("97257") || strippedNumber.contains("97258")) {
                        phoneNumber = strippedNumber;
                    }
                } else if (!Locale.getDefault().getLanguage().equals("iw") && number != null && type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                    // In other languages the first number typed TYPE_MOBILE is chosen, with spaces
                    // and dashes removed.
                    phoneNumber = number.replace(" ", "").replace("-", "");
                }
            }

            // if couldnt find messaging phone number - get the first
            if (phoneNumber == null && phoneCursor.moveToFirst()) { // phone number is null after we iterate thru them all
                // Otherwise the contact's first number is used as stored; the caller strips it to
                // digits and dots.
                phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            }
            phoneCursor.close();
        }
        // Reached after the first contact that yields a number, or after all matches are
        // exhausted.
        cursor.close();
        return phoneNumber;
    }

    /**
     * Removing a notification cancels nothing; a pending read still runs.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

}
