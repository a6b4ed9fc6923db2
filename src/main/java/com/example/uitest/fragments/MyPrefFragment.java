package com.example.uitest.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.uitest.FloatingViewService;
import com.example.uitest.ReceiverBlue;
import com.example.uitest.SettingsUtil;
import com.example.uitest.SettingsUtil.DrivingPref;
import com.example.uitest.VoiceActivateService;
import com.example.uitest.WhatsAppListener;
import com.pzlapps.bipit.R;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Preference screen that starts or stops services and asks for system permissions as the user
 * changes settings. It listens for changes only while resumed.
 */
@SuppressLint("InlinedApi")
public class MyPrefFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

	private SpeechRecognizer recognizer = null;
	private CheckBoxPreference blueoothDeviceCb;

	@Override
	public void onResume() {
		super.onResume();
		// This registration pairs with the unregister in onPause. Changes made while paused are
		// not handled here.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		// The keyphrase check leaves the recognizer listening after a phrase is accepted. This
		// stop is what ends that session.
		if (recognizer != null) {
			recognizer.stop();
			recognizer = null;
		}
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Kept for unCheckBlutoothCb, so that method must not run before onCreate.
		blueoothDeviceCb = (CheckBoxPreference) findPreference("custom_bluetooth_device");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	       View v =  super.onCreateView(inflater, container, savedInstanceState);
	       //set the language selection. However, not do this if have langauge_changed flag!
	       if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("language_changed", false) == false)
	       {
	    	   // setValueIndex saves the chosen value. The change listener is not registered yet,
	    	   // because onResume comes after this, so the kill broadcast below does not fire. The
	    	   // indices follow the entry order in the preferences XML.
	    	   ListPreference langAppPref = (ListPreference) findPreference("app_language");
	    	   TelephonyManager telManager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
				//check if sim country is Israel OR if the phone language is hebrew.
			    //if yes show hebrew. if no show arabic for arabic phones, else english
			    if(telManager.getSimCountryIso().equalsIgnoreCase("il") || 
			    		Locale.getDefault().getLanguage().equals("iw"))
				{
			    	langAppPref.setValueIndex(0);
				}
			    else
			    {
			    	if (Locale.getDefault().getLanguage().equals("ar"))
			    	{
			    		langAppPref.setValueIndex(2);
			    	}
			    	else
			    	{
			    		langAppPref.setValueIndex(1);
			    	}
			    }
	       }

	       return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The message view exists only after show(), so its gravity is set afterwards. The Hebrew font
	 * is used only under the "iw" locale.
	 */
	private void showWhatsappMessage() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	    	

		TextView tv = new TextView(getActivity());
		tv.setText(getString(R.string.message));
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextSize(25);
		tv.setTextColor(getActivity().getResources().getColor(R.color.message));
		if (Locale.getDefault().getLanguage().equals("iw") )
		{
			tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf"));
		}
		builder.setCustomTitle(tv);
		builder.setMessage(getString(R.string.whatsapp_reading_not_possible)).setPositiveButton(getString(R.string.ok), null);

		AlertDialog alertDialog = builder.show();
		TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
	}

	/**
	 * Saving false fires onSharedPreferenceChanged, but the device dialog opens only when the
	 * value becomes true.
	 */
	public void unCheckBlutoothCb()
	{
		blueoothDeviceCb.setChecked(false);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
		// The overlay permission screen opens only when a widget is switched on and overlays are
		// not yet allowed.
		if (( key.equals("floating_widget_driving") && sharedPreferences.getBoolean("floating_widget_driving", false)
				|| key.equals("floating_widget_normal") && sharedPreferences.getBoolean("floating_widget_normal", false) ) && !Settings.canDrawOverlays(getActivity())) 
		{
			//set the permission
			startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + getActivity().getPackageName())));
		}

		// Turning off either widget stops the one floating service, even while the other widget
		// preference is still on.
		if ( (key.equals("floating_widget_driving") && !sharedPreferences.getBoolean("floating_widget_driving", false)) || 
				(key.equals("floating_widget_normal") && !sharedPreferences.getBoolean("floating_widget_normal", false)) )
		{
			getActivity().stopService(new Intent(getActivity(), FloatingViewService.class));
		}

		// The flag is written with commit, not apply, so it is on disk before the broadcast ends
		// the app. On the next start, onCreateView then keeps the user's choice.
		if (key.equals("app_language"))
		{
			//store the value of language changed prefernce
			sharedPreferences.edit().putBoolean("language_changed", true).commit();
			//send broadcast to kill the app so the language change takes effect
			Intent killIntent = new Intent("com.pzlapps.bipit.kill_app");
			getActivity().sendBroadcast(killIntent);
		}

		//if whatsapp listen preference changed
		if (key.equals("whatsapp_driving_reading_prefs") || key.equals("whatsapp_normal_mode_reading_prefs"))
		{
			//If user enabled whatsapp driving listen or normal listen prefs then ask for notification access.
			if (key.equals("whatsapp_driving_reading_prefs") && sharedPreferences.getBoolean("whatsapp_driving_reading_prefs", false)
					|| key.equals("whatsapp_normal_mode_reading_prefs") && sharedPreferences.getBoolean("whatsapp_normal_mode_reading_prefs", false))
			{
				//show a message that will get the user to enable notifications for bip it.
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	    	

				TextView tv = new TextView(getActivity());
				tv.setText(getString(R.string.please_note));
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextSize(25);
				tv.setTextColor(getActivity().getResources().getColor(R.color.message));
				tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf"));
				builder.setCustomTitle(tv);
				builder.setMessage(getString(R.string.whatsapp_notification_permission_needed));
				if (Locale.getDefault().getLanguage().equals("iw") )
				{
					tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf"));
				}
				builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
						startActivity(i);
					}
				});

				AlertDialog alertDialog = builder.show();
				TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
				messageText.setGravity(Gravity.CENTER);
			}
			//if none is enabled then make sure notification listener is not active.
			if (!sharedPreferences.getBoolean("whatsapp_driving_reading_prefs", false) && 
					!sharedPreferences.getBoolean("whatsapp_normal_mode_reading_prefs", false)) 
			{
				// The listener service is started or stopped only if "whatsapp_notification_new"
				// is set or the maker is Samsung. Otherwise this branch does nothing.
				if (sharedPreferences.getBoolean("whatsapp_notification_new", false))
				{
					//stop listening to messages.
					getActivity().stopService(new Intent(getActivity(), WhatsAppListener.class));
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				{
					//don't start listening to messages.
					getActivity().stopService(new Intent(getActivity(), WhatsAppListener.class));
				}
			} else {
				if (sharedPreferences.getBoolean("whatsapp_notification_new", false))
				{
					//start listening to messages.
					getActivity().startService(new Intent(getActivity(), WhatsAppListener.class));
				}
				else if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
				{
					//start listening to messages.
					getActivity().startService(new Intent(getActivity(), WhatsAppListener.class));
				}
			}
		}

		// The dialog opens only when the option is switched on, not when it is switched off.
		if (key.equals("custom_bluetooth_device") && sharedPreferences.getBoolean("custom_bluetooth_device", false))
		{
			BluetoothDeviceDialogFragment dialogFragment = new BluetoothDeviceDialogFragment(); 
			dialogFragment.show(getFragmentManager(), "bluetooth_dialog");
		}

		if (key.equals("quick_launch_keyword_new"))
		{
			//do validation and check if we can support the phrase.
			// The voice service is stopped before the new phrase is tested. It is not restarted by
			// this handler.
			getActivity().stopService(new Intent(getActivity(), VoiceActivateService.class));
			// A recognizer still listening to an earlier phrase stops before the new one is tested.
			if (recognizer != null) {
				recognizer.stop();
				recognizer = null;
			}
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						String keyphrase = sharedPreferences.getString("quick_launch_keyword_new", "execute bip it").toLowerCase();
						Assets assets = new Assets(getActivity());
						File assetDir = assets.syncAssets();
						File modelsDir = new File(assetDir, "models");

						// If setup throws IOException, recognizer is not assigned here, and
						// onPostExecute then reports the generic error.
						recognizer = SpeechRecognizerSetup.defaultSetup()
								.setAcousticModel(new File(modelsDir, "hmm/en-us-semi"))
								.setDictionary(new File(modelsDir, "dict/cmu07a.dic"))
								.setKeywordThreshold(1e-30f).getRecognizer();

						// Create keyword-activation search.
						recognizer.addKeyphraseSearch("wakeup", keyphrase);
					} catch (IOException e) {
						// a failed setup is reported as an error in onPostExecute
					}
					return null;

				}

				@Override
				protected void onPostExecute(Void result) {
					try {
						// When setup failed and recognizer is null, this call throws. The
						// exception has no message, so the generic error text is shown.
						recognizer.startListening("wakeup");
						String keyphrase = sharedPreferences.getString("quick_launch_keyword_new", "execute bip it").toLowerCase();
						// A blank phrase or a single word is rejected. For example, "hello" fails
						// and "ok computer" passes.
						if (keyphrase.trim().equals("") || ! keyphrase.trim().contains(" ")) //too short or one word
						{
							recognizer.stop();
							throw new Exception();
						}

						// The exact phrase "bip it" is rejected with its own message. "ok bip it"
						// is still accepted.
						if (keyphrase.trim().equalsIgnoreCase("bip it"))
						{
							recognizer.stop();
							throw new Exception("bip it");
						}
						// Left while the phrase was set up: onPause has passed, so it stops here.
						if (!isResumed()) {
							recognizer.stop();
							recognizer = null;
						}
					}
					catch(Exception ex) {
						String error_msg = null;
						// Only the message "bip it" selects the specific text. Any other
						// exception, including one with no message, falls back to the generic text
						// below.
						if (ex.getMessage() != null && ex.getMessage().equals("bip it"))
						{
							error_msg = getString(R.string.bip_it_keyword_notification);
						}

						//show a dialog that the phrase is not supported
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	    	

						TextView tv = new TextView(getActivity());
						tv.setText(getString(R.string.error));
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						tv.setTextSize(25);
						tv.setTextColor(getActivity().getResources().getColor(R.color.message));
						if (Locale.getDefault().getLanguage().equals("iw") )
						{
							tv.setTypeface(Typeface.createFromAsset(getActivity().getAssets(),"fonts/alef_bold.ttf"));
						}
						builder.setCustomTitle(tv);
						if (error_msg == null) {
							error_msg = getString(R.string.keyphrase_too_short_not_engilsh);
						}
						builder.setMessage(error_msg).setPositiveButton(getString(R.string.thanks), null);

						AlertDialog alertDialog = builder.show();
						TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
						messageText.setGravity(Gravity.CENTER);

						//change the phrase to the default one since given phrase is not supported.
						//the listener is unregistered while the default phrase is set.
						getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(MyPrefFragment.this); //unregister
						((EditTextPreference)findPreference("quick_launch_keyword_new")).setText("execute bip it");
						sharedPreferences.edit().putString("quick_launch_keyword_new", "execute bip it").apply();
						if (isResumed()) getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(MyPrefFragment.this); //update existing listener registration, kept off while paused							
						// An accepted phrase leaves recognizer set and listening until onPause.
						recognizer = null;
					}	            
				}

			}.execute();
		}

		if (key.equals("voice_activation_prefs")) {
			TelephonyManager manager = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			String pref_value = sharedPreferences.getString("voice_activation_prefs","NEVER");

			if (pref_value.equals("NEVER")) {
				getActivity().stopService(new Intent(getActivity(), VoiceActivateService.class));
			} else if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) { //only if we are not already in a call, else we just block the option.
				// The alert is shown once. The flag is cleared with commit so it is stored right
				// away.
				if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("voice_activation_alert", true)) {
					//show the alert about leaving music on for voice activation..but only if first time.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());	    	

					TextView tv = new TextView(getActivity());
					tv.setText(getString(R.string.please_note));
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
					tv.setTextSize(20);
					tv.setTextColor(Color.WHITE);
					builder.setCustomTitle(tv);
					builder.setMessage(getString(R.string.voice_activation_with_music_alert)).setPositiveButton(getString(R.string.thanks), null);

					AlertDialog alertDialog = builder.show();
					TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
					messageText.setGravity(Gravity.CENTER);	

					//now add preference to not show future messages.
					Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();  
					editor.putBoolean("voice_activation_alert", false);
					editor.commit();
				}	    	    

				// "ALWAYS" starts the service at once. "DRIVING" starts it only if driving is
				// already detected, by the driving_mode flag, by a connected Bluetooth device, or
				// by the GPS detection flag.
				if (pref_value.equals("ALWAYS")) {
					getActivity().startService(new Intent(getActivity(), VoiceActivateService.class));
				}
				else if (pref_value.equals("DRIVING")) {
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					if (sharedPrefs.getBoolean("driving_mode", false)) { //if driving is enabled, then run.
						getActivity().startService(new Intent(getActivity(), VoiceActivateService.class));
					}
					else if (SettingsUtil.getDrivingPrefs(getActivity()) == DrivingPref.BLUETOOTH && ReceiverBlue.connectedDevices.size() > 0) 
					{
						//if driving is detected by bluetooth and there are already connected devices
						getActivity().startService(new Intent(getActivity(), VoiceActivateService.class));
					}
					else if (SettingsUtil.getDrivingPrefs(getActivity()) == DrivingPref.GPS && sharedPrefs.getBoolean("GPSDrivingDetection", false)) 
					{
						getActivity().startService(new Intent(getActivity(), VoiceActivateService.class));
					}
				}
			}
		}   
	}
}
