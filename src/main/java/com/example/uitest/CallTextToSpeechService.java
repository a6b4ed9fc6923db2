package com.example.uitest;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.pzlapps.bipit.R;

/**
 * Foreground service that reads the given text aloud through TTS while
 * the phone is ringing.
 *
 */

public class CallTextToSpeechService extends Service {

    public static MediaPlayer player;

    private String lastNameString;
    private String lastPhoneNumberString;
    /**
     * Saved when speech starts and written back unless the answer screen is opened.
     */
    int lastRingVolume;

    /**
     * Runs when the tts engine starts speaking.
     */
    OnGoogleTtsStart onGoogleTtsStart = new OnGoogleTtsStart() {
        @Override
        public void onStart() {
            //MuteRinger
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            //Set the ring volume to 0 while the message is being spoken
            lastRingVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            // Flags of 0 mean the volume change shows no volume UI and plays no sound.
            audioManager.setStreamVolume(AudioManager.STREAM_RING,0, 0);
        }
    };

    /**
     * Runs after Google TTS ends reading out the message.
     */
    OnGoogleTtsFinished onGoogleTtsFinished = new OnGoogleTtsFinished() {

        /**
         * Open the answer screen if answering by call is enabled,
         * otherwise restore the ring volume.
         */
        @Override
        public void onSpeakDone() {
            // If the phone is no longer ringing there is nothing to answer
            TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            // Checked after speaking, because the call may have been answered or ended while the
            // text was read.
            if(telephony.getCallState() != TelephonyManager.CALL_STATE_RINGING){
                ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
                stopSelf();
                return;
            }

            // On this path the ring volume is not written back here.
            if((SettingsUtil.getAnswerPrefs(CallTextToSpeechService.this) == SettingsUtil.AnswerPref.CALL || SettingsUtil.getAnswerPrefs(CallTextToSpeechService.this) ==SettingsUtil.AnswerPref.SMS_CALL)){
                MainActivity.show_exit_ad = false;
                Intent newIntent = new Intent();
                // The component is named by package and class name, and the package differs from
                // this class's Java package.
                newIntent.setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity");
                Bundle bundle = new Bundle();
                bundle.putString("phone", lastPhoneNumberString);
                bundle.putString("contact", lastNameString);
                newIntent.putExtra("isPhone", true);
                newIntent.putExtra("firstCall", true);
                newIntent.putExtras(bundle);
                // NEW_TASK is needed to start an activity from a service. SINGLE_TOP with
                // CLEAR_TOP reuses a running MainActivity instead of stacking a new one.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            }
            else{
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                //Restore ring volume to previous state when reading is finished
                audioManager.setStreamVolume(AudioManager.STREAM_RING, lastRingVolume, 0);
            }

            stopSelf();
        }
    };

    public void onDestroy() {
        // Runs on every stop, whichever callback or caller triggered it.
        MainActivity.stopTTS(this);
        super.onDestroy();
    }

    /**
     * Run in the foreground with a notification while the message is read.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, "bipit_channel_id_low");
        builder.setContentTitle(getString(R.string.read_service_notif_title))
                .setContentText(getString(R.string.read_service_notif_text))
                .setSmallIcon(R.drawable.prefs_normal_mode);
        Notification notification = builder.build();
        // Notification id 196 is also used by DrivingNotifTtsService.
        startForeground(196, notification);
    }

    /**
     * Read out the given text through Google TTS.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Name and phone are only passed on to the answer screen, and each is null if the extra is
        // absent.
        String response = intent.getStringExtra("text");
        lastNameString = intent.getStringExtra("name");
        lastPhoneNumberString = intent.getStringExtra("phone");

        // The start callback mutes the ringer, and the finish callback ends this service.
        MainActivity.textToSpeach(response, this, onGoogleTtsFinished, onGoogleTtsStart, null);

        // Not restarted after its process is killed: the text and the ringing call are gone.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
