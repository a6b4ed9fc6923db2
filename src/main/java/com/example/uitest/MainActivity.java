package com.example.uitest;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.pzlapps.bipit.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
        ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment,
        SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment,
        TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment,
        SearchFragment.OnSearchFragment {

    public static boolean shouldTurnSpeakerOff = false;
    public static boolean shouldTurnSpeakerOn = false;

    public static final boolean voiceActovationEnabled = true;
    public static final boolean favourites = true;
    public static final boolean phonesFavouries = true;
    public static boolean googleTTS = true;
    private static TextToSpeech tts = null;
    private static boolean sms_allowed =false;
    public static boolean messagesShouldRead = false;
    public static String lastMessageText = null;
    public static boolean nuanceRecognition = false;
    public static boolean isAnsweringCall = false;

    public static boolean perfectMatchFound = false;
    // Idle time after which the activity closes itself
    public final static int NO_ACTION_CLOSING_TIME = 120000;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity.
     */
    private Handler closingHandler = new Handler();
    private static final int PERFECT_MATCH_FOUND = -1;
    private static final int TOO_MANY_CONTACTS_FOUND = -3;
    private static final int NOT_SINGLE_MATCH_FOUND = -5;
    private static final int PARTIAL_MATCH_FOUND = -2;
    private static final int FEW_CHARACHTERS_MATCH_FOUND = -4;
    private static final int NO_SINGLE_RESULT = -6;
    private boolean shouldRecordAgain = false;
    private ArrayList<Person> allContacts = new ArrayList<>();
    public static boolean nuance;
    private ArrayList<Integer> bestResults;
    public State currentState;
    public String lastIncomingMessage;
    public String lastContactName;
    public String smsRecipient;
    public static int messageCommandReapeatCounter=0;

    private boolean manual_driving_mode = false;
    public static int oldVolumeLevel;
    public static int oldStreamType;
    public static boolean isReactingtoIncomingSMS;

    //for loading fragment
    private LoadingFragment loadingFragment = new LoadingFragment();

    private boolean conatctsNeedsUpdate = false;

    private String lastRecordedMessage = null;

    /**
     * Static handlers bind to the looper of the thread that first initialises this class.
     */
    public static Handler finishResponseHandel = new Handler();
    Handler recordHandler= new Handler();

    private HashMap<Integer, Integer> exactResults;
    private HashMap<Integer, Integer> partExactResults;
    private static final String TAG = "MyStt3Activity";
    static final Handler mHandler = new Handler();

    public static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    public static boolean show_exit_ad = false;
    public static boolean showAd = true;
    public static int numOfAdDisplayAcions = 0;
    public static boolean manulayCancelVoiceCommadActivation = false;
    public static MediaPlayer ttsMediaPlayer;
    InterstitialAd mInterstitialAd;



    public enum State {STATE_CALL, STATE_NAV,  STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP }

    /**
     * A null token removes every pending callback and message, so at most one closing timer exists
     * at a time. With toDelay the timer restarts, and after NO_ACTION_CLOSING_TIME (120000 ms, two
     * minutes) without another call the activity shows a notice and finishes. With false,
     * auto-close stays off until the next call with true.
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





    boolean shouldShowWhatsNew = true;

    int currentTrack = 0;
    String videoID = null;
    String translationResult = null;
    String musicToPlayWithWakeupUri = null;
    String musicToPlayWithWakeupName = " לשיר ";
    String translationContact = null;
    public enum Repeat {NONE, EVERY_DAY, EVERY_WEEK, EVERY_MONTH, EVERY_YEAR}



    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Handler handler = new Handler();
        switch (id){

            case R.id.action_driving_mode:

                    // commit() writes synchronously, so the stored flag already matches when the
                    // menu is rebuilt.
                    manual_driving_mode = !manual_driving_mode;
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putBoolean("driving_mode", manual_driving_mode);
                e.commit();
                // Makes onPrepareOptionsMenu run again, which swaps the driving mode icon.
                supportInvalidateOptionsMenu();

                String messageTemp = manual_driving_mode ? getString(R.string.driving_mode_activated_manualy) :
                        getString(R.string.driving_mode_deactivated_manualy);
                if (manual_driving_mode) {
                    if(SettingsUtil.getAutoDrivingNotif(this)){
                        if (MainActivity.nuance) {
                            textToSpeach(getString(R.string.bipit_in_driving_mode), this.getApplication().getApplicationContext(), null, null, null);
                        } else {
                            textToSpeach(getString(R.string.bipit_in_driving_mode), this, null, null, null);
                        }
                    }
            // The floating widget starts only when its preference is set to driving and the app
            // may draw over other apps. Settings.canDrawOverlays needs API 23.
            if(SettingsUtil.getFloatingWidgetPrefs(this) == SettingsUtil.ReadingPref.DRIVING &&
                    Settings.canDrawOverlays(this))
            {
                startService(new Intent(this,FloatingViewService.class));
            }
                }
                else {
                    stopService(new Intent(this, FloatingViewService.class));
                    final String customNotif = SettingsUtil.getCustomDrivingNotif(this);
                    if(SettingsUtil.getAutoDrivingNotif(this)){
                        if (MainActivity.googleTTS) {
                            // The custom notice is spoken from the completion callback so it
                            // follows the exit announcement instead of cutting it off.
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
                                public void onCompletion(MediaPlayer mon) {
                                    // The player is released here and must not be used after this
                                    // callback returns.
                                    mon.reset();
                                    mon.release();
                                    if(customNotif!=null){
                                        textToSpeach(customNotif, getApplication().getApplicationContext(), null, null, null);
                                    }
                                }
                            }, null, null);

                        }
                    }else{
                        if(customNotif!=null){
                            textToSpeach(customNotif, getApplication().getApplicationContext(), null, null, null);
                        }
                    }
        }

                    // Both the on and off paths show the result message; returning true marks the
                    // item as handled.
                    MessageFragment messageFragment = MessageFragment.newInstance(messageTemp, "", true, false);
                    this.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
                    return true;
            case R.id.action_info:
                // Adding the same fragment instance while it is already added makes the
                // transaction throw, so it is added only when not visible.
                if(!infoFragment.isVisible()){
                this.getSupportFragmentManager().beginTransaction().add(R.id.root_layout, infoFragment).commit();
                }
                return true;
            case R.id.action_settings:
                Intent i = new Intent();
                i.setClass(this, PrefActivity.class);
                startActivityForResult(i, 0);
                return true;
            case R.id.turn_off_app:
                SharedPreferences.Editor e2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // Written synchronously so the flag is stored before the activity finishes.
                e2.putBoolean("manual_shut_down", true);
                e2.commit();
                stopService(new Intent(this, FloatingViewService.class));
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.manual_shutdown_on), getString(R.string.manual_shutdown_extra_message), false, false)).commit();
                // The delay leaves the shutdown message on screen for five seconds before the
                // activity closes.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 5000);
                // Unlike the other items, this one also falls through to the superclass handler.
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // The icon mirrors manual_driving_mode.
        MenuItem item = menu.findItem(R.id.action_driving_mode);
        if (manual_driving_mode){
            item.setIcon(R.drawable.drivemode_on);
        } else {
            item.setIcon(R.drawable.drivemode_off);
        }
        return super.onPrepareOptionsMenu(menu);
    }




    final String[] INITIAL_PERMISSIONS = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS};

    /**
     * POST_NOTIFICATIONS exists from API 33 and BLUETOOTH_CONNECT from API 31, matching the
     * suffixes. None of the NO_SMS sets asks for SEND_SMS or RECEIVE_SMS.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS_33 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT};

    final String[] INITIAL_PERMISSIONS_NO_SMS_31 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.BLUETOOTH_CONNECT};
    final String[] INITIAL_PERMISSIONS_NO_SMS = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
             Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Unlike INITIAL_PERMISSIONS_NO_SMS, this set leaves out WRITE_EXTERNAL_STORAGE.
     */
    final String[] INITIAL_PERMISSIONS_NO_SMS_29 = { Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * Request codes must stay distinct so each result callback can tell its request apart.
     */
    final int INITIAL_PERMISSION_REQUEST_CODE = 1;
    final int CAMERA_REQUEST_CODE_PICTURE = 2;
    final int CAMERA_REQUEST_CODE_VIDEO = 3;

    String SENT = "SMS_SENT";

    MediaPlayer mp;
    int minutes;
    int hour;
    boolean isRecordingMessage;
    ArrayList<String> musicToPlay;
    ArrayList<String> musicToPlayTrackNames;

    private RecordingFragment recordingFragment;

    private ViewPager mPager;

    /**
     * The pager adapter
     */
    private ExamplePagerAdapter mPagerAdapter;

    //Views
    private ImageButton mRecodButton;


    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver updateMusicReceiver;
    private BroadcastReceiver killReciever;
    private BroadcastReceiver killAppReceiver;
    private BroadcastReceiver removeMusicScreenReceiver;
    int extraMinutesNum;
    int lastindex;
    int displayingPersonIndex;
    MyContentObserver contentObserver = new MyContentObserver();

    InfoFragment infoFragment = new InfoFragment();

    public SpeechRecognizer recognizer;

    public static boolean isScreenOff;

    private Thread thread ;

    public Repeat reminderRepeat;


    private class MyContentObserver extends ContentObserver
    {
        public MyContentObserver()
        {
            // A null Handler makes onChange run on a binder thread rather than the main thread, so
            // it must not touch views.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);

        }
    }


    /**
     * Pager adapter that shows the example fragments as an endless loop.
     */
    private class ExamplePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Java reports Hebrew as the legacy code "iw", so that locale pages through ExampleOptions
         * and every other locale through ExampleOptionsLoc. NUM_ITEMS must be above zero or the
         * remainders below throw ArithmeticException.
         */
        private final int NUM_ITEMS = Locale.getDefault().getLanguage().equals("iw") ?
                ExampleOptions.values().length : ExampleOptionsLoc.values().length;

        public ExamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Every position maps to one of NUM_ITEMS example fragments by remainder; with 5 options,
         * position 12 shows fragment 2.
         */
        public Fragment getItem(int position) {

            return ExampleFragment.newInstance(position % NUM_ITEMS);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // FragmentStatePagerAdapter keeps its fragment and saved-state lists indexed by the
            // position it receives. Passing the wrapped position keeps those lists at NUM_ITEMS
            // entries instead of growing toward Integer.MAX_VALUE.
            return super.instantiateItem(container, position % NUM_ITEMS);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Must wrap the same way as instantiateItem so the fragment is removed from the slot
            // it was stored in.
            super.destroyItem(container, position % NUM_ITEMS, object);
        }

        @Override
        public int getCount() {
            // Effectively endless paging; positions wrap around NUM_ITEMS
            return Integer.MAX_VALUE;
        }
    }


}
