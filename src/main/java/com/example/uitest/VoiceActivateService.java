/*
 * Runs as a sticky foreground service that listens through the microphone for the quick-launch
 * phrase using PocketSphinx keyword spotting, and opens MainActivity when it hears it. onCreate
 * registers ReceiverBlue for Bluetooth state changes, copies the speech model assets to storage,
 * builds the recognizer and starts listening. onStartCommand then posts the ongoing notification a
 * foreground service needs. A detection arrives in onPartialResult, which stops listening and
 * schedules the relaunch on the handler; onDestroy cancels pending relaunches, shuts down the
 * recognizer and unregisters the receiver.
 */
package com.example.uitest;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pzlapps.bipit.R;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;

public class VoiceActivateService extends Service implements RecognitionListener {

    /**
     * Name under which setupRecognizer registers the keyphrase search and onCreate starts it, so
     * the two must match.
     */
    public static final String KWS_SEARCH = "wakeup";
    ReceiverBlue receiverBlue;
    private SpeechRecognizer recognizer;
    @Override
    public void onCreate() {
        super.onCreate();

        // Stays registered for the service's lifetime and is unregistered in onDestroy.
        receiverBlue = new ReceiverBlue();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(receiverBlue, filter);
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            try {
                // syncAssets copies the bundled model files to app storage so the recognizer can
                // open them by file path. Failures here or in setupRecognizer are caught, and
                // listening is attempted anyway.
                Assets assets = new Assets(VoiceActivateService.this);
                File assetDir = assets.syncAssets();
                setupRecognizer(assetDir);
            } catch (Throwable e) {
                Log.d("", "");
            }
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Listening starts only when no activity of the app is in front and no call is active;
            // otherwise nothing here starts it.
            if(!MyApplication.isActivityFront() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                try {
                    recognizer.startListening(KWS_SEARCH);
                } catch (Throwable e) {
                    Log.i("hgh", "ghg");
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The notification text names the phrase to say, or reports the missing microphone
        // permission. On Android 8 and later the channel bipit_channel_id_low must exist for the
        // notification to show.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bipit_channel_id_low");
        String normalText = "";
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
            normalText = getString(R.string.voice_activation_by_saying) + " " + SettingsUtil.getQuickLaunchPhrase(this);
        }
        else{
            normalText = getString(R.string.no_permission_notification_txt);
        }
        builder.setContentTitle(getString(R.string.voice_activation_notification_headline))
                .setContentText(normalText)
                .setContentIntent(pendingIntent).setSmallIcon(R.drawable.prefs_normal_mode);
        Notification notification = builder.build();
        // Make this service run in the foreground, supplying the ongoing
        // notification to be shown to the user while in this state.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        try {
            // From Android 14, startForeground for a microphone service must pass the microphone
            // type; earlier versions use the two-argument form. Any exception is swallowed and the
            // service keeps running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1234, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            }
            else{
                startForeground(1234, notification);
            }
        }
        catch (Exception ex){

        }
        // START_STICKY asks the system to recreate the service after killing it, which runs
        // onCreate and the listening setup again.
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void setupRecognizer(File assetsDir) {

        File modelsDir = new File(assetsDir, "models");
        try {
            // If building the recognizer throws IOException, recognizer stays null, the
            // addListener call below fails, and the failure ends in the catch in onCreate.
            recognizer = SpeechRecognizerSetup.defaultSetup()
                    .setAcousticModel(new File(modelsDir, "hmm/en-us-semi"))
                    .setDictionary(new File(modelsDir, "dict/cmu07a.dic"))
                    .setKeywordThreshold(1e-30f)
                    .getRecognizer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recognizer.addListener(this);
        // The stored phrase is lower-cased, trimmed and has "bip" replaced by "beep", so the
        // default "execute bip it" is searched as "execute beep it".
        String passphrase = SettingsUtil.getQuickLaunchPhrase(this).toLowerCase().trim().replace("bip","beep");
        recognizer.addKeyphraseSearch(KWS_SEARCH, passphrase);
    }

    @Override
    public void onBeginningOfSpeech() {
    }

    @Override
    public void onEndOfSpeech() {
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        // Keyword spotting reports a detection as a partial result, so the phrase is handled here
        // rather than in onResult. Detections during a call are ignored.
        if (hypothesis == null)
            return;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
            return;
        if(recognizer != null)
            recognizer.stop();

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        MainActivity.show_exit_ad = false;
        // With the screen off and the app's activity visible, a kill broadcast goes out first and
        // the relaunch waits 1500 ms instead of 1000 ms. MainActivity is then started in a new
        // task with the quickLaunck extra.
        if(!isScreenOn && MyApplication.isActivityVisible()){
            Intent killIntent = new Intent();
            killIntent.setAction("com.pzlapps.bipit.kill");
            sendBroadcast(killIntent);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClassName("com.pzlapps.bipit","com.example.uitest.MainActivity");
                    intent.putExtra("quickLaunck",true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            },1500);

        }
        else{
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClassName("com.pzlapps.bipit","com.example.uitest.MainActivity");
                    intent.putExtra("quickLaunck",true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            },1000);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the service, which is the main thread, so
     * the relaunch runnables run there.
     */
    final Handler handler = new Handler();

    @Override
    public void onResult(Hypothesis hypothesis) {
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onTimeout() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing callbacks first keeps a scheduled relaunch from firing after the service is
        // gone.
        handler.removeCallbacksAndMessages(null);
        if(recognizer != null) {
            recognizer.stop();
            recognizer.shutdown();
        }
        if(receiverBlue != null)
            unregisterReceiver(receiverBlue);



    }
}
