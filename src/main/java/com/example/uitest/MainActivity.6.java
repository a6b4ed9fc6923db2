package com.example.uitest;

import android.Manifest;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.util.Patterns;
import androidx.core.content.ContextCompat;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment, ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment, TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {
    static final Handler mHandler = new Handler();
    public static boolean isReactingtoIncomingSMS = false;
    /**
     * The text of the last message.
     */
    public static String lastMessageText = null;
    /**
     * Kept parallel with musicToPlayTrackNames: entry i there is the title of the path at entry i
     * here.
     */
    ArrayList<String> musicToPlay;
    ArrayList<String> musicToPlayTrackNames;
    /**
     * Removed in its own transaction just before each result or message fragment is added.
     */
    private LoadingFragment loadingFragment = new LoadingFragment();
    String videoID = null;
    String translationResult = null;

    private void sendSMS(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();

        // Broadcast to the SMS_SENT receiver once the message has been sent
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (phoneNumber != null) {
            // Strips every character except digits and dots, which also drops any leading "+"; "+1
            // (555) 010-9999" becomes "15550109999".
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
        }
        if (Patterns.PHONE.matcher(phoneNumber).matches()) {
            // Puts back the "+" lost above for numbers longer than 10 characters, so "15550109999"
            // (11) is sent as "+15550109999", while a 10-digit number is sent without one.
            if (phoneNumber.length() > 10 && phoneNumber.indexOf("+") == -1) {
                phoneNumber = "+" + phoneNumber;
            }
            // Append the WhatsApp add-on text when the last message is marked with "WAAP"
            if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                // Appended before the length check below, so the add-on counts toward the 70
                // characters that decide whether the message is split.
                message += " " + getResources().getString(R.string.whatsapp_bipit_addon);
            }
            // Messages longer than 70 characters are divided into parts, but only one sent intent
            // is passed, however many parts there are.
            if (message.length() > 70) {
                ArrayList<String> parts = smsManager.divideMessage(message);
                ArrayList<PendingIntent> sent = new ArrayList<PendingIntent>();
                sent.add(sentPendingIntent);
                smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sent, null);
            } else {
                smsManager.sendTextMessage(phoneNumber, null, message, sentPendingIntent, null);
            }
        } else {
            // Number not valid
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.no_possible_sms_to_whatsapp_group), null, true, false)).commit();
            // When handling an incoming SMS, the activity closes 3 seconds after the error message
            // is shown.
            if (isReactingtoIncomingSMS) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 3000);
            }
        }
    }

    private void playMusic(final ArrayList<String> musics) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        // Cleared at the start of every search, whatever its outcome.
        prefsEditor.putString("last_played", null);
        prefsEditor.commit();

        final String[] projection = new String[]{
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA
        };
        String[] playlistProj = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };
        musicToPlay = new ArrayList<String>();
        musicToPlayTrackNames = new ArrayList<String>();
        Cursor c;
        if (musics.get(0).equals(getString(R.string.play_all_music))) {
            c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
            while (c.moveToNext()) {
                String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                musicToPlay.add(path);
                musicToPlayTrackNames.add(title);
            }
            c.close();
            // With no music in the library this falls through, and the play-all label is then used
            // as a search term below.
            if (musicToPlay.size() > 0) {
                Random random = new Random();
                // Each pass removes a random entry from the whole list and reinserts it at index
                // i. Both lists use the same r and i, so the path and title at any index stay
                // paired.
                for (int i = 0; i < musicToPlay.size(); i++) {
                    int r = random.nextInt(musicToPlay.size());
                    String tmpPath = musicToPlay.remove(r);
                    String tmpTitle = musicToPlayTrackNames.remove(r);
                    musicToPlay.add(i, tmpPath);
                    musicToPlayTrackNames.add(i, tmpTitle);
                }
                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(musicToPlay, musicToPlayTrackNames, getString(R.string.play_all_music), null, null, false, false)).commit();
                return;
            }
        }
        // On Android 10 and older without storage permission, this shows a dialog but does not
        // return, so the network lookup after the else still runs.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            showMissingPermissionDialog(this, getString(R.string.search_media_action));
        } else {
            // Terms are tried in order and the first term giving any match wins. For each term,
            // playlists are checked before single tracks.
            for (String s : musics) {
                s = s.trim().toLowerCase(Locale.ENGLISH);
                Cursor playLists = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProj, null, null, null);
                if (playLists != null) {
                    while (playLists.moveToNext()) {
                        String playListName = playLists.getString(playLists.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        // A playlist whose name contains the term but has no members does not end
                        // the search; the next playlist is tried.
                        if (playListName.toLowerCase(Locale.ENGLISH).contains(s)) {
                            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playLists.getLong(playLists.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                            Cursor cur = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, null, null, null);
                            while (cur.moveToNext()) {
                                int pathIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                                int titleIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                                String path = cur.getString(pathIndex);
                                String title = cur.getString(titleIndex);
                                musicToPlay.add(path);
                                // Titles from playlists keep their original case, while the
                                // library branches store them lowercased.
                                musicToPlayTrackNames.add(title);
                            }
                            cur.close();
                            if (musicToPlay.size() > 0) {
                                playLists.close();
                                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(musicToPlay, musicToPlayTrackNames, playListName, null, null, false, false)).commit();
                                return;
                            }
                        }
                    }
                }
                playLists.close();
                c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                while (c.moveToNext()) {
                    String artist, album;
                    String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                    String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                    artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);
                    // A track matches if the term is a substring of its title, album, artist or
                    // file path, all compared in lowercase.
                    if (title.contains(s) || album.contains(s) || artist.contains(s) || path.toLowerCase(Locale.ENGLISH).contains(s)) {
                        musicToPlay.add(path);
                        musicToPlayTrackNames.add(title);
                    }
                }
                c.close();
                if (musicToPlay.size() > 0) {
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(musicToPlay, musicToPlayTrackNames, s, null, null, false, false)).commit();
                    return;
                }
            }
        }
        // Bound to the calling thread's looper, so the runnables posted from the background thread
        // below make their fragment transactions on that thread.
        final Handler handler = new Handler();
        Thread apiRequest = new Thread() {
            public void run() {
                JSONObject jTransObj;
                URL transUrl = null;
                String translatedTitle1 = null;
                // Only the first term is translated, from the device language code (no region)
                // into English.
                String urlString = "https://www.googleapis.com/language/translate/v2?key=" + "YOUR_API_KEY" + "&q=" + Uri.encode(musics.get(0).trim()) + "&source=" + Locale.getDefault().getLanguage() + "&target=en";
                try {
                    transUrl = new URL(urlString);
                    HttpURLConnection con = (HttpURLConnection) transUrl.openConnection();
                    con.connect();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String jsonTrans = sb.toString();
                    JSONObject jObj = new JSONObject(jsonTrans);
                    JSONObject jObjData = jObj.getJSONObject("data");
                    JSONArray jArrayTrans = jObjData.getJSONArray("translations");
                    jTransObj = jArrayTrans.getJSONObject(0);
                    translatedTitle1 = jTransObj.getString("translatedText");

                    // Kept in a field; the posted runnables and the YouTube retry read it from
                    // there.
                    translationResult = translatedTitle1;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                    // Without a translation the library is not scanned again, and the YouTube
                    // search follows.
                    while ((translationResult != null) && c.moveToNext()) {
                        String artist, album;
                        String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                        String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                        album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                        artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);
                        if (title.contains(translationResult) || album.contains(translationResult) || artist.contains(translationResult) || path.toLowerCase(Locale.ENGLISH).contains(translationResult)) {
                            musicToPlay.add(path);
                            musicToPlayTrackNames.add(title);
                        }
                    }
                    c.close();
                }
                // Nothing matched locally when the list is still empty; only then is YouTube
                // searched.
                if (musicToPlay.size() > 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(musicToPlay, musicToPlayTrackNames, translationResult, null, null, false, false)).commit();
                        }
                    });
                    return;
                } else {
                    // Searches YouTube with the untranslated first term and uses the videoId of
                    // the first item.
                    String urlString2 = "https://www.googleapis.com/youtube/v3/search?part=id&q=" + Uri.encode(musics.get(0)) + "&key=" + "YOUR_API_KEY" + "&type=video";
                    URL url = null;
                    String result;
                    JSONObject jObj = null;
                    try {
                        url = new URL(urlString2);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.connect();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                        StringBuilder sb = new StringBuilder();
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line + "\n");
                        }
                        result = sb.toString();
                        jObj = new JSONObject(result);
                        JSONArray jArray = jObj.getJSONArray("items");
                        JSONObject jData = jArray.getJSONObject(0);
                        JSONObject jVideoId = jData.getJSONObject("id");
                        // Only a missing videoId in the first item reaches the retry below; errors
                        // in fetching the response or reading its items go to the outer catches,
                        // which only log.
                        try {
                            videoID = jVideoId.getString("videoId");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(null, null, musics.get(0), null, videoID, true, false)).commit();
                                }
                            });
                            return;
                        } catch (JSONException e) {
                            // Second attempt, using the translated term instead of the original
                            // one.
                            String urlString3 = "https://www.googleapis.com/youtube/v3/search?part=id&q=" + Uri.encode(translationResult) + "&key=" + "YOUR_API_KEY" + "&type=video";
                            try {
                                url = new URL(urlString3);
                                con = (HttpURLConnection) url.openConnection();
                                con.connect();
                                // Cleared so that a failed retry leaves no id from the first
                                // search.
                                videoID = null;
                                reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"), 8);
                                sb = new StringBuilder();
                                line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line + "\n");
                                }
                                result = sb.toString();
                                jObj = new JSONObject(result);
                                jArray = jObj.getJSONArray("items");
                                jData = jArray.getJSONObject(0);
                                jVideoId = jData.getJSONObject("id");
                                videoID = jVideoId.getString("videoId");
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(null, null, translationResult, null, videoID, true, false)).commit();
                                    }
                                });
                                return;
                            } catch (Exception e1) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.no_music_math_found), null, true, false)).commit();
                                    }
                                });
                                return;
                            }
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        apiRequest.start();
    }

    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on how many running services are listed. Services are
        // matched by fully qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
