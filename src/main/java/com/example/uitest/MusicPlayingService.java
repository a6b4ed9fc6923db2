/*
 * Plays a list of data sources one after another in a foreground service. When an intent carries
 * START_PLAY, onStartCommand stores the list, posts the notification and calls play with the
 * requested index. play builds a new MediaPlayer and prepares it asynchronously; onPrepared starts
 * playback, and onCompletion moves to the next index. A bad index, a data source that fails, or a
 * player error goes to endOfMusic, which broadcasts removemusic inside the app's package and stops
 * the service. A stopmusic broadcast also stops the service, and onDestroy unregisters that
 * receiver and releases the player.
 */
package com.example.uitest;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.pzlapps.bipit.R;

import java.util.ArrayList;

/**
 * Plays a list of songs (file paths, or a stream URL) in the background, one after another, from
 * the "track" extra. The default preference "track" is kept at the playing index + 1, as
 * MainActivity and MusicFragment read it.
 */
public class MusicPlayingService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public static final String START_PLAY = "start_play";
    public static final String MUSIC_TO_PLAY = "music_to_play";
    public static final String MUSIC_TITLE = "music_title";

    private MediaPlayer player;
    private ArrayList<String> musicToPlay;
    private int track;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
     * service.
     */
    private final BroadcastReceiver stopMusicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("com.pzlapps.bipit.stopmusic");
        // From TIRAMISU the receiver is registered through ApiHelpers with RECEIVER_NOT_EXPORTED,
        // so broadcasts from other apps cannot stop playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ApiHelpers.registerReceiver(this, stopMusicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopMusicReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without START_PLAY, leaves the current list and player untouched.
        // START_NOT_STICKY means the system does not restart the service after killing it.
        if (intent != null && intent.getBooleanExtra(START_PLAY, false)) {
            musicToPlay = intent.getStringArrayListExtra(MUSIC_TO_PLAY);
            Notification notification = new NotificationCompat.Builder(this, "bipit_channel_id_low")
                    .setContentTitle(intent.getStringExtra(MUSIC_TITLE))
                    .setContentText(getString(R.string.playing))
                    .setSmallIcon(R.drawable.prefs_normal_mode).build();
            // From Q the foreground start also declares the media-playback type. Both branches use
            // notification id 197.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ApiHelpers.startForeground(this, 197, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(197, notification);
            }
            // If the "track" extra is missing, playback starts from index 0.
            play(intent.getIntExtra("track", 0));
        }
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists at a time, even
        // when play ends early.
        releasePlayer();
        // With a 3-item list, an index of 3 or -1, or no list at all, ends playback and does not
        // throw.
        if (musicToPlay == null || index < 0 || index >= musicToPlay.size()) {
            endOfMusic();
            return;
        }
        track = index;
        // The stored value is one above the index. Playing index 0 stores 1.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("track", index + 1).apply();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            player.setDataSource(musicToPlay.get(index));
            // prepareAsync returns at once and onPrepared starts the song later. An exception from
            // setDataSource, such as an unreadable path, ends the whole list rather than skipping
            // to the next song.
            player.prepareAsync();
        } catch (Exception e) {
            endOfMusic();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With 3 songs, finishing track 1 plays track 2, and finishing track 2 ends the list.
        if (track + 1 < musicToPlay.size()) {
            play(track + 1);
            // The broadcast goes out after play has already saved the new "track" value, so
            // receivers read the new song's number.
            sendBroadcast(new Intent("com.pzlapps.bipit.updatemusic").setPackage(getPackageName()));
        } else {
            endOfMusic();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        endOfMusic();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance to the next song.
        return true;
    }

    private void endOfMusic() {
        sendBroadcast(new Intent("com.pzlapps.bipit.action.removemusic").setPackage(getPackageName()));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        // Matches the registration in onCreate. The player is released after it.
        unregisterReceiver(stopMusicReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
