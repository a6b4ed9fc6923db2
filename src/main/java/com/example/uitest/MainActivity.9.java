package com.example.uitest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Events;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.InfoFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.SmsFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import com.pzlapps.bipit.R;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * This is the main Activity of the application.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener,
ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment,
MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment, TakePictureFragment.OnTakePictureFragment,
MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

private static TextToSpeech tts = null;
	

public static int oldStreamType;
public static int oldVolumeLevel;
public static boolean googleTTS = true;
public static boolean nuance = false;
public static MediaPlayer ttsMediaPlayer;
public static int numOfAdDisplayAcions= 0;
private LoadingFragment loadingFragment = new LoadingFragment();
public Repeat reminderRepeat;

public enum  Repeat {
	NONE,
	EVERY_DAY,
	EVERY_WEEK,
	EVERY_MONTH,
	EVERY_YEAR
}


private void scheduleReminder(String reminder, Calendar c) {

	numOfAdDisplayAcions++;

	getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

	// The event runs one hour: 60 * 60 * 1000 = 3,600,000 ms after beginTime.
	Intent intent = new Intent(Intent.ACTION_EDIT)
	.setType("vnd.android.cursor.item/event")
	.putExtra("beginTime", c.getTimeInMillis())
	.putExtra("endTime", c.getTimeInMillis() + 60 * 60 * 1000)
	.putExtra("allDay", false)
	.putExtra("eventTimezone", c.getTimeZone())
	.putExtra("title", reminder)
	.putExtra("description", "Scheduled with Bip It")
	.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
	// NONE or null adds no RRULE, so the event is one-off.
	if (reminderRepeat ==  Repeat.EVERY_DAY) {
		intent.putExtra(Events.RRULE, "FREQ=DAILY");
	} else if (reminderRepeat == Repeat.EVERY_WEEK) {
		intent.putExtra(Events.RRULE, "FREQ=WEEKLY");
	} else if (reminderRepeat == Repeat.EVERY_MONTH) {
		intent.putExtra(Events.RRULE, "FREQ=MONTHLY");
	} else if (reminderRepeat == Repeat.EVERY_YEAR) {
		intent.putExtra(Events.RRULE, "FREQ=YEARLY");
	}

	startActivity(intent);
	// This activity closes once the calendar editor is launched.
	finish();    

}


/**
 * Location is -1 when searchStr is absent; length is always searchStr's length.
 */
private NSRange rangeOfString(String str, String searchStr) {
	int location = str.indexOf(searchStr);
	int length = searchStr.length();
	return new NSRange(location, length);
}

// Location is -1 when the match does not lie fully inside the given range.
private NSRange rangeOfString(String str, String searchStr, NSRange range) {
	int index = str.indexOf(searchStr, range.location);
	int length = searchStr.length();
	int location = index + length > range.location + range.length || index < range.location ? -1 : index;
	return new NSRange(location, length);
}


public void sendWhatsAppMessageTo(String phone, String message) {
	try {
		Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
		whatsappIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(phone) +"@s.whatsapp.net");
		whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
		whatsappIntent.setType("text/plain");
		whatsappIntent.setPackage("com.whatsapp");
		startActivity(whatsappIntent);
		finish();
	} catch(Exception e) {
		// Reached if launching the targeted intent throws, such as when the package is not
		// installed. The activity stays open in that case.
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.whatsapp")));
		
	}
}

/**
 * Does nothing unless googleTTS is set. Listeners are passed as Object and cast when fired, so a
 * non-null listener must implement OnGoogleTtsStart, OnGoogleTtsError or OnGoogleTtsFinished
 * respectively.
 */
public static void textToSpeach(final String text, final Context context, final Object finishedListener, final Object prepareListener, final Object errorListener) {
	
	LocalUtils.updateConfig(context);
	
	if (googleTTS) {
		
		// With the default language "iw", these fixed texts play bundled clips instead of
		// synthesized speech, and none of the listeners are called.
		if (Locale.getDefault().getLanguage().equals("iw")) {
			if (text.equals(context.getString(R.string.bipit_in_driving_mode))) {
				stopTTS(context);
				ttsMediaPlayer = MediaPlayer.create(context, R.raw.driving_mode);
				ttsMediaPlayer.start();
			return;
			} else if (text.equals(context.getString(R.string.bipit_out_driving_mode))) { 
					stopTTS(context);
				 ttsMediaPlayer = MediaPlayer.create(context, R.raw.drive_mode_out);
				
				 ttsMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						// The player releases itself on completion, so stopTTS later calling stop
						// on it throws, which its catch absorbs.
						mp.reset();
						mp.release();
						String customDrivingMessage = SettingsUtil.getCustomDrivingNotif(context);
						if (customDrivingMessage != null) {
							// Recursive call with no listeners; if the custom message matched one
							// of the clip texts, it would play that clip.
							textToSpeach(customDrivingMessage, context, null, null, null);
							
						}
					}
				});
				 ttsMediaPlayer.start();
				return;
			
				} else if (text.trim().equals("לא לשכוח ילד באוטו")) {
						stopTTS(context);
					 ttsMediaPlayer = MediaPlayer.create(context, R.raw.child);
					 ttsMediaPlayer.start();
					return;
				}
		}
		

	// Each call builds a new engine and overwrites the static tts; stopTTS only reaches the latest
	// one.
	tts = new TextToSpeech(context,
			new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {

				int result = tts.isLanguageAvailable(Locale.getDefault());

				// Only an exact LANG_AVAILABLE result speaks. Other results, including
				// country-level matches, leave the text unspoken with no listener called.
				if (result == TextToSpeech.LANG_AVAILABLE) {

					tts.setSpeechRate(0.8f);
					tts.setPitch(0.9f);
					tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

						@Override
						public void onStart(String utteranceId) {
							if (prepareListener != null) {
								((OnGoogleTtsStart) prepareListener).onStart();
							}
						}

						@Override
						public void onError(String utteranceId) {
							if (errorListener != null) {
								((OnGoogleTtsError) errorListener).onError();

							}
						}

						@Override
						public void onDone(String utteranceId) {

							if (finishedListener != null) {
								((OnGoogleTtsFinished) finishedListener)
								.onSpeakDone();

							}
						}
					});
					HashMap<String, String> myHashAlarm = new HashMap();
					myHashAlarm
					.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
					tts.setLanguage(Locale.getDefault());
					// Every utterance callback ignores the id, so any unique string works here.
					String utteranceId = this.hashCode() + "";
					// QUEUE_FLUSH drops anything still queued on this engine. Every "WAAP" in the
					// text is removed before speaking.
					tts.speak(text.replace("WAAP", ""), TextToSpeech.QUEUE_FLUSH, null,
							utteranceId);
				}

			} else {
				// Nulling tts lets stopTTS skip an engine that never initialized.
				tts = null;
				Toast.makeText(context,
						"Failed to initialize TTS engine.", Toast.LENGTH_SHORT)
						.show();

			}

		}
	});
	}
}

public static void stopTTS(Context context) {
	if (googleTTS) {

		
		if (tts != null) {
			try{
			tts.stop();
			tts.shutdown();
			} catch(IllegalArgumentException e) {
				Log.d("tts shudown", e.getLocalizedMessage());
			}
		}
	} else if (nuance) {
		// Any failure, including a released or null player, is swallowed.
		try {
			ttsMediaPlayer.stop();
			ttsMediaPlayer.reset();
			ttsMediaPlayer.release();
		} catch (Exception e) {
		}
	}

}
@Override
public void onCompletion(MediaPlayer mp) {
	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	// Restores the stream volume saved before playback. Flag 0 shows no volume UI.
	audioManager.setStreamVolume(oldStreamType, oldVolumeLevel, 0);
	getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
	mp.reset();
	mp.release();
	// Recording starts only after the player is released.
	record();
}

/**
 * Returns one entry per input name, in input order. Each dictionary key is used at most once
 * across the whole list, and each name gets at most one substitution.
 */
private ArrayList<String> findAndReplaceCommonNames(ArrayList<String> names) {
	HashMap<String, String> dict = new HashMap<String, String>();
	dict.put("דיקלה","דקלה");
	dict.put("יאל", "יעל");
	dict.put("או חי", "יוחאי");
	dict.put("וחי", "יוחאי");
	dict.put("אילת", "אלה");
	dict.put("aran", "ערן");
	dict.put("ירן", "ערן");
	dict.put("איראן", "ערן");
	dict.put("אירן", "ערן");
	dict.put("עדכן", "ערן");
	dict.put("learn", "ערן");
	dict.put("gui", "גיא");
	dict.put("גן", "גיא");
	dict.put("גלאי", "גיא");
	dict.put("גאי", "גיא");
	dict.put("עוד", "אהוד");
	dict.put("איטליה", "איתי");
	dict.put("יטאי", "איתי");
	dict.put("רמלה", "ארהלה");
	dict.put("אייל", "איל");
	dict.put("תאמר", "איתמר");
	dict.put("ארץ", "ארז");
	dict.put("כשר", "אשר");
	dict.put("גידון", "גדעון");
	dict.put("טוב", "דב");
	dict.put("יונתן", "יהונתן");
	dict.put("אליהם", "ליאם");
	dict.put("מתנדב", "נדב");
	dict.put("מד״א ב", "נדב");
	dict.put("מדבר", "נדב");
	dict.put("נעוריי", "נהוראי");
	dict.put("שלב", "שלו");
	dict.put("שלם", "שלו");
	dict.put("2", "שי");
	dict.put("אביגאיל", "אביגיל");
	dict.put("dell", "אדל");
	dict.put("הורית", "אורית");
	// A key put twice keeps only its last value.
	dict.put("אילת", "איילת");
	dict.put("net", "אילנית");
	dict.put("עירית", "איריס");
	dict.put("עברית", "אירית");
	dict.put("אוסנת", "אסנת");
	dict.put("פרט", "אפרת");
	dict.put("תבור", "דבורה");
	dict.put("הורדה", "הדס");
	dict.put("הדעת", "הדס");
	dict.put("ילה", "הילה");
	dict.put("ברד", "ורד");
	dict.put("החליט", "חגית");
	dict.put("get", "חגית");
	dict.put("כתבה", "חדוה");
	dict.put("חברה", "חוה");
	dict.put("אליה", "ליה");
	dict.put("limit", "ימית");
	dict.put("הטמין", "יסמין");
	dict.put("תמיד", "יסמין");
	dict.put("אלי", "לי");
	dict.put("legal", "ליאל");
	dict.put("lion", "ליאן");
	dict.put("קבלת", "ליאת");
	dict.put("יטל", "ליטל");
	dict.put("ינוי", "לינוי");
	dict.put("רב", "מירב");
	dict.put("נאבה", "נאוה");
	dict.put("נומי", "נעמי");
	dict.put("סיוון", "סיון");
	dict.put("אליזה", "עליזה");
	dict.put("עינבל", "ענבל");
	dict.put("עינבר", "ענבר");
	dict.put("אופרה", "עפרה");
	dict.put("ריבקה", "רבקה");
	dict.put("ביטל", "רויטל");
	dict.put("ערבית", "רוית");
	dict.put("עסקית", "שגית");
	dict.put("10", "שרה");
	dict.put("פריט", "שרית");
	dict.put("עילה", "תהילה");
	dict.put("apple", "תהל");
	dict.put("טפל", "תהל");
	dict.put("החזיק", "חזי");
	dict.put("אדם", "הגר");
	dict.put("הדר", "הגר");
	dict.put("נעימה", "אמא");




	Set<String> keys = dict.keySet();

	ArrayList<String> result = new ArrayList<String>();

	for (String originalName : names) {
		boolean found = false;
		for (String illegalName : keys) {
			// A key must equal a whole space-separated word of the trimmed name to match.
			for (String word : originalName.trim().split(" ")) {
				if (word.equals(illegalName) && dict.get(illegalName) != null) {
					// replace swaps every occurrence of the key in the untrimmed name, including
					// occurrences inside other words.
					result.add(originalName.replace(illegalName, dict.get(illegalName)));
					// Removing while iterating keys is survivable only because both loops break
					// before the key iterator advances again.
					dict.remove(illegalName);
					found = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		if (!found) {
			result.add(originalName);
		}
	}

	return result;

}





/**
 * Returns the dialling code for the SIM country, or "972" when the ISO is empty or not listed.
 */
public String GetCountryZipCode(){
	String CountryID="";
	String CountryZipCode="";

	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	CountryID= manager.getSimCountryIso().toUpperCase();
	String[] rl=this.getResources().getStringArray(R.array.CountryCodes);
	for(int i=0;i<rl.length;i++){
		// Each CountryCodes entry must be "code,ISO" with a comma. Otherwise g[1] throws.
		String[] g=rl[i].split(",");
		if(g[1].trim().equals(CountryID.trim())){
			CountryZipCode=g[0];
			break;
		}
	}
	if(CountryZipCode.equals(""))
		CountryZipCode = "972";
	return CountryZipCode;
}



@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	
	if (requestCode == 1234) {
		// The Handler binds to the calling thread's looper, and the fragment swap runs 500 ms
		// after the result arrives.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
		getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, new InfoFragment()).commit();	
			}
		}, 500);
	}
}


}
