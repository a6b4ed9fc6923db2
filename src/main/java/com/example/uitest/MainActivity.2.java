package com.example.uitest;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;
import com.example.uitest.enums.ExampleOptions;
import com.example.uitest.enums.ExampleOptionsLoc;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.NewsFragment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed,
        CallFragment.OnCallFragment, ContactSelectionListFragment.OnContactListClicked,
        MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment,
        SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment,
        MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment,
        TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment,
        NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    private boolean manual_driving_mode = false;

    public static boolean manulayCancelVoiceCommadActivation = false;
    public SpeechRecognizer recognizer;

    private ViewPager mPager;
    private ExamplePagerAdapter mPagerAdapter;
    private ImageButton mRecodButton;

    public static boolean googleTTS = true;

    private boolean conatctsNeedsUpdate = false;
    public State currentState;
    private boolean shouldRecordAgain = false;

    public static boolean isReactingtoIncomingSMS = false;
    public static boolean isAnsweringCall = false;
    public static boolean messagesShouldRead = false;
    public static boolean isScreenOff = false;
    public static int messageCommandReapeatCounter = 0;

    public static boolean show_exit_ad;

    private LoadingFragment loadingFragment = new LoadingFragment();

    private ArrayList<Person> allContacts = new ArrayList<>();

    String SENT = "SMS_SENT";

    MyContentObserver contentObserver = new MyContentObserver();

    private BroadcastReceiver sendBroadcastReceiver;
    private BroadcastReceiver killReciever;
    private BroadcastReceiver killAppReceiver;
    private BroadcastReceiver removeMusicScreenReceiver;
    private BroadcastReceiver updateMusicReceiver;
    public String smsRecipient; // phone number of the message recipient
    public static int numOfAdDisplayAcions = 0;

    public String lastContactName; // holds the name of who received the sms and who received the call
    boolean isRecordingMessage;
    public static Handler finishResponseHandel = new Handler();

    public static boolean nuanceRecognition = false;
    public static boolean showAd = true;
    InterstitialAd mInterstitialAd;

    public enum State {
        STATE_CALL, STATE_NAV, STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP
    }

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

        String adUnitId = "ca-app-pub-0000000000000000/0000000000";


        InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        Log.i("MyStt3Activity", "onAdLoaded");
                    }
                });

        numOfAdDisplayAcions = 0;
        // commit writes synchronously, so the flag is stored before startup goes on.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("first_launch", false).commit();


        Appirater.appLaunched(this);

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Observing contacts needs READ_CONTACTS, so without it contact changes go unseen.
            // false means only the exact URI is watched, not its descendants.
            this.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contentObserver);
        }

        mRecodButton = findViewById(R.id.recordImageButton);
        mRecodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any speech still playing is stopped so it does not overlap the new recording.
                stopTTS(getApplicationContext());
                if (isReactingtoIncomingSMS) {
                    isReactingtoIncomingSMS = false;
                    messagesShouldRead = false;
                    // Pressing record while answering an incoming SMS ends that reply flow before
                    // a new command starts.
                    ReadSmsService.finnishedResponse(getApplicationContext());
                }
                record();
            }
        });

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = findViewById(R.id.pager);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Wraps only once the scroll has settled, so the jump never interrupts a drag.
                // center is Integer.MAX_VALUE - 2 = 2147483645.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int last_position = mPager.getCurrentItem();
                    int center = mPager.getAdapter().getCount() - 2;
                    if (last_position == 0) {
                        // Position 0 has no page to its left, so it jumps far right without
                        // animation.
                        mPager.setCurrentItem(center, false);
                    } else if (last_position > center) {
                        // Past center the pager is near its end, so it returns to position 1.
                        mPager.setCurrentItem(1, false);
                    }
                }
            }
        });

        mPagerAdapter = new ExamplePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        if(Locale.getDefault().getLanguage().equals("iw")){
            // Starting on a multiple of the option count opens on example 0 with 100 full cycles
            // to swipe back through. With 5 options the start position is 500.
            mPager.setCurrentItem(ExampleOptions.values().length * 100);
        } else {
            mPager.setCurrentItem(ExampleOptionsLoc.values().length * 100);
        }


        // Shows the result of a sent SMS
        sendBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The loading screen shown while sending is dropped first, whatever the result.
                getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

                // Adds 2 so one sent message alone passes the > 1 threshold in showAd.
                numOfAdDisplayAcions = numOfAdDisplayAcions + 2;

                // The result code comes from the sent PendingIntent. Only RESULT_OK counts as
                // sent; every other code takes the failure branch.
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
                                            // When the activity was opened to answer an incoming
                                            // SMS, it closes once the confirmation has been
                                            // spoken.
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
                                            // This player is finished with once its confirmation
                                            // has played, so it is reset and released here.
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

                        // No confirmation is spoken on failure, so the SMS reply flow closes at
                        // once.
                        if (isReactingtoIncomingSMS) {
                            finish();
                        }
                        break;

                }

            }
        };


        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pzlapps.bipit.kill");

        killReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Cleared before finishing, so this shutdown never triggers the exit ad.
                MainActivity.show_exit_ad = false;
                finish();
            }
        };

        // The overload taking an export flag exists only from API 33. RECEIVER_NOT_EXPORTED limits
        // these actions to broadcasts sent from within this app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(killReciever, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(killReciever, filter);
        }


        IntentFilter filter2 = new IntentFilter("com.pzlapps.bipit.kill_app");

        killAppReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Ends the whole process at once, so no finish or destroy callbacks run in this
                // activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(killAppReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(killAppReceiver, filter2);
        }

        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("com.pzlapps.bipit.action.removemusic");
        removeMusicScreenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                List<Fragment> allFragments = getSupportFragmentManager().getFragments();
                if (allFragments != null) {
                    for (Fragment fragment: allFragments) {
                        // Compares exact classes, so subclasses of these screens are not removed.
                        if (fragment != null && fragment.isVisible() && (fragment.getClass() == MusicFragment.class || fragment.getClass() == NewsFragment.class)) {
                            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        }
                    }
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(removeMusicScreenReceiver, filter3, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(removeMusicScreenReceiver, filter3);
        }

        IntentFilter filter4 = new IntentFilter();
        filter4.addAction("com.pzlapps.bipit.updatemusic");
        updateMusicReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // update the views only if this activity is in front

                if(MyApplication.isActivityFront()) {
                    List<Fragment> allFragments = getSupportFragmentManager().getFragments();
                    if (allFragments != null) {
                        for (Fragment fragment: allFragments) {
                            // An existing music screen is removed before a fresh one is added, so
                            // at most one shows the current track.
                            if (fragment != null && fragment.isVisible() && fragment.getClass() == MusicFragment.class) {
                                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                            }
                        }
                    }
                    // The artist comes from this activity's private preferences, while the track
                    // list and index come from the default preferences.
                    SharedPreferences savedSongDetails = getPreferences(MODE_PRIVATE);
                    String artist = savedSongDetails.getString("currentPlayingMusic", null);

                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int trackIndex = sharedPreferences.getInt("track", 0);
                    ArrayList<String> songs = getSongs(sharedPreferences.getString("music_title_list", null));
                    // "track" is 1-based: track 1 reads songs.get(0).
                    String title = songs.get(trackIndex - 1);


                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout,
                            MusicFragment.newInstance(null, null, artist, title, null, false, true)).commit();
                }
            }
        };

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(updateMusicReceiver, filter4, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(updateMusicReceiver, filter4);
        }

        // With readAgain false, XML defaults fill in only keys not yet set and leave user choices
        // alone.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Lets the activity appear over the lock screen, turn the screen on, and keep it on while
        // open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Cleared on every start of this activity.
        editor.putBoolean("manual_shut_down", false);
        editor.commit();

        manual_driving_mode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("driving_mode", false);

        // start the WhatsApp listener unless reading is turned off
        SettingsUtil.ReadingPref notPref = SettingsUtil.getWhatsAppReadingPrefs(this);
        if (notPref != SettingsUtil.ReadingPref.NEVER) {
            startService(new Intent(this, WhatsAppListener.class));
        }

        createNotificationChannel();

        AdView adView = findViewById(R.id.ad_view);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }


    /**
     * Pager that looks endless: getCount reports Integer.MAX_VALUE and every position folds onto
     * one of NUM_ITEMS example pages by modulo. With 5 options, position 503 shows example 3.
     */
    private class ExamplePagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Java's Locale reports Hebrew as "iw", so Hebrew devices use ExampleOptions and all
         * others use ExampleOptionsLoc. onCreate picks its start page by the same test, so both
         * must stay in step.
         */
        private final int NUM_ITEMS = Locale.getDefault().getLanguage().equals("iw")? ExampleOptions.values().length : ExampleOptionsLoc.values().length;

        public ExamplePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ExampleFragment.newInstance(position % NUM_ITEMS);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The state adapter keys saved fragments by the position it is given, so folding here
            // keeps at most NUM_ITEMS slots, shared by all positions with the same remainder.
            return super.instantiateItem(container, position % NUM_ITEMS);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Must fold exactly as instantiateItem does, or the adapter would release a slot it
            // never filled.
            super.destroyItem(container, position % NUM_ITEMS, object);
        }

        @Override
        public int getCount() {
            // Nothing is ever this many pages long; it only lets the user keep swiping in either
            // direction.
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Shows an interstitial only once more than one ad action has built up, an ad is loaded, and
     * the activity is at least STARTED.
     */
    private void showAd() {
        if (numOfAdDisplayAcions > 1) {
            if (mInterstitialAd != null &&
                    getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {

                // Set before the ad covers the screen.
                manulayCancelVoiceCommadActivation = true;
                mInterstitialAd.show(MainActivity.this);

                String adUnitId = "ca-app-pub-0000000000000000/0000000000";

                // Loading starts right after show so the next ad is ready. The load callback swaps
                // mInterstitialAd asynchronously, so the callback below still goes to the ad just
                // shown.
                InterstitialAd.load(this, adUnitId, new AdRequest.Builder().build(),
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                // The mInterstitialAd reference will be null until
                                // an ad is loaded.
                                mInterstitialAd = interstitialAd;
                                Log.i("MyStt3Activity", "onAdLoaded");
                            }
                        });

                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdClicked() {
                        // Called when a click is recorded for an ad.
                        Log.d("MyStt3Activity", "Ad was clicked.");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when ad is dismissed.
                        // Set the ad reference to null so you don't show the ad a second time.
                        Log.d("MyStt3Activity", "Ad dismissed fullscreen content.");
                        mInterstitialAd = null;
                        // Runs after the full-screen ad closes and control comes back to this
                        // activity.
                        LocalUtils.updateConfig(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when ad fails to show.
                        Log.e("MyStt3Activity", "Ad failed to show fullscreen content.");
                        mInterstitialAd = null;
                    }

                    @Override
                    public void onAdImpression() {
                        // Called when an impression is recorded for an ad.
                        Log.d("MyStt3Activity", "Ad recorded an impression.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        Log.d("MyStt3Activity", "Ad showed fullscreen content.");
                    }
                });

                // Reset only when an ad was actually shown. Otherwise actions keep building up
                // until the next chance.
                numOfAdDisplayAcions = 0;
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d("on resume", "on resume!!!!!!!");
        MyApplication.activityResumed();
        // The background voice-activation service is stopped while this activity is in front.
        this.stopService(new Intent(this, VoiceActivateService.class));
        // Contacts are reloaded when an update was flagged or none are loaded yet.
        if (conatctsNeedsUpdate || allContacts == null || allContacts.size() == 0) {
            getContacts();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on every resume, so send results arrive only through this path.
            this.registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(sendBroadcastReceiver, new IntentFilter(SENT));
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // get all visible fragments in the activity and remove them, exclude examples fragment
        List<Fragment> allFragments = getSupportFragmentManager().getFragments();
        if (allFragments != null) {
            for (Fragment fragment: allFragments) {
                // Every visible overlay except the example pager is removed, so each resume starts
                // clean. The music or news screen is added after this, which is why the removal
                // comes first.
                if (fragment != null && fragment.isVisible() && fragment.getClass() != ExampleFragment.class) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // stop the music service if it is running
            if (isMyServiceRunning(getApplicationContext(), MusicPlayingService.class)) {
                this.stopService(new Intent(this.getApplicationContext(), MusicPlayingService.class));
            }
            if (getIntent().getBooleanExtra("quickLaunck", false)) {
                // The flag is cleared in the intent so a later resume with the same intent does
                // not start recording again.
                getIntent().putExtra("quickLaunck", false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Recording starts 1000 ms after resume.
                        record();
                    }
                }, 1000);
            } else {

                smsRecipient = extras.getString("phone");
                lastContactName = extras.getString("contact");
                boolean firstTtimeMessage = getIntent().getBooleanExtra("firstCall", false);
                boolean isPhoneCallIntent = getIntent().getBooleanExtra("isPhone", false);
                TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // CASE: from responding to incoming phone call
                if (firstTtimeMessage && telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING && isPhoneCallIntent) {
                    isRecordingMessage = true;
                    currentState = State.STATE_MESSAGE;
                    // Cleared so this branch runs once per launch intent.
                    getIntent().putExtra("firstCall", false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The runnable sets the message state again just before recording
                            // starts.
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
                    // Waits 1000 ms, or 2700 ms when the screen was off. isScreenOff is cleared so
                    // only this launch gets the longer wait.
                    int delay = 1000;
                    if(isScreenOff){
                        isScreenOff = false;
                        delay = 2700;
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing is recorded if the activity left the front during the delay.
                            if(!MyApplication.isActivityFront()){
                                return;
                            }
                            shouldRecordAgain = true;
                            messageCommandReapeatCounter = 0;
                            isRecordingMessage = true;
                            isReactingtoIncomingSMS = true;
                            currentState = State.STATE_MESSAGE;

                            // Any callbacks still pending on the shared static handler are
                            // cancelled before recording starts.
                            finishResponseHandel.removeCallbacksAndMessages(null);
                            record();
                        }
                    }, delay);
                }

            }
        } else {
            if (isMyServiceRunning(getApplicationContext(), MusicPlayingService.class)) {
                // create the fragment, retrieve the artist saved in preferences to show it on launch and create the fragment
                SharedPreferences savedSongDetails = getPreferences(MODE_PRIVATE);
                String artist = savedSongDetails.getString("currentPlayingMusic", null);
                // show the current music if the news is not playing, otherwise show the news
                if (!artist.equals("\u05de\u05d1\u05d6\u05e7\u05d9\u05dd")) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int trackIndex = sharedPreferences.getInt("track", 0);
                    ArrayList<String> songs = getSongs(sharedPreferences.getString("music_title_list", null));
                    // Same 1-based track lookup as in updateMusicReceiver: track 1 reads
                    // songs.get(0).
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

        if (checkAndShowPermissionDialog()){
            showAndroidTenDialog();
        }


        // The recognizer is destroyed on every resume unless nuanceRecognition is set. Any
        // exception here, including one from a null recognizer, is ignored so resume goes on.
        try{
            // destroy the speech recognizer if it exists
            if(nuanceRecognition == false) {
                recognizer.destroy();
                recognizer = null;
            }

        }catch (Exception e){

        }

        // The floating view service is stopped while this activity is showing.
        this.stopService(new Intent(this, FloatingViewService.class));
    }
}
