package com.example.uitest;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pzlapps.bipit.R;

/**
 * Read the notifications in Driving mode. With the "completion" flag the text is read
 * first and then the "extra" text. Otherwise only the text is read, then the service
 * stops itself.
 */
public class DrivingNotifTtsService extends Service {

    /**
     * Kept until the first reading ends, and overwritten by each start that sets the completion
     * flag.
     */
    String extraText = null;

    /**
     * Stop the call reading service and the current service.
     */
    OnGoogleTtsFinished onGoogleTtsFinishedReg = new OnGoogleTtsFinished() {
        @Override
        public void onSpeakDone() {
            // Also ends CallTextToSpeechService, if it is running, when this reading ends.
            stopService(new Intent(DrivingNotifTtsService.this,CallTextToSpeechService.class));
            stopSelf();
        }
    };

    /**
     * Read the extra text; the service stops when it has been read.
     */
    OnGoogleTtsFinished onGoogleTtsFinishedExtra = new OnGoogleTtsFinished() {
        @Override
        public void onSpeakDone() {
            MainActivity.textToSpeach(extraText, DrivingNotifTtsService.this, onGoogleTtsFinishedReg, null, null);
        }
    };

    public void onDestroy() {
        MainActivity.stopTTS(this);
        super.onDestroy();
    }

    /**
     * Run in the foreground with a notification while the text is read.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        NotificationCompat.Builder builder =  new NotificationCompat.Builder(this, "bipit_channel_id_low");
        builder.setContentTitle(getString(R.string.read_service_notif_title))
                .setContentText(getString(R.string.read_service_notif_text))
                .setSmallIcon(R.drawable.prefs_normal_mode);
        // From API 34 the foreground service type must be passed when entering the foreground.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
            startForeground(196, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }
        else{
            startForeground(196, builder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service after its process was killed,
        // and then nothing is read.
        if (intent != null){
            String response = intent.getStringExtra("text");
            if(intent.getBooleanExtra("completion", false)){
                extraText = intent.getStringExtra("extra");
                MainActivity.textToSpeach(response, this, onGoogleTtsFinishedExtra, null, null);
            }
            else{
                MainActivity.textToSpeach(response, this, onGoogleTtsFinishedReg, null, null);
            }

            //stop the service after 5 seconds regardless of the tts result
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The no-argument Handler binds to the main looper, because onStartCommand
                    // runs on the main thread.
                    stopSelf();
                }
            }, 5000);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
