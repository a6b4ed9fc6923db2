package com.example.uitest;
import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.internal.telephony.ITelephony;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.CallInProgressFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.LoadingFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.PhoneSelectionFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.SmsFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import com.pzlapps.bipit.R;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed,
        CallFragment.OnCallFragment,
        ContactSelectionListFragment.OnContactListClicked,
        MediaPlayer.OnCompletionListener,
        ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment,
        TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment,
        VideoRecordFragment.OnVideoFragment, TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment,
        NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    /**
     * These static flags are shared by every instance and survive activity recreation.
     */
    public static boolean manulayCancelVoiceCommadActivation;
    public static boolean nuance;

    public static boolean shouldTurnSpeakerOn = false;
    public static boolean isReactingtoIncomingSMS;
    private RecordingFragment recordingFragment;
    private BroadcastReceiver killReciever;
    private BroadcastReceiver killAppReceiver;
    private BroadcastReceiver updateMusicReceiver;
    private BroadcastReceiver removeMusicScreenReceiver;
    private BroadcastReceiver sendBroadcastReceiver;
    private ViewPager mPager;
    private LoadingFragment loadingFragment = new LoadingFragment();
    private boolean shouldRecordAgain = false;
    private ArrayList<Person> allContacts = new ArrayList<>();
    private ArrayList<Integer> bestResults;
    private Handler closingHandler = new Handler();
    public static boolean nuanceRecognition;
    public SpeechRecognizer recognizer;
    public String lastContactName;
    public static int messageCommandReapeatCounter;
    public static boolean messagesShouldRead;
    public String smsRecipient;
    public State currentState;
    public static int numOfAdDisplayAcions;
    boolean shouldShowWhatsNew = true;
    public static boolean showAd = true;
    MediaPlayer mp;
    MyContentObserver contentObserver = new MyContentObserver();
    int displayingPersonIndex;
    boolean isRecordingMessage;
    public static Handler finishResponseHandel = new Handler();


    /**
     * Runs only on API 29 and up, and only while overlay permission is missing. The negative
     * button just dismisses.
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
                // Only the language code "iw" gets the bundled bold font.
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


    @Override
    public void onBackPressed() {
        // Back first unwinds added fragments. The overlay-permission prompt appears only at the
        // root.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            boolean shouldShow = defaultSharedPreferences.getBoolean("ask_widget", true);
            // Skip the prompt if the user opted out via ask_widget or overlay permission is
            // already granted.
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
                        // Opens overlay settings, records that the floating widget is wanted, then
                        // closes the activity.
                        defaultSharedPreferences.edit().putBoolean("floating_widget_driving", true).commit();
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.widget_permission_negative_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores the opt-out so the prompt never appears again.
                        defaultSharedPreferences.edit().putBoolean("ask_widget", false).commit();
                        finish();
                    }
                });
                // Not cancelable, so one of the three buttons must be pressed.
                builder.setCancelable(false);

                builder.setNeutralButton(R.string.widget_permission_neutral_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes without storing anything, so the prompt returns on the next back
                        // press at the root.
                        MainActivity.this.finish();
                    }
                });
                final AlertDialog alert = builder.show();
                // getButton and the message view exist only once the dialog is shown, so styling
                // happens after show.
                Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setTextColor(getResources().getColor(R.color.message));
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    private void answerCall() {
        // Key injection runs on a worker thread. Whichever path is taken, the finally block still
        // flags the speaker to turn on when the setting asks for it.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                try {
                    Runtime.getRuntime().exec("input keyevent 79");
                } catch (IOException e) {

                    // Used only when the shell command throws IOException: a headset-hook press
                    // and release are broadcast as a down/up pair.
                    Intent i1 = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                    Intent i2 = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));

                    // Ordered broadcasts reach only receivers holding CALL_PRIVILEGED.
                    sendOrderedBroadcast(i1, "android.permission.CALL_PRIVILEGED");
                    sendOrderedBroadcast(i2, "android.permission.CALL_PRIVILEGED");
                } finally {
                    if (SettingsUtil.should_turn_speaker_on(MainActivity.this)) {
                        shouldTurnSpeakerOn = true;
                    }
                }
            }
        };
        Thread answerCallThread = new Thread(r);
        answerCallThread.start();

        // Ring volume is set back to the level stored in IncomingCall.lastRingVolume, with no UI
        // flags.
        int vol = IncomingCall.lastRingVolume;
        AudioManager audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, vol, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Shows the contact name, falling back to smsRecipient when lastContactName is null.
        transaction.add(R.id.root_layout, CallInProgressFragment.newInstance(lastContactName != null ? lastContactName : smsRecipient)).commit();

    }

    private void disconnectCall() {
        // Ends the call through the hidden getITelephony method via reflection. Any failure is
        // only logged, and the call stays up.
        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            Class c = Class.forName(tm.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            ITelephony telephonyService = (ITelephony) m.invoke(tm); // Get the internal ITelephony object
            telephonyService.endCall(); // End the current call
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Makes later getIntent calls return this intent instead of the one that first started the
        // activity.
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
        // The ad-action count starts again from 0 each time the activity stops.
        numOfAdDisplayAcions = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        MyApplication.activityPaused();

        if (!nuanceRecognition) {
            if (recognizer != null) {
                recognizer.cancel();
            }
        }

        // Text to speech is stopped only with READ_PHONE_STATE granted and no call ringing or
        // off-hook. Otherwise it keeps playing.
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (manager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                MainActivity.stopTTS(MainActivity.this.getApplicationContext());
            }
        }

        if (isRecordingMessage) {
            isRecordingMessage = false;
        }
        shouldRecordAgain = false;
        // finishResponseHandel is static and runs on the main looper. After 3000 ms it clears the
        // SMS-response flags and notifies ReadSmsService, even if the activity is gone by then.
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

        // After a manual cancel, the flag clears itself after 1000 ms. The floating widget and
        // voice activation are not restarted for this pause, and closingHandler is left untouched.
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


        // Drops every pending callback on closingHandler, not just one.
        closingHandler.removeCallbacksAndMessages(null);


    }


    @Override
    public void onDestroy() {
        Log.d("on destroy", "on destroy!!!!!!!");
        MyApplication.activityDestroyed();
        // All receivers share one try, so the first unregisterReceiver that throws (for example on
        // a receiver that was never registered) skips the remaining calls and the recognizer
        // destroy.
        try {
            MainActivity.this.unregisterReceiver(sendBroadcastReceiver);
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


    private void record() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            showMissingPermissionDialog(this, MainActivity.this.getString(R.string.action_recognize_speech));
            return;
        }
        // Marks the what's new entry as seen once the user starts recording.
        if (shouldShowWhatsNew) {
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            SharedPreferences.Editor e = defaultSharedPreferences.edit();
            e.putBoolean("whats_new_new", false);
            e.commit();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        recordingFragment = new RecordingFragment();
        transaction.add(R.id.root_layout, recordingFragment);


        // The media player is stopped and released before listening unless nuance is set. Any
        // exception, including a null or already released player, is ignored.
        if (!nuance) {
            try {
                mp.stop();
                mp.release();
            } catch (Exception e) {

            }
        }

        // The fragment was only queued on transaction, which is not committed yet. On the early
        // return it is never shown. Cancelling and nulling the recognizer makes
        // getSpeechRecognizer build a new one below. If cancel throws, the remove in the same try
        // is skipped too.
        if (!checkGooglePlayApp()) {
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            return;
        } else {
            try {
                recognizer.cancel();
                recognizer = null;
                getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            } catch (Exception e) {

            }
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);


        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "quick_response");
        // Asks for up to 10 candidate transcriptions.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        intent.putExtra("calling_package", getPackageName());
        // Passes only the language code, such as "en", without a country.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().getLanguage());

        recognizer = getSpeechRecognizer();
        try {
            // The recording screen is committed only here, after the Google app check has passed,
            // and right before listening starts.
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

    @Override
    public void onFinnishRecordingPressed() {
        if (!nuanceRecognition) {
            recognizer.stopListening();
        }
        // The isAdded checks stop the same fragment instance from being added twice or removed
        // when absent.
        if (!loadingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, loadingFragment).commit();
        }
        if (recordingFragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
        }
    }

    @Override
    public void onClosedMusic() {
        // Only some close actions increment numOfAdDisplayAcions before showAd.
        numOfAdDisplayAcions++;
        showAd();
    }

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

    @Override
    public void onCancelCallPressed() {

        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // The set from getStringSet is copied before removal, and the copy is stored.
        Set<String> favoritesSet = defaultSharedPreferences.getStringSet("favourites_contacts", null);
        if (favoritesSet != null) {
            Set<String> copy = new HashSet<>(favoritesSet);
            // Removes the phone of the contact currently displayed at displayingPersonIndex.
            boolean removed = copy.remove(allContacts.get(displayingPersonIndex).getPhoneString());
            if (removed) {
                SharedPreferences.Editor e = defaultSharedPreferences.edit();
                e.putStringSet("favourites_contacts", copy);
                e.commit();
                Toast.makeText(this, getString(R.string.contact_remove_from_favourites), Toast.LENGTH_LONG).show();
            }
        }


        // With other matches left, the user picks again. Otherwise this counts as an ad action.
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

    @Override
    public void onChangeNumberPressed() {
        // -1 means no contact is displayed, and the press is ignored.
        if (displayingPersonIndex != -1) {
            Person p = allContacts.get(displayingPersonIndex);
            String imageUri =
                    p.getImageUri() != null ? p.getImageUri().toString() : null;
            PhoneSelectionFragment phoneSelectionFragment = PhoneSelectionFragment.newInstance(getPhoneNumbers(p.getNameString()), p.getNameString(), imageUri, currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, phoneSelectionFragment).commit();
        }
    }

    @Override
    public void onRightViewPressed() {
        // ViewPager clamps the index, so pressing past either end stays on the edge page.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public void onLeftViewPressed() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    @Override
    public void recordMessage(String number) {
        smsRecipient = number;
        // Flags and the repeat counter must be set before record so that results are handled as
        // message dictation for this recipient.
        isRecordingMessage = true;
        shouldRecordAgain = true;
        messageCommandReapeatCounter = 0;
        record();
    }

    private SpeechRecognizer getSpeechRecognizer() {
        // Created lazily and reused until recognizer is set to null. The listener is attached only
        // on creation.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(new listener());
        }
        return recognizer;
    }
}
