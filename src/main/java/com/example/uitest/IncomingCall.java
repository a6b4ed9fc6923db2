/*
 * Reacts to phone-state broadcasts by speaking the caller's name or number and, depending on
 * settings, opening MainActivity with the caller details. onReceive stops music, switches the
 * speakerphone and records the previous state in a static field. For a ringing call that passes
 * the reading, driving, ringer-mode and volume checks, it schedules a contact-name lookup 100 ms
 * later. The text goes to CallTextToSpeechService or to MainActivity.textToSpeach; on the last
 * path this object is the MediaPlayer listener, so onPrepared mutes the ringer and onCompletion
 * restores it. The caller number, caller name and saved ring volume are shared between onReceive
 * and these callbacks.
 */
package com.example.uitest;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pzlapps.bipit.R;

import java.util.Locale;

public class IncomingCall extends BroadcastReceiver  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener  {
	/**
	 * Holds the phone state from the previous broadcast. It is static, so it outlives any single
	 * receiver instance, and the second-call check in onReceive compares against it.
	 */
	private static String lastPhoneStateString;
	/**
	 * Ring stream volume saved just before the ringer is muted for speech; it is written back to
	 * STREAM_RING when speaking ends. It stays -1 until it is first saved.
	 */
	public static int lastRingVolume=-1;
	/**
	 * Number and contact name of the caller being announced. They are set in the delayed task of
	 * onReceive and read by the completion callbacks when they build the MainActivity intent.
	 */
	private String lastPhoneNumberString;
	private String lastNameString;
	/**
	 * Set true when an announcement task runs, and set false once speech ends while the phone is
	 * still ringing.
	 */
	public  static boolean isInitilCallState = true;
	public static MediaPlayer player;
    /**
     * Context used by the speech and player callbacks. It is assigned in the delayed task in
     * onReceive, which runs before any speech starts.
     */
    Context mContext = null;
    
    
    /**
     * Start callback: saves the current ring volume into lastRingVolume, then sets the ring stream
     * to 0 so the ringer is silent while speech plays.
     */
    OnGoogleTtsStart onGoogleTtsStart=new OnGoogleTtsStart() {
		
		@Override
		public void onStart() {
			AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			lastRingVolume = amanager.getStreamVolume(AudioManager.STREAM_RING);
	        amanager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);	
			
			
		}
	};
    
	
	
	  OnGoogleTtsFinished onGoogleTtsFinished = new OnGoogleTtsFinished() {
			
			// Finish callback that mirrors onCompletion without a MediaPlayer. When the phone is
			// still ringing and the answer preference is CALL or SMS_CALL, it opens MainActivity
			// with the caller details; otherwise it restores the saved ring volume.
			@Override
			public void onSpeakDone() {
		    	   
		    	   // If the call was answered or dropped while speaking, only the ring volume is restored.
		    	   int callState = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState();
		    	   if (callState != TelephonyManager.CALL_STATE_RINGING) {
		    		   // finished reading and the phone is no longer ringing: the ringer gets its volume back
		    		   ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
		    		   return;
		    	   }

		    	   
				  
			        isInitilCallState = false;
			        
			      
			        if(SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.CALL||SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.SMS_CALL){
				           MainActivity.show_exit_ad=false;
				           Intent i = new Intent();
				      		
				           // Targets MainActivity by explicit package and class name. The activity
				           // receives the isPhone and firstCall extras plus the phone and contact
				           // entries from the bundle.
				           i.setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity");
				           Bundle bundle = new Bundle();
				           bundle.putString("phone", lastPhoneNumberString);
				           bundle.putString("contact", lastNameString);
				           i.putExtra("isPhone", true);
				           i.putExtra("firstCall", true);
				      
				           i.putExtras(bundle);
				          // NEW_TASK is needed to start an activity from a non-activity context.
				          // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing
				          // MainActivity at the top instead of creating another instance.
				          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

					            mContext.getApplicationContext().startActivity(i);
					            
			        }else{
			           AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
			           amanager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
			        }
					
			}
		};
	
    /**
     * Each broadcast first refreshes the locale configuration and stops at once if the
     * manual_shut_down preference is set. Only the phone-state-changed action goes any further.
     */
    public void onReceive(final Context context, Intent intent) { 
    	LocalUtils.updateConfig(context);
    	// With no argument, the Handler binds to the looper of the thread running onReceive. It is
    	// used to post the toasts and the delayed speakerphone switch.
    	final Handler handler = new Handler();
    	
    	if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("manual_shut_down", false)){
    		return;
    	}
    	
    	 if (!intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) return;   	
         String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE); 
         // On ringing, a stopmusic broadcast goes out. If an SMS is being handled, the same intent
         // object is reused with the kill action and sent as a second broadcast.
         if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
         	 Intent intent1 = new Intent();
         	 intent1.setAction("com.pzlapps.bipit.stopmusic");
     		 context.sendBroadcast(intent1);
     		 if(MainActivity.isReactingtoIncomingSMS){
     			 intent1.setAction("com.pzlapps.bipit.kill");
         		 context.sendBroadcast(intent1);
     		 }
     				
     		    
         }  
     AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	 // In the off-hook state with the speaker flag set, the speakerphone is turned on one second
	 // later. The flag is then cleared, so the next off-hook broadcast does not switch it on
	 // again.
	 if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
   		  if (MainActivity.shouldTurnSpeakerOn) {
			  
			  handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					 am.setSpeakerphoneOn(true);
	                 MainActivity.shouldTurnSpeakerOn = false;					
				}
			}, 1000);
			  

	                
          }
	   } 
	   // disconnected
	   if(phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
		     // A speakerphone left on by the off-hook branch is switched off once the phone is
		     // back to idle.
		     if (am.isSpeakerphoneOn()) {
		            am.setSpeakerphoneOn(false);
		        }
	   }
    	 // Scheduled for every phone state that reaches this point, before the second-call check
    	 // below can return.
    	 new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				 SettingsUtil.checkAndStartVoiceActivation(context);
			}
		}, 1000);
    	
    	  
         
         // The state is recorded before returning, so the next broadcast compares against it.
         // Example: OFFHOOK then RINGING returns here, while IDLE then RINGING goes on to the
         // announcement.
         if((lastPhoneStateString!=null)&&(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)&&(lastPhoneStateString.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)))){
        	// a call rings while another call is active
        	 lastPhoneStateString = phoneState;
        	 
        	 return;
         }else{
        	 lastPhoneStateString = phoneState;
         }
         
         // Any ringing or off-hook state stops VoiceActivateService. The delayed check scheduled
         // above may start it again.
         if(!phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
        	 context.stopService(new Intent(context,VoiceActivateService.class));
         }
       
      
         // STATE IS RINGING
         if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
         
        	// an incoming call cancels SMS reading
            if(MainActivity.isReactingtoIncomingSMS){
        
                 MainActivity.stopTTS(mContext);
                 // The SMS response is ended and its flag cleared, so a call always takes over
                 // from message reading.
                 ReadSmsService.finnishedResponse(context);
                 MainActivity.isReactingtoIncomingSMS = false; 
            }

        	 if(SettingsUtil.getCallReadingPref(context)==SettingsUtil.ReadingPref.NEVER){
        		// settings say we should never read calls so ignore
        		 return;
        	 }
        	 // Under the DRIVING preference, reading goes on if driving mode is switched on, or if
        	 // the chosen detection (Bluetooth or GPS) reports driving. With detection set to NONE
        	 // and driving mode off, the method returns.
        	 if(SettingsUtil.getCallReadingPref(context)==SettingsUtil.ReadingPref.DRIVING){
        		 // settings say we should read incoming call only while driving
        		 // check if driving mode is on or not
        		 if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("driving_mode", false)){
        			 // driving modes is on, we can continue reading
        		 }else if(SettingsUtil.getDrivingPrefs(context)==SettingsUtil.DrivingPref.NONE){
        			 return;
        		 }else if(SettingsUtil.getDrivingPrefs(context)==SettingsUtil.DrivingPref.BLUETOOTH){
        			 // we listen to driving change according to bluetooth
        			 // check if we are connected to bluetooth or not
        			 if(ReceiverBlue.connectedDevices.size()!=0){
	        			 // we are connected, so can continue
        			 }else{
        				 return; 
        			 }
        		 }else{
    				 // detect driving from the last known GPS location

    		    	 LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    		    	 Location loc = null;
    				 // Without fine location permission, loc stays null, so the null branch below
    				 // shows a toast and the call is not read.
    				 if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)==android.content.pm.PackageManager.PERMISSION_GRANTED) {
    					 loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    				   }
    				 int MIN_SPEED = 5;// 5 m/s = 18 km/h
    				 int MAX_TIME = 4 * 60;// 4 minutes
    				 // The last fix must be at most MAX_TIME seconds old and at least MIN_SPEED
    				 // m/s. Example: a fix 300 s old returns (300 > 240), and a fresh fix at 4 m/s
    				 // returns (4 < 5).
    				 if(loc!=null){
    					 if(((System.currentTimeMillis()-loc.getTime()) / 1000 ) > MAX_TIME){
    						return; 
    					 }else if(loc.getSpeed() < MIN_SPEED){
    						return; 
    					 }else{
    						 // speed is large enough and last location is recent enough, so can continue
    					 }
    				 }else{
    					 // With no location fix, the user gets the call_while_driving toast and
    					 // the call is not read.
    					 handler.post(new Runnable() {

							@Override
							public void run() {
							  Toast.makeText(context, context.getString(R.string.call_while_driving), Toast.LENGTH_LONG).show();
							}
						});
    					 return;
    				 }
        		 }
        		 
        	  }
        	 
        	  
        	 // Any ringer mode other than normal (silent or vibrate) skips reading and shows a
        	 // toast.
        	 if(am.getRingerMode()!=AudioManager.RINGER_MODE_NORMAL){
        		 handler.post(new Runnable() {
					
					@Override
					public void run() {
					  Toast.makeText(context, context.getString(R.string.call_while_quite_mode), Toast.LENGTH_LONG).show();	
					}
				});
      		   
     		   return;
        	 }

        	 // A media volume below 3 also skips reading: volume 2 returns here, while volume 3
        	 // goes on.
        	 if(am.getStreamVolume(AudioManager.STREAM_MUSIC)< 3){
	        		 handler.post(new Runnable() {
						
						@Override
						public void run() {
						  Toast.makeText(context, context.getString(R.string.call_while_volume_low), Toast.LENGTH_LONG).show();
						}
					});
	      		   
	     		   return;
	        	 }
        	
        	
        	 Intent intent1 = new Intent();
        	 intent1.setAction("com.pzlapps.bipit.stopmusic");
    		 context.sendBroadcast(intent1);
        	
        	 
        	 // The announcement runs 100 ms later. It checks the call state again, so a call
        	 // answered or dropped within that delay is not announced.
        	 new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					isInitilCallState = true;
			       
			        TelephonyManager teleman = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			        // mContext is set here, before any speech starts, so the callbacks that later
			        // fire on this instance have a context.
			        mContext = context;


			        String phoneNumberString = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			       
			        // look up the contact name of the caller
			        // Define the Uri that contains the phone number 
			        // of the incoming call
			        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
			                Uri.encode(phoneNumberString));

			        // Define the columns to retrieve                   
			        String[] projection = new String[] {
			                ContactsContract.PhoneLookup.DISPLAY_NAME,
			              
			        };

			        // Query the filter URI
			        Cursor cursor = context.getContentResolver().query(lookupUri,
			                projection, null, null, null);

			        // Retrieve the name from the DISPLAY_NAME column
			        int column = 0;
			       
			        
			        String nameString  = null;
			        // Any failure in the lookup, such as no matching contact, leaves nameString
			        // null, and the number is spoken instead. The cursor is closed in every case.
			        try {

			           
				        cursor.moveToFirst();
				        
				        column = cursor.getColumnIndex( ContactsContract.PhoneLookup.DISPLAY_NAME );
				       
				        nameString = cursor.getString(column);
				     
				      
				        // in case I encounter weird contact name with enters I just remove any
				        // characters that are not letter and are not white spaces.
				        nameString = nameString.replace("\n", " ");
				        // Every character that is not a letter or whitespace becomes a space. For
				        // example, "Ab-2" becomes "Ab" followed by two spaces.
				        nameString = nameString.replaceAll("[^\\p{L}\\s]", " ");
				        
			        }catch(Exception e) {
			        	
			        }finally {
			            cursor.close();
			        }
			        // Stored on this instance for onCompletion and onSpeakDone, which put them
			        // into the MainActivity intent.
			        lastPhoneNumberString = phoneNumberString;
	                lastNameString = nameString;
	                
			        // The caller is announced only if the phone is still ringing. The SMS reading
			        // flags are cleared before speaking.
			        if (teleman.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
		        		 // still ringing, no one picked up yet
			        	 
		        		 MainActivity.isReactingtoIncomingSMS = false;
		      	    	 MainActivity.messagesShouldRead = false;
			        	
			        	 // The CALL and SMS_CALL answer preferences add the answer-or-cancel
			        	 // prompt to the spoken text. Other preferences speak only the prefix and
			        	 // the caller.
			        	 if(SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.CALL||SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.SMS_CALL){
						                 
				        	 // There are three speech paths. With googleTTS, the text, number and
				        	 // name go to CallTextToSpeechService as a foreground service. With
				        	 // nuance, textToSpeach is called with no listeners. Otherwise this
				        	 // receiver is passed as the completion and prepared listener, so
				        	 // onPrepared and onCompletion run.
				        	 if (MainActivity.googleTTS) {
				        		 // let service handle it
							    Intent i = new Intent(context, CallTextToSpeechService.class);
								// Unlike the other two paths, the googleTTS text always puts a
								// space after the prefix.
								i.putExtra("text", context.getString(R.string.call_from_voice_prefix) + " "+ (nameString!=null?nameString:phoneNumberString) + ", " + context.getString(R.string.say_answer_cancel_message));
								i.putExtra("phone", lastPhoneNumberString);
                                i.putExtra("name", lastNameString);

                                ContextCompat.startForegroundService(context,i);
							     
							}else if(MainActivity.nuance){
								// The space after the prefix is left out when the default language
								// is iw. Example: prefix P and name N give "PN, …" under iw and "P
								// N, …" otherwise.
								MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ") + (nameString!=null?nameString:phoneNumberString) + ", " + context.getString(R.string.say_answer_cancel_message), context, null, null, null);

							}else{
								  MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix)+(Locale.getDefault().getLanguage().equals("iw")?"":" ") + (nameString!=null?nameString:phoneNumberString) + ", " + context.getString(R.string.say_answer_cancel_message), context, IncomingCall.this, IncomingCall.this, null);
							}
							
			        	 }else{
						     if(MainActivity.googleTTS){
						    	 
							        Intent i = new Intent(context, CallTextToSpeechService.class);
									i.putExtra("text", context.getString(R.string.call_from_voice_prefix) + " "+ (nameString!=null?nameString:phoneNumberString));
									i.putExtra("phone", lastPhoneNumberString);
                                    i.putExtra("name", lastNameString);

                                    ContextCompat.startForegroundService(context,i);
								     
								        	
			        	 }else if(MainActivity.nuance){
			        		 
						     		   
										   MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix) +(Locale.getDefault().getLanguage().equals("iw")?"":" ")+ (nameString!=null?nameString:phoneNumberString), context, null, null, null);

									  
			        	 }else{
						  
								      
									        MainActivity.textToSpeach(context.getString(R.string.call_from_voice_prefix) +(Locale.getDefault().getLanguage().equals("iw")?"":" ")+ (nameString!=null?nameString:phoneNumberString), context, IncomingCall.this, IncomingCall.this, null);
						     	
						    
							    
			        	 }
					      
			        	 }
			        	 
			        }

				}
			},100);
        	    	
         }
    	
     
         
		
	}
	
   /**
    * Restores the stream MainActivity saved and releases the player. If still ringing, it either
    * opens MainActivity or restores the ringer; if not, it restores the ringer.
    */
   @Override
	public void onCompletion(MediaPlayer mediaPlayer) {
	  
	   AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
       // First restores the stream type and level that MainActivity saved; the ring stream is
       // handled separately below.
       amanager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0); 
	   if (((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_RINGING) {
		   amanager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
		   // On both exits the player is reset and released, so it cannot be used again after this
		   // callback.
		   mediaPlayer.reset();
		   mediaPlayer.release();
		   return;
	   }
	   
	  
        isInitilCallState = false;
        mediaPlayer.reset();
        mediaPlayer.release();
        // Opening MainActivity leaves the ring volume at its muted level; only the else branch
        // writes lastRingVolume back.
        if(SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.CALL||SettingsUtil.getAnswerPrefs(mContext)==SettingsUtil.AnswerPref.SMS_CALL){
           MainActivity.show_exit_ad=false;
           Intent i = new Intent();
      		
           i.setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity");
           Bundle bundle = new Bundle();
           bundle.putString("phone", lastPhoneNumberString);
           bundle.putString("contact", lastNameString);
           i.putExtra("isPhone", true);
           i.putExtra("firstCall", true);
      
           i.putExtras(bundle);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

            mContext.getApplicationContext().startActivity(i);
        }else{
           amanager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
        }
        
		
	}

	/**
	 * Saves the ring volume into lastRingVolume before muting, so onCompletion can restore it.
	 * Playback starts only after the ringer is muted.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		  
		  AudioManager amanager=(AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
	      lastRingVolume = amanager.getStreamVolume(AudioManager.STREAM_RING);
	      Log.d("incomingcall-onprepare",""+lastRingVolume);
	        // mute the ringer
	      amanager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);	
	      
	      mediaPlayer.start();
		
		
	}
}
