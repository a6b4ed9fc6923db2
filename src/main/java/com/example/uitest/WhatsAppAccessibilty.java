/*
 * Reads incoming WhatsApp notifications aloud through ReadSmsService when the user's settings and
 * the device state allow it. onAccessibilityEvent pulls a title and text from the notification,
 * then splits a sender, group and message body out of the text. It then runs a chain of early
 * returns: call state, a manual shutdown flag, a duplicate check against the last message stored
 * in default SharedPreferences, filtered or letterless text, missed calls, reading and driving
 * preferences, ringer mode and volume. A message that passes silences other audio and stops
 * VoiceActivateService. For one-to-one chats it resolves a phone number through
 * getContactNumberFromName, then queues the text with a "WAAP" prefix.
 */
package com.example.uitest;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.example.uitest.SettingsUtil.DrivingPref;
import com.example.uitest.SettingsUtil.ReadingPref;
import com.flurry.android.FlurryAgent;
import com.pzlapps.bipit.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WhatsAppAccessibilty extends AccessibilityService {
	public static final String PACKAGE_NAME = "com.whatsapp";
	/**
	 * Bound to the thread that creates the service; the warning toasts in the driving and audio
	 * checks are posted through it.
	 */
	final Handler mHandler = new Handler();
	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (!event.getPackageName().equals(PACKAGE_NAME)){
			return;
		}
		TelephonyManager manager= (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Ringing or an active call both count as non-idle and suppress reading.
		if (manager.getCallState() != TelephonyManager.CALL_STATE_IDLE){
			return;
		}

		SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean manual_shutdown = mPrefs
				.getBoolean("manual_shut_down", false);
		if (manual_shutdown) {
			return;
		}


		// Events without a Notification parcel, such as window changes, stop here.
		Notification notification = (Notification) event.getParcelableData();
		if (notification == null)
			return;

		CharSequence[] textLines = null;
		String text = null;
		String title = null;
		boolean group = false;
		try {
			// Both string extras default to "", so title and text are non-null on this path;
			// textLines stays null unless the notification carries EXTRA_TEXT_LINES.
			text = notification.extras.getString(Notification.EXTRA_TEXT, "");
			title = notification.extras.getString(Notification.EXTRA_TITLE,"");
			textLines =notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
		} catch (Throwable e) {

			// fall back to reading the texts from the notification's RemoteViews actions
			RemoteViews views = notification.contentView;
			Class<?> secretClass = views.getClass();
			try {
				Map<Integer, String> viewTexts = new HashMap<Integer, String>();


				// Scans the RemoteViews fields for mActions, then reads each action's value, type
				// and viewId fields by name.
				Field[] fields = secretClass.getDeclaredFields();
				for (int i = 0; i < fields.length; i++) {
					if (fields[i].getName().equals("mActions")) {

						fields[i].setAccessible(true);

						ArrayList<?> actions = (ArrayList<?>) fields[i].get(views);
						for (Object action : actions) {
							Object value = null;
							Integer type = null;
							Integer viewId = null;
							for (Field field : action.getClass().getDeclaredFields()) {
								field.setAccessible(true);
								if (field.getName().equals("value")) {
									value = field.get(action);
								} else if (field.getName().equals("type")) {
									type = field.getInt(action);
								} else if (field.getName().equals("viewId")) {
									viewId = field.getInt(action);
								}
							}
							// Only actions whose type is 9 or 10 are recorded, keyed by viewId, so
							// a later action for the same view overwrites an earlier one.
							if (type != 9 && type != 10) continue;
							viewTexts.put(viewId, value.toString());
						}
						// The title comes from android.R.id.title and the text from the system
						// "text" view id.
						title=viewTexts.getOrDefault(android.R.id.title, "");
						text=viewTexts.get(Resources.getSystem().getIdentifier("text", "id", "android"));
					}}
			} catch (Exception e1) {
				e1.printStackTrace();
				// Any reflection failure shows a toast and drops the event.
				Toast.makeText(this,getString(R.string.whatsapp_cant_read_please_reinstal),Toast.LENGTH_LONG).show();
				return;
			}	}
		// A title other than "whatsapp" with a colon in the text or in the last text line marks a
		// group, e.g. title "Family", text "Dana: hi" gives group true.
		if (!title.equalsIgnoreCase("whatsapp")) {
			if (text.contains(":")||(textLines!=null&&textLines[textLines.length-1].toString().contains(":"))) {
				group = true;
			}
		}
		if (textLines!=null||group){
			if (textLines!=null){
				// With stacked lines only the last entry is read.
				text=textLines[textLines.length-1].toString();
			}
			// parsing  group messages
			if (text.contains("@") && text.contains(":")) {
				group = true;
				// "@ " becomes the localized "from" word plus a space, with no space for "iw".
				// With "from", "Dana @ Family: hi" becomes title "Dana from Family" and text "
				// hi".
				title = text.replace("@ ", getString(R.string.whatsapp_from)
						+ (Locale.getDefault().getLanguage()
						.equals("iw") ? "" : " "));
				title = title.substring(0,
						title.indexOf(":"));
				text = text.substring(text.indexOf(":") + 1,
						text.length());

			} else if (text.contains(":")) {
				// Rebuilds the title as sender, "from", group, e.g. title "Family", text "Dana:
				// hi" gives "Dana from Family" and " hi".
				if (group) {
					title = text.substring(0, text.indexOf(":"))
							+ " "
							+ getString(R.string.whatsapp_from)
							+ (Locale.getDefault().getLanguage()
							.equals("iw") ? "" : " ") + title;
					text = text.substring(text.indexOf(":") + 1,
							text.length());
				} else {
					// Reached for a "whatsapp" title with a colon in the text, e.g. title
					// "WhatsApp", last line "Dana: hi" gives title "Dana".
					title = text.substring(0, text.indexOf(":"));
					text = text.substring(text.indexOf(":") + 1,
							text.length());
				}
			}
		}

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WhatsAppAccessibilty.this);
		String lastMessage = sp.getString("last_whatsapp_message", null);

		// title+text must differ from the stored pair. The pair is committed before the later
		// filters, so a message dropped below is still remembered and a repeat of it is skipped
		// here.
		if (lastMessage != null
				&& lastMessage.equals(title + text)) {
			return;
		}
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(WhatsAppAccessibilty.this);
		SharedPreferences.Editor prefsEditor = preferences.edit();
		prefsEditor.putString("last_whatsapp_message", title + text);
		prefsEditor.commit();

		// Lowercases the text and strips every non-letter before comparing it with the
		// whatsapp_files array, e.g. "📷 Photo" is compared as "photo"; text with no letters at all
		// is dropped too.
		if (Arrays.asList(getResources().getStringArray(R.array.whatsapp_files)).contains(
				text.trim().toLowerCase().replaceAll("\\P{L}+", ""))
				||text.replaceAll("\\P{L}+", "").equals("")) {
			return;

		}




		if (title != null && title.contains(getString(R.string.whatsapp_missed_call))) {
			return;
		}

		// NEVER on the general preference blocks group messages as well; groups must also pass
		// their own preference.
		if (SettingsUtil
				.getWhatsAppReadingPrefs(this) == ReadingPref.NEVER) {
			return;
		}
		if (group
				&& SettingsUtil
				.getWhatsAppGroupReadingPrefs(WhatsAppAccessibilty.this) == ReadingPref.NEVER) {
			return;
		}
		// driving checks
		if (((!group && SettingsUtil
				.getWhatsAppReadingPrefs(this) == ReadingPref.DRIVING) || (group && SettingsUtil
				.getWhatsAppGroupReadingPrefs(WhatsAppAccessibilty.this) == ReadingPref.DRIVING))) {
			// Only for DRIVING preferences; the manual "driving_mode" flag skips both Bluetooth
			// and GPS detection.
			SharedPreferences drivingPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			Boolean manual_driving_mode = drivingPrefs.getBoolean("driving_mode",
					false);
			if (!manual_driving_mode) {
				if (SettingsUtil
						.getDrivingPrefs(this) == DrivingPref.BLUETOOTH) {
					// Bluetooth mode needs at least one entry in ReceiverBlue.connectedDevices.
					if (ReceiverBlue.connectedDevices.size() == 0) {
						return;
					}
					FlurryAgent.logEvent("whatsapp_recieved_while_driving_bluetooth");

				} else if (SettingsUtil
						.getDrivingPrefs(this) == DrivingPref.NONE) {
					return;
				} else {
					// GPS mode: the last fix must show at least 5 m/s and be at most 240 seconds
					// old, e.g. 8 m/s at 100 s passes, while 8 m/s at 300 s returns.
					LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					Location lastLoc = mLocationManager
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (lastLoc != null) {
						long locationTime = (System.currentTimeMillis()
								- lastLoc.getTime()) / 1000;
						if ((lastLoc.getSpeed() < 5)
								|| (locationTime > 240 )) {
							return;
						}
						FlurryAgent.logEvent("whatsapp_recieved_while_driving_gps");
					}
					// With no GPS fix at all, the user is asked by toast to enable location
					// services and the message is dropped.
					if (lastLoc == null
							|| (lastLoc != null && ((System.currentTimeMillis() - lastLoc
							.getTime()) / 1000 > 60 * 4))) {
						mHandler.post(new Runnable() {
							public void run() {
								Toast.makeText(
										WhatsAppAccessibilty.this,
										getString(R.string.whatspp_while_driving_location_services),
										Toast.LENGTH_LONG).show();
							}
						});

						return;
					}
				}
			}
		}

		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate modes both drop the message with a toast.
		if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(
							WhatsAppAccessibilty.this,
							getString(R.string.whatsapp_cant_read_silence_mode),
							Toast.LENGTH_LONG).show();
				}
			});

			return;
		}
		// A music-stream volume under 3 is treated as too quiet to hear.
		if (am.getStreamVolume(AudioManager.STREAM_MUSIC)<3) {
			mHandler.post(new Runnable() {
				public void run() {
					Toast.makeText(
							WhatsAppAccessibilty.this,
							getString(R.string.whatsapp_reda_low_volume),
							Toast.LENGTH_LONG).show();
				}
			});

			return;
		}
		Intent stopMusicIntent = new Intent();
		// Broadcasts a stop to the app's own player, then a pause command to music players that
		// accept musicservicecommand.
		stopMusicIntent.setAction("com.pzlapps.bipit.stopmusic");
		this.sendBroadcast(stopMusicIntent);

		if (((AudioManager) getSystemService(Context.AUDIO_SERVICE))
				.isMusicActive()) {
			// try to pause music
			Intent i = new Intent("com.android.music.musicservicecommand");
			i.putExtra("command", "pause");
			this.sendBroadcast(i);
		}

		// close speaking app if it's on
		Intent i = new Intent(this, VoiceActivateService.class);
		stopService(i);

		PowerManager pm = (PowerManager) WhatsAppAccessibilty.this
				.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();

		if (isScreenOn != true) {
			// The static flag is set whenever the screen is off; the kill broadcast goes out only
			// while the activity is visible.
			MainActivity.isScreenOff = true;

			if (MyApplication.isActivityVisible()) {
				// close Main Activity if screen is off
				Intent killIntent = new Intent();
				killIntent.setAction("com.pzlapps.bipit.kill");
				this.sendBroadcast(killIntent);
			}
		}

		String senderPhone = title;
		// Group messages keep the title as senderPhone. Otherwise the contact lookup falls back to
		// the title, and everything but digits and dots is removed, e.g. "+972-54 123" becomes
		// "97254123".
		if (!group) {
			senderPhone = getContactNumberFromName(title, getContentResolver());
			if (senderPhone == null)
				senderPhone = title;
			senderPhone = senderPhone.replaceAll("[^\\d.]", "");
		}
		String textToRead = getString(R.string.whataspp_message_recieved)
				+ " " + title + ": " + text;
		// lastPhoneNumber is set before queueing so the queued message can be linked to this
		// sender.
		ReadSmsService.lastPhoneNumber = senderPhone;
		ReadSmsService.queueMessage("WAAP"+textToRead, this);
		FlurryAgent.logEvent("Whatsapp message heard");
	}

	/**
	 * Matches contacts by exact display name and scans each contact's phones until a number is
	 * found. In the "iw" locale it takes the first number of at least 10 characters that contains
	 * one of the listed prefixes after spaces and dashes are removed. Elsewhere it takes the first
	 * TYPE_MOBILE number, also with spaces and dashes removed. It returns null when no contact has
	 * that name.
	 */
	private String getContactNumberFromName(String name,
											ContentResolver cr) {
		String requiredContactNumber = null;
		Cursor contacts = cr
				.query(ContactsContract.Contacts.CONTENT_URI,
						null,
						ContactsContract.Contacts.DISPLAY_NAME + " = ?",
						new String[] { name }, null);
		while (contacts.moveToNext() && requiredContactNumber == null) {

			String contactId = contacts
					.getString(contacts
							.getColumnIndex(ContactsContract.Contacts._ID));
			Cursor phones = cr.query(Phone.CONTENT_URI, null,
					Phone.CONTACT_ID + " = " + contactId, null,
					null);
			while (phones.moveToNext()
					&& requiredContactNumber == null) {
				String number = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				int type = phones
						.getInt(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				// The length test runs before spaces and dashes are removed, so formatting
				// characters count toward the 10.
				if (Locale.getDefault().getLanguage().equals("iw")) {
					if ((number != null)
							&& (number.length() >= 10)) {
						number = number
								.replace(" ", "")
								.replace("-", "");
						if (number.contains("050")
								|| number.contains("052")
								|| number.contains("053")
								|| number.contains("054")
								|| number.contains("055")
								|| number.contains("056")
								|| number.contains("057")
								|| number.contains("058")
								|| number.contains("97250")
								|| number.contains("97252")
								|| number.contains("97253")
								|| number.contains("97254")
								|| number.contains("97255")
								|| number.contains("97256")
								|| number.contains("97257")
								|| number.contains("97258")
								) {
							requiredContactNumber = number;
						}
					}
				} else {
					if ((number != null)
							&& (type == Phone.TYPE_MOBILE)) {
						number = number
								.replace(" ", "")
								.replace("-", "");
						requiredContactNumber = number;
					}
				}
			}
			if (requiredContactNumber == null) {
				// With no preferred match, the contact's first phone row is used as stored,
				// without removing spaces or dashes.
				if (phones.moveToFirst()) {
					String number = phones
							.getString(phones
									.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					requiredContactNumber = number;
				}
			}
			phones.close();
		}
		contacts.close();
		return requiredContactNumber;
	}

	/**
	 * Left empty, so the system's interrupt requests have no effect on speech already queued.
	 */
	@Override
	public void onInterrupt() {

	}





}
