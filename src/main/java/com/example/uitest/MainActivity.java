/*
 * Runs a voice-command screen. A tap on the record button, or a launch intent, starts
 * SpeechRecognizer, and the listener passes the results to processResults. processResults matches
 * the first word of each transcription against command word lists and hands off to contact
 * matching (call and findContact), navigation, search, music, translation, alarms (parseWakeup) or
 * calendar reminders (parseReminder). Each outcome is shown by adding a fragment to root_layout,
 * usually after removing the shared loadingFragment, and is often spoken through the static
 * textToSpeach. Many fields carry state between these steps (currentState, isRecordingMessage,
 * smsRecipient, bestResults and the static incoming SMS and call flags), so a reply must set them
 * before record() runs. Contacts load on a background thread that findContact joins, and a counter
 * of closing actions decides when showAd shows an interstitial.
 */
package com.example.uitest;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;
import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.CallInProgressFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.InfoFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.NewsFragment;
import com.example.uitest.fragments.PhoneSelectionFragment;
import com.example.uitest.fragments.PrivacyFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.SmsFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.pzlapps.bipit.R;
import com.sbstrm.appirater.Appirater;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the fragments it adds, so each fragment reports its button
 * presses back to this activity. As a MediaPlayer.OnCompletionListener it also restarts recording
 * once one of its own players finishes.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
        ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment,
        SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment,
        TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment,
        SearchFragment.OnSearchFragment {

    /**
     * answerCall raises shouldTurnSpeakerOn after answering when
     * SettingsUtil.should_turn_speaker_on allows it. Nothing in this class ever clears that flag.
     */
    public static boolean shouldTurnSpeakerOff = false;
    public static boolean shouldTurnSpeakerOn = false;

    public static final boolean voiceActovationEnabled = true;
    public static final boolean favourites = true;
    public static final boolean phonesFavouries = true;
    /**
     * Selects the speech path. textToSpeach and stopTTS drive the TextToSpeech engine only while
     * this is true, and callers pick an OnGoogleTtsFinished or a MediaPlayer listener by this flag
     * together with the locale.
     */
    public static boolean googleTTS = true;
    /**
     * The single shared engine. textToSpeach shuts down the previous engine and builds a new one
     * for every utterance, and sets this to null after a failed init.
     */
    private static TextToSpeech tts = null;
    /**
     * While false, a dictated reply is handed to WhatsApp or to the SMS app instead of being shown
     * in SmsFragment.
     */
    private static boolean sms_allowed =false;
    /**
     * Set while an incoming message is being read out. Together with isReactingtoIncomingSMS it
     * makes processResults treat free dictation as an unrecognized command and ask the user again.
     */
    public static boolean messagesShouldRead = false;
    /**
     * The text of the last message.
     */
    public static String lastMessageText = null;
    /**
     * onCreate resets this to false. While it is false, the platform SpeechRecognizer is cancelled
     * or destroyed on pause, resume and destroy, and replaceMarksinString turns spoken punctuation
     * into marks.
     */
    public static boolean nuanceRecognition = false;
    /**
     * True while a recorded reply belongs to an incoming call. It enables the answer and cancel
     * commands in processResults.
     */
    public static boolean isAnsweringCall = false;

    public static boolean perfectMatchFound = false;
    // Idle time after which the activity closes itself
    public final static int NO_ACTION_CLOSING_TIME = 120000;
    /**
     * Holds only the pending auto-close runnable, so removeCallbacksAndMessages(null) on this
     * handler cancels that countdown and nothing else.
     */
    private Handler closingHandler = new Handler();
    /**
     * Negative codes that findContact and call use in place of a contact index, so any value of 0
     * or more is an index into allContacts. The codes must stay negative and distinct.
     */
    private static final int PERFECT_MATCH_FOUND = -1;
    private static final int TOO_MANY_CONTACTS_FOUND = -3;
    private static final int NOT_SINGLE_MATCH_FOUND = -5;
    private static final int PARTIAL_MATCH_FOUND = -2;
    private static final int FEW_CHARACHTERS_MATCH_FOUND = -4;
    private static final int NO_SINGLE_RESULT = -6;
    /**
     * When true, a recognizer error or an unrecognized reply prompts the user and records again
     * instead of showing an error. onResults and onPause clear it.
     */
    private boolean shouldRecordAgain = false;
    /**
     * Filled by the getContacts worker thread, mobile numbers first. findContact joins that thread
     * before reading the list. Indexes into it identify contacts in bestResults, exactResults,
     * partExactResults and displayingPersonIndex.
     */
    private ArrayList<Person> allContacts = new ArrayList<>();//all the user's contacts
    /**
     * While false, record() stops and releases mp before listening. While true and googleTTS is
     * off, stopTTS stops and releases ttsMediaPlayer.
     */
    public static boolean nuance;
    /**
     * Indexes into allContacts that may also fit the spoken name. findContact rebuilds the list,
     * and call() reorders it and removes the contact it shows.
     */
    private ArrayList<Integer> bestResults;
    /**
     * Tells processResults what a recorded message is for, and tells CallFragment and the
     * selection list what to offer. call(), the search branch and the alarm and reminder parsers
     * set it.
     */
    public State currentState;
    public String lastIncomingMessage;
    public String lastContactName; // holds the name of who received the sms and who received the call
    public String smsRecipient; // phone number of the message recipient
    /**
     * Counts the "say again" prompts for one reply. At 3 the activity finishes instead of
     * prompting again. recordMessage and the incoming call and message paths reset it to 0.
     */
    public static int messageCommandReapeatCounter=0;

    /**
     * Mirrors the "driving_mode" preference. onCreate reads it, the menu item flips it, and
     * onPrepareOptionsMenu shows it as the icon.
     */
    private boolean manual_driving_mode = false;
    /**
     * onCompletion restores the stream named by oldStreamType to this volume once a player that
     * uses this activity as its listener finishes.
     */
    public static int oldVolumeLevel;
    public static int oldStreamType;
    /**
     * Static, so it outlives this instance. True while the activity is answering an incoming
     * message. Every path that clears it also clears messagesShouldRead and calls
     * ReadSmsService.finnishedResponse to end that response.
     */
    public static boolean isReactingtoIncomingSMS;

    //for loading fragment
    private LoadingFragment loadingFragment = new LoadingFragment();

    /**
     * When set, onResume reloads contacts. The loader thread clears it once the list is complete.
     */
    private boolean conatctsNeedsUpdate = false;

    private String lastRecordedMessage = null;

    /**
     * Static handler for the delayed end of an SMS response that onPause posts. onPostResume
     * clears it, so returning quickly keeps the response alive.
     */
    public static Handler finishResponseHandel = new Handler();
    Handler recordHandler= new Handler();

    private HashMap<Integer, Integer> exactResults;//Contacts that their names matches word in sentence exactly
    private HashMap<Integer, Integer> partExactResults;//Contacts that their names matches word in sentence at least in one word
    private static final String TAG = "MyStt3Activity";
    /**
     * sendSMS posts to it the delayed finish that follows an invalid number.
     */
    static final Handler mHandler = new Handler();

    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Set to false before the activity closes on the kill broadcast or on a spoken cancel command.
     */
    public static boolean show_exit_ad = false;
    public static boolean showAd = true;
    /**
     * Counts closing actions since the last interstitial. Most callbacks add 1 and a sent SMS adds
     * 2. showAd shows an ad only when the count is above 1 and then resets it, as onCreate and
     * onStop also do. Example: closing a search makes it 1, and closing a navigation screen makes
     * it 2 and shows the ad.
     */
    public static int numOfAdDisplayAcions = 0;
    /**
     * Set just before the activity covers itself with an interstitial or the alarm app. The next
     * onPause then skips starting the floating widget and voice activation, and clears this flag a
     * second later.
     */
    public static boolean manulayCancelVoiceCommadActivation = false;
    /**
     * Plays the bundled clips that textToSpeach uses for fixed Hebrew texts. stopTTS releases it.
     */
    public static MediaPlayer ttsMediaPlayer;
    /**
     * The loaded ad ready to show, or null. The load callbacks set it, and showAd's dismissal and
     * failure callbacks clear it only while it still holds the ad that was shown.
     */
    InterstitialAd mInterstitialAd;



    /**
     * What the current voice flow is doing. It decides how processResults uses a recorded message
     * and is passed to the contact fragments.
     */
    public enum State {STATE_CALL, STATE_NAV,  STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP }

    /**
     * Cancels the pending auto-close. When toDelay is true it starts a new countdown that shows a
     * toast and finishes after NO_ACTION_CLOSING_TIME. The root layout calls it with true on every
     * touch, so the activity closes only after two untouched minutes. onPause clears the countdown
     * without restarting it.
     */
    public void removeClosingHandler(boolean toDelay) {
        closingHandler.removeCallbacksAndMessages(null);
        if (toDelay) {
            closingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.auto_close_notif, Toast.LENGTH_LONG).show();
                    finish();
                }
            }, NO_ACTION_CLOSING_TIME);
        }
    }





    /**
     * While true, every record() call marks "whats_new_new" as seen.
     */
    boolean shouldShowWhatsNew = true;

    int currentTrack = 0;
    /**
     * Set by the playMusic worker thread before it posts the UI runnable that reads it.
     */
    String videoID = null;
    /**
     * Shared result of the translation requests in playMusic and parseWakeup. Each request sets it
     * to null first, so a failed request leaves it null and the second song search is skipped.
     */
    String translationResult = null;
    /**
     * Path of the song the alarm should ring with, or null. parseWakeup resets it and the name
     * prefix below on every call, and appends the title of the song it finds to the name.
     */
    String musicToPlayWithWakeupUri = null;
    String musicToPlayWithWakeupName = " לשיר ";
    /**
     * English form of the spoken recipient, set by the translation thread. processResults adds it
     * as one more candidate and then clears it.
     */
    String translationContact = null;
    /**
     * Repeat choice of a reminder. scheduleReminder turns every value except NONE into an RRULE
     * frequency, and parseReminder uses it to move past dates forward.
     */
    public enum Repeat {NONE, EVERY_DAY, EVERY_WEEK, EVERY_MONTH, EVERY_YEAR}



    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the menu. Driving mode and info return true at once. Settings opens PrefActivity
     * with request code 0. The turn-off item saves "manual_shut_down", shows a message, schedules
     * finish for five seconds later and then passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Handler handler = new Handler();
        switch (id){

            case R.id.action_driving_mode:

                    // Flips and saves driving mode. supportInvalidateOptionsMenu then makes
                    // onPrepareOptionsMenu swap the icon.
                    manual_driving_mode = !manual_driving_mode;
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putBoolean("driving_mode", manual_driving_mode);
                e.commit();
                supportInvalidateOptionsMenu();

                String messageTemp = manual_driving_mode ? getString(R.string.driving_mode_activated_manualy) :
                        getString(R.string.driving_mode_deactivated_manualy);
                // Entering driving mode speaks the notice when the auto-notification setting is
                // on. It also starts FloatingViewService when the floating widget is set to
                // driving mode and overlays are allowed.
                if (manual_driving_mode) {
                    if(SettingsUtil.getAutoDrivingNotif(this)){
                        if (MainActivity.nuance) {
                            textToSpeach(getString(R.string.bipit_in_driving_mode), this.getApplication().getApplicationContext(), null, null, null);
                        } else {
                            textToSpeach(getString(R.string.bipit_in_driving_mode), this, null, null, null);
                        }
                    }
            if(SettingsUtil.getFloatingWidgetPrefs(this) == SettingsUtil.ReadingPref.DRIVING &&
                    Settings.canDrawOverlays(this))
            {
                startService(new Intent(this,FloatingViewService.class));
            }
                }
                else {
                    // Leaving driving mode stops the floating widget, speaks the exit notice and
                    // then the user's custom notice. The listener type follows the speech path
                    // that textToSpeach will call back on.
                    stopService(new Intent(this, FloatingViewService.class));
                    final String customNotif = SettingsUtil.getCustomDrivingNotif(this);
                    if(SettingsUtil.getAutoDrivingNotif(this)){
                        // The Google path calls back through OnGoogleTtsFinished and the
                        // MediaPlayer path through OnCompletionListener. The nuance branch passes
                        // no listener, so the custom notice is not chained after the exit notice
                        // there.
                        if (MainActivity.googleTTS) {
                            textToSpeach(getString(R.string.bipit_out_driving_mode), this.getApplication().getApplicationContext(), new OnGoogleTtsFinished() {
                                @Override
                                public void onSpeakDone() {
                                    if(customNotif!=null){
                                        textToSpeach(customNotif, getApplication().getApplicationContext(), null, null, null);
                                    }
                                }
                            }, null, null);
                        }else if(MainActivity.nuance){
                            textToSpeach(getString(R.string.bipit_out_driving_mode), getApplication().getApplicationContext(), null, null, null);
                        }else {
                            textToSpeach(getString(R.string.bipit_out_driving_mode), this, new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mediaPlayer.reset();
                                    mediaPlayer.release();
                                    if(customNotif!=null){
                                        textToSpeach(customNotif, getApplication().getApplicationContext(), null, null, null);
                                    }
                                }
                            }, null, null);

                        }
                    }else{
                        // With the auto notice turned off, only the custom notice is spoken, if
                        // one is set.
                        if(customNotif!=null){
                            textToSpeach(customNotif, getApplication().getApplicationContext(), null, null, null);
                        }
                    }
        }

                    // Shows the on or off confirmation on top of root_layout whether or not
                    // anything was spoken.
                    MessageFragment messageFragment = MessageFragment.newInstance(messageTemp, "", true, false);
                    this.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
                    return true;
            case R.id.action_info:
                // Adding the same fragment instance while it is already added makes the
                // transaction throw, so it is added at once and only when not added yet.
                if(!infoFragment.isAdded()){
                this.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, infoFragment).commitNow();
                }
                return true;
            case R.id.action_settings:
                Intent i = new Intent();
                i.setClass(this, PrefActivity.class);
                startActivityForResult(i, 0);
                return true;
            // Records a manual shutdown, which onCreate resets to false on the next launch. The
            // activity stops the floating widget and closes after five seconds so the message can
            // be read.
            case R.id.turn_off_app:
                SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e2.putBoolean("manual_shut_down", true);
                e2.commit();
                stopService(new Intent(this, FloatingViewService.class));
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.manual_shutdown_on), getString(R.string.manual_shutdown_extra_message), false, false)).commit();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 5000);
                // break rather than return, so the superclass still receives the item.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after every supportInvalidateOptionsMenu call, so the driving-mode icon always matches
     * manual_driving_mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem item = menu.findItem(R.id.action_driving_mode);
        if (manual_driving_mode){
            item.setIcon(R.drawable.drivemode_on);
        } else {
            item.setIcon(R.drawable.drivemode_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }




    /**
     * Full permission set including the SMS permissions. checkAndShowPermissionDialog picks one of
     * the NO_SMS arrays below by SDK level.
     */
    final String[] INITIAL_PERMISSIONS = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};

    /**
     * Used on API 33 and up: adds POST_NOTIFICATIONS and BLUETOOTH_CONNECT and asks for no storage
     * permission.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS_33 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * Used on API 31 and 32: adds BLUETOOTH_CONNECT.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS_31 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Used below API 29, the only case where storage write permission is still requested.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Used on API 29 and 30.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS_29 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Request codes that onRequestPermissionsResult matches: 1 for the initial set, 2 and 3 for
     * the picture and video screens.
     */
    final int INITIAL_PERMISSION_REQUEST_CODE = 1;
    final int CAMERA_REQUEST_CODE_PICTURE = 2;
    final int CAMERA_REQUEST_CODE_VIDEO = 3;

    /**
     * Action of the sent-status broadcast. sendSMS builds its PendingIntent with the same string,
     * so the two must stay equal.
     */
    String SENT = "SMS_SENT";

    MediaPlayer mp;
    /**
     * Time that parseWakeup leaves behind, with hour at -1 when none was found. parseReminder
     * reads both, and lastindex, after calling it.
     */
    int minutes;
    int hour;
    /**
     * When true, the next recognition result is a dictated message or a reply command, not a new
     * command. processResults clears it on entry.
     */
    boolean isRecordingMessage;
    /**
     * Parallel lists of file paths and titles, rebuilt by playMusic. The entries at the same index
     * in both lists belong to the same track.
     */
    ArrayList<String> musicToPlay;
    ArrayList<String> musicToPlayTrackNames;

    /**
     * A fresh RecordingFragment is made for every record() call. Removals elsewhere always target
     * the latest one.
     */
    private RecordingFragment recordingFragment;

    private ViewPager mPager;

    /**
     * The pager adapter
     */
    private ExamplePagerAdapter mPagerAdapter;

    //Views
    private ImageButton mRecodButton;


    /**
     * sendBroadcastReceiver is registered only between onResume and onPause. The other four are
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver updateMusicReceiver;
    private BroadcastReceiver killReciever;
    private BroadcastReceiver killAppReceiver;
    private BroadcastReceiver removeMusicScreenReceiver;
    /**
     * Minutes spoken as a number word after the hour. They are kept apart from minutes and added
     * to them when the alarm is set.
     */
    int extraMinutesNum;
    /**
     * End of the last time word that parseWakeup consumed. parseReminder never starts the reminder
     * text before it.
     */
    int lastindex;
    /**
     * Index into allContacts of the contact on screen, or -1 when a number was dialled directly.
     * Cancel and change-number skip their contact work at -1.
     */
    int displayingPersonIndex;
    /**
     * Registered in onCreate only when READ_CONTACTS is already granted. Its onChange only calls
     * the superclass.
     */
    MyContentObserver contentObserver = new MyContentObserver();

    /**
     * A single reused instance, which is why the info menu item checks isAdded before adding it.
     */
    InfoFragment infoFragment = new InfoFragment();

    /**
     * Created lazily by getSpeechRecognizer with a new listener. record(), onPostResume, onDestroy
     * and a busy error destroy and null it, so the next record() builds a fresh one.
     */
    public SpeechRecognizer recognizer;

    /**
     * When set, the incoming-message path waits 2700 ms instead of 1000 ms before recording, and
     * then clears the flag.
     */
    public static boolean isScreenOff;

    /**
     * The contact loader thread. Once set it is never replaced, so getContacts starts at most one
     * load per activity, and findContact's join returns at once after the load has ended.
     */
    private Thread thread ;

    /**
     * Repeat choice found by parseReminder, read by scheduleReminder.
     */
    public Repeat reminderRepeat;


    /**
     * A null handler makes onChange run on a binder thread. The method only calls the superclass.
     */
    private class MyContentObserver extends ContentObserver
    {
        public MyContentObserver()
        {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

        }
    }


    /**
     * Endless carousel of ExampleFragment pages. getCount is Integer.MAX_VALUE and every position
     * is folded into 0..NUM_ITEMS-1, so position 503 with 5 items shows example 3. NUM_ITEMS
     * follows the locale: the ExampleOptions count for "iw" and the ExampleOptionsLoc count
     * otherwise.
     */
    private class ExamplePagerAdapter extends FragmentStatePagerAdapter {
        private final int NUM_ITEMS = Locale.getDefault().getLanguage().equals("iw") ?
                ExampleOptions.values().length : ExampleOptionsLoc.values().length;

        public ExamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            return ExampleFragment.newInstance(position % NUM_ITEMS);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The folded position is passed on, so the state adapter keeps one saved fragment per
            // example rather than one per page position.
            return super.instantiateItem(container, position % NUM_ITEMS);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Destroys with the same folded position that instantiateItem used, so the two calls
            // stay paired.
            super.destroyItem(container, position % NUM_ITEMS, object);
        }

        @Override
        public int getCount() {
            // Effectively endless paging; positions wrap around NUM_ITEMS
            return Integer.MAX_VALUE;
        }
    }


    /**
     * Builds the screen once per instance. It hooks the idle timer to touches, loads the first
     * interstitial, wires the record button and the endless example pager, creates five broadcast
     * receivers and registers four of them, sets lock-screen window flags, starts the driving and
     * WhatsApp services as set, and creates the notification channels. The SMS-sent receiver is
     * only built here; onResume registers it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MyRelativeLayout root_container = findViewById(R.id.root_container);

        root_container.setOnMyRelativeLayoutTouch(new MyRelativeLayout.OnMyRelativeLayoutTouch() {
            @Override
            public void onTouch() {
                removeClosingHandler(true);
            }
        });

        nuanceRecognition = false;

        // Loads the first interstitial. Until onAdLoaded runs, mInterstitialAd stays null and
        // showAd does nothing.
        InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i(TAG, "onAdLoaded");
                    }
                });

        // A fresh activity starts the ad count at zero.
        numOfAdDisplayAcions = 0;
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_launch", false).commit();


        // Reports this launch to Appirater.
        Appirater.appLaunched(this);

        // The contact observer needs READ_CONTACTS, so it is registered only when that permission
        // is already granted.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver);
        }

        mRecodButton = findViewById(R.id.recordImageButton);
        // A tap silences any speech and ends a pending incoming-message response, so that state
        // does not steer the new recording, and then starts recording.
        mRecodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTTS(getApplicationContext());
                if (isReactingtoIncomingSMS) {
                    isReactingtoIncomingSMS = false;
                    messagesShouldRead = false;
                    ReadSmsService.finnishedResponse(getApplicationContext());
                }
                record();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Once a scroll settles, the pager jumps without animation from either end back
                // toward the middle, so it never reaches the first or last page. Position 0 goes
                // to getCount()-2, and anything past that goes to 1.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int last_position = mPager.getCurrentItem();
                    int center = mPager.getAdapter().getCount() - 2;
                    if (last_position == 0) {
                        mPager.setCurrentItem(center, false);
                    } else if (last_position > center) {
                        mPager.setCurrentItem(1, false);
                    }
                }
            }
        });

        mPagerAdapter = new ExamplePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Starts 100 rounds into the carousel. That is a multiple of the item count, so the first
        // example shows: 5 items start at position 500, which is example 0.
        if(Locale.getDefault().getLanguage().equals("iw")){
            mPager.setCurrentItem(ExampleOptions.values().length * 100);
        } else {
            mPager.setCurrentItem(ExampleOptionsLoc.values().length * 100);
        }


        // Shows the result of a sent SMS
        sendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Sending has ended either way, so the loading screen is removed first.
                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

                // Adds 2, so the next showAd call shows an ad even if this was the first counted
                // action.
                numOfAdDisplayAcions = numOfAdDisplayAcions + 2;

                // getResultCode carries the SmsManager result. Only RESULT_OK counts as sent;
                // every error code goes to default.
                int result = getResultCode();
                switch (result) {
                    case Activity.RESULT_OK:
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                                MessageFragment.newInstance(getString(R.string.message_sent), null, true,
                                        false, true)).commit();

                        if (googleTTS) {
                            textToSpeach(getString(R.string.message_sent_voice),
                                    getApplicationContext(), new OnGoogleTtsFinished() {

                                        @Override
                                        public void onSpeakDone() {
                                            // A sent reply to an incoming message closes the
                                            // activity once the confirmation has been spoken.
                                            if (isReactingtoIncomingSMS) {
                                                finish();
                                            }
                                        }
                                    }, null, null);
                        } else {
                            textToSpeach(getString(R.string.message_sent_voice),
                                    getApplicationContext(), new MediaPlayer.OnCompletionListener() {

                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.reset();
                                            mp.release();
                                            if (isReactingtoIncomingSMS) {
                                                finish();
                                            }
                                        }
                                    }, null, null);
                        }

                        break;

                    default:

                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                                MessageFragment.newInstance(getString(R.string.message_wasnt_send), null, true,
                                        false, true)).commit();

                        // A failed reply to an incoming message closes the activity at once,
                        // without speech.
                        if (isReactingtoIncomingSMS) {
                            finish();
                        }
                        break;

                }

            }
        };


        // The kill action closes this screen with show_exit_ad cleared.
        IntentFilter killFilter = new IntentFilter();
        killFilter.addAction("com.pzlapps.bipit.kill");

        killReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.show_exit_ad = false;
                finish();
            }
        };

        // From API 33 a dynamic receiver must say whether it is exported. RECEIVER_NOT_EXPORTED
        // lets only this app's own broadcasts reach it. Older levels register without the flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(killReciever, killFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(killReciever, killFilter);
        }


        IntentFilter killAppFilter = new IntentFilter("com.pzlapps.bipit.kill_app");

        killAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Kills this process outright, so no lifecycle callbacks run after it.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(killAppReceiver, killAppFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(killAppReceiver, killAppFilter);
        }

        IntentFilter removeMusicFilter = new IntentFilter();
        removeMusicFilter.addAction("com.pzlapps.bipit.action.removemusic");
        // Removes whichever music or news screen is currently visible.
        removeMusicScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<Fragment> allFragments = getSupportFragmentManager().getFragments();
                if (allFragments != null) {
                    for (Fragment fragment: allFragments) {
                        if (fragment != null && fragment.isVisible() && (fragment.getClass() == MusicFragment.class || fragment.getClass() == NewsFragment.class)) {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(removeMusicScreenReceiver, removeMusicFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(removeMusicScreenReceiver, removeMusicFilter);
        }

        IntentFilter updateMusicFilter = new IntentFilter();
        updateMusicFilter.addAction("com.pzlapps.bipit.updatemusic");
        // Only while the activity is in front, replaces the visible MusicFragment with a new one
        // built from the saved artist and the current track title.
        updateMusicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update the views only if this activity is in front

                if(MyApplication.isActivityFront()) {
                    List<Fragment> allFragments = getSupportFragmentManager().getFragments();
                    if (allFragments != null) {
                        for (Fragment fragment: allFragments) {
                            if (fragment != null && fragment.isVisible() && fragment.getClass() == MusicFragment.class) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                            }
                        }
                    }
                    // getPreferences is this activity's own preference file, unlike the default
                    // shared preferences that hold the track and the title list.
                    SharedPreferences savedSongDetails = getPreferences(MODE_PRIVATE);
                    String artist = savedSongDetails.getString("currentPlayingMusic", null);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int trackIndex = sharedPreferences.getInt("track", 0);
                    ArrayList<String> songs = getSongs(sharedPreferences.getString("music_title_list", null));
                    // "track" is a 1-based position in the stored title list, so track 3 reads
                    // element 2.
                    String title = songs.get(trackIndex - 1);


                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                            MusicFragment.newInstance(null, null, artist, title, null, false, true)).commit();
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(updateMusicReceiver, updateMusicFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(updateMusicReceiver, updateMusicFilter);
        }

        // Writes defaults from the preference XML only the first time; false leaves any existing
        // values alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Lets the activity wake the screen, show over the lock screen and keep the screen on
        // while it is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Clears a shutdown flag left by the turn-off menu item, since the app is running again.
        editor.putBoolean("manual_shut_down", false);
        editor.commit();

        manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("driving_mode", false);
        // GPS driving detection runs while the driving preference is GPS.
        if (SettingsUtil.getDrivingPrefs(this) == SettingsUtil.DrivingPref.GPS) {
            startService(new Intent(this, SrvPositioning.class));
        }

        // start the WhatsApp listener unless reading is turned off
        SettingsUtil.ReadingPref notPref = SettingsUtil.getWhatsAppReadingPrefs(this);
        if (notPref != SettingsUtil.ReadingPref.NEVER) {
            startService(new Intent(this, WhatsAppListener.class));
        }

        // The channels must exist before any notification is posted on them.
        createNotificationChannel();

        AdView adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Shows the interstitial only after at least two counted actions, and only when an ad is
     * loaded and the activity is at least STARTED; otherwise the count is kept for later. Right
     * after show() it starts loading the next ad. The callbacks compare against shownAd, so a next
     * ad that has already arrived is not dropped on dismissal.
     */
    private void showAd() {
        if (numOfAdDisplayAcions > 1) {
            if (mInterstitialAd != null &&
                    getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {

                // Set before the ad covers the activity, so the onPause the ad causes does not
                // start the floating widget or voice activation.
                manulayCancelVoiceCommadActivation = true;
                final InterstitialAd shownAd = mInterstitialAd;
                mInterstitialAd.show(MainActivity.this);

                InterstitialAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // The mInterstitialAd reference will be null until
                                // an ad is loaded.
                                mInterstitialAd = interstitialAd;
                                Log.i(TAG, "onAdLoaded");
                            }
                        });

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d(TAG, "Ad was clicked.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time,
                        // unless it already holds the next ad.
                        Log.d(TAG, "Ad dismissed fullscreen content.");
                        if (mInterstitialAd == shownAd) mInterstitialAd = null;
                        LocalUtils.updateConfig(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.e(TAG, "Ad failed to show fullscreen content.");
                        if (mInterstitialAd == shownAd) mInterstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d(TAG, "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d(TAG, "Ad showed fullscreen content.");
                    }
                });

                // The count is reset only when an ad was actually shown.
                numOfAdDisplayAcions = 0;
            }
        }
    }


    /**
     * Voice activation must not run while this screen is open, so its service stops here; onPause
     * may start it again. Contacts load when flagged or never loaded, and the SMS-sent receiver is
     * registered for the time the activity is in front.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("on resume", "on resume!!!!!!!");
        MyApplication.activityResumed();
        this.stopService(new Intent(this, VoiceActivateService.class));
        if (conatctsNeedsUpdate || allContacts == null || allContacts.size() == 0) {
            getContacts();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on every resume and unregistered on every pause, so send results arrive
            // once, while the activity is in front.
            this.registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
        }

    }

    /**
     * Does the per-launch work after resume, when fragment transactions can be committed. It
     * clears leftover screens, then acts on the launch extras (quick launch, incoming call,
     * incoming message) or, with no extras, shows running music. It then checks permissions and
     * the overlay prompt and stops the floating widget.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        // get all visible fragments in the activity and remove them, exclude examples fragment
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        if (allFragments != null) {
            for (Fragment fragment: allFragments) {
                if (fragment != null && fragment.isVisible() && fragment.getClass() != ExampleFragment.class) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }

        // onNewIntent also feeds extras in through setIntent, so every one-shot extra is cleared
        // after use to keep a later resume from repeating it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // stop the music service if it is running
            if (isMyServiceRunning(getApplicationContext(), MusicPlayingService.class)) {
                this.stopService(new Intent(this.getApplicationContext(), MusicPlayingService.class));
            }
            // Quick launch starts recording one second after the screen shows.
            if (getIntent().getBooleanExtra("quickLaunck", false)) {
                getIntent().putExtra("quickLaunck", false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        record();
                    }
                }, 1000);
            } else {

                // The phone and contact extras name who a reply goes to, in both the call case and
                // the message case below.
                smsRecipient = extras.getString("phone");
                lastContactName = extras.getString("contact");
                boolean firstTtimeMessage = getIntent().getBooleanExtra("firstCall", false);
                boolean isPhoneCallIntent = getIntent().getBooleanExtra("isPhone", false);
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // CASE: from responding to incoming phone call
                if (firstTtimeMessage && telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING && isPhoneCallIntent) {
                    isRecordingMessage = true;
                    currentState = State.STATE_MESSAGE;
                    // Clearing firstCall makes this branch run once per intent. Recording starts
                    // 500 ms later, and the reply state is set again just before record() runs.
                    getIntent().putExtra("firstCall", false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            smsRecipient = extras.getString("phone");
                            lastContactName = extras.getString("contact");
                            isRecordingMessage = true;
                            shouldRecordAgain = true;
                            isAnsweringCall = true;
                            messageCommandReapeatCounter = 0;
                            currentState = State.STATE_MESSAGE;
                            record();
                        }
                    }, 500);
                }
                // CASE: from responding to incoming message
                else if (firstTtimeMessage && !isPhoneCallIntent) {
                    isAnsweringCall = false;
                    isRecordingMessage = true;
                    isReactingtoIncomingSMS = true;
                    currentState = State.STATE_MESSAGE;
                    getIntent().putExtra("firstCall", false);
                    // Waits 1 s, or 2.7 s when the screen was just off, before listening.
                    int delay = 1000;
                    if(isScreenOff){
                        isScreenOff = false;
                        delay = 2700;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // If the user has left meanwhile, nothing is recorded.
                            if(!MyApplication.isActivityFront()){
                                return;
                            }
                            shouldRecordAgain = true;
                            messageCommandReapeatCounter = 0;
                            isRecordingMessage = true;
                            isReactingtoIncomingSMS = true;
                            currentState = State.STATE_MESSAGE;

                            // Cancels the delayed end of response that an earlier onPause may have
                            // posted, so it cannot cut off this reply.
                            finishResponseHandel.removeCallbacksAndMessages(null);
                            record();
                        }
                    }, delay);
                }

            }
        } else {
            // With no extras, a running music service is shown again on its screen.
            if (isMyServiceRunning(getApplicationContext(), MusicPlayingService.class)) {
                // create the fragment, retrieve the artist saved in preferences to show it on launch and create the fragment
                SharedPreferences savedSongDetails = getPreferences(MODE_PRIVATE);
                String artist = savedSongDetails.getString("currentPlayingMusic", null);
                // show the current music if the news is not playing, otherwise show the news
                if (!artist.equals("\u05de\u05d1\u05d6\u05e7\u05d9\u05dd")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int trackIndex = sharedPreferences.getInt("track", 0);
                    ArrayList<String> songs = getSongs(sharedPreferences.getString("music_title_list", null));
                    String title = songs.get(trackIndex - 1);
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                            MusicFragment.newInstance(null, null, artist, title, null, false, true)).commit();
                } else {
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                            NewsFragment.newInstance()).commit();
                }
            }
            Log.i("ad counter", "" + numOfAdDisplayAcions);
        }

        // The overlay prompt comes only once every initial permission is granted; otherwise the
        // permission dialog is already showing.
        if (checkAndShowPermissionDialog()){
            showAndroidTenDialog();
        }


        // record() rebuilds the recognizer, so any left over from before the pause is dropped. A
        // null recognizer throws inside the try, and the exception is ignored.
        try{
            // destroy the speech recognizer if it exists
            if(nuanceRecognition == false) {
                recognizer.destroy();
                recognizer = null;
            }

        }catch (Exception e){

        }

        // The floating widget is not needed while the full screen is up; onPause may start it
        // again.
        this.stopService(new Intent(this, FloatingViewService.class));
    }


    /**
     * From API 29, without overlay permission, this asks each time onPostResume finds the
     * permissions granted. Agreeing opens the overlay settings and turns on
     * "floating_widget_driving". The dialog can only be closed with a button.
     */
    private void showAndroidTenDialog() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(MainActivity.this)) {


                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(R.string.android_10_headline);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(25);
                title.setTextColor(getResources().getColor(R.color.message));
                if (Locale.getDefault().getLanguage().equals("iw")) {
                    title.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/alef_bold.ttf"));
                }
                builder.setCustomTitle(title);
                builder.setMessage(R.string.android_10_body);

                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);


                        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                        SharedPreferences.Editor e = s.edit();
                        e.putBoolean("floating_widget_driving", true);
                        e.commit();

                    }
                });
                builder.setNegativeButton(R.string.android_10_negative_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(false);
                final AlertDialog alert = builder.show();
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.message));
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        }
    }


    /**
     * Back pops fragments first. On the last back, while overlays are not allowed and "ask_widget"
     * is still true, it asks about the floating widget. Every button then finishes the activity,
     * and only the negative one stops the question from coming back.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean shouldShow = defaultSharedPreferences.getBoolean("ask_widget", true);
            if (!shouldShow || Settings.canDrawOverlays(MainActivity.this)) {
                super.onBackPressed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(R.string.widget_premission_headline);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(25);
                title.setTextColor(getResources().getColor(R.color.message));
                if (Locale.getDefault().getLanguage().equals("iw")) {
                    title.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/alef_bold.ttf"));
                }
                builder.setCustomTitle(title);
                builder.setMessage(R.string.widget_premission_message);
                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                        defaultSharedPreferences.edit().putBoolean("floating_widget_driving", true).commit();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.widget_permission_negative_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        defaultSharedPreferences.edit().putBoolean("ask_widget", false).commit();
                        finish();
                    }
                });
                builder.setCancelable(false);

                builder.setNeutralButton(R.string.widget_permission_neutral_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finish();
                    }
                });
                final AlertDialog alert = builder.show();
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.message));
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * Answers a ringing call. A worker thread sends key event 79 through the shell input tool, and
     * if that command cannot start, it broadcasts a headset-hook press and release to receivers
     * that hold CALL_PRIVILEGED. Meanwhile the main thread restores the ring volume saved by
     * IncomingCall and shows CallInProgressFragment with the name, or with the number when no name
     * is known.
     */
    private void answerCall() {
        Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    Runtime.getRuntime().exec("input keyevent 79");
                } catch (IOException e) {

                    Intent hookDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent hookUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

                    sendOrderedBroadcast(hookDown, "android.permission.CALL_PRIVILEGED");
                    sendOrderedBroadcast(hookUp, "android.permission.CALL_PRIVILEGED");
                } finally {
                    // Runs after either attempt, so the speaker flag is raised whenever the
                    // setting asks for it.
                    if (SettingsUtil.should_turn_speaker_on(MainActivity.this)) {
                        shouldTurnSpeakerOn = true;
                    }
                }
            }
        };
        Thread answerCallThread = new Thread(r);
        answerCallThread.start();

        int vol = IncomingCall.lastRingVolume;
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, vol, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.root_layout, CallInProgressFragment.newInstance(lastContactName != null ? lastContactName : smsRecipient)).commit();

    }

    private void disconnectCall() {
        // Ends the call through the platform's TelecomManager. Any failure is only logged, and
        // the call stays up.
        try {
            ((TelecomManager) getSystemService(Context.TELECOM_SERVICE)).endCall(); // End the current call
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * setIntent makes getIntent return the new launch, so onPostResume reads the new extras rather
     * than the first intent's.
     */
    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);

    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen restarts the ad count.
        numOfAdDisplayAcions = 0;
    }

    /**
     * Undoes what the foreground needs and hands over to the background helpers. Unless the
     * activity is being covered on purpose, it then starts the floating widget and voice
     * activation as the settings allow, and stops the idle countdown.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(sendBroadcastReceiver);
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        MyApplication.activityPaused();

        if (!nuanceRecognition) {
            if (recognizer != null) {
                recognizer.cancel();
            }
        }

        // The call state is read only with READ_PHONE_STATE. Speech is stopped only when no call
        // rings or is active, so a prompt spoken during a call keeps playing.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                MainActivity.stopTTS(MainActivity.this.getApplicationContext());
            }
        }

        if (isRecordingMessage) {
            isRecordingMessage = false;
        }
        shouldRecordAgain = false;
        // An incoming-message reply ends three seconds after the activity is left. onPostResume
        // cancels this if the activity comes back within that time.
        if (isReactingtoIncomingSMS) {

            finishResponseHandel.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.isReactingtoIncomingSMS = false;
                    MainActivity.messagesShouldRead = false;
                    ReadSmsService.finnishedResponse(MainActivity.this.getApplicationContext());
                }
            }, 3000);

        }
        Handler handler = new Handler();

        // When the pause comes from the activity's own ad or alarm screen, the flag is cleared a
        // second later and the steps below are skipped.
        if (manulayCancelVoiceCommadActivation) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    manulayCancelVoiceCommadActivation = false;
                }
            }, 1000);
            return;
        }


        SettingsUtil.checkAndStartFloatingWidget(MainActivity.this);
        SettingsUtil.checkAndStartVoiceActivation(MainActivity.this);


        closingHandler.removeCallbacksAndMessages(null);


    }


    /**
     * Unregisters the four long-lived receivers and destroys the recognizer inside one try, so the
     * first failure skips the remaining steps and is ignored. The contact observer is unregistered
     * outside that try.
     */
    @Override
    public void onDestroy() {
        Log.d("on destroy", "on destroy!!!!!!!");
        MyApplication.activityDestroyed();
        try {
            MainActivity.this.unregisterReceiver(killReciever);
            MainActivity.this.unregisterReceiver(updateMusicReceiver);
            MainActivity.this.unregisterReceiver(removeMusicScreenReceiver);
            MainActivity.this.unregisterReceiver(killAppReceiver);
            if (!nuanceRecognition) {
                recognizer.destroy();
                recognizer = null;
            }
        } catch (Exception e) {

        }
        getContentResolver().unregisterContentObserver(contentObserver);

        super.onDestroy();
    }


    /**
     * Starts one listening session. It needs RECORD_AUDIO and the package that checkGooglePlayApp
     * looks for. It stops mp unless nuance is set, destroys any earlier recognizer and builds a
     * fresh one whose listener sends results to processResults. The RecordingFragment is added in
     * the same step as startListening, and if either throws, a pending incoming-message reply is
     * ended.
     */
    private void record() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showMissingPermissionDialog(this, MainActivity.this.getString(R.string.action_recognize_speech));
            return;
        }
        if (shouldShowWhatsNew) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor e = defaultSharedPreferences.edit();
            e.putBoolean("whats_new_new", false);
            e.commit();
        }
        // The add is held back until just before listening starts, so a failed check leaves no
        // recording screen.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        recordingFragment = new RecordingFragment();
        transaction.add(R.id.root_layout, recordingFragment);


        // mp may be null or already released; either exception is ignored.
        if (!nuance) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception e) {

            }
        }

        if (!checkGooglePlayApp()) {
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            return;
        } else {
            // Drops the old recognizer so getSpeechRecognizer below creates a new one. A null
            // recognizer throws at cancel, which skips the rest of this block; the exception is
            // ignored.
            try {
                recognizer.cancel();
                recognizer.destroy();
                recognizer = null;
                getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            } catch (Exception e) {

            }
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);


        // Asks for up to 10 alternatives in the device language. processResults scans them in
        // order, best first.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "quick_response");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().getLanguage());

        recognizer = getSpeechRecognizer();
        try {
            transaction.commit();
            recognizer.startListening(intent);
        } catch (Exception e) {
            e.printStackTrace();
            if (isReactingtoIncomingSMS) {
                isReactingtoIncomingSMS = false;
                messagesShouldRead = false;
                ReadSmsService.finnishedResponse(getApplicationContext());
                isRecordingMessage = false;
                shouldRecordAgain = false;
            }
        }


    }

    /**
     * Returns true when the package named in the lookup is installed. Otherwise it shows a
     * non-cancelable dialog and returns false. Close finishes the activity. Install opens the
     * store entry through the market scheme, or the web page when no app handles that scheme.
     */
    private boolean checkGooglePlayApp() {
        try {
            getPackageManager().getPackageInfo("com.google.android.googlequicksearchbox", 0);
        } catch (PackageManager.NameNotFoundException e) {

            new AlertDialog.Builder(this).setTitle(R.string.please_note).setMessage(R.string.google_app_install).setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.finish();
                }
            })
                    .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.googlequicksearchbox")));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.googlequicksearchbox")));
                            }
                        }
                    }).setCancelable(false).show();
            return false;
        }


        return true;

    }


    /**
     * A cancelled reply to an incoming message is ended through ReadSmsService; otherwise
     * listening is cancelled. Either way no message is pending afterwards.
     */
    @Override
    public void onCancelRecordingPressed() {

        if (isReactingtoIncomingSMS) {
            isReactingtoIncomingSMS = false;
            messagesShouldRead = false;
            ReadSmsService.finnishedResponse(getApplicationContext());
        } else {
            if (!nuanceRecognition) {
                recognizer.cancel();
            }

        }

        isRecordingMessage = false;
        shouldRecordAgain = false;
        getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
    }

    /**
     * stopListening ends capture but still delivers results, so the loading screen replaces the
     * recording screen until onResults or onError arrives. The isAdded checks avoid adding the
     * same fragment twice, which would throw.
     */
    @Override
    public void onFinnishRecordingPressed() {
        if (!nuanceRecognition) {
            recognizer.stopListening();
        }
        if (!loadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, loadingFragment).commit();
        }
        if (recordingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
        }
    }

    /**
     * onClosedMusic, onCancellNavigation, onSearchCancelled and onCloseConatacts add one to the
     * count before calling showAd.
     */
    @Override
    public void onClosedMusic() {
        numOfAdDisplayAcions++;
        showAd();
    }

    /**
     * Adds nothing to the count, so an ad shows here only when earlier actions already reached the
     * threshold.
     */
    @Override
    public void onMessageRemoved() {
        showAd();
    }

    @Override
    public void onPictureTaken() {
        showAd();
    }

    @Override
    public void onVideoTaken() {
        showAd();
    }

    @Override
    public void onMusicPlayed() {
        showAd();
    }

    @Override
    public void onClosed() {
        showAd();
    }

    /**
     * SmsFragment's send goes straight to sendSMS, whose result arrives at sendBroadcastReceiver.
     */
    @Override
    public void onSendSms(String number, String body) {
        sendSMS(number, body);
    }

    @Override
    public void onCancellNavigation() {
        numOfAdDisplayAcions++;
        showAd();
    }

    @Override
    public void onSearchCancelled() {
        numOfAdDisplayAcions++;
        showAd();
    }

    /**
     * Cancelling the shown contact also removes its number from the favourites set. It then offers
     * the remaining candidates, or counts toward an ad when none remain.
     */
    @Override
    public void onCancelCallPressed() {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        Set<String> favoritesSet = defaultSharedPreferences.getStringSet("favourites_contacts", null);
        // -1 means no contact is displayed, and no favourite is removed.
        if (favoritesSet != null && displayingPersonIndex != -1) {
            // The set returned by getStringSet must not be changed in place, so a copy is edited
            // and written back.
            Set<String> copy = new HashSet<>(favoritesSet);
            boolean removed = copy.remove(allContacts.get(displayingPersonIndex).getPhoneString());
            if (removed) {
                SharedPreferences.Editor e = defaultSharedPreferences.edit();
                e.putStringSet("favourites_contacts", copy);
                e.commit();
                Toast.makeText(this, getString(R.string.contact_remove_from_favourites), Toast.LENGTH_LONG).show();
            }
        }


        // call() already removed the shown contact from bestResults, so the list shows only the
        // alternatives.
        if (bestResults != null && bestResults.size() > 0) {
            createContactSelectionFragment();
        } else {
            numOfAdDisplayAcions++;
            showAd();

        }
    }

    @Override
    public void onRecordAgainPressed() {
        record();
    }

    /**
     * Looks up every number saved under the shown contact's name so the user can pick another one.
     */
    @Override
    public void onChangeNumberPressed() {
        if (displayingPersonIndex != -1) {
            Person p = allContacts.get(displayingPersonIndex);
            String imageUri =
                    p.getImageUri() != null ? p.getImageUri().toString() : null;
            PhoneSelectionFragment phoneSelectionFragment = PhoneSelectionFragment.newInstance(getPhoneNumbers(p.getNameString()), p.getNameString(), imageUri, currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, phoneSelectionFragment).commit();
        }
    }

    /**
     * The arrow buttons step the carousel one page; onPageScrollStateChanged wraps it at the ends.
     */
    @Override
    public void onRightViewPressed() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public void onLeftViewPressed() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    /**
     * Called when a contact is chosen for a message. The next recording becomes the message body,
     * which processResults sends to number, with up to three retries.
     */
    @Override
    public void recordMessage(String number) {
        smsRecipient = number;
        isRecordingMessage = true;
        shouldRecordAgain = true;
        messageCommandReapeatCounter = 0;
        record();
    }

    /**
     * Creates the recognizer only when none exists, attaching a new listener.
     */
    private SpeechRecognizer getSpeechRecognizer() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new listener());
        }
        return recognizer;
    }

    /**
     * Handle result from voice recognition.
     * @param results: results from voice recognition
     */
    private void processResults(ArrayList<String> results) {
        // Works in two modes. While isRecordingMessage is set, the alternatives are checked for
        // the reply commands (cancel, repeat, answer, disconnect, send), and otherwise the best
        // one becomes the message text. In the other mode, the first word of each alternative is
        // matched against the command lists until one matches.
        Log.e("results", results.toString());
        String currentWord = null;
        String word = null;

        boolean shouldProcessPure = false;

        // Check first if you are recording voice message or other commands.
        if(isRecordingMessage){
            // Cleared at once so that only this result is taken as a message; the retry paths set
            // it again.
            isRecordingMessage = false;
            if (results.size() > 0) {
                currentWord = replaceMarksinString(results.get(0));
            } else {
                currentWord = "";
            }
            // You are recording a message... need to find a command for repeat, cancel, answer, disconnect etc.
            // search the results for a command. Results are sorted by highest probably to lowest.
            for (int i = 0; i < results.size() && !shouldProcessPure; i++) {
                // Every alternative is cleaned before it is compared, so the command lists must
                // hold the cleaned forms.
                currentWord = replaceMarksinString(results.get(i));

                // Cancel applies only to a reply to an incoming message or call. It shows and
                // speaks the notice, then closes the activity with show_exit_ad cleared.
                if ((isReactingtoIncomingSMS || isAnsweringCall) && Arrays.asList(getResources().getStringArray(R.array.cancel_command)).contains(currentWord)) {
                    // The user wants to cancel.
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    final MessageFragment cancelMessage = MessageFragment.newInstance(getString(R.string.action_canceled), null, false, false);
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, cancelMessage).commit();

                    // The Google listener is used except in Hebrew. There, textToSpeach still
                    // calls a MediaPlayer listener, passing it a new MediaPlayer that the listener
                    // resets and releases.
                    if (googleTTS && !Locale.getDefault().getLanguage().equals("iw")) {
                        textToSpeach(getString(R.string.action_canceled), getApplicationContext(), new OnGoogleTtsFinished() {
                            @Override
                            public void onSpeakDone() {
                                getSupportFragmentManager().beginTransaction().remove(cancelMessage).commit();
                                show_exit_ad = false;
                                finish();
                            }
                        }, null, null);
                    } else {
                        textToSpeach(getString(R.string.action_canceled), getApplicationContext(), new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.reset();
                                mp.release();
                                getSupportFragmentManager().beginTransaction().remove(cancelMessage).commit();
                                show_exit_ad = false;
                                finish();
                            }
                        }, null, null);
                    }
                    return;
                } else if (isReactingtoIncomingSMS && (Arrays.asList(getResources().getStringArray(R.array.repeat_command)).contains(currentWord) || Arrays.asList(getResources().getStringArray(R.array.read_command)).contains(currentWord))) {
                    // The user wants to listen again
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    // Repeat or read: the message is read again and shown, with either the "say
                    // repeat, cancel or dictate" hint or a warning.
                    messagesShouldRead = false;
                    ReadSmsService.readAgain(this);
                    // Whether answering is offered for SMS follows the answer preference. A
                    // WhatsApp message, marked by "WAAP" in its text, needs a real phone number as
                    // the sender. Group chats cannot be answered, and they show a warning when
                    // WhatsApp answering is on.
                    boolean readToUser = (SettingsUtil.getAnswerPrefs(getApplicationContext()) == SettingsUtil.AnswerPref.SMS || SettingsUtil.getAnswerPrefs(getApplicationContext()) == SettingsUtil.AnswerPref.SMS_CALL);
                    String warning = null;
                    if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                        if (smsRecipient == null)
                            smsRecipient = "";
                        if (smsRecipient.equals("") || (!PhoneNumberUtils.isGlobalPhoneNumber(smsRecipient) && !Patterns.PHONE.matcher(smsRecipient).matches())) {
                            if (SettingsUtil.getWhatsAppAnswerPrefs(getApplicationContext()))
                                warning = getString(R.string.no_possible_sms_to_whatsapp_group);
                            readToUser = false;
                        } else {
                            readToUser = SettingsUtil.getWhatsAppAnswerPrefs(getApplicationContext());
                        }
                    }
                    if (readToUser) {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(lastMessageText.replace("WAAP", ""), getString(R.string.say_repeat_cancel_dictate), false, false)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(lastMessageText.replace("WAAP", ""), warning, false, false)).commit();
                    }
                    return;

                } else if (!isReactingtoIncomingSMS && isAnsweringCall && Arrays.asList(getResources().getStringArray(R.array.answer_command)).contains(currentWord)) {
                    // The user wants to answer
                    isAnsweringCall = false;
                    // Answer works only while the phone still rings; a call that has already ended
                    // gets a notice instead.
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        answerCall();
                        return;
                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.no_answer_possible_call_ended), null, true, false)).commit();
                        return;
                    }

                } else if (!isReactingtoIncomingSMS && Arrays.asList(getResources().getStringArray(R.array.disconect_command)).contains(currentWord)) {
                    // The user wants to disconnect
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    // Disconnect rejects a ringing call. With no ringing call the scan stops, and
                    // the disconnect word itself is used as the message text below.
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        disconnectCall();
                        return;
                    } else {
                        shouldProcessPure = true;
                    }

                }
                // Send stops the scan and sends only when both a recipient and a recorded message
                // are known.
                if (Arrays.asList(getResources().getStringArray(R.array.send_command)).contains(currentWord)){
                    // The user wants to send the recorded message
                    shouldProcessPure = true;
                    if (smsRecipient != null && lastRecordedMessage != null) {
                        sendSMS(smsRecipient, lastRecordedMessage);
                        return;
                    }
                }
            }

            // No command found: fall back to the best transcription.
            if (!shouldProcessPure && results.size() >0){
                currentWord = replaceMarksinString(results.get(0));
            }

            // Only the message and WhatsApp states use the text; in any other state nothing more
            // happens here.
            if (currentState == State.STATE_MESSAGE) {

                // While reacting to an incoming message, ask the user to repeat.
                if (isReactingtoIncomingSMS && messagesShouldRead) {
                    // While a message is being read, free text is not taken as a reply. The user
                    // is asked again, up to three prompts per reply, and then the activity closes.
                    shouldRecordAgain = true;
                    isRecordingMessage = true;
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
                    if (messageCommandReapeatCounter < 3) {
                        final MessageFragment messageWithVoice =  MessageFragment.newInstance(getString(R.string.command_not_recognize_try_again), null, false, true);
                        if (googleTTS && !Locale.getDefault().getLanguage().equals("iw")) {
                            textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new OnGoogleTtsFinished() {
                                @Override
                                public void onSpeakDone() {
                                    getSupportFragmentManager().beginTransaction().remove(messageWithVoice).commit();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            record();
                                        }
                                    });
                                }
                            }, null, new OnGoogleTtsError() {
                                @Override
                                public void onError() {
                                    // On a speech error the retry still happens, three seconds
                                    // later.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getSupportFragmentManager().beginTransaction().remove(messageWithVoice).commit();
                                            record();

                                        }
                                    }, 3000);

                                }
                            });

                        } else {
                            textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    getSupportFragmentManager().beginTransaction().remove(messageWithVoice).commit();
                                    record();
                                }
                            }, null, new OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                    mp.reset();
                                    mp.release();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            getSupportFragmentManager().beginTransaction().remove(messageWithVoice).commit();
                                            record();
                                        }
                                    }, 3000);
                                    return false;
                                }
                            });
                        }
                        // The prompt is added right away; the listener removes it when speech
                        // ends.
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageWithVoice).commit();
                        messageCommandReapeatCounter++;

                    } else {
                        finish();
                    }
                    return;
                } else {
                    // Reject a ringing call before sending.
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // A reply made while a call is ringing rejects the call first.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        disconnectCall();
                    }
                    // sms_allowed chooses between the in-app SmsFragment and handing the text to
                    // WhatsApp or the SMS app.
                    if (sms_allowed) {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, SmsFragment.newInstance(smsRecipient, currentWord)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                            // A WhatsApp number needs a country code. A number of up to 10
                            // characters loses one leading 0 and gets the SIM's code, so
                            // "0123456789" with code 44 becomes "44123456789". Longer numbers are
                            // sent as they are.
                            if (smsRecipient.length() <= 10) {
                                if (smsRecipient.charAt(0) == '0')
                                    smsRecipient = smsRecipient.substring(1);
                                smsRecipient = GetCountryZipCode() + smsRecipient;
                            }
                            sendWhatsAppMessageTo(smsRecipient, currentWord);
                        } else {
                            // Plain SMS opens the messaging app with the body filled in, and this
                            // activity closes.
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsRecipient));
                            sendIntent.putExtra("sms_body", currentWord);
                            startActivity(sendIntent);
                            finish();
                        }
                    }
                }
            }
            // A WhatsApp message: the recipient is reduced to digits, given a country code as
            // above, and the text is sent through sendWhatsAppMessageTo.
            if (currentState == State.STATE_WHATSAPP) {

                // keep only the digits of the smsRecipient
                smsRecipient = smsRecipient.replaceAll("[^\\d]", "");

                if (smsRecipient.length() == 0) {
                    MessageFragment explainWhatsApp = MessageFragment.newInstance(getString(R.string.whatsapp_error_no_number), null, true, false);
                    // replace, not add, so the error takes the place of every fragment in
                    // root_layout.
                    getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, explainWhatsApp).commit();
                    return;
                }

                if (smsRecipient.length() <= 10) {
                    if (smsRecipient.charAt(0) == '0')
                        smsRecipient = smsRecipient.substring(1);
                    smsRecipient = GetCountryZipCode() + smsRecipient;
                }

                sendWhatsAppMessageTo(smsRecipient, currentWord);
                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
            }
        } else {
            // You have a command, so need to make the sub-command related to the command and redirect.
            boolean commandFound = false;
            // subArgs holds the words of the alternative being examined; several branches below
            // rebuild it from every alternative.
            ArrayList<String> subArgs = new ArrayList<String>();
            // search the results for a command. Results are sorted by highest probably to lowest.
            for (int i = 0; !commandFound && i < results.size(); i++) {
                if (subArgs.size()>0){
                    subArgs.clear();
                }
                // Split the results using white space
                subArgs.addAll(Arrays.asList(results.get(i).split(" ")));
                // word is the first token. Matching is exact against the string arrays, except for
                // the home command, which ignores case.
                word = subArgs.get(0);
                // Home and work set commandFound without returning, so the later checks still see
                // the same word; the loop stops after this pass.
                if (word.equalsIgnoreCase(getString(R.string.nav_home))) {
                    String home_fav = SettingsUtil.getHomeFavourite(this);
                    commandFound = true;
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    if (home_fav == null || home_fav.replaceAll("\\s+", "").equals("")) {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.insert_home_address), null, true, false)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, NavigationFragment.newInstance(home_fav, SettingsUtil.getNavigationPrefs(this))).commit();
                    }
                }

                if (Arrays.asList(getResources().getStringArray(R.array.nav_work_commands)).contains(word)) {
                    String work_fav = SettingsUtil.getWorkFavourite(this);
                    commandFound = true;
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    if (work_fav == null || work_fav.replaceAll("\\s+", "").equals("")) {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.insert_work_address), null, true, false)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, NavigationFragment.newInstance(work_fav, SettingsUtil.getNavigationPrefs(this))).commit();
                    }
                }

                // messageCommand and whatsAppCommand may change below when the message word is
                // followed by the WhatsApp word.
                boolean callCommand = Arrays.asList(getResources().getStringArray(R.array.call_commands)).contains(word);
                boolean messageCommand = Arrays.asList(getResources().getStringArray(R.array.message_commands)).contains(word);
                boolean whatsAppCommand = Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(word);
                // Every alternative contributes one recipient candidate from the words after its
                // first word, best alternative first, so findContact can score all of them.
                if (callCommand || messageCommand || whatsAppCommand) {
                    // remove the call / message directive and parse remaining recipient labels as arguments

                    ArrayList<String> recipientsList = new ArrayList<String>(10);
                    Boolean atLeastOneRecipientFound = false;

                    // search the results for recipients. Results are sorted by highest probably to lowest.
                    for (String result : results) {
                        // Split the results using white space
                        subArgs.clear();
                        subArgs.addAll(Arrays.asList(result.split(" ")));
                        // Remove the "call"/"message" word and then we are left
                        // with the command arguments.
                        subArgs.remove(0);
                        // The first word is dropped from every alternative, including alternatives
                        // that began with a different word.
                        if (subArgs.size() > 0) {
                            atLeastOneRecipientFound = true;
                            // if there is whatsapp command
                            if (!messageCommand && Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(subArgs.get(0))) {
                                subArgs.remove(0);
                            } else if (messageCommand && Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(subArgs.get(0))) {
                                subArgs.remove(0);
                                messageCommand = false;
                                whatsAppCommand = true;
                            }
                            // if there is no continuation for whatsapp
                            if (subArgs.size() == 0) {
                                // The WhatsApp word with no name after it stops here with a
                                // request for a name.
                                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.contact_name_needed), null, true, false)).commit();
                                return;
                            }
                            String s = subArgs.get(0);
                            // A leading filler from pre_words_commands is dropped. Otherwise, in
                            // Hebrew, a one-letter "ל" prefix is stripped from the first name
                            // word.
                            if (Arrays.asList(getResources().getStringArray(R.array.pre_words_commands)).contains(s)) {
                                subArgs.remove(0);
                            } else if (Locale.getDefault().getLanguage().equals("iw")) {
                                String dir = s.substring(0, 1);
                                if (dir.equals("ל")) {
                                    subArgs.set(0, s.substring(1, s.length()));
                                }
                            }

                            // Join the remaining tokens (which form the recipient name) back into a single recipient name
                            Iterator<String> itr = subArgs.iterator();
                            String recipientString = "";
                            while (itr.hasNext()) {
                                recipientString += itr.next() + " ";
                            }

                            // trim trailing whitespaces
                            recipientString = recipientString.trim();
                            recipientsList.add(recipientString);
                        }
                    }

                    if (!atLeastOneRecipientFound) {
                        // User never said recipient
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.contact_name_needed), null, true, false)).commit();
                        return;
                    }

                    // With English contact names, the first candidate is also translated to
                    // English. The thread is joined, so the main thread waits, bounded by the
                    // 2-second connect and read timeouts.
                    if (SettingsUtil.englishContacts(MainActivity.this)){
                        // Translate the recipient name to English.
                        final String conString = recipientsList.get(0).trim();
                        Thread thread = new Thread (){
                            @Override
                            public void run() {
                                // Query for the translation endpoint: the URL-encoded candidate,
                                // from the device language to English.
                                String queryUrl = SettingsUtil.googleApis() + "/language/translate/v2?key=YOUR_API_KEY&q="+ Uri.encode(conString)+"&source="+Locale.getDefault().getLanguage()+"&target=en";
                                String jsonResponse, lineJson;
                                HttpURLConnection connection = null;
                                try {
                                    URL url = new URL(queryUrl);
                                    connection = (HttpURLConnection)url.openConnection();
                                    // The main thread waits for this request, so it gives up in time.
                                    connection.setConnectTimeout(2000);
                                    connection.setReadTimeout(2000);
                                    connection.connect();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    while((lineJson = reader.readLine() )!= null) {
                                        sb.append(lineJson + "\n");
                                    }
                                    jsonResponse = sb.toString();
                                    JSONObject response = new JSONObject(jsonResponse);
                                    response = response.getJSONObject("data");
                                    JSONArray res = response.getJSONArray("translations");
                                    response = res.getJSONObject(0);
                                    // Lowercased because findContact lowercases English-only
                                    // contact names before comparing.
                                    translationContact = response.getString("translatedText").toLowerCase(Locale.ENGLISH);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    if (connection != null) connection.disconnect();
                                }

                            }

                        };
                        try {
                            thread.start();
                            thread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // add the translated name as another candidate
                        if (translationContact != null) {
                            recipientsList.add(translationContact);
                            translationContact = null;
                        }
                    }
                    // A first candidate made only of digits once spaces are removed is dialled as
                    // a number: "12 34 56" becomes "123456".
                    boolean callByNumber = false;

                    if (recipientsList.size() > 0) {
                        String s = recipientsList.get(0).replaceAll("\\s+", "");
                        callByNumber = s.matches("[0-9]+");
                        if (callByNumber)
                            recipientsList.set(0, s);
                    }


                    call(recipientsList, messageCommand, whatsAppCommand, callByNumber);

                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.nav_command)).contains(word)) {
                    // The command word is checked for one specific form; when that form is
                    // followed by a word from the fixed list, that word is dropped too.
                    boolean commandIsNaveh = subArgs.get(0).equals("נווה");
                    subArgs.remove(0); // remove the command word
                    if (commandIsNaveh) {
                        String nextWord = subArgs.size() > 0 ? subArgs.get(0) : null;
                        if (nextWord != null && (nextWord.equals("צדק") || nextWord.equals("את") || nextWord.equals("טל") || nextWord.equals("אטי״ב") || nextWord.equals("שרת") || nextWord.equals("תלת") || nextWord.equals("ואת"))) {
                            subArgs.remove(0);
                        }
                    }

                    // A filler word, or a one-letter "ל" prefix, is removed from the start of the
                    // address.
                    String s = subArgs.size() > 0 ? subArgs.get(0) : null;
                    if (s != null && Arrays.asList(getResources().getStringArray(R.array.pre_words_commands)).contains(s)) {
                        subArgs.remove(0);
                    } else if (s != null && s.substring(0, 1).equals("ל")) {
                        subArgs.set(0, s.substring(1, s.length()));
                    }

                    if (subArgs.size() <= 0) {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.address_needed), null, true, false)).commit();
                        return;
                    }
                    // Join the remaining tokens (which form the address name) back into a single recipient name
                    Iterator<String> itr = subArgs.iterator();
                    String recipientString = "";
                    while (itr.hasNext()) {
                        recipientString += itr.next() + " ";
                    }
                    // trim trailing whitespaces
                    recipientString = recipientString.trim();

                    // Saying the home or work word as the destination uses the saved address, or
                    // asks for one when it is blank.
                    if (recipientString.equals(getString(R.string.nav_home))) {
                        recipientString = SettingsUtil.getHomeFavourite(this);
                        if (recipientString == null || recipientString.replaceAll("\\s+", "").equals("")) {
                            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.insert_home_address), null, true, false)).commit();
                            return;
                        }
                    } else if (Arrays.asList(getResources().getStringArray(R.array.nav_work_commands)).contains(recipientString)) {
                        recipientString = SettingsUtil.getWorkFavourite(this);
                        if (recipientString == null || recipientString.replaceAll("\\s+", "").equals("")) {
                            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.insert_work_address), null, true, false)).commit();
                            return;
                        }
                    }

                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, NavigationFragment.newInstance(recipientString, SettingsUtil.getNavigationPrefs(this))).commit();

                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.search_command)).contains(word)) {
                    // Search drops the command word and one filler word, and searches for the
                    // rest.
                    subArgs.remove(0);
                    String s = subArgs.size() > 0 ? subArgs.get(0) : null;
                    if (s != null && Arrays.asList(getResources().getStringArray(R.array.pre_words_commands)).contains(s)) {
                        subArgs.remove(0);
                    }
                    if (subArgs.size() > 0) {
                        Iterator<String> itr = subArgs.iterator();
                        String recipientString = "";
                        while (itr.hasNext()) {
                            recipientString += itr.next() + " ";
                        }
                        // trim trailing whitespaces
                        recipientString = recipientString.trim();

                        currentState = State.STATE_SEARCH;
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, SearchFragment.newInstance(recipientString)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.search_query_missing), null, true, false)).commit();
                    }
                    return;
                } else if (word.equals("תזכורת") || word.equals("תיזכורת") || word.equals("תזכור") ||
                        word.equals("הזכר") || word.equals("הזכרת") || word.equals("הזכרת") || word.equals("השכר")
                        || word.equals("הסקר") || word.equals("השקר") ||
                        word.equals("אסקר") || word.equals("ביקורת") || word.equals("קורט") || word.equals("עסקאות") ||
                        word.equals("משכורת") || word.equals("ספורט") || word.equals("תפזורת") || word.equals("תוצאות") ||
                        word.equals("סקוט") || word.equals("דיסקונט") || word.equals("תיקון") || word.equals("אסקורט") ||
                        word.equals("שכורת") || word.equals("יזכור")) {
                    // subArgs still includes the command word; parseReminder uses its length to
                    // find where the reminder text starts.
                    parseReminder(subArgs);
                    return;

                } else if (Arrays.asList(getResources().getStringArray(R.array.play_command)).contains(word)) {
                    // Collects one query per alternative from the words after its first word,
                    // dropping one filler word and skipping empty results. playMusic tries the
                    // queries in order.
                    String recipientString = "";
                    ArrayList<String> recipients = new ArrayList<String>();
                    for (String result : results) {
                        // Split the results using white space
                        subArgs.clear();
                        subArgs.addAll(Arrays.asList(result.split(" ")));
                        // Remove the command word and then we are left
                        // with the command arguments.
                        subArgs.remove(0);
                        if (subArgs.size() > 0) {
                            String s = subArgs.size() > 0 ? subArgs.get(0) : null;
                            if (s != null && Arrays.asList(getResources().getStringArray(R.array.pre_words_commands)).contains(s)) {
                                subArgs.remove(0);
                            }
                        }

                        Iterator<String> itr = subArgs.iterator();
                        recipientString = "";
                        while (itr.hasNext()) {
                            recipientString += itr.next() + " ";
                        }
                        // trim trailing whitespaces
                        recipientString = recipientString.trim();

                        if (recipientString.length() > 0) {
                            recipients.add(recipientString);
                        }
                    }

                    // No query, or the "play all" phrase as the first one, plays every track
                    // shuffled.
                    if (recipients.size() == 0 || (recipients.size() > 0 && recipients.get(0).equals(getString(R.string.play_all_music)))){
                        recipients.clear();
                        recipients.add(getString(R.string.play_all_music));
                        playMusic(recipients);
                        return;
                    }
                    playMusic(recipients);
                    return;

                } else if (word.equals("חדשות") || word.equals("החדשות") || word.equals("בחדשות") || word.equals("עדשות")) {
                    // News takes no argument.
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, NewsFragment.newInstance()).commit();
                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.translate_command)).contains(word)) {

                    // After the command word and a filler, the first word names the target
                    // language. A one-letter prefix (ל, ה, ב or מ) is stripped from it, including
                    // after the two fixed words that are dropped first.
                    subArgs.remove(0);
                    String s = subArgs.size() > 0 ? subArgs.get(0) : null;
                    if (s != null && Arrays.asList(getResources().getStringArray(R.array.pre_words_commands)).contains(s)) {
                        subArgs.remove(0);
                    } else if (s != null && (s.equals("גם") || s.equals("גני"))) {
                        subArgs.remove(0);
                        if (subArgs.size()>0){
                            String g = subArgs.get(0);
                            if (g != null) {
                                String dir = g.substring(0, 1);
                                if (dir.equals("ל") || dir.equals("ה") || dir.equals("ב") || dir.equals("מ")) {
                                    subArgs.set(0, g.substring(1, g.length()));
                                }
                            }
                        }
                    } else {
                        if (s != null) {
                            String dir = s.substring(0, 1);
                            if (dir.equals("ל") || dir.equals("ה") || dir.equals("ב") || dir.equals("מ")) {
                                subArgs.set(0, s.substring(1, s.length()));
                            }
                        }
                    }

                    // Find what language the user choiced.
                    if (subArgs.size() <= 0){
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.translation_not_langauge_and_sentence), null, true, false)).commit();
                        return;
                    }
                    String language = subArgs.get(0);
                    // locate what langauge the user requested.
                    String requestedLang = language;

                    // languages, langauge_short_code and language_code are parallel arrays. The
                    // index of the spoken language picks both codes, so the three arrays must keep
                    // the same order and length.
                    int index = Arrays.asList(getResources().getStringArray(R.array.languages)).indexOf(language);
                    String langauge_short_code = null;
                    String lang_code = null;
                    if (index != -1){
                        langauge_short_code = getResources().getStringArray(R.array.langauge_short_code)[index];
                        lang_code = getResources().getStringArray(R.array.language_code)[index];
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.langauge_not_supported), null, true, false)).commit();
                        return;
                    }
                    subArgs.remove(0);

                    if (subArgs.size() <= 0){
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.translation_no_sentence) + " " + requestedLang, null, true, false)).commit();
                        return;
                    }

                    // Join the remaining tokens (which form the sentence) back into a single sentence
                    Iterator<String> itr = subArgs.iterator();
                    String sentence = "";
                    while (itr.hasNext()) {
                        sentence += itr.next() + " ";
                    }

                    // trim trailing whitespaces
                    sentence = sentence.trim();

                    // Spoken punctuation is turned into marks before translating.
                    sentence = replaceMarksinString(sentence);

                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, TranslationFragment.newInstance(sentence, lang_code, langauge_short_code)).commit();
                    return;

                } else if (word.equals("השקמה") || word.equals("השכמה") || word.equals("הסכמה") || word.equals("אשכרה") || word.equals("השקעה") || word.equals("שקנה") || word.equals("כמה") || word.equals("השלמה") || word.equals("יש") || word.equals("שעון") || ((subArgs.get(0).equals("שון"))||word.equals("התראה")||word.equals("נשמה") || word.equals("שלמה") )) {
                    // When the first word is one of three general words, the alarm word after it
                    // is dropped as well. Then a lone "ב" is dropped, and the remaining words
                    // become the time text for parseWakeup.
                    boolean addNoneCommand = false;
                    if ((subArgs.get(0).equals("יש") ||subArgs.get(0).equals("שעון") || subArgs.get(0).equals("שון"))) {
                        addNoneCommand = true;
                    }
                    subArgs.remove(0);
                    String s = subArgs.size() > 0 ? subArgs.get(0) : null;
                    if (addNoneCommand && s != null && (
                                 s.equals("השקמה") || s.equals("השכמה") || s.equals("הסכמה")
                                || s.equals("אשכרה") || s.equals("שקנה") || s.equals("כמה") || s.equals("מעורר") || s.equals("השאלה"))) {
                        subArgs.remove(0);
                    }


                    s = subArgs.size() > 0 ? subArgs.get(0) : null;
                    if (s != null && s.equals("ב")) {
                        subArgs.remove(0);
                    }

                    // Join the remaining tokens (which form the time) back into a single string
                    if (subArgs.size() > 0) {
                        Iterator<String> itr = subArgs.iterator();
                        String timeText = "";
                        while (itr.hasNext()) {
                            timeText += itr.next() + " ";

                        }
                        // trim trailing whitespaces
                        timeText = timeText.trim();
                        currentState = State.STATE_WAKEUP;
                        parseWakeup(timeText);
                        Log.d("process wakeup", timeText);
                    } else {
                        Log.d("process wakeup", "no time");
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("עליך לציין למתי ההשכמה", null, true, false)).commit();
                    }
                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.time_command)).contains(word)){
                    // Speaks the current time as HH:mm on the 24-hour clock.
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    Date date = new Date();
                    String time = formatter.format(date);
                    textToSpeach(getString(R.string.time_now) + time, getApplicationContext(),null,null,null);
                    return;
                }

            }
            // No alternative started with a known command, so the notice is shown and spoken, and
            // removed once speech ends.
            if (!commandFound) {
                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                final MessageFragment notFoundMessage = MessageFragment.newInstance(getString(R.string.command_not_found), null, false, false);
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, notFoundMessage).commit();
                if(googleTTS && !Locale.getDefault().getLanguage().equals("iw")) {
                    textToSpeach(getString(R.string.command_not_found), getApplicationContext(), new OnGoogleTtsFinished() {
                        @Override
                        public void onSpeakDone() {
                            getSupportFragmentManager().beginTransaction().remove(notFoundMessage).commit();
                        }
                    },null,null);
                } else {
                    textToSpeach(getString(R.string.command_not_found), getApplicationContext(), new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                            getSupportFragmentManager().beginTransaction().remove(notFoundMessage).commit();
                        }
                    },null,null);
                }
            }
        }
    }


    /**
     * Chooses the contact to act on for the spoken words in persons and shows it. The order is: a
     * single clear match opens a CallFragment, a tie or crowded result consults favourites and
     * then the selection list, and no match at all speaks an error. NO_SINGLE_RESULT is produced
     * only here and marks a tie at the top count of whole-word matches.
     */
    private void call(final ArrayList<String> persons, boolean isMessage, boolean isWhatsApp, boolean missingSpaces) {
        // The command decides which state the contact screens act on: WhatsApp takes precedence
        // over message, and message over call.
        if (isWhatsApp) {
            currentState = State.STATE_WHATSAPP;
        } else {
            if (isMessage) {
                currentState = State.STATE_MESSAGE;

            } else
                currentState = State.STATE_CALL;
        }
        // A spoken number skips the contact search. It is shown as both name and number, and -1
        // marks that no contact is displayed.
        if (missingSpaces) {
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
            CallFragment callFragment = CallFragment.newInstance(persons.get(0), persons.get(0), null, currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, callFragment).commit();
            displayingPersonIndex = -1;
            return;
        }


        // findContact also fills exactResults, partExactResults and bestResults, which the steps
        // below read.
        int bestResult = findContact(persons);

        // Exact matches: the contact with the highest count wins.
        if (bestResult == PERFECT_MATCH_FOUND) {
            int numberOfMatchingWords = 0;
            Set<Integer> keys;
            for (Integer j : keys = exactResults.keySet()) {
                if (exactResults.get(j) > numberOfMatchingWords) {
                    numberOfMatchingWords = exactResults.get(j);
                    bestResult = j;
                }
            }
            // A second contact holding the same top count makes the choice ambiguous, and
            // NO_SINGLE_RESULT sends it to favourites or the selection list.
            for (Integer j : keys)
                if (exactResults.get(j) == numberOfMatchingWords && j != bestResult)
                    bestResult = NO_SINGLE_RESULT;

            // Other exact or partial matches become alternatives, after a fuzzy list longer than 3
            // is dropped. Each pass inserts at the front in increasing score order, so higher
            // scores end up first: partial counts {4:1, 9:2} give [9, 4], and exact matches are
            // then put before those.
            if (exactResults.size() > 1 || partExactResults.size() > 0) {
                if (bestResults.size() > 3)
                    bestResults = new ArrayList<>();
                if (partExactResults.size() > 0) {
                    int num = 0;
                    Set<Integer> keys2;
                    for (Integer j : keys2 = partExactResults.keySet()) {
                        if (partExactResults.get(j) > num) {
                            num = partExactResults.get(j);
                        }
                    }


                    for (int k = 1; k <= num; k++)
                        for (Integer j : keys2)
                            if (partExactResults.get(j) == k && !bestResults.contains(j) && j != bestResult) {
                                bestResults.add(0, j);
                            }
                }
                if (exactResults.size() > 1) {
                    for (int k = 1; k <= numberOfMatchingWords; k++)
                        for (Integer j : keys)
                            if (exactResults.get(j) == k && !bestResults.contains(j) && j != bestResult) {
                                bestResults.add(0, j);
                            }
                }
            }
        }
        // Partial matches only. A lone fuzzy candidate wins and keeps the partial counts from
        // replacing it. Otherwise the highest partial count wins, a tie gives NO_SINGLE_RESULT,
        // and the other partial matches are appended in increasing score order.
        if (bestResult == PARTIAL_MATCH_FOUND) {

            boolean otherContactMightfit = false;
            if (bestResults.size() == 1) {
                bestResult = bestResults.get(0);
                otherContactMightfit = true;
            }
            int numberOfMatchingWords = 0;
            Set<Integer> keys;
            for (Integer j : keys = partExactResults.keySet()) {
                if (partExactResults.get(j) > numberOfMatchingWords) {

                    if (!otherContactMightfit)
                        bestResult = j;
                    numberOfMatchingWords = partExactResults.get(j);

                }
            }

            for (Integer j : keys)
                if (partExactResults.get(j) == numberOfMatchingWords && j != bestResult && bestResult != j && !otherContactMightfit)
                    bestResult = NO_SINGLE_RESULT;
            if (bestResults.size() > 3)
                bestResults = new ArrayList<>();

            for (int k = 1; k <= numberOfMatchingWords; k++)
                for (Integer j : keys)
                    if (partExactResults.get(j) == k && !bestResults.contains(j) && j != bestResult) {
                        bestResults.add(j);
                    }
        }

        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
        // The cast makes remove take the contact index as an object; remove(int) would drop the
        // entry at that position instead.
        if (bestResults.size() >0 && bestResult>=0)
            bestResults.remove((Integer)bestResult);
        // A chosen contact is shown with the number stored under its trimmed name as "speaking
        // as", or with its own number when nothing is stored.
        if (bestResult >= 0) {
            displayingPersonIndex = bestResult;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String speakingAs = sharedPref.getString(allContacts.get(bestResult).getNameString().trim(), null);
            CallFragment first = CallFragment.newInstance(allContacts.get(bestResult).getNameString(), (speakingAs == null) ? allContacts.get(bestResult).getPhoneString() : speakingAs, (allContacts.get(bestResult).getImageUri() == null) ? null : allContacts.get(bestResult).getImageUri().toString(), currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, first).commit();
        }
        // For the ambiguous outcomes, the first candidate whose number is a favourite is shown
        // directly. With no favourite among them, or no favourites saved at all, the selection
        // list lets the user choose.
        if (bestResult == NO_SINGLE_RESULT || bestResult == FEW_CHARACHTERS_MATCH_FOUND || bestResult == TOO_MANY_CONTACTS_FOUND) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            Set<String> favouritesContacts = sharedPref.getStringSet("favourites_contacts", null);
            if (favouritesContacts != null) {
                boolean chosenContact = false;
                for (Integer i : bestResults) {
                    if (favouritesContacts.contains(allContacts.get(i).getPhoneString())) {
                        displayingPersonIndex = i;
                        String speakingAs = sharedPref.getString(allContacts.get(i).getNameString().trim(), null);
                        CallFragment first = CallFragment.newInstance(allContacts.get(i).getNameString(), (speakingAs == null) ? allContacts.get(i).getPhoneString() : speakingAs, (allContacts.get(i).getImageUri() == null) ? null : allContacts.get(i).getImageUri().toString(), currentState);
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, first).commit();
                        chosenContact = true;
                    }
                    if (chosenContact) break;
                }
                if (!chosenContact) {
                    createContactSelectionFragment();
                }
            } else
                createContactSelectionFragment();
        }
        // Nothing scored at all. Missing contact permission is reported first, then the no-match
        // message is shown and spoken.
        if (bestResult == NOT_SINGLE_MATCH_FOUND) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                showMissingPermissionDialog(this, getString(R.string.contacts_search_action));
            MessageFragment messageFragment = MessageFragment.newInstance(getString(R.string.error_no_match_found), null, false, false);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
            if (googleTTS && !Locale.getDefault().getLanguage().equals("iw") ) {
                textToSpeach(getResources().getString(R.string.error_no_match_found), getApplicationContext(), new OnGoogleTtsFinished() {
                    @Override
                    public void onSpeakDone() {
                        getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                    }
                }, null, null);
            } else {
                textToSpeach(getResources().getString(R.string.error_no_match_found), getApplicationContext(), null, null,null);
            }

        }

    }


    @Override
    public void onCloseConatacts() {
        numOfAdDisplayAcions++;
        showAd();

    }

    /**
     *
     * Creates and adds a ContactSelectionListFragment that shows to the user a list of possible
     * contacts if the application is not certain about which to call.
     */
    private void createContactSelectionFragment() {
        // The list is flat, with three entries per candidate in bestResults order: the name, the
        // number or the saved "speaking as" value, and the image URI or the text "null" when there
        // is none. Two candidates give six entries.
        ArrayList<String> array = new ArrayList<>();
        for (int index : bestResults) {
            array.add(allContacts.get(index).getNameString());
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String speakingAs = sharedPref.getString(allContacts.get(index).getNameString().trim(), null);
            array.add(speakingAs == null ? allContacts.get(index).getPhoneString() : speakingAs);
            array.add((allContacts.get(index).getImageUri() == null) ? "null" : allContacts.get(index).getImageUri().toString());
        }
        ContactSelectionListFragment contactSelectionListFragment = ContactSelectionListFragment.newInstance(array, currentState);
        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, contactSelectionListFragment).commit();
    }

    /**
     * Splits the stored title list on commas and turns "###" back into commas, reversing
     * setSongsToString: "a###b,c" gives ["a,b", "c"].
     */
    public static ArrayList<String> getSongs(String ListToSplit) {
        String arr[] = TextUtils.split(ListToSplit, ",");

        List<String> al = Arrays.asList(arr);
        ArrayList<String> songList = new ArrayList<>(al);

        for (int i = 0; i < songList.size(); i++) {
            songList.set(i, songList.get(i).replaceAll("###", ","));
        }

        return songList;
    }

    /**
     * Stores titles as one comma-separated string, writing commas inside titles as "###" so they
     * do not split: ["a,b", "c"] becomes "a###b,c".
     */
    public static String setSongsToString(ArrayList<String> songList) {
        ArrayList<String> songNames = new ArrayList<>();
        for (int i = 0; i < songList.size(); i++) {
            songNames.add(songList.get(i).replaceAll(",", "###"));
        }
        return TextUtils.join(",", songNames);
    }

    /**
     * Returns an index into allContacts, or a code. PERFECT_MATCH_FOUND means some contact name
     * equalled a spoken word, and PARTIAL_MATCH_FOUND means only single words of a name matched.
     * TOO_MANY_CONTACTS_FOUND means more than five fuzzy candidates, FEW_CHARACHTERS_MATCH_FOUND
     * means tied fuzzy candidates, and NOT_SINGLE_MATCH_FOUND means nothing scored. It also refills
     * bestResults, exactResults and partExactResults, which call() reads next.
     */
    private int findContact(ArrayList<String> persons) {

        try {
            // Waits for the contact loader. A null thread throws NullPointerException, which is
            // ignored.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException ignored) {
        }//If the program does not have permission to read contacts
        // Misheard names are corrected before scoring.
        persons = findAndReplaceCommonNames(persons);
        // All three result sets are rebuilt for each search.
        bestResults = new ArrayList<>();
        exactResults = new HashMap<>();
        partExactResults = new HashMap<>();
        int bestScor = 0;

        int lastTieScore = 0;
        int index = 0;
        boolean firstWord = true;
        // persons holds one candidate per recognition alternative, best first. firstWord is true
        // only for the first candidate, whose matches count 2 instead of 1.
        for (String str : persons) {//For each word it the list of the words said by the user
            int i = 0;
            for (Person contact : allContacts) {// For each Person in those that the user's phone holds
                String currentName = contact.getNameString();
                // With English contacts, names made only of ASCII letters, digits, dots and spaces
                // are lowercased to match the lowercased translation.
                if (SettingsUtil.englishContacts(this) && currentName.matches("^[A-Za-z0-9. ]+$")) {
                    currentName = currentName.toLowerCase();
                }
                // An exact name match adds to exactResults and skips the fuzzy scoring for that
                // contact.
                if (currentName.equals(str)) {//If the names are completely the same
                    Integer integer = exactResults.get(i);//Check if we did already found similarity between the Person in the contacts and the word in the sentence
                    if (integer != null) {
                        integer++;
                        exactResults.put(i, integer);
                    } else {
                        if (firstWord)//The first word is twice more important than any other in the sentence.
                            exactResults.put(i, 2);
                        else
                            exactResults.put(i, 1);

                    }
                    i++;
                    continue;
                }
                // Word-level score: each spoken word equal to a name word adds its length, and
                // adds to partExactResults for that contact.
                int score = 0;
                String[] origStrWords = str.split(" ");
                String[] currentNameWords = currentName.split(" ");
                for (String s1 : origStrWords) {
                    for (String s2 : currentNameWords) {
                        if (s1.equals(s2) && s1.length() > 0 && s2.length() > 0) {
                            score += s1.length();
                            Integer integer = partExactResults.get(i);
                            if (integer != null) {
                                integer++;
                                partExactResults.put(i, integer);
                            } else {
                                if (firstWord)
                                    partExactResults.put(i, 2);
                                else
                                    partExactResults.put(i, 1);
                            }
                        }
                    }
                }

                // Count characters matching at the same position, skipping over spaces
                int counter = 0;
                // Walks both strings with p1 and p2. When one reaches a space first, only the
                // other advances until it reaches its own space, so the words line up again; the
                // space pair itself is not counted. p1 and p2 never pass j, so charAt stays in
                // range. "dan" against "dana" counts 3.
                int p1 = 0, p2 = 0;
                boolean space1 = false, space2 = false;
                for (int j = 0; j < str.length() && j < currentName.length(); j++) {
                    if (str.charAt(p1) == currentName.charAt(p2)) {
                        counter++;
                    }
                    if (currentName.charAt(p2) == ' ')
                        space2 = true;
                    if (str.charAt(p1) == ' ')
                        space1 = true;
                    if (space1 && !space2) {
                        p2++;

                    }
                    if (!space1 && space2)
                        p1++;
                    if (!space1 && !space2) {
                        p1++;
                        p2++;

                    } else if (space1 && space2) {
                        counter--;
                        space1 = false;
                        space2 = false;
                        p1++;
                        p2++;
                    }
                }


                // The higher of the word score and the character count is used.
                if (score > counter) {
                    counter = score;
                }



                // Keeps the best-scoring candidates. A tie at 2 or more adds the contact, first
                // when its length equals the spoken text's, and remembers the tied score. A higher
                // score normally starts a new list, but joins the old one when the old best was at
                // least 4 and the new score is at most 1 above the last tie. Example: A=5, then
                // B=5 ties, then C=6 joins, giving index C.
                if (counter > bestScor || (counter >= 2 && counter == bestScor)) {
                    if (counter == bestScor) {
                        bestResults.remove((Integer) i);
                        if (currentName.length() == str.length()) {
                            bestResults.add(0, i);
                        } else {
                            bestResults.add(i);
                        }
                        lastTieScore = bestScor;
                    } else if (!(bestScor < 4 || counter - lastTieScore > 1)) {
                        bestResults.remove((Integer) i);
                        if (currentName.length() == str.length()) {
                            bestResults.add(0, i);
                        } else {
                            bestResults.add(i);
                        }

                    } else {
                        bestResults = new ArrayList<>();
                        bestResults.add(i);
                    }

                    bestScor = counter;
                    index = i;
                }
                i++;
            }
            firstWord = false;
        }
        // Exact beats partial, and partial beats fuzzy. For fuzzy results: more than 5 candidates
        // gives TOO_MANY_CONTACTS_FOUND; a single candidate returns its index with the list
        // emptied; several return index when the best score is above the last tie (C=6 over 5
        // above) and FEW_CHARACHTERS_MATCH_FOUND otherwise.
        if (exactResults.size() > 0)
            return PERFECT_MATCH_FOUND;
        if (partExactResults.size() > 0)
            return PARTIAL_MATCH_FOUND;
        if (bestResults.size() > 0) {
            if (bestResults.size() > 5)
                return TOO_MANY_CONTACTS_FOUND;
            if (bestResults.size() == 1)
                bestResults = new ArrayList<>();
            else if (lastTieScore < bestScor)
                return index;
            else
                return FEW_CHARACHTERS_MATCH_FOUND;

        }
        if (bestScor == 0) {
            return NOT_SINGLE_MATCH_FOUND;
        }
        return index;
    }

    /**
     * Maps each number of the contacts whose display name equals name to its type label; a number
     * listed twice keeps one entry. The cursor is read from its first row until it passes the
     * last.
     */
    private HashMap<String, String> getPhoneNumbers(String name) {
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + "=?", new String[]{name}, null);
        cursor.moveToFirst();
        HashMap<String, String> contactPhones = new HashMap<>();
        while (!cursor.isAfterLast()) {
            int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
            contactPhones.put(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)), String.valueOf(ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), type, "")));
            cursor.moveToNext();
        }
        return contactPhones;
    }

    /**
     * Loads contacts on a background thread, at most once per activity: a missing READ_CONTACTS
     * permission or an existing thread returns early.
     */
    private void getContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        if (thread != null) return;
        thread = new Thread() {
            @Override
            public void run() {
                ArrayList<Person> otherContacts = new ArrayList<>();
                // Which columns to return.
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

                // Sorted by name, so allContacts keeps name order within the mobile entries and
                // within the other entries.
                Cursor cursor = getBaseContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
                String name, phone, id, photoUri;
                Person person;
                int type;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Whitespace is removed from numbers. In names, line breaks and every
                    // character that is not a letter or whitespace become spaces: "Ann-Marie"
                    // becomes "Ann Marie".
                    phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    try {
                        name = name.replace("\n", " ");
                        name = name.replaceAll("[^\\p{L}\\s]", " ");
                    }catch (Exception e){

                    }

                    id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                    type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                    if (photoUri != null) {
                        person = new Person(id, name, phone, Uri.parse(photoUri));

                    } else {
                        person = new Person(id, name, phone);
                    }

                    // Mobile numbers are added at once, and other types are appended after the
                    // loop, so mobile entries come first. Duplicates are skipped as Person
                    // equality decides.
                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE) {
                        try {
                            if (!allContacts.contains(person))
                                allContacts.add(person);
                        } catch (NullPointerException e) {
                        }
                    } else if (!isLetters(phone))
                        otherContacts.add(person);
                    cursor.moveToNext();
                }
                cursor.close();

                for (Person other : otherContacts) {
                    if (!allContacts.contains(other)) {
                        allContacts.add(other);
                    }
                }
                // The reload flag is cleared only once the list is complete.
                conatctsNeedsUpdate = false;
            }
        };
        thread.start();

    }

    /**
     * True when any character of word is a letter, so "12ab" counts. Non-mobile entries with such
     * numbers are skipped.
     */
    private boolean isLetters(String word) {
        char[] c = word.toCharArray();
        for (char aC : c) if (Character.isLetter(aC)) return true;
        return false;
    }

    /**
     * Cleans one recognized phrase. It trims it, turns spoken punctuation words into marks unless
     * nuanceRecognition is on, and then applies fixed phrase corrections in order, mapping several
     * different phrases onto one command phrase. The patterns go through replaceAll, so each is
     * read as a regular expression.
     */
    private String replaceMarksinString(String message) {
        message = message.trim();
        if (!nuanceRecognition){
            message = message.replaceAll("פסיק ", ",");
            message = message.replaceAll("סימן קריאה", "!");
            message = message.replaceAll("נקודה", ".");
            message = message.replaceAll("סימן שאלה", "?");
        }
        message = message.replaceAll("סמיילי", ":)");
        message = message.replaceAll("שלוש נקודות", "...");
        message = message.replaceAll("ה\u05f3", ""); //Replace with empty String;
        message = message.replaceAll("האי", "היי");
        message = message.replaceAll("1 הודעה", "הכתב הודעה");
        message = message.replaceAll("מכתב הודעה", "הכתב הודעה");
        message = message.replaceAll("1 בהודעה", "הכתב הודעה");
        message = message.replaceAll("מחפש עבודה", "הכתב הודעה");
        message = message.replaceAll("1 להורדה", "הכתב הודעה");
        message = message.replaceAll("אחת עבודהה", "הכתב הודעה");
        message = message.replaceAll("אחת עבודה", "הכתב הודעה");
        message = message.replaceAll("אחת העבודה", "הכתב הודעה");
        message = message.replaceAll("מהקורה", "מה קורה");
        message = message.replaceAll("מהניישמע", "מה נשמע");
        return message;
    }

    /**
     * Sends text through SmsManager. The sent-status PendingIntent brings the result back to
     * sendBroadcastReceiver.
     */
    private void sendSMS(String phoneNumber, String message) {
        SmsManager smsManager = SmsManager.getDefault();

        // Broadcast to the SMS_SENT receiver once the message has been sent
        PendingIntent sentPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("SMS_SENT"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // Only digits and "." are kept, which also drops a leading "+"; the check below puts it
        // back for long numbers.
        if (phoneNumber != null) {
            phoneNumber = phoneNumber.replaceAll("[^\\d.]", "");
        }
        if (phoneNumber != null && Patterns.PHONE.matcher(phoneNumber).matches()) {
            // Puts back the "+" lost above for numbers longer than 10 characters, so "15550109999"
            // (11) is sent as "+15550109999", while a 10-digit number, or one dialled with a
            // leading 0, is sent without one.
            if (phoneNumber.length() > 10 && phoneNumber.indexOf("+") == -1 && !phoneNumber.startsWith("0")) {
                phoneNumber = "+" + phoneNumber;
            }
            // Append the WhatsApp add-on text when the last message is marked with "WAAP"
            if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                message += " " + getResources().getString(R.string.whatsapp_bipit_addon);
            }
            // A message longer than 70 characters is split with divideMessage and sent as one
            // multipart message, with the sent intent in a one-element list.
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
            // A reply to an incoming message closes three seconds after the notice.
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

    /**
     * Finds tracks for the spoken queries and shows MusicFragment. "Play all" comes first,
     * shuffled. Then, per query, a matching playlist or tracks whose title, album, artist or path
     * contains the query. When nothing matches, a worker thread translates the first query to
     * English and searches again, then asks the YouTube search for a video, first with the query
     * and then with the translation.
     */
    private void playMusic(final ArrayList<String> musics) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        // Clears "last_played" before a new selection.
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
            if (musicToPlay.size() > 0) {
                Random random = new Random();
                // Shuffles both lists in step. Each position i takes a randomly chosen element, so
                // a path and its title stay at the same index.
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
        // On API 29 and below, reading media needs WRITE_EXTERNAL_STORAGE. Without it the user is
        // told and the local search is skipped, though the online search below still runs.
        if ((Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            showMissingPermissionDialog(this, getString(R.string.search_media_action));
        } else {
            for (String s : musics) {
                // Matching ignores case, lowercasing both sides with English rules.
                s = s.trim().toLowerCase(Locale.ENGLISH);
                Cursor playLists = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProj, null, null, null);
                if (playLists != null) {
                    while (playLists.moveToNext()) {
                        String playListName = playLists.getString(playLists.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                        // The first playlist whose name contains the query and that has members
                        // wins.
                        if (playListName.toLowerCase(Locale.ENGLISH).contains(s)) {
                            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playLists.getLong(playLists.getColumnIndex(MediaStore.Audio.Playlists._ID)));
                            Cursor cur = getContentResolver().query(uri, new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE}, null, null, null);
                            while (cur.moveToNext()) {
                                int pathIndex = cur.getColumnIndex(MediaStore.Audio.Media.DATA);
                                int titleIndex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE);
                                String path = cur.getString(pathIndex);
                                String title = cur.getString(titleIndex);
                                musicToPlay.add(path);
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
                    playLists.close();
                }
                c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                while (c.moveToNext()) {
                    String artist, album;
                    String title = c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                    String path = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                    album = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                    artist = c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);
                    if (title.contains(s) || album.contains(s) || artist.contains(s) || path.toLowerCase(Locale.ENGLISH).contains(s)) {
                        musicToPlay.add(path);
                        musicToPlayTrackNames.add(title);
                    }
                }
                c.close();
                // Queries are tried in order, and the first one with any match is played.
                if (musicToPlay.size() > 0) {
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MusicFragment.newInstance(musicToPlay, musicToPlayTrackNames, s, null, null, false, false)).commit();
                    return;
                }
            }
        }
        // Created on the main thread, so the worker's posts run there and may change fragments.
        final Handler handler = new Handler();
        Thread apiRequest = new Thread() {
            public void run() {
                JSONObject jTransObj;
                URL transUrl = null;
                String translatedTitle = null;
                String urlString = SettingsUtil.googleApis() + "/language/translate/v2?key=" + "YOUR_API_KEY" + "&q=" + Uri.encode(musics.get(0).trim()) + "&source=" + Locale.getDefault().getLanguage() + "&target=en";
                // No translation from an earlier search is used for this one.
                translationResult = null;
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
                    // Lowercased like the title, album and artist it is compared with.
                    translatedTitle = jTransObj.getString("translatedText").toLowerCase(Locale.ENGLISH);

                    translationResult = translatedTitle;
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                    // The second local search runs only if a translation came back.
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
                    // The search asks only for video results, and the first item's videoId is
                    // played.
                    String youtubeUrlString = SettingsUtil.googleApis() + "/youtube/v3/search?part=id&q=" + Uri.encode(musics.get(0)) + "&key=" + "YOUR_API_KEY" + "&type=video";
                    URL url = null;
                    String result;
                    JSONObject jObj = null;
                    try {
                        url = new URL(youtubeUrlString);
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
                        // which tell that nothing was found.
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
                            String translatedYoutubeUrlString = SettingsUtil.googleApis() + "/youtube/v3/search?part=id&q=" + Uri.encode(translationResult) + "&key=" + "YOUR_API_KEY" + "&type=video";
                            try {
                                url = new URL(translatedYoutubeUrlString);
                                con = (HttpURLConnection) url.openConnection();
                                con.connect();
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
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // No answer or no video from the search either: nothing found to play.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.no_music_math_found), null, true, false)).commit();
                            }
                        });
                    }
                }
            }
        };
        apiRequest.start();
    }

    /**
     * Scans the running services for one whose class name equals serviceClass's name.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads an alarm time from Hebrew text into hour (-1 when none), minutes, extraMinutesNum and
     * lastindex, by finding fixed words and reading digits at offsets around them. Relative
     * phrases add the current time, and evening or noon words add 12. In STATE_REMINDER it stops
     * there for parseReminder; otherwise it reads weekdays and a song and starts the alarm app
     * with AlarmClock.ACTION_SET_ALARM.
     */
    private void parseWakeup(String strInput)
    {
        NSRange rangeB = new NSRange();
        NSRange rangeH = new NSRange();
        NSRange rangeDegits = new NSRange();
        hour = -1;
        minutes = 0;
        lastindex = 0;
        boolean doNotCalculateMinutes = false;

        // A leading "ב" or "ל" glued to the time gets a hyphen, so the "ב-" and "ל-" anchors below
        // find it: "ב7" becomes "ב-7". Forms that are already anchors on their own are left alone.
        if (strInput.length() > 1 && strInput.substring(0,1).equals("ב") && !strInput.substring(0,2).equals("ב-") && !strInput.contains("בשעה") && !strInput.contains("בעוד"))
        {
            strInput  = strInput.replaceFirst("ב", "ב-");
        }
        if (strInput.length() > 1 && strInput.substring(0,1).equals("ל") && !strInput.substring(0,2).equals("ל-") && !strInput.contains("לשעה") && !strInput.contains("לעוד") && !strInput.startsWith("ליום"))
        {
            strInput  = strInput.replaceFirst("ל", "ל-");
        }

        // The first anchor found, in this order, marks where the hour starts.
        NSRange rangeClock = this.rangeOfString(strInput,"בשעה");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"לשעה");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"ב-");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput, "ל-");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"עוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"לעוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"בעוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput, "ובעוד");

        // Number words 1 to 10 inside the window set the hour. "אחת" and "שתים" become 11 and 12
        // when "עשרה" appears anywhere in the text, and "עשר" is tried last.
        if (rangeClock.location != -1)
        {
            // the hour is looked for in the few characters right after the keyword
            rangeDegits.location = rangeClock.location + rangeClock.length;
            rangeDegits.length = strInput.length() - rangeDegits.location < 6 ? strInput.length() - rangeDegits.location : 6;
            NSRange rangeAhat = this.rangeOfString(strInput,"אחת",rangeDegits);

            if (rangeAhat.location != -1)
            {
                rangeH = this.rangeOfString(strInput,"עשרה");
                if (rangeH.location != -1)
                {
                    hour = 11;
                }
                else
                {
                    rangeH = this.rangeOfString(strInput,"אחת");
                    hour = 1;
                }
                rangeB = rangeH;
            }
            else
            {
                NSRange rangeShtaim = this.rangeOfString(strInput,"שתים",rangeDegits);
                if (rangeShtaim.location != -1)
                {
                    rangeH = this.rangeOfString(strInput,"עשרה");
                    if (rangeH.location != -1)
                    {
                        hour = 12;
                    }
                    else
                    {
                        rangeH = this.rangeOfString(strInput,"שתים");
                        hour = 2;
                    }
                    rangeB = rangeH;
                }
                else
                {
                    rangeB = this.rangeOfString(strInput,"שלוש",rangeDegits);
                    if (rangeB.location == -1)
                        rangeB = this.rangeOfString(strInput,"שלש",rangeDegits);
                    if (rangeB.location != -1)
                    {
                        hour = 3;
                    }
                    else
                    {
                        rangeB = this.rangeOfString(strInput,"ארבע",rangeDegits);
                        if (rangeB.location != -1)
                        {
                            hour = 4;
                        }
                        else
                        {
                            rangeB = this.rangeOfString(strInput,"חמש",rangeDegits);
                            if (rangeB.location != -1)
                            {
                                hour = 5;
                            }
                            else{
                                rangeB = this.rangeOfString(strInput,"שש",rangeDegits);
                                if (rangeB.location != -1)
                                {
                                    hour = 6;
                                }
                                else{
                                    rangeB = this.rangeOfString(strInput,"שבע",rangeDegits);
                                    if (rangeB.location != -1)
                                    {
                                        hour = 7;
                                    }
                                    else{
                                        rangeB = this.rangeOfString(strInput, "שמונה", rangeDegits);
                                        if (rangeB.location != -1)
                                        {
                                            hour = 8;
                                        }
                                        else{
                                            rangeB = this.rangeOfString(strInput, "תשע", rangeDegits);
                                            if (rangeB.location != -1)
                                            {
                                                hour = 9;
                                            }
                                            else{
                                                rangeB = this.rangeOfString(strInput, "עשר", rangeDegits);
                                                if (rangeB.location != -1)
                                                {
                                                    hour = 10;
                                                }
                                                else {
                                                    // With no number word, up to three characters after
                                                    // the anchor are read as digits, one fewer when a
                                                    // "ב-" or "ל-" form is present. "בשעה 7:30" reads "
                                                    // 7:" and gives hour 7; "ב-10 בבוקר" reads "10".
                                                    rangeH.location = rangeClock.location + rangeClock.length;
                                                    rangeH.length = rangeDegits.length < 3 ? rangeDegits.length : 3;

                                                    if ((this.rangeOfString(strInput, "ב-").location != -1 || this.rangeOfString(strInput, "ל-").location != -1) && rangeH.length > 2)
                                                        rangeH.length--;

                                                    if (rangeH.location + rangeH.length <= strInput.length()) {
                                                        String strDegit = strInput.substring(rangeH.location, rangeH.location + rangeH.length);

                                                        // a colon right after the hour means the minutes are written after it
                                                        doNotCalculateMinutes = this.rangeOfString(strInput, ":", new NSRange(rangeH.location, 4)).location != -1;

                                                        strDegit = strDegit.replaceAll("[^\\d.]", "");

                                                        try {
                                                            hour = Integer.parseInt(strDegit);
                                                        } catch (NumberFormatException nfe) {
                                                            hour = -1;
                                                            doNotCalculateMinutes = false;
                                                        }
                                                        rangeB = rangeH;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Every later step raises lastindex to the end of what it read.
        lastindex = rangeB.location + rangeB.length;

        NSRange rangePatulot = new NSRange();

        // With a "/", the two characters starting three past it are added to minutes.
        NSRange rangePlace = rangeOfString(strInput, "/");
        if (rangePlace.location != -1)
        {
            NSRange rangeSlashMinutes = new NSRange();
            rangeSlashMinutes.location = rangePlace.location + 3;
            rangeSlashMinutes.length = 2;


            if (rangeSlashMinutes.location + rangeSlashMinutes.length < strInput.length())
            {
                String strMinutes = strInput.substring(rangeSlashMinutes.location, rangeSlashMinutes.location + rangeSlashMinutes.length);

                strMinutes = strMinutes.replaceAll("[^\\d.]", "");
                try {
                    minutes += Integer.parseInt(strMinutes);
                }catch (NumberFormatException nfe)
                {

                }
            }
        }

        // With a colon and no hour yet, the two characters before the colon are the hour; the two
        // after it are the minutes. "7:30" gives 7 and 30.
        NSRange rangeHourPlace = this.rangeOfString(strInput, ":");
        if (rangeHourPlace.location != -1)
        {
            if (hour == -1)
            {
                NSRange rangePatul = new NSRange();
                rangePatul.location = rangeHourPlace.location - 2;
                rangePatul.length = 2;

                if (rangePatul.location == -1)
                    rangePatul.location = 0;

                if (rangePatul.location + rangePatul.length <= strInput.length())
                {
                    String strDegit = strInput.substring(rangePatul.location, rangePatul.location + rangePatul.length);

                    strDegit = strDegit.replaceAll("[^\\d.]", "");
                    try {
                        hour = Integer.parseInt(strDegit);
                        doNotCalculateMinutes = true;
                    }catch (NumberFormatException nfe)
                    {
                        hour = 0;
                    }
                }

            }
            rangePatulot.location = rangeHourPlace.location + 1;
            rangePatulot.length = 2;

            if (rangePatulot.location + rangePatulot.length <= strInput.length())
            {

                String strMinutes = strInput.substring(rangePatulot.location, rangePatulot.location + rangePatulot.length);

                strMinutes = strMinutes.replaceAll("[^\\d.]", "");

                try {
                    minutes = Integer.parseInt(strMinutes);
                    // Unless the hour was read next to the colon, digits just before the colon are
                    // added to the minutes as well.
                    if (!doNotCalculateMinutes)
                    {
                        NSRange rangeHoursMinutes = new NSRange(rangeHourPlace.location-2,2);
                        if (rangeHoursMinutes.location > 0 && rangeHoursMinutes.location + rangeHoursMinutes.length <= strInput.length())
                        {
                            String newStrMinutes = strInput.substring(rangeHoursMinutes.location,rangeHoursMinutes.location + rangeHoursMinutes.length);
                            newStrMinutes = newStrMinutes.replaceAll("[^\\d.]", "");
                            try {
                                minutes += Integer.parseInt(newStrMinutes);
                            }catch (Exception eks)
                            {}
                        }
                    }
                }catch (NumberFormatException nfe)
                {
                    minutes = 0;
                }
            }
        }
        // A missing match has location -1 with the search length, so it adds at most that length
        // minus one here; a missing "/" adds 0.
        lastindex = Math.max(Math.max(Math.max(lastindex, rangePatulot.location + rangePatulot.length), rangePlace.location + rangePlace.length), rangeHourPlace.location + rangeHourPlace.length);

        NSRange rangeMeaseh = new NSRange();
        extraMinutesNum = 0;

        // number words after the hour are taken as extra minutes
        rangeMeaseh.location = rangeB.location + rangeB.length;
        rangeMeaseh.length = strInput.length() - rangeMeaseh.location;

        // Same word ladder as for the hour, searched from the end of the hour to the end of the
        // text: "בשעה שבע ועשר" gives hour 7 and 10 extra minutes.
        NSRange rangeNim = rangeOfString(strInput, "אחת", rangeMeaseh);
        if (rangeNim.location != -1)
        {
            if (rangeOfString(strInput,"עשרה", rangeMeaseh).location != -1)
            {
                extraMinutesNum = 11;
            }
            else
            {
                extraMinutesNum = 1;
            }
        }
        else
        {
            rangeNim = rangeOfString(strInput,"שתים", rangeMeaseh);
            if (rangeNim.location != -1)
            {
                if (rangeOfString(strInput,"עשרה", rangeMeaseh).location != -1)
                {
                    extraMinutesNum = 12;
                }
                else
                {
                    extraMinutesNum = 2;
                }
            }
            else
            {

                rangeNim = rangeOfString(strInput,"שלוש", rangeMeaseh);
                if (rangeNim.location != -1)
                {
                    extraMinutesNum = 3;
                }
                else
                {
                    rangeNim = rangeOfString(strInput,"ארבע", rangeMeaseh);
                    if (rangeNim.location != -1)
                    {
                        extraMinutesNum = 4;
                    }
                    else
                    {
                        rangeNim = rangeOfString(strInput,"חמש", rangeMeaseh);
                        if (rangeNim.location != -1)
                        {
                            extraMinutesNum = 5;
                        }
                        else{
                            rangeNim = rangeOfString(strInput,"שש", rangeMeaseh);
                            if (rangeNim.location != -1)
                            {
                                extraMinutesNum = 6;
                            }
                            else{
                                rangeNim = rangeOfString(strInput,"שבע", rangeMeaseh);
                                if (rangeNim.location != -1)
                                {
                                    extraMinutesNum = 7;
                                }
                                else{
                                    rangeNim = rangeOfString(strInput, "שמונה", rangeMeaseh);
                                    if (rangeNim.location != -1)
                                    {
                                        extraMinutesNum = 8;
                                    }
                                    else{
                                        rangeNim = rangeOfString(strInput, "תשע", rangeMeaseh);
                                        if (rangeNim.location != -1)
                                        {
                                            extraMinutesNum = 9;
                                        }
                                        else{
                                            rangeNim = rangeOfString(strInput, "עשר", rangeMeaseh);
                                            if (rangeNim.location != -1)
                                            {
                                                extraMinutesNum = 10;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // Without minutes yet, any digits after the hour become the minutes; a value above 60 is
        // set back to 0.
        if (minutes == 0 && rangeMeaseh.location + rangeMeaseh.length <= strInput.length()) {
            String strMinuteDig = strInput.substring(rangeMeaseh.location, rangeMeaseh.location + rangeMeaseh.length);

            strMinuteDig = strMinuteDig.replaceAll("[^\\d.]", "");

            try {
                minutes = Integer.parseInt(strMinuteDig);
            }catch (NumberFormatException nfe)
            {

            }


            if (minutes > 60)
                minutes=0;
        }

        lastindex = Math.max(lastindex, rangeNim.location+rangeNim.length);

        NSRange rangeMinuteDig = new NSRange();
        // "דקות" or "חצי שעה" fix the minutes: tens words give 10 to 50, otherwise the digits just
        // before the number word or "דקות". In "בעוד 10 דקות" the anchor step had read 10 as the
        // hour; the minutes become 10 too, and since they are equal in a relative phrase with no
        // hour word, the hour is reset to 0.
        NSRange rangeDakot = rangeOfString(strInput,"דקות");
        if (rangeDakot.location == -1)
            rangeDakot = rangeOfString(strInput,"חצי שעה");
        if (rangeDakot.location != -1)
        {
            if (rangeOfString(strInput,"עשרים").location != -1)
            {
                minutes = 20;
            }
            else if (rangeOfString(strInput,"עשר").location != -1)
            {
                minutes = 10;
            }
            else if (rangeOfString(strInput,"עשרים").location != -1)
            {
                minutes = 20;
            }
            else if (rangeOfString(strInput,"שלושים").location != -1)
            {
                minutes = 30;
            }
            else if (rangeOfString(strInput,"חצי שעה").location != -1)
            {
                minutes = 30;
            }
            else if (rangeOfString(strInput, "ארבעים").location != -1)
            {
                minutes = 40;
            }
            else if (rangeOfString(strInput, "חמישים").location != -1)
            {
                minutes = 50;
            }
            else
            {

                if (extraMinutesNum != 0)
                {
                    rangeMinuteDig = new NSRange(rangeNim.location - 4,3);
                }
                else
                {
                    rangeMinuteDig = new NSRange(rangeDakot.location - 3,3);
                }
                if (rangeMinuteDig.location > 0 && rangeMinuteDig.location + rangeMinuteDig.length <= strInput.length())
                {
                    String strMinutes = strInput.substring(rangeMinuteDig.location,rangeMinuteDig.location + rangeMinuteDig.length);
                    strMinutes = strMinutes.replaceAll("[^\\d.]", "");

                    int aaa;
                    try {
                        aaa = Integer.parseInt(strMinutes);

                        if (minutes == 0)
                            minutes = aaa;
                    }catch (NumberFormatException nfe)
                    {

                    }

                }
            }
            if (minutes+extraMinutesNum == hour && (rangeOfString(strInput, "עוד").location != -1 || rangeOfString(strInput, "לעוד").location != -1 || rangeOfString(strInput, "בעוד").location != -1 || rangeOfString(strInput, "ובעוד").location != -1) && rangeOfString(strInput, "שעות").location == -1 && rangeOfString(strInput, "שעה").location == -1)
                hour = 0;
        }
        lastindex = Math.max(Math.max(lastindex, rangeDakot.location + rangeDakot.length), rangeMinuteDig.location+rangeMinuteDig.length);

        NSRange rangeDigit = new NSRange();
        NSRange rangeSa;
        // No hour yet but "שעות": a number word 3 to 7, or the digits just before "שעות", give the
        // hour. Otherwise a lone "שעה" means 1 and "שעתיים" means 2.
        if (hour == -1 && (rangeSa = rangeOfString(strInput, "שעות")).location != -1)
        {
            NSRange rangeSearchString = new NSRange(1,rangeSa.location);
            if (rangeOfString(strInput, "שלוש", rangeSearchString).location != -1)
                hour = 3;
            else if (rangeOfString(strInput, "ארבע", rangeSearchString).location != -1)
                hour = 4;
            else if (rangeOfString(strInput, "חמש", rangeSearchString).location != -1)
                hour = 5;
            else if (rangeOfString(strInput, "שש", rangeSearchString).location != -1)
                hour = 6;
            else if (rangeOfString(strInput, "שבע", rangeSearchString).location != -1)
                hour = 7;
            else
            {
                rangeDigit = new NSRange(Math.max(0, rangeSa.location - 4),3);

                if (rangeDigit.location + rangeDigit.length <= strInput.length())
                {
                    String strHourDigit = strInput.substring(rangeDigit.location,rangeDigit.location + rangeDigit.length);
                    strHourDigit = strHourDigit.replaceAll("[^\\d.]", "");
                    try {
                        hour = Integer.parseInt(strHourDigit);
                    }
                    catch (NumberFormatException nfe)
                    {
                        hour = 0;
                    }
                }
            }
        }
        else
        {
            rangeSa = rangeOfString(strInput,"שעה");
            if (rangeSa.location != -1 && rangeOfString(strInput,"בשעה").location == -1 && rangeOfString(strInput,"לשעה").location == -1)
            {
                hour = 1;
            }
            else
            {
                rangeSa = rangeOfString(strInput,"שעתיים");
                if (rangeSa.location != -1)
                    hour = 2;
            }
        }

        lastindex = Math.max(Math.max(lastindex, rangeSa.location + rangeSa.length), rangeDigit.location + rangeDigit.length);

        // "וחצי" and "ורבע" set 30 and 15 minutes. "חצי שעה" clears the hour, so a relative half
        // hour adds only minutes.
        if (rangeOfString(strInput, "וחצי").location != -1)
        {
            minutes = 30;
        }
        if (rangeOfString(strInput, "ורבע").location != -1)
        {
            minutes = 15;
        }
        if (rangeOfString(strInput, "חצי שעה").location != -1)
        {
            hour = -1;
        }
        // A 2 right after "בעוד" forces hour 2, unless another digit or the minutes word follows.
        if (strInput.trim().matches(".*בעוד 2(?!\\d)(?! דקות).*"))
        {
            hour = 2;
        }

        // "a quarter to" sets the previous hour and 45 minutes
        NSRange rangeReva = rangeOfString(strInput, "רבע ל-");
        if (rangeReva.location == -1)
            rangeReva = rangeOfString(strInput, "רבע ל");
        // The digits after it give the hour before: "רבע ל-8" becomes 7:45.
        if (rangeReva.location != -1)
        {
            NSRange rangeRevaHour = new NSRange(rangeReva.location + rangeReva.length, rangeReva.location + rangeReva.length + 2 <= strInput.length() ? 2 : 1);
            if (rangeRevaHour.location + rangeRevaHour.length <= strInput.length())
            {
                String strHourDigit = strInput.substring(rangeRevaHour.location, rangeRevaHour.location + rangeRevaHour.length);
                strHourDigit = strHourDigit.replaceAll("[^\\d.]", "");
                try {
                    hour = Integer.parseInt(strHourDigit) - 1;
                    minutes = 45;
                } catch (NumberFormatException nfe)
                {

                }
            }
        }
        lastindex = Math.max(lastindex, rangeReva.location + rangeReva.length);

        // Still no minutes: the two characters after "ו-" are the minutes, unless the text names a
        // weekday with "ליום", where "ו-" joins days.
        if (minutes == 0)
        {
            NSRange rangeVaMinutes = rangeOfString(strInput, "ו-");
            if (rangeVaMinutes.location != -1 && rangeOfString(strInput, "ליום").location == -1 && rangeVaMinutes.location + rangeVaMinutes.length + 2 <= strInput.length())
            {
                String strMinutes = strInput.substring(rangeVaMinutes.location + rangeVaMinutes.length, rangeVaMinutes.location + rangeVaMinutes.length + 2);
                strMinutes = strMinutes.replaceAll("[^\\d.]", "");
                try {
                    minutes = Integer.parseInt(strMinutes);
                } catch (NumberFormatException nfe)
                {

                }
            }
            lastindex = Math.max(lastindex, rangeVaMinutes.location + rangeVaMinutes.length);
        }

        // a relative time ("in ...") is added to the current time
        if (strInput.contains("עוד") || strInput.contains("לעוד")
                || strInput.contains("בעוד") || strInput.contains("ובעוד"))
        {
            // Relative time: hour and minutes are offsets added to the current clock, with one
            // carry. At 14:55, "בעוד 10 דקות" gives 15:05.
            if (hour == -1)
                hour = 0;

            Calendar now = Calendar.getInstance();
            hour += now.get(Calendar.HOUR_OF_DAY);
            minutes += now.get(Calendar.MINUTE);

            if (minutes + extraMinutesNum >= 60)
            {
                hour++;
                minutes -= 60;
            }
        }
        else if (strInput.contains("בערב") || strInput.contains("הערב") || strInput.contains("ערב")
                || ((strInput.contains("בצהריים") || strInput.contains("בצהוריים") || strInput.contains("הצהריים")
                || strInput.contains("צהריים") || strInput.contains("מצורעים") || strInput.contains("בצהרים")
                || strInput.contains("בצורן") || strInput.contains("צורן")) && hour != 12))
            {
                // Evening words always add 12; noon words add 12 unless the hour is already 12.
                hour += 12;
            }
            else if (strInput.contains("בלילה") || strInput.contains("בליילה"))
            {
                // At night only hours 8 to 12 move to the later half of the clock: 10 becomes 22.
                if (hour <= 12 && hour >= 8)
                    hour += 12;
            }

        // Wraps past midnight: 22 plus 3 from a relative phrase gives 25, which becomes 1.
        if (hour >= 24)
            hour -= 24;

        // parseReminder takes over from this point.
        if (currentState == State.STATE_REMINDER)
            return;

        // Days are Calendar.SUNDAY to Calendar.SATURDAY, the values AlarmClock.EXTRA_DAYS takes.
        // Every day check also requires "ליום".
        ArrayList<Integer> arrayWeekDays = new ArrayList<>();

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "ראשון").location != -1 || rangeOfString(strInput, "לראשון").location != -1))
            arrayWeekDays.add(Calendar.SUNDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "שני").location != -1 || rangeOfString(strInput, "לשני").location != -1))
            arrayWeekDays.add(Calendar.MONDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "שלישי").location != -1 || rangeOfString(strInput, "לשלישי").location != -1))
            arrayWeekDays.add(Calendar.TUESDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "רביעי").location != -1 || rangeOfString(strInput, "לרביעי").location != -1))
            arrayWeekDays.add(Calendar.WEDNESDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "חמישי").location != -1 || rangeOfString(strInput, "לחמישי").location != -1))
            arrayWeekDays.add(Calendar.THURSDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && ((rangeOfString(strInput, "שישי").location != -1 || rangeOfString(strInput, "לשישי").location != -1) || rangeOfString(strInput, "ששי").location != -1))
            arrayWeekDays.add(Calendar.FRIDAY);

        if (rangeOfString(strInput, "ליום").location != -1 && rangeOfString(strInput, "שבת").location != -1)
            arrayWeekDays.add(Calendar.SATURDAY);


        NSRange rangeVaa;

        if (arrayWeekDays.size() > 0)
        {
            // A digit after "ו-" adds another day. replace removes every "ו-" at once, so this
            // loop runs one time.
            while ((rangeVaa = rangeOfString(strInput,"ו-")).location != -1) {
                if (rangeVaa.location + rangeVaa.length + 1 < strInput.length()) {
                    String strDegit = strInput.substring(rangeVaa.location + rangeVaa.length, rangeVaa.location + rangeVaa.length + 1);

                    strDegit = strDegit.replaceAll("[^\\d.]", "");

                    try {
                        arrayWeekDays.add( Integer.parseInt(strDegit));
                    }catch (NumberFormatException nfe)
                    {

                    }
                }
                strInput = strInput.replace("ו-","");
            }
        }

        // "כל יום" with no named days repeats on values 1 to 6, Sunday to Friday.
        if (rangeOfString(strInput, "כל יום").location != -1 && arrayWeekDays.size() == 0)
        {
            for (int i = 1; i < 7; i++)
                arrayWeekDays.add(i);
        }

        musicToPlayWithWakeupUri = null;
        musicToPlayWithWakeupName = " לשיר ";

        // A song keyword makes the rest of the text a search for the alarm sound among the
        // device's music, followed by a translated search when the first finds nothing. The first
        // match wins.
        if ((rangeVaa = rangeOfString(strInput,"לשיר")).location != -1 || (rangeVaa = rangeOfString(strInput,"אשר")).location != -1 || (rangeVaa = rangeOfString(strInput,"להשאיר")).location != -1|| (rangeVaa = rangeOfString(strInput,"בשיר")).location != -1|| (rangeVaa = rangeOfString(strInput,"שיר")).location != -1)
        {
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                MainActivity.showMissingPermissionDialog(this, getString(R.string.play_song_storage));
            }
            else {

                if (rangeVaa.location + rangeVaa.length < strInput.length()) {
                    String musicToPlay = strInput.substring(rangeVaa.location + rangeVaa.length).trim();

                    String[] projection = new String[]{
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA
                    };

                    // look for the requested song among the music files on the device
                    Cursor allMusicFiles = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                    while (allMusicFiles.moveToNext() && musicToPlayWithWakeupUri == null) {
                        String songName = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                        String songUri = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String songAlbun = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                        String songArtist = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);

                        if (songName.contains(musicToPlay) || songAlbun.contains(musicToPlay) || songArtist.contains(musicToPlay) || songUri.toLowerCase(Locale.ENGLISH).contains(musicToPlay)) {
                            musicToPlayWithWakeupUri = songUri;
                            musicToPlayWithWakeupName += songName;
                        }

                    }
                    allMusicFiles.close();

                    if (musicToPlayWithWakeupUri == null) {

                        // not found: translate the song name to English and search again
                        Thread translateThread = new Thread() {
                            @Override
                            public void run() {
                                String url = SettingsUtil.googleApis() + "/language/translate/v2?key=YOUR_API_KEY&q=" + Uri.encode(musicToPlay.trim()) + "&source=iw&target=en";
                                // No translation from an earlier search is used for this one.
                                translationResult = null;
                                try {
                                    HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url).openConnection());
                                    // The main thread waits for this request, so it gives up in time.
                                    urlConnection.setConnectTimeout(2000);
                                    urlConnection.setReadTimeout(2000);

                                    urlConnection.connect();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null)
                                    {
                                        sb.append(line + "\n");
                                    }
                                    String resp = sb.toString();
                                    JSONObject json = new JSONObject(resp);

                                    JSONObject dataJ = json.getJSONObject("data");

                                    JSONArray array = dataJ.getJSONArray("translations");

                                    JSONObject rowJson = array.getJSONObject(0);

                                    translationResult = rowJson.getString("translatedText").toLowerCase(Locale.ENGLISH);
                                    urlConnection.disconnect();

                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Cursor allMusicFiles = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                                // Without a translation the songs are not searched again.
                                while (translationResult != null && allMusicFiles.moveToNext() && musicToPlayWithWakeupUri == null) {
                                    String songName = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                                    String songUri = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.DATA));
                                    String songAlbun = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                                    String songArtist = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);

                                    if (songName.contains(translationResult) || songAlbun.contains(translationResult) || songArtist.contains(translationResult) || songUri.toLowerCase(Locale.ENGLISH).contains(translationResult)) {
                                        musicToPlayWithWakeupUri = songUri;
                                        musicToPlayWithWakeupName += songName;
                                    }

                                }
                                allMusicFiles.close();
                            }
                        };
                        // Joined at once, so the main thread waits for up to the 2-second timeouts
                        // plus the media scan.
                        translateThread.start();
                        try{
                            translateThread.join();
                        }catch (Exception e)
                        {

                        }
                    }
                }
                if (musicToPlayWithWakeupUri == null) {
                    Toast.makeText(MainActivity.this, "השיר שביקשת לא נמצא ברשימת השירים שבמכשיר", Toast.LENGTH_LONG).show();
                }
            }
        }



        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

        // Nothing usable was found, so the user is asked for a time instead of an alarm being set.
        if (hour == -1 && minutes == 0)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("עליך לציין למתי ההשכמה", null, true, false)).commit();
            return;
        }

        Log.d("parse wakeup hour", "" + hour);
        Log.d("parse wakeup minutes", "" + (minutes + extraMinutesNum));


        int alarmHour = hour;
        int alarmMinutes = minutes + extraMinutesNum;


        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar alarmTime = Calendar.getInstance();
        alarmTime.set(Calendar.HOUR_OF_DAY, alarmHour);
        alarmTime.set(Calendar.MINUTE, alarmMinutes);
        // Calendar fields are lenient, so the displayed time is normalized: minutes 70 at hour 7
        // shows as 08:10.
        String dateString = formatter.format(alarmTime.getTime());

        // EXTRA_SKIP_UI asks the alarm app to set the alarm without showing its own screen.
        Intent mIntent= new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE,"Bip it Alarm")
                .putExtra(AlarmClock.EXTRA_HOUR,hour).
                putExtra(AlarmClock.EXTRA_MINUTES, minutes + extraMinutesNum).
                putExtra(AlarmClock.EXTRA_SKIP_UI,true);

        if (musicToPlayWithWakeupUri != null)
        {
            mIntent.putExtra(AlarmClock.EXTRA_RINGTONE,musicToPlayWithWakeupUri);
        }
        if (arrayWeekDays.size() > 0)
            mIntent.putExtra(AlarmClock.EXTRA_DAYS,arrayWeekDays);

        // Set before the alarm app opens, so onPause does not start the floating widget or voice
        // activation.
        manulayCancelVoiceCommadActivation = true;

        startActivity(mIntent);
        // show the confirmation message a second after the alarm intent is sent
        Handler handler = new Handler();
        // The confirmation waits one second, then counts toward an ad.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                numOfAdDisplayAcions++;
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("השכמה נקבעה לשעה: " + dateString + (MainActivity.this.musicToPlayWithWakeupUri != null ? MainActivity.this.musicToPlayWithWakeupName : ""), null, true, false, true)).commit();
            }
        }, 1000);


    }

    /**
     * Turns reminder speech into a calendar event. It finds repeat, date, month, relative minutes
     * or hours, weekday, today or tomorrow or "in N days", part of day and hour words by fixed
     * text search, and records where each lies. It then calls parseWakeup for hour and minutes.
     * The text outside these parts becomes the event title, and scheduleReminder opens the
     * calendar at the computed time.
     */
    private void parseReminder(ArrayList<String> words) {
        currentState = State.STATE_REMINDER;

        NSRange tomorrowRange = new NSRange();
        NSRange priceRange = new NSRange();
        NSRange itemRange = new NSRange();
        NSRange weekdayRange = new NSRange();
        NSRange hourValueRangeLoc = new NSRange();
        NSRange hourDigitsRange = new NSRange();


        // build sentence
        String sentenceRaw = "";
        for (String s : words) {
            sentenceRaw = sentenceRaw + s + " ";
        }

        // remove space
        sentenceRaw = sentenceRaw.trim();


        // check repeat
        NSRange repeatRange = rangeOfString(sentenceRaw, "פעם ביום");
        // The four repeat phrases map to daily, weekly, monthly and yearly; anything else is a
        // one-time reminder.
        if (repeatRange.location != -1)
            reminderRepeat = Repeat.EVERY_DAY;
        else {
            repeatRange = rangeOfString(sentenceRaw, "פעם בשבוע");
            if (repeatRange.location != -1)
                reminderRepeat = Repeat.EVERY_WEEK;
            else {
                repeatRange = rangeOfString(sentenceRaw, "פעם בחודש");
                if (repeatRange.location != -1)
                    reminderRepeat = Repeat.EVERY_MONTH;
                else {
                    repeatRange = rangeOfString(sentenceRaw, "פעם בשנה");
                    if (repeatRange.location != -1)
                        reminderRepeat = Repeat.EVERY_YEAR;
                    else
                        reminderRepeat = Repeat.NONE;
                }
            }
        }


        // check for hebrew date
        NSRange dateRange = new NSRange();
        NSRange monthDateRange = rangeOfString(sentenceRaw, "בתאריך");
        int dateNumber = 0;
        // A date word, or its fixed alternate form, is followed by the day: digits in the two
        // characters starting one past it, or else an ordinal word 1 to 10 within the next 7
        // characters.
        if (monthDateRange.location != -1 || (monthDateRange = rangeOfString(sentenceRaw, "בטלר")).location != -1) {
            NSRange dateNumberRange = new NSRange();
            dateNumberRange.location = monthDateRange.location + monthDateRange.length + 1;
            dateNumberRange.length = 2;

            dateRange = new NSRange(dateNumberRange.location, dateNumberRange.length);
            String monthDateSting;
            if (dateNumberRange.location + dateNumberRange.length <= sentenceRaw.length()) {
                monthDateSting = sentenceRaw.substring(dateNumberRange.location, dateNumberRange.location + dateNumberRange.length);
                monthDateSting = monthDateSting.replaceAll("[^\\d.]", "");
            } else monthDateSting = "";


            try {
                dateNumber = Integer.parseInt(monthDateSting);
            } catch (NumberFormatException nfe) {
                dateNumber = 0;
            }

            if (dateNumber == 0) {
                NSRange dateStringRange = new NSRange();
                dateStringRange.location = monthDateRange.location + monthDateRange.length;

                if (sentenceRaw.length() - dateStringRange.location < 7)
                    dateStringRange.length = sentenceRaw.length() - dateStringRange.location;
                else
                    dateStringRange.length = 7;

                dateRange = rangeOfString(sentenceRaw, "ראשון", dateStringRange);

                if (dateRange.location != -1)
                    dateNumber = 1;
                else {
                    dateRange = rangeOfString(sentenceRaw, "שני", dateStringRange);
                    if (dateRange.location != -1)
                        dateNumber = 2;
                    else {
                        dateRange = rangeOfString(sentenceRaw, "שלישי", dateStringRange);
                        if (dateRange.location != -1)
                            dateNumber = 3;
                        else {
                            dateRange = rangeOfString(sentenceRaw, "רביעי", dateStringRange);
                            if (dateRange.location != -1)
                                dateNumber = 4;
                            else {
                                dateRange = rangeOfString(sentenceRaw, "חמישי", dateStringRange);
                                if (dateRange.location != -1)
                                    dateNumber = 5;
                                else {
                                    dateRange = rangeOfString(sentenceRaw, "שישי", dateStringRange);
                                    if (dateRange.location != -1)
                                        dateNumber = 6;
                                    else {
                                        dateRange = rangeOfString(sentenceRaw, "שביעי", dateStringRange);
                                        if (dateRange.location != -1)
                                            dateNumber = 7;
                                        else {
                                            dateRange = rangeOfString(sentenceRaw, "בשביל", dateStringRange);
                                            if (dateRange.location != -1)
                                                dateNumber = 7;
                                            else {
                                                dateRange = rangeOfString(sentenceRaw, "שמיני", dateStringRange);
                                                if (dateRange.location != -1)
                                                    dateNumber = 8;
                                                else {
                                                    dateRange = rangeOfString(sentenceRaw, "תשיעי", dateStringRange);
                                                    if (dateRange.location != -1)
                                                        dateNumber = 9;
                                                    else {
                                                        dateRange = rangeOfString(sentenceRaw, "עשירי", dateStringRange);
                                                        if (dateRange.location != -1)
                                                            dateNumber = 10;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // check for relevant month

        NSRange monthRange = rangeOfString(sentenceRaw, "ינואר");
        int monthNumber;

        // Month names 1 to 12, and ordinal forms with "ל" for 1 to 10, give the month number; 0
        // means no month.
        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לנוער")).location != -1 ||
                (monthRange = rangeOfString(sentenceRaw, "לראשון")).location != -1)
            monthNumber = 1;
        else {
            monthRange = rangeOfString(sentenceRaw, "פברואר");
            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשני")).location != -1)
                monthNumber = 2;
            else {
                monthRange = rangeOfString(sentenceRaw, "מרץ");
                if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשלישי")).location != -1)
                    monthNumber = 3;
                else {
                    monthRange = rangeOfString(sentenceRaw, "אפריל");
                    if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לרביעי")).location != -1)
                        monthNumber = 4;
                    else {
                        monthRange = rangeOfString(sentenceRaw, "מאי");
                        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לחמישי")).location != -1)
                            monthNumber = 5;
                        else {
                            monthRange = rangeOfString(sentenceRaw, "יוני");
                            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשישי")).location != -1)
                                monthNumber = 6;
                            else {
                                monthRange = rangeOfString(sentenceRaw, "יולי");
                                if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשביעי")).location != -1)
                                    monthNumber = 7;
                                else {
                                    monthRange = rangeOfString(sentenceRaw, "אוגוסט");
                                    if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשמיני")).location != -1)
                                        monthNumber = 8;
                                    else {
                                        monthRange = rangeOfString(sentenceRaw, "ספטמבר");
                                        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לתשיעי")).location != -1)
                                            monthNumber = 9;
                                        else {
                                            monthRange = rangeOfString(sentenceRaw, "אוקטובר");
                                            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לעשירי")).location != -1)
                                                monthNumber = 10;
                                            else {
                                                monthRange = rangeOfString(sentenceRaw, "נובמבר");
                                                if (monthRange.location != -1)
                                                    monthNumber = 11;
                                                else {
                                                    monthRange = rangeOfString(sentenceRaw, "דצמבר");
                                                    if (monthRange.location != -1)
                                                        monthNumber = 12;
                                                    else
                                                        monthNumber = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // a month without a date: look for the day just before the month
        if (monthNumber != 0 && dateNumber == 0) {


            // A month without a date takes an ordinal word from the 9 characters before the month,
            // or else the digits 4 to 2 characters before it.
            NSRange dateRangeTest = new NSRange();
            if (monthRange.location < 9) dateRangeTest.location = 0;
            else dateRangeTest.location = monthRange.location - 9;

            dateRangeTest.length = 9;

            if (dateRangeTest.location + monthDateRange.length <= sentenceRaw.length()) {

                monthDateRange = rangeOfString(sentenceRaw, "ראשון", dateRangeTest);
                if (monthDateRange.location != -1)
                    dateNumber = 1;
                else {
                    monthDateRange = rangeOfString(sentenceRaw, "שני", dateRangeTest);
                    if (monthDateRange.location != -1)
                        dateNumber = 2;
                    else {
                        monthDateRange = rangeOfString(sentenceRaw, "שלישי", dateRangeTest);
                        if (monthDateRange.location != -1)
                            dateNumber = 3;
                        else {
                            monthDateRange = rangeOfString(sentenceRaw, "רביעי", dateRangeTest);
                            if (monthDateRange.location != -1)
                                dateNumber = 4;
                            else {
                                monthDateRange = rangeOfString(sentenceRaw, "חמישי", dateRangeTest);
                                if (monthDateRange.location != -1)
                                    dateNumber = 5;
                                else {
                                    monthDateRange = rangeOfString(sentenceRaw, "שישי", dateRangeTest);
                                    if (monthDateRange.location != -1)
                                        dateNumber = 6;
                                    else {
                                        monthDateRange = rangeOfString(sentenceRaw, "שביעי", dateRangeTest);
                                        if (monthDateRange.location != -1)
                                            dateNumber = 7;
                                        else {
                                            monthDateRange = rangeOfString(sentenceRaw, "בשביל", dateRangeTest);
                                            if (monthDateRange.location != -1)
                                                dateNumber = 7;
                                            else {
                                                monthDateRange = rangeOfString(sentenceRaw, "שמיני", dateRangeTest);
                                                if (monthDateRange.location != -1)
                                                    dateNumber = 8;
                                                else {
                                                    monthDateRange = rangeOfString(sentenceRaw, "תשיעי", dateRangeTest);
                                                    if (monthDateRange.location != -1)
                                                        dateNumber = 9;
                                                    else {
                                                        monthDateRange = rangeOfString(sentenceRaw, "עשירי", dateRangeTest);
                                                        if (monthDateRange.location != -1)
                                                            dateNumber = 10;
                                                        else {

                                                            monthDateRange.location = monthRange.location - 4;
                                                            monthDateRange.length = 3;

                                                            String monthDateSting;
                                                            if (monthDateRange.location + monthDateRange.length <= sentenceRaw.length()) {
                                                                monthDateSting = sentenceRaw.substring(monthDateRange.location, monthDateRange.location + monthDateRange.length);
                                                                monthDateSting = monthDateSting.replaceAll("[^\\d.]", "");
                                                                try {
                                                                    dateNumber = Integer.parseInt(monthDateSting);
                                                                } catch (NumberFormatException nfe) {
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // check for minutes
        NSRange minutesRange = rangeOfString(sentenceRaw, "דקות");
        int minutesAdd = 0;
        boolean relativeMinutes = false;
        // Minutes for a relative offset: tens words, "חצי שעה" as 30, or the digits just before
        // "דקות".
        if (minutesRange.location != -1 || (minutesRange = rangeOfString(sentenceRaw, "חצי שעה")).location != -1) {
            if (rangeOfString(sentenceRaw, "עשרים").location != -1) {

                minutesAdd = 20;
            } else if (rangeOfString(sentenceRaw, "עשר").location != -1) {
                minutesAdd = 10;
            } else if (rangeOfString(sentenceRaw, "עשרים").location != -1) {
                minutesAdd = 20;
            } else if (rangeOfString(sentenceRaw, "שלושים").location != -1 || rangeOfString(sentenceRaw, "חצי שעה").location != -1) {
                minutesAdd = 30;
            } else if (rangeOfString(sentenceRaw, "ארבעים").location != -1) {
                minutesAdd = 40;

            } else if (rangeOfString(sentenceRaw, "חמישים").location != -1) {
                minutesAdd = 50;
            } else {
                NSRange minutesNumberRange = new NSRange(minutesRange.location - 4, 3);

                String minutesString;
                if (minutesNumberRange.location + minutesNumberRange.length <= sentenceRaw.length()) {
                    minutesString = sentenceRaw.substring(minutesNumberRange.location, minutesNumberRange.location + minutesNumberRange.length);
                    minutesString = minutesString.replaceAll("[^\\d.]", "");
                    try {
                        minutesAdd = Integer.parseInt(minutesString);
                    } catch (NumberFormatException nfe) {
                        minutesAdd = 0;
                    }
                }


            }

            // relativeMinutes marks a relative minute offset. It blocks the "in N days" parsing and
            // the minute-after-hour reading further down.
            if (minutesAdd != 0) {
                relativeMinutes = true;
            }
        }

        // check for hours
        NSRange hourRange = rangeOfString(sentenceRaw, "שעות");
        int hourAdd = 0;
        boolean relativeHours = false;
        // Relative hours: a number word 3 to 7 or digits before "שעות", a lone "שעה" (not "בשעה"
        // or "לשעה") as 1, or "שעתיים" as 2.
        if (hourRange.location != -1) {
                if (rangeOfString(sentenceRaw, "שלוש").location != -1) {
                    hourAdd = 3;
                }else if (rangeOfString(sentenceRaw, "ארבע").location != -1) {
                    hourAdd = 4;
                }else if (rangeOfString(sentenceRaw, "חמש").location != -1) {
                    hourAdd = 5;
                }else if (rangeOfString(sentenceRaw, "שש").location != -1) {
                    hourAdd = 6;
                }else if (rangeOfString(sentenceRaw, "שבע").location != -1) {
                    hourAdd = 7;
                }else {
                    NSRange hourAddNumberRange = new NSRange(hourRange.location - 4, 3);

                    String hoursString;
                    if (hourAddNumberRange.location + hourAddNumberRange.length <= sentenceRaw.length()) {
                        hoursString = sentenceRaw.substring(hourAddNumberRange.location, hourAddNumberRange.location + hourAddNumberRange.length);
                        hoursString = hoursString.replaceAll("[^\\d.]", "");
                        try {
                            hourAdd = Integer.parseInt(hoursString);
                        } catch (NumberFormatException nfe) {
                            hourAdd = 0;
                        }
                    }


                }
        }else {
            hourRange = rangeOfString(sentenceRaw, "שעה");
            if (hourRange.location != -1 && rangeOfString(sentenceRaw, "בשעה").location == -1 && rangeOfString(sentenceRaw, "לשעה").location == -1) {
                hourAdd = 1;
            }else {
                hourRange = rangeOfString(sentenceRaw, "שעתיים");
                if (hourRange.location != -1) {
                    hourAdd = 2;
                }
            }
        }

        if (hourAdd != 0) relativeHours = true;


        // check for day of week; result is the number of days from today
        NSRange afterRepeatRange = new NSRange();
        afterRepeatRange.location = repeatRange.location + repeatRange.length;
        afterRepeatRange.length = sentenceRaw.length() - afterRepeatRange.location;
        NSRange dayRange = rangeOfString(sentenceRaw, "ליום");
        int dayOffset = -1;
        // dayCheck is left early when no day word is found or no weekday follows it, and dayOffset
        // then stays -1. With EVERY_DAY, the day word is searched for only after the repeat
        // phrase.
        dayCheck:
        {
            if (dayRange.location == -1) {
                dayRange = rangeOfString(sentenceRaw, "יום");
                if (dayRange.location == -1) {
                    if (reminderRepeat == Repeat.EVERY_DAY) {
                        dayRange = rangeOfString(sentenceRaw, "ביום", afterRepeatRange);
                        if (dayRange.location == -1) {
                            break dayCheck;
                        }
                    } else {
                        dayRange = rangeOfString(sentenceRaw, "ביום");
                        if (dayRange.location == -1) {
                            break dayCheck;
                        }
                    }
                }
            }

            // Weekday words give 1 (Sunday) to 7 (Saturday), the values Calendar.DAY_OF_WEEK uses;
            // otherwise digits after the day word are read.
            int todayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            weekdayRange = rangeOfString(sentenceRaw, "ראשון");
            if (weekdayRange.location != -1) {
                dayOffset = 1;
            } else {
                weekdayRange = rangeOfString(sentenceRaw, "שני");
                if (weekdayRange.location != -1) {
                    dayOffset = 2;
                } else {
                    weekdayRange = rangeOfString(sentenceRaw, "שלישי");
                    if (weekdayRange.location != -1) {
                        dayOffset = 3;
                    } else {
                        weekdayRange = rangeOfString(sentenceRaw, "רביעי");
                        if (weekdayRange.location != -1) {
                            dayOffset = 4;
                        } else {
                            weekdayRange = rangeOfString(sentenceRaw, "חמישי");
                            if (weekdayRange.location != -1) {
                                dayOffset = 5;
                            } else {
                                weekdayRange = rangeOfString(sentenceRaw, "שישי");
                                if (weekdayRange.location != -1) {
                                    dayOffset = 6;
                                } else {
                                    weekdayRange = rangeOfString(sentenceRaw, "שבת");
                                    if (weekdayRange.location != -1) {
                                        dayOffset = 7;
                                    } else {
                                        NSRange dayNumberRange = new NSRange();
                                        dayNumberRange.location = dayRange.location + dayRange.length;
                                        if (sentenceRaw.length() - dayNumberRange.location < 2)
                                            dayNumberRange.length = sentenceRaw.length() - dayNumberRange.location;
                                        else
                                            dayNumberRange.length = 2;

                                        if (dayNumberRange.location + dayNumberRange.length <= sentenceRaw.length()) {
                                            String dayString = sentenceRaw.substring(dayNumberRange.location, dayNumberRange.location + dayNumberRange.length);
                                            dayString = dayString.replaceAll("[^\\d.]", "");
                                            try {
                                                dayOffset = Integer.parseInt(dayString);
                                                weekdayRange = dayNumberRange;
                                            } catch (NumberFormatException nfe) {
                                                weekdayRange = dayNumberRange;
                                                dayOffset = -1;
                                            }
                                        } else {
                                            dayOffset = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // No weekday was named after the day word (as in "פעם ביום"): no day offset.
            if (dayOffset == -1) break dayCheck;
            // Converts the weekday to days from today: on a Thursday (5), Sunday (1) is 7 - 5 + 1
            // = 3 days away, the same weekday is 0, and "הבא" adds a week.
            if (todayOfWeek < dayOffset) {
                dayOffset -= todayOfWeek;
            } else if (todayOfWeek > dayOffset) {
                dayOffset = 7 - todayOfWeek + dayOffset;
            } else if (todayOfWeek == dayOffset) {
                dayOffset = 0;
            }

            // next week
            if (rangeOfString(sentenceRaw, "הבא").location != -1) {
                weekdayRange = rangeOfString(sentenceRaw, "הבא");
                dayOffset += 7;
            }
        }


        // check for today, tomorrow, the day after or a number of days later
        NSRange laterRange = new NSRange();
        int additionalValueTodayTomorrow = -1;
        boolean dayAfterTomorrow = false;


        // Today gives 0, the day-after-tomorrow forms give 2, and tomorrow gives 1. Without
        // relative minutes or hours, an "in" word followed by a day count gives 2 to 7, or a
        // one-digit count read two characters past the word. A count of 0, or one that cannot be
        // read, becomes -1.
        NSRange todayDayRange = rangeOfString(sentenceRaw, "היום");
        if (todayDayRange.location != -1 || (todayDayRange = rangeOfString(sentenceRaw, "להיום")).location != -1) {
            additionalValueTodayTomorrow = 0;
        } else {
            priceRange = rangeOfString(sentenceRaw, "מחרותיים");
            if (priceRange.location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחרתיים")).location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחוטים")).location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחר תתקיים")).location != -1) {
                additionalValueTodayTomorrow = 2;
                dayAfterTomorrow = true;
            } else {
                tomorrowRange = rangeOfString(sentenceRaw, "מחר");
                if (tomorrowRange.location != -1 || (tomorrowRange = rangeOfString(sentenceRaw, "למחר")).location != -1) {
                    additionalValueTodayTomorrow = 1;
                } else if (!relativeMinutes && !relativeHours) {
                    itemRange = rangeOfString(sentenceRaw, "לעוד");
                    if (itemRange.location != -1 || (itemRange = rangeOfString(sentenceRaw, "בעוד")).location != -1
                            || (itemRange = rangeOfString(sentenceRaw, "ובעוד")).location != -1
                            || (itemRange = rangeOfString(sentenceRaw, "עוד")).location != -1) {

                        laterRange = rangeOfString(sentenceRaw, "יומיים");
                        if (laterRange.location != -1) {
                            additionalValueTodayTomorrow = 2;
                        } else {
                            laterRange = rangeOfString(sentenceRaw, "יומים");
                            if (laterRange.location != -1) {
                                additionalValueTodayTomorrow = 2;
                            } else {
                                laterRange = rangeOfString(sentenceRaw, "שלושה");
                                if (laterRange.location != -1) {
                                    additionalValueTodayTomorrow = 3;
                                } else {
                                    laterRange = rangeOfString(sentenceRaw, "ארבעה");
                                    if (laterRange.location != -1) {
                                        additionalValueTodayTomorrow = 4;
                                    } else {
                                        laterRange = rangeOfString(sentenceRaw, "חמישה");
                                        if (laterRange.location != -1) {
                                            additionalValueTodayTomorrow = 5;
                                        } else {
                                            laterRange = rangeOfString(sentenceRaw, "ששה");
                                            if (laterRange.location != -1) {
                                                additionalValueTodayTomorrow = 6;
                                            } else {
                                                laterRange = rangeOfString(sentenceRaw, "שבוע");
                                                if (laterRange.location != -1) {
                                                    additionalValueTodayTomorrow = 7;
                                                } else {
                                                    String days;
                                                    NSRange numberRange = new NSRange();
                                                    numberRange.location = itemRange.location + itemRange.length + 1;
                                                    numberRange.length = 1;
                                                    if (numberRange.location + numberRange.length <= sentenceRaw.length()) {
                                                        days = sentenceRaw.substring(numberRange.location, numberRange.location + numberRange.length);
                                                        days = days.replaceAll("[^\\d.]", "");

                                                        try {
                                                            additionalValueTodayTomorrow = Integer.parseInt(days);
                                                            laterRange = numberRange;
                                                        } catch (NumberFormatException nfe) {
                                                            laterRange = numberRange;
                                                            additionalValueTodayTomorrow = 0;
                                                        }
                                                    } else additionalValueTodayTomorrow = -1;


                                                    if (additionalValueTodayTomorrow == 0) additionalValueTodayTomorrow = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // A following "ימים" extends the consumed range by 5, the length of "
                        // ימים", so in "בעוד 3 ימים" the range covers "3 ימים".
                        NSRange daysWordRange = rangeOfString(sentenceRaw, "ימים");
                        if (daysWordRange.location != -1) {
                            laterRange.length += 5;
                        }
                    }
                }
            }
        }


        // check for time of day
        int amPmRange = -1;
        NSRange amPmVAlue = new NSRange();


        // Part of day: 1 morning, 2 noon, 3 evening, 4 night, or -1 for none.
        NSRange amRange = rangeOfString(sentenceRaw, "בבוקר");
        if (amRange.location != -1 || (amRange = rangeOfString(sentenceRaw, "הבוקר")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בוקר")).location != -1) {
            amPmRange = 1;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בצהריים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בצהוריים")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "הצהריים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "צהריים")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "מצורעים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בצהרים")).location != -1) {
            amPmRange = 2;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בערב")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "הערב")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "ערב")).location != -1) {
            amPmRange = 3;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בלילה")).location != -1)

        {
            amPmRange = 4;
            amPmVAlue = amRange;
        }


        // check for hour
        NSRange atHourRange = rangeOfString(sentenceRaw, "בשעה");
        int hourValue = 0;

        // An hour after "בשעה" or "לשעה": number words in the next 8 characters, with "אחת" and
        // "שתים" searched anywhere and becoming 11 and 12 with "עשרה", or else up to 3 digits
        // right after the word.
        if (atHourRange.location != -1 ||
                (atHourRange = rangeOfString(sentenceRaw, "לשעה")).location != -1) {
            NSRange timeRange = new NSRange();
            timeRange.location = atHourRange.location + atHourRange.length;
            if (sentenceRaw.length() - timeRange.location < 8)
                timeRange.length = sentenceRaw.length() - timeRange.location;
            else
                timeRange.length = 8;

            if (rangeOfString(sentenceRaw, "אחת").location != -1) {
                if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשרה")).location != -1) {
                    hourValue = 11;
                } else {
                    hourValueRangeLoc = rangeOfString(sentenceRaw, "אחת");
                    hourValue = 1;
                }
            } else if (rangeOfString(sentenceRaw, "שתים").location != -1) {
                if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשרה")).location != -1) {
                    hourValue = 12;
                } else {
                    hourValueRangeLoc = rangeOfString(sentenceRaw, "שתים");
                    hourValue = 2;
                }
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שלוש", timeRange)).location != -1) {
                hourValue = 3;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "ארבע", timeRange)).location != -1) {
                hourValue = 4;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "חמש", timeRange)).location != -1) {
                hourValue = 5;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שש", timeRange)).location != -1) {
                hourValue = 6;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שבע", timeRange)).location != -1) {
                hourValue = 7;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שמונה", timeRange)).location != -1) {
                hourValue = 8;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "תשע", timeRange)).location != -1) {
                hourValue = 9;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשר", timeRange)).location != -1) {
                hourValue = 10;
            } else {
                hourDigitsRange.location = atHourRange.location + atHourRange.length;
                if (timeRange.length < 3)
                    hourDigitsRange.length = timeRange.length;
                else
                    hourDigitsRange.length = 3;

                String amDateString;
                if (hourDigitsRange.location + hourDigitsRange.length <= sentenceRaw.length()) {
                    amDateString = sentenceRaw.substring(hourDigitsRange.location, hourDigitsRange.location + hourDigitsRange.length);
                    amDateString = amDateString.replaceAll("[^\\d.]", "");

                    try {
                        hourValue = Integer.parseInt(amDateString);
                        hourValueRangeLoc = hourDigitsRange;
                    } catch (NumberFormatException nfe) {
                        hourValueRangeLoc = hourDigitsRange;
                        hourValue = 0;
                    }

                } else hourValue = 0;

            }


            // Unless the minutes were relative, the minutes past the hour are read here and
            // replace minutesAdd.
            if (!relativeMinutes) {
                // "ten" after the hour word means ten minutes past
                int minutesValue = 10;

                minutesRange = rangeOfString(sentenceRaw, "עשרים");
                if (minutesRange.location != -1) {
                    minutesValue = 20;
                } else {
                    minutesRange = rangeOfString(sentenceRaw, "עשרה");
                    // This branch runs when neither "עשרה" nor "הסרה" occurs, or when the one
                    // found lies at or before the hour word; otherwise the default of 10 stays.
                    // Inside it, 30, 40, 50 or up to 3 digits after the hour are read.
                    if (minutesRange.location == -1
                            && (minutesRange = rangeOfString(sentenceRaw, "הסרה")).location == -1
                            || minutesRange.location <= hourValueRangeLoc.location) {
                        if ((minutesRange = rangeOfString(sentenceRaw, "שלושים")).location != -1 || (minutesRange = rangeOfString(sentenceRaw, "חצי שעה")).location != -1) {
                            minutesValue = 30;
                        } else if ((minutesRange = rangeOfString(sentenceRaw, "ארבעים")).location != -1) {
                            minutesValue = 40;

                        } else if ((minutesRange = rangeOfString(sentenceRaw, "חמישים")).location != -1) {
                            minutesValue = 50;
                        } else {
                            NSRange minutesNumberRange = new NSRange();
                            minutesNumberRange.location = hourValueRangeLoc.location + hourValueRangeLoc.length;
                            if (sentenceRaw.length() - minutesNumberRange.location < 3)
                                minutesNumberRange.length = sentenceRaw.length() - minutesNumberRange.location;
                            else
                                minutesNumberRange.length = 3;

                            String minutesString;
                            if (minutesNumberRange.location + minutesNumberRange.length <= sentenceRaw.length()) {
                                minutesString = sentenceRaw.substring(minutesNumberRange.location, minutesNumberRange.location + minutesNumberRange.length);
                                minutesString = minutesString.replaceAll("[^\\d.]", "");
                                try {
                                    minutesValue = Integer.parseInt(minutesString);
                                    minutesRange = minutesNumberRange;
                                } catch (NumberFormatException nfe) {
                                    minutesRange = minutesNumberRange;
                                    minutesValue = 0;
                                }
                            } else
                                minutesValue = minutesAdd;


                        }
                    }
                }
                minutesAdd = minutesValue;
            }


        }

        // check for "and a half"
        NSRange hvocritRange = rangeOfString(sentenceRaw, "וחצי");
        // "וחצי" adds half an hour.
        boolean hvocritBool = false;
        if (hvocritRange.location != -1) hvocritBool = true;


        // In STATE_REMINDER parseWakeup only sets hour, minutes and lastindex, which are used at
        // the end.
        parseWakeup(sentenceRaw);

        // the reminder text lies outside of the words that were recognized as date and time
        int finalRelevantLoc = sentenceRaw.length();
        // finalRelevantLoc tracks the earliest start, and finalRangeLoc the latest end, of the
        // date and time parts found.
        int finalRangeLoc = 0;

        if (reminderRepeat != Repeat.NONE) {
            if (repeatRange.location < finalRelevantLoc) finalRelevantLoc = repeatRange.location;
            if (repeatRange.location + repeatRange.length > 0)
                finalRangeLoc = repeatRange.location + repeatRange.length;
        }

        if (dateNumber != 0) {
            if (monthDateRange.location < finalRelevantLoc) finalRelevantLoc = monthDateRange.location;
            if (dateNumber != 0 && monthNumber == 0 && dateRange.location + dateRange.length > finalRangeLoc)
                finalRangeLoc = dateRange.location + dateRange.length;
        }

        if (monthNumber != 0) {
            if (monthRange.location + monthRange.length > finalRangeLoc)
                finalRangeLoc = monthRange.location + monthRange.length;
        }

        if (dayOffset != -1) {
            if (weekdayRange.location + weekdayRange.length > finalRangeLoc)
                finalRangeLoc = weekdayRange.location + weekdayRange.length;
            if (dayRange.location < finalRelevantLoc) finalRelevantLoc = dayRange.location;
        } else {
            dayOffset = additionalValueTodayTomorrow;
            if (dayOffset != -1) {
                if (dayOffset == 0) {
                    if (todayDayRange.location + todayDayRange.length > finalRangeLoc)
                        finalRangeLoc = todayDayRange.location + todayDayRange.length;
                    if (todayDayRange.location < finalRelevantLoc)
                        finalRelevantLoc = todayDayRange.location;

                } else if (dayOffset == 1) {
                    if (tomorrowRange.location + tomorrowRange.length > finalRangeLoc)
                        finalRangeLoc = tomorrowRange.location + tomorrowRange.length;
                    if (tomorrowRange.location < finalRelevantLoc)
                        finalRelevantLoc = tomorrowRange.location;

                } else {
                    if (dayAfterTomorrow) {
                        if (priceRange.location + priceRange.length > finalRangeLoc)
                            finalRangeLoc = priceRange.location + priceRange.length;
                        if (priceRange.location < finalRelevantLoc)
                            finalRelevantLoc = priceRange.location;
                    } else {
                        if (laterRange.location + laterRange.length > finalRangeLoc)
                            finalRangeLoc = laterRange.location + laterRange.length;
                        if (itemRange.location < finalRelevantLoc) finalRelevantLoc = itemRange.location;
                    }
                }
            }
        }

        if (amPmRange != -1) {
            if (amPmVAlue.location + amPmVAlue.length > finalRangeLoc)
                finalRangeLoc = amPmVAlue.location + amPmVAlue.length;
            if (amPmVAlue.location < finalRelevantLoc)
                finalRelevantLoc = amPmVAlue.location;
        }


        if (hourValue != 0) {
            if (hourValueRangeLoc.location + hourValueRangeLoc.length > finalRangeLoc)
                finalRangeLoc = hourValueRangeLoc.location + hourValueRangeLoc.length;
            if (hourValueRangeLoc.location < finalRelevantLoc)
                finalRelevantLoc = hourValueRangeLoc.location;
        }

        if (minutesAdd > 0) {
            if (minutesRange.location + minutesRange.length > finalRangeLoc)
                finalRangeLoc = minutesRange.location + minutesRange.length;
        }

        if (hourAdd > 0) {
            if (hourRange.location + hourRange.length > finalRangeLoc)
                finalRangeLoc = hourRange.location + hourRange.length;
        }

        if (hvocritBool) {
            if (hvocritRange.location + hvocritRange.length > finalRangeLoc)
                finalRangeLoc = hvocritRange.location + hvocritRange.length;
            if (hvocritRange.location < finalRelevantLoc)
                finalRelevantLoc = hvocritRange.location;
        }


        // Nothing found: both bounds sit at the end of the command word, so the whole rest of the
        // sentence is the text.
        if (dayOffset == -1 && amPmRange == -1 && hourValue == 0 && monthNumber == 0 &&
                dateNumber == 0 && minutesAdd == 0 && hourAdd == 0) {
            finalRelevantLoc = words.get(0).length();
            finalRangeLoc = finalRelevantLoc;
        }


        NSRange relwrange = new NSRange();

        // When the time parts reach the end of the sentence and the first one does not follow
        // right after the command word, the text is what lies between them: in "<command> buy milk
        // tomorrow" it is " buy milk ". Otherwise it is everything after the last consumed part.
        if (finalRangeLoc >= sentenceRaw.length() && finalRelevantLoc != words.get(0).length() + 1 && finalRangeLoc != finalRelevantLoc) {
            if (finalRangeLoc == sentenceRaw.length()) {
                relwrange.location = words.get(0).length();
                relwrange.length = finalRelevantLoc - relwrange.location;
            }
        } else {
            // The text never starts before lastindex, the end of the time words parseWakeup read.
            relwrange.location = Math.max(lastindex, finalRangeLoc);
            relwrange.length = sentenceRaw.length() - relwrange.location;
        }

        if (relwrange.location <= sentenceRaw.length() && relwrange.length < sentenceRaw.length()) {

            if (relwrange.location + relwrange.length <= sentenceRaw.length()) {
                String reminderText = sentenceRaw.substring(relwrange.location, relwrange.location + relwrange.length);
                Calendar calendar = Calendar.getInstance();


                // Calendar months are 0-based, so monthNumber 3 sets index 2, March.
                if (monthNumber != 0) calendar.set(Calendar.MONTH, monthNumber - 1);
                if (dateNumber != 0) calendar.set(Calendar.DATE, dateNumber);
                if (monthNumber != 0 && dateNumber == 0) calendar.set(Calendar.DATE, 1);

                if (dayOffset > 0) calendar.add(Calendar.DATE, dayOffset);


                // With no part of day, a reminder for today, and an hour earlier than now, evening
                // is assumed.
                if (amPmRange == -1 && dayOffset == 0 && hourValue < calendar.get(Calendar.HOUR_OF_DAY))
                    amPmRange = 3;

                // No clock time: morning and unspecified default to 8:00, noon to 12:00, and
                // evening to 19:00.
                if (hourValue == 0 && hourAdd == 0 && minutesAdd == 0) {

                    if (amPmRange == 1) {
                        calendar.set(Calendar.HOUR_OF_DAY, 8);
                    } else if (amPmRange == 2) {
                        calendar.set(Calendar.HOUR_OF_DAY, 12);
                    } else if (amPmRange == 3) {
                        calendar.set(Calendar.HOUR_OF_DAY, 19);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 8);
                    }
                } else {


                    // Any morning hour, and hours 7 to 12 with no part of day or at noon, are kept
                    // as they are. Night adds 12 for 9 to 12 and 24 otherwise, rolling into the
                    // next day. Every other case takes the later half of the clock, so "בשעה 3"
                    // gives 15.
                    if (amPmRange == 1 || ((amPmRange == -1 || amPmRange == 2) && (hourValue > 6 && hourValue <= 12))) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourValue);
                    } else if (amPmRange == 4) {
                        if (hourValue > 8 && hourValue <= 12) calendar.set(Calendar.HOUR_OF_DAY, hourValue + 12);
                        else calendar.set(Calendar.HOUR_OF_DAY, hourValue + 24);

                    } else {
                        // An hour past 12 (digits, as in "בשעה 17") is already on the 24-hour clock.
                        if (hourValue != 0) calendar.set(Calendar.HOUR_OF_DAY, hourValue > 12 ? hourValue : hourValue + 12);


                    }


                }

                // Minutes: half past the hour, or the read minutes when an hour was given, or
                // relative minutes added to now, or on the hour.
                if (hvocritBool && hourAdd == 0) {
                    calendar.set(Calendar.MINUTE, 30);
                } else if (hourValue != 0 && minutesAdd != 0) {
                    calendar.set(Calendar.MINUTE, minutesAdd);
                } else if (minutesAdd != 0) {
                    calendar.add(Calendar.MINUTE, minutesAdd);
                } else if (hourAdd == 0) {
                    calendar.set(Calendar.MINUTE, 0);
                }


                if (hourAdd != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, hourAdd);
                }

                if (hourAdd != 0 && hvocritBool) {
                    calendar.add(Calendar.MINUTE, 30);
                }

                Date now = new Date();
                Date resultdate = calendar.getTime();
                // A time more than a day (86400000 ms) in the past moves to next year for one-time
                // or yearly reminders. Any past time moves a day ahead for daily reminders and a
                // month ahead for monthly ones.
                if (resultdate.getTime() - now.getTime() < -86400000L && (reminderRepeat == Repeat.NONE || reminderRepeat == Repeat.EVERY_YEAR)) {
                    calendar.add(Calendar.YEAR, 1);
                } else if (resultdate.getTime() - now.getTime() < 0L && reminderRepeat == Repeat.EVERY_DAY) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (resultdate.getTime() - now.getTime() < 0L && reminderRepeat == Repeat.EVERY_MONTH) {
                    calendar.add(Calendar.MONTH, 1);
                }

                // An hour found by parseWakeup overrides the hour and minute set above, using the
                // same part-of-day rules.
                if (hour != -1) {
                    Log.d("reminder period", "" + amPmRange);
                    Log.d("reminder hour", "" + hour);

                    if (amPmRange == 1) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else if ((amPmRange == -1 || amPmRange == 2) && (hour > 6 && hour <= 12)) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else if (amPmRange == 4) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else {
                        if (hour != 0 && hour < 12)
                            calendar.set(Calendar.HOUR_OF_DAY, hour + 12);
                        else
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                    }

                    calendar.set(Calendar.MINUTE, minutes);
                }

                scheduleReminder(reminderText, calendar);
            }
        }
    }


/**
 * Opens the calendar's new-event editor for one hour starting at c, titled with the reminder text
 * and marked busy, with an RRULE frequency for repeating reminders. It then counts toward an ad
 * and closes the activity.
 */
private void scheduleReminder(String reminder, Calendar c) {

	numOfAdDisplayAcions++;

	getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

	// 60 * 60 * 1000 is one hour in milliseconds.
	Intent intent = new Intent(Intent.ACTION_EDIT)
	.setType("vnd.android.cursor.item/event")
	.putExtra("beginTime", c.getTimeInMillis())
	.putExtra("endTime", c.getTimeInMillis() + 60 * 60 * 1000)
	.putExtra("allDay", false)
	.putExtra("eventTimezone", c.getTimeZone())
	.putExtra("title", reminder)
	.putExtra("description", "Scheduled with Bip It")
	.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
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
	finish();    

}


/**
 * Finds searchStr anywhere in str. location is -1 when it is absent, but length is always
 * searchStr's length, so location + length of a missing match is length - 1.
 */
private NSRange rangeOfString(String str, String searchStr) {
	int location = str.indexOf(searchStr);
	int length = searchStr.length();
	return new NSRange(location, length);
}

// Location is -1 when the match does not lie fully inside the given range.
private NSRange rangeOfString(String str, String searchStr, NSRange range) {
	// The search starts at range.location, and a match that ends past range.location +
	// range.length is rejected. "abcdef" with "cd" in (1, 3) gives 2; in (1, 2) it gives -1.
	int index = str.indexOf(searchStr, range.location);
	int length = searchStr.length();
	int location = index + length > range.location + range.length || index < range.location ? -1 : index;
	return new NSRange(location, length);
}


/**
 * Hands the text to WhatsApp through ACTION_SEND, addressing the chat with a "jid" extra built
 * from the separator-free number, then closes. If starting it throws, the store page opens instead
 * and the activity stays open.
 */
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
		startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.whatsapp")));
		
	}
}

/**
 * Speaks text and calls the given listeners. finishedListener may be an OnGoogleTtsFinished or a
 * MediaPlayer.OnCompletionListener, errorListener an OnGoogleTtsError or a
 * MediaPlayer.OnErrorListener, and prepareListener an OnGoogleTtsStart; any other type fails its
 * cast. With googleTTS off, nothing runs beyond LocalUtils.updateConfig.
 */
public static void textToSpeach(final String text, final Context context, final Object finishedListener, final Object prepareListener, final Object errorListener) {
	
	LocalUtils.updateConfig(context);
	
	if (googleTTS) {
		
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
						mp.reset();
						mp.release();
						String customDrivingMessage = SettingsUtil.getCustomDrivingNotif(context);
						if (customDrivingMessage != null) {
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
		

	// Each call builds a new engine in the static tts; the one it replaces is shut down.
	if (tts != null) tts.shutdown();
	tts = new TextToSpeech(context,
			new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			if (status == TextToSpeech.SUCCESS) {

				int result = tts.isLanguageAvailable(Locale.getDefault());

				// The language, or with it the country or variant, must be available. Otherwise the
				// text is left unspoken with no listener called.
				if (result >= TextToSpeech.LANG_AVAILABLE) {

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
							// Callers in Hebrew hand a MediaPlayer listener; it gets a fresh player.
							if (errorListener instanceof MediaPlayer.OnErrorListener) {
								((MediaPlayer.OnErrorListener) errorListener).onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
							} else if (errorListener != null) {
								((OnGoogleTtsError) errorListener).onError();

							}
						}

						@Override
						public void onDone(String utteranceId) {

							if (finishedListener instanceof MediaPlayer.OnCompletionListener) {
								((MediaPlayer.OnCompletionListener) finishedListener).onCompletion(new MediaPlayer());
							} else if (finishedListener != null) {
								((OnGoogleTtsFinished) finishedListener)
								.onSpeakDone();

							}
						}
					});
					tts.setLanguage(Locale.getDefault());
					String utteranceId = this.hashCode() + "";
					tts.speak(text.replace("WAAP", ""), TextToSpeech.QUEUE_FLUSH, null,
							utteranceId);
				}

			} else {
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
		// The Hebrew clips play on this player in this mode; a released or null player is skipped.
		try {
			ttsMediaPlayer.release();
		} catch (Exception e) {
		}
	} else if (nuance) {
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
	audioManager.setStreamVolume(oldStreamType, oldVolumeLevel, 0);
	getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
	mp.reset();
	mp.release();
	record();
}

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
			for (String word : originalName.trim().split(" ")) {
				if (word.equals(illegalName) && dict.get(illegalName) != null) {
					// Every whole-word occurrence of the key in the untrimmed name is swapped.
					result.add(originalName.replaceAll("(?<!\\S)" + java.util.regex.Pattern.quote(illegalName) + "(?!\\S)", java.util.regex.Matcher.quoteReplacement(dict.get(illegalName))));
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





public String GetCountryZipCode(){
	String CountryID="";
	String CountryZipCode="";

	TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	CountryID= manager.getSimCountryIso().toUpperCase();
	String[] countryCodes=this.getResources().getStringArray(R.array.CountryCodes);
	for(int i=0;i<countryCodes.length;i++){
		// Each CountryCodes entry must be "code,ISO" with a comma. Otherwise codeAndIso[1] throws.
		String[] codeAndIso=countryCodes[i].split(",");
		if(codeAndIso[1].trim().equals(CountryID.trim())){
			CountryZipCode=codeAndIso[0];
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
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
		getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, new InfoFragment()).commit();	
			}
		}, 500);
	}
}

    private boolean checkAndShowWelcomeMessage() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("welcome_whatsapp",true)) {
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            TextView title=new TextView(this);
            title.setText(R.string.welcome_note);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                title.setTextSize(30);
            else
                title.setTextSize(25);
            title.setTextColor(getResources().getColor(R.color.message));
            if(Locale.getDefault().getLanguage().equals("iw"))
            {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                title.setTypeface(typeface);
            }
            builder.setCustomTitle(title);
            String message = "";
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung"))
                message = getString(R.string.whatsapp_samsung_notification)+ "\n\n";
            builder.setMessage(getString(R.string.welcome_whatsapp) + message);
            builder.setPositiveButton(R.string.welcome_enable, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        sp.edit().putBoolean("welcome_whatsapp",false).putBoolean("whatsapp_driving_reading_prefs",true).putBoolean("whatsapp_driving_answering_prefs",true).commit();
                }
            });
            builder.setNegativeButton(R.string.welcome_not_enable, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    sp.edit().putBoolean("welcome_whatsapp",false).commit();
                    dialog.dismiss();
                    checkAndShowPermissionDialog();
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog=builder.show();
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(getResources().getColor(R.color.message));
            ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            return true;
        }
        return false;
    }

    private boolean checkAndShowPermissionDialog(){
        if (!hasPermissions(this, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ?
                                INITIAL_PERMISSIONS_NO_SMS_33 :
                        INITIAL_PERMISSIONS_NO_SMS_31
                        : INITIAL_PERMISSIONS_NO_SMS_29 : INITIAL_PERMISSIONS_NO_SMS)){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            TextView title=new TextView(this);
            title.setText(R.string.permission_dialog_headline);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextSize(25);
            title.setTextColor(getResources().getColor(R.color.message));
            if(Locale.getDefault().getLanguage().equals("iw"))
            {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                title.setTypeface(typeface);
            }
            builder.setCustomTitle(title);
            builder.setMessage(R.string.permission_dialog_body);

            builder.setPositiveButton(R.string.permission_dialog_positive_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // INITIAL_PERMISSION_REQUEST_CODE routes the result to the first branch of
                    // onRequestPermissionsResult.
                    requestPermissions(

                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ?
                                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)?
                                            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)?
                                                    INITIAL_PERMISSIONS_NO_SMS_33 :
                                            INITIAL_PERMISSIONS_NO_SMS_31
                                            : INITIAL_PERMISSIONS_NO_SMS_29 : INITIAL_PERMISSIONS_NO_SMS
                            , INITIAL_PERMISSION_REQUEST_CODE);
                }
            });
            builder.setNegativeButton(R.string.permission_dialog_negative_btn, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    Toast.makeText(MainActivity.this, R.string.missin_permission_toast, Toast.LENGTH_LONG).show();
                }
            }).setNeutralButton(R.string.privacy_agreement, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PrivacyFragment privacyFragment = new PrivacyFragment();
                    privacyFragment.setCallback(new PrivacyFragment.OnPrivacyFragment() {
                        @Override
                        public void onPrivacyClosed() {
                            checkAndShowPermissionDialog();
                            getSupportFragmentManager().popBackStack();
                        }
                    });
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, privacyFragment)
                            .addToBackStack(null).commit();
                }
            });
            AlertDialog dialog=builder.show();
            Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setTextColor(getResources().getColor(R.color.message));
            ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            return false;
        }else {
            return true;
        }
    }

    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The initial set comes from the permission dialog, and the camera codes open
        // TakePictureFragment and VideoRecordFragment. These codes must match the
        // requestPermissions callers.
        if (requestCode == INITIAL_PERMISSION_REQUEST_CODE) {
            // Contacts are loaded whenever the initial set returns, before any denial check, so
            // partial grants still trigger a load.
            if(allContacts == null || allContacts.size() == 0)
                getContacts();
            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    Toast.makeText(this, R.string.missin_permission_toast, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            checkAndShowXiaomiDialogs();
        }else if(requestCode == CAMERA_REQUEST_CODE_PICTURE){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new TakePictureFragment()).commitAllowingStateLoss();
            }
        }else if(requestCode == CAMERA_REQUEST_CODE_VIDEO){
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, new VideoRecordFragment()).commit();
            }
        }
    }

    public boolean checkAndShowXiaomiDialogs(){
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if("xiaomi".equalsIgnoreCase(Build.MANUFACTURER) && !sp.getBoolean("autostart",false)){
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            if (getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                TextView title = new TextView(this);
                title.setText(R.string.another_message_xiaomi);
                title.setGravity(Gravity.CENTER_HORIZONTAL);
                title.setTextSize(25);
                title.setTextColor(getResources().getColor(R.color.message));
                if (Locale.getDefault().getLanguage().equals("iw")) {
                    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                    title.setTypeface(typeface);
                }
                builder.setCustomTitle(title);
                builder.setMessage(R.string.another_message_xiaomi_body);
                builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent permissionEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                            permissionEditor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
                            permissionEditor.putExtra("extra_pkgname", getPackageName());
                            startActivity(permissionEditor);
                        } catch (Exception e) {
                            try {
                                Intent permissionEditor = new Intent("miui.intent.action.APP_PERM_EDITOR");
                                permissionEditor.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
                                permissionEditor.putExtra("extra_pkgname", getPackageName());
                                startActivity(permissionEditor);
                            } catch (Exception e1) {
                                Toast.makeText(MainActivity.this, R.string.no_need_autostart, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
                builder.setNegativeButton("המשך ללא הפעלה קולית", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.show();
                Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                nbutton.setTextColor(getResources().getColor(R.color.message));
                ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);

                final Handler h = new Handler();

                // Show the autostart dialog shortly after the permissions dialog
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder= new AlertDialog.Builder(MainActivity.this);
                        TextView title= new TextView(MainActivity.this);
                        title.setText(R.string.xiaomi_headline);
                        title.setGravity(Gravity.CENTER_HORIZONTAL);
                        title.setTextSize(25);
                        title.setTextColor(getResources().getColor(R.color.message));
                        if(Locale.getDefault().getLanguage().equals("iw"))
                        {
                            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/alef_bold.ttf");
                            title.setTypeface(typeface);
                        }
                        builder.setCustomTitle(title);
                        builder.setMessage(R.string.xiaomi_text);
                        builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                try {
                                    startActivity(intent);
                                }catch(ActivityNotFoundException e){
                                    Toast.makeText(MainActivity.this, R.string.no_need_autostart, Toast.LENGTH_SHORT).show();
                                }
                                sp.edit().putBoolean("autostart",true).commit();
                            }
                        });
                        builder.setNegativeButton(R.string.xiaomi_dialog_negativel_txt, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        });
                        if(Locale.getDefault().getLanguage().equals("iw")) {
                            builder.setNeutralButton(R.string.xiaomi_dialog_neutral_txt, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String appUri = "vnd.youtube:XRBkKNtkJmw";
                                    String url = "http://www.youtube.com/watch?v=XRBkKNtkJmw";
                                    Intent youtubeApp = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
                                    Intent youtubeWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    try {
                                        startActivity(youtubeApp);
                                    } catch (ActivityNotFoundException e) {
                                        startActivity(youtubeWeb);
                                    }
                                    checkAndShowXiaomiDialogs();
                                }
                            });
                        }
                        AlertDialog autostartDialog = builder.show();
                        Button autostartButton = autostartDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        autostartButton.setTextColor(getResources().getColor(R.color.message));
                        ((TextView) autostartDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
                    }
                }, 500);

                return true;
            }
        }
        return false;
    }

    public static void showMissingPermissionDialog(final Context context, String permission){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        TextView title=new TextView(context);
        title.setText(R.string.permission_missing_dialog_headline);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        title.setTextSize(25);
        title.setTextColor(context.getResources().getColor(R.color.message));
        if(Locale.getDefault().getLanguage().equals("iw"))
        {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/alef_bold.ttf");
            title.setTypeface(typeface);
        }
        builder.setCustomTitle(title);
        builder.setMessage(context.getString(R.string.permission_missing_dialog_text_pre_action) + " " + permission + context.getString(R.string.permission_missing_dialog_post_action));
        builder.setPositiveButton(R.string.permission_missing_dialog_possitive_btn, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);

            }
        });
        builder.setNegativeButton(R.string.permission_missing_dialog_negative_btn, null);
        AlertDialog dialog=builder.show();
        Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nbutton.setTextColor(context.getResources().getColor(R.color.message));
        ((TextView)dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
    }

    private void createNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (android.os.Build.VERSION.SDK_INT >=
                android.os.Build.VERSION_CODES.O) {

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationHighChannel = new NotificationChannel("bipit_channel_id_high",
                    getString(R.string.notification_channel_name_high),
                    NotificationManager.IMPORTANCE_DEFAULT);

            NotificationChannel notificationLowChannel = new NotificationChannel("bipit_channel_id_low",
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            NotificationManager notificationManager =this.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationHighChannel);
            notificationManager.createNotificationChannel(notificationLowChannel);

        }
    }


    class listener implements RecognitionListener {
        Handler endSpeechHandler = new Handler();
        Handler errorHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d(TAG, "onReadyForSpeech");

        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d(TAG, "onBeginningOfSpeech");
        }

        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onEndOfSpeech() {
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            if (!loadingFragment.isAdded()) {
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, loadingFragment).commit();
            }

        }

        @Override
        public void onError(final int error) {

            // Only the last error reported within 300 ms is handled
            errorHandler.removeCallbacksAndMessages(null);
            errorHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onError code" + error);
                    String errorString;

                    if (isReactingtoIncomingSMS && !shouldRecordAgain) {
                        MainActivity.isReactingtoIncomingSMS = false;
                        MainActivity.messagesShouldRead = false;
                        isRecordingMessage = false;
                        ReadSmsService.finnishedResponse(getApplicationContext());

                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();

                    }
                    switch (error) {
                        case SpeechRecognizer.ERROR_AUDIO:
                        case SpeechRecognizer.ERROR_CLIENT:
                            errorString = getString(R.string.error_recording_quality);
                            break;
                        case SpeechRecognizer.ERROR_NO_MATCH:
                            errorString = getString(R.string.error_no_match);
                            break;
                        case SpeechRecognizer.ERROR_NETWORK:
                        case SpeechRecognizer.ERROR_SERVER:
                        case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                            errorString = getString(R.string.error_no_conncetion);
                            break;
                        case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                            errorString = getString(R.string.error_no_data);
                            break;
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            recognizer.destroy();
                            recognizer = null;
                            errorString = getString(R.string.error_in_voice_servers);

                            break;
                        default:
                            errorString = getString(R.string.error_general);
                            break;

                    }
                    if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        if (recognizer != null) {
                            recognizer.cancel();
                        }
                    }
                    if (shouldRecordAgain != true) {
                        final MessageFragment messageFragment = MessageFragment.newInstance(errorString, null, true, false);
                        isRecordingMessage = false;
                        try {
                            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
                            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
                            if (googleTTS) {
                                textToSpeach(errorString, getApplicationContext(), new OnGoogleTtsFinished() {
                                    @Override
                                    public void onSpeakDone() {
                                        getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                    }
                                }, null, null);
                            }
                        } catch (Exception e) {

                        }

                    } else {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
                        if (messageCommandReapeatCounter < 3) {
                            final MessageFragment messageFragment = MessageFragment.newInstance(
                                    getString(R.string.command_not_recognize_try_again), null, false, true);
                            if (googleTTS) {
                                textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new OnGoogleTtsFinished() {
                                    @Override
                                    public void onSpeakDone() {
                                        getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                record();

                                            }
                                        });

                                    }
                                }, null, new OnGoogleTtsError() {
                                    @Override
                                    public void onError() {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                                record();
                                            }
                                        }, 3000);
                                    }
                                });
                            } else {
                                textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                        record();
                                    }
                                }, null, new MediaPlayer.OnErrorListener() {
                                    @Override
                                    public boolean onError(MediaPlayer mp, int what, int extra) {
                                        mp.reset();
                                        mp.release();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                                record();
                                            }
                                        }, 3000);

                                        return false;
                                    }
                                });
                            }
                            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
                            messageCommandReapeatCounter++;
                        } else {
                            finish();
                        }
                    }
                }

            }, 300);


        }

        @Override
        public void onResults(Bundle bundle) {
            shouldRecordAgain = false;
            // The recognized phrases, best match first.
            ArrayList<String> finalList = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            Log.d(TAG, "onResults " + finalList.toString());
            processResults(finalList);

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d(TAG, "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d(TAG, "onEvent " + eventType);
        }
    }
}
