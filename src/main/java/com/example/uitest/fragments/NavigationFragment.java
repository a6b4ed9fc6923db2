/*
 * Shows a countdown screen naming a destination, speaks a prompt, and when the countdown reaches
 * zero hands the destination to an external navigation app and finishes the host activity.
 * newInstance stores the destination and a NavigationPrefs ordinal in the arguments. onCreateView
 * fills the views and starts text-to-speech. onResume starts a Timer whose background thread posts
 * a message each second to timerHandler, which lowers the number shown in the progress view. The
 * timer field is shared by the handler, the cancel button, the speech listener and onPause, and
 * each of them cancels it. At zero the destination is geocoded and opened by coordinates, or
 * otherwise by name.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.example.uitest.enums.NavigationPrefs;
import com.pzlapps.bipit.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class NavigationFragment extends Fragment {

    /**
     * Replaced with a fresh Timer on every onResume. A cancelled Timer cannot be rescheduled, so
     * onPause and every stop path cancel this instance and the next resume makes a new one.
     */
    Timer timer;
    /**
     * The host activity, cast in onAttach. It is told through onCancellNavigation only when the
     * cancel button is pressed.
     */
    private OnNavigationFragment callBack;
    /**
     * Fetched in onCreateView and used by record and the listener to solo and unsolo the voice
     * call stream; it is null until the view is created.
     */
    private AudioManager mAudioManager;

    /**
     * Either onAttach overload casts the host to OnNavigationFragment, so a host that lacks it
     * fails at attach with ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callBack = (OnNavigationFragment) context;
    }

    /**
     * Assigns callBack from an Activity host in the same way as the Context overload.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callBack = (OnNavigationFragment) activity;
    }

    /**
     * Implemented by the host to learn that the user dismissed the countdown with the cancel
     * button.
     */
    public interface OnNavigationFragment {
        void onCancellNavigation();
    }

    /**
     * Starts one speech recognition pass. Any pass already running on the shared recognizer is
     * cancelled, then an intent asking for free-form speech and at most 10 candidate results goes
     * to the recognizer from getSpeechRecognizer.
     */
    private void record() {
        try {
            // Errors from cancel are swallowed, including the case where no recognizer exists yet,
            // so a fresh pass can still start.
            recognizer.cancel();
        } catch (Exception e) {
        }
        Intent recognizerIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                getActivity().getPackageName());
        SpeechRecognizer recognizer = getSpeechRecognizer();
        // The voice call stream is soloed while the recognizer starts; listener.onReadyForSpeech
        // lifts the solo, and no other path here does.
        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        recognizer.startListening(recognizerIntent);
    }

    /**
     * Created lazily by getSpeechRecognizer and reused for every pass.
     */
    public SpeechRecognizer recognizer;

    /**
     * Creates the recognizer on first use and attaches one listener. Later calls return the same
     * object, so the listener is never attached twice.
     */
    private SpeechRecognizer getSpeechRecognizer() {
        if (recognizer == null) {

            recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());

            recognizer.setRecognitionListener(new listener());
        }
        return recognizer;

    }

    /**
     * Handles recognizer callbacks. Only readiness and final results do anything; every other
     * callback is empty.
     */
    class listener implements RecognitionListener {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onBufferReceived(byte[] buffer) {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {

        }

        @Override
        public void onEvent(int eventType, Bundle params) {

        }

        @Override
        public void onPartialResults(Bundle partialResults) {

        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Lifts the stream solo that record set just before startListening.
            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);

        }

        @Override
        public void onResults(Bundle results) {
            // Only the top-ranked match is checked, and it must equal one entry of the
            // cancel_command array exactly, because List.contains uses String.equals. For example,
            // a top match with different case or extra words does not cancel.
            ArrayList<String> matches = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String command = matches.get(0);
            List<String> yesCommands = Arrays.asList(getResources().getStringArray(
                    R.array.cancel_command));
            if (yesCommands.contains(command)) {
                // Cancel command received
                timer.cancel();
                getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this).commit();
            }
        }

        @Override
        public void onRmsChanged(float rmsdB) {

        }

    }


    /**
     * Packs the destination text and the preference as its enum ordinal. navigate(double, double)
     * turns the ordinal back with NavigationPrefs.values(), so both sides rely on the same enum
     * order.
     */
    public static NavigationFragment newInstance(String destination, NavigationPrefs pref) {
        NavigationFragment myFragment = new NavigationFragment();

        Bundle args = new Bundle();
        args.putString("destination", destination);
        args.putInt("pref", pref.ordinal());
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // mAudioManager is set only here, so record depends on the view having been created.
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_navigation, container, false);
        TextView navigateIn = (TextView) rootView.findViewById(R.id.navigateIn);
        TextView timerText = (TextView) rootView.findViewById(R.id.progress);
        // The timer view starts from the configured value. handleMessage later parses this text,
        // so it must be a whole number for the countdown to advance.
        timerText.setText(SettingsUtil.getTimerValue(getActivity()));
        TextView navDestination = (TextView) rootView.findViewById(R.id.nav_destination);
        // The destination also goes into nav_destination. When the countdown ends, handleMessage
        // reads it back from this view rather than from the arguments.
        navDestination.setText(getArguments().getString("destination"));
        TextView seconds_tv = (TextView) rootView.findViewById(R.id.seconds_tv);
        // For the "iw" language the labels switch to bold and regular fonts loaded from assets.
        if (Locale.getDefault().getLanguage().equals("iw")) {
            Typeface myBoldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            Typeface myRegFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
            navigateIn.setTypeface(myBoldFont);
            timerText.setTypeface(myBoldFont);
            navDestination.setTypeface(myRegFont);
            seconds_tv.setTypeface(myBoldFont);
        }

        ImageButton cancel = (ImageButton) rootView
                .findViewById(R.id.cancel_recording_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops the countdown first so no tick can start navigation. Then it restores the
                // stream volume saved in MainActivity unless MainActivity.nuance is set, stops
                // speech output, removes the fragment and finally notifies the host.
                timer.cancel();
                if (!MainActivity.nuance) {
                    final AudioManager objAudio = (AudioManager) getActivity().getSystemService(
                            Context.AUDIO_SERVICE);
                    // Flags 0 restores the level without showing the volume panel.
                    objAudio.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
                }
                MainActivity.stopTTS(getActivity());

                getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this).commit();
                callBack.onCancellNavigation();
            }
        });
        // When neither MainActivity.nuance nor MainActivity.googleTTS is set, the prompt and
        // destination are joined with a space, and a completion listener resets and releases the
        // MediaPlayer after playback.
        if (!MainActivity.nuance && !MainActivity.googleTTS) {
            MainActivity.textToSpeach(getString(R.string.navigating_to_voice)
                            + " " + getArguments().getString("destination"),
                    getActivity().getApplicationContext(), new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.reset();
                            mediaPlayer.release();
                        }
                    }, null, null);
        } else {
            // No completion listener is passed here. For "iw" the prompt and destination are
            // joined with no space, so prompt P and destination D give "PD" rather than "P D".
            MainActivity.textToSpeach(getString(R.string.navigating_to_voice) + (Locale.getDefault().getLanguage().equals("iw") ?
                            "" : " ") + getArguments().getString("destination"),
                    getActivity().getApplicationContext(), null, null,
                    null);

        }
        ImageView unsave = (ImageView) rootView.findViewById(R.id.imageView2);
        unsave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        return rootView;
    }

    /**
     * The Timer starts before super.onResume. The countdown continues from whatever number the
     * progress view shows, since only onCreateView sets the start value, so a pause at 3 shows 2
     * one second after resuming.
     */
    @Override
    public void onResume() {
        startTimer();
        super.onResume();
    }

    /**
     * Cancels and purges the Timer so no tick arrives while paused, restores the saved stream
     * volume unless MainActivity.nuance is set, and stops speech output. These are the cancel
     * button's stop steps without removing the fragment or notifying the host.
     */
    @Override
    public void onPause() {

        timer.cancel();
        timer.purge();
        if (!MainActivity.nuance) {
            final AudioManager objAudio = (AudioManager) getActivity().getSystemService(
                    Context.AUDIO_SERVICE);
            objAudio.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
        }
        MainActivity.stopTTS(getActivity());
        super.onPause();
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so view updates run there.
     * The TimerTask only posts message 1, and handleMessage ignores the message's what value.
     */
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Any exception is swallowed and that tick changes nothing, for example a progress
            // text that is not a number or a null getView after the view is destroyed.
            try {

                TextView tv = (TextView) getView().findViewById(R.id.progress);
                // With the timer text "5", ticks at 1, 2, 3, 4 and 5 s show 4, 3, 2 and 1, and
                // navigation starts at about 5 s.
                int curr = Integer.parseInt(tv.getText().toString()) - 1;
                // At zero the stop steps run before navigate, so speech and the timer end first.
                // Afterwards the fragment is removed and the host activity is finished.
                if (curr == 0) {

                    timer.cancel();
                    if (!MainActivity.nuance) {
                        final AudioManager objAudio = (AudioManager) getActivity().getSystemService(
                                Context.AUDIO_SERVICE);
                        objAudio.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
                    }
                    MainActivity.stopTTS(getActivity());
                    TextView nav_destination = (TextView) getView().findViewById(R.id.nav_destination);
                    String destination = nav_destination.getText().toString();
                    navigate(destination);
                    getActivity().getSupportFragmentManager().beginTransaction().remove(NavigationFragment.this).commit();
                    getActivity().finish();
                } else {
                    tv.setText(((Integer) curr).toString());
                }

            } catch (Exception e) {
            }

        }


    };

    /**
     * The first tick fires after 1000 ms, then one every 1000 ms at a fixed rate. The
     * Timer thread only posts a message and never touches views.
     */
    private void startTimer() {
        // Builds a new Timer on each call. startTimer is called only from onResume, and onPause
        // has already cancelled the previous Timer.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                timerHandler.obtainMessage(1).sendToTarget();

            }
        }, 1000, 1000);
    }

    /**
     * Geocodes the destination text to at most one address using the default locale, and a hit
     * goes to navigate(double, double). With no hit, or an IOException from the geocoder, the text
     * itself is sent to the app chosen by SettingsUtil.getNavigationPrefs.
     */
    private void navigate(String destination) {
        Geocoder coder = new Geocoder(getActivity(), Locale.getDefault());
        try {
            List<Address> addresses = coder.getFromLocationName(destination, 1);

            if (addresses.size() > 0) {
                navigate(addresses.get(0).getLongitude(), addresses.get(0).getLatitude());
            } else {
                if (SettingsUtil.getNavigationPrefs(getActivity()) == NavigationPrefs.NAV_WAZE) {
                    try {
                        // Uri.encode percent-escapes the text for the waze query, as for the
                        // google.navigation one.
                        destination = Uri.encode(destination);
                        String url = "waze://?q=" + destination + "&navigate=yes";
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.navigation_error_intall_waze),null, true, false)).commit();
                    }
                } else {
                    // FLAG_ACTIVITY_NEW_TASK starts the navigation app in its own task. For
                    // example, destination "Main St 5" becomes
                    // "google.navigation:q=Main%20St%205".
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destination)));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                }

            }
        } catch (IOException e) {
            // The geocoder failure path repeats the no-match path and opens the destination by
            // name through the preferred app.
            if (SettingsUtil.getNavigationPrefs(getActivity()) == NavigationPrefs.NAV_WAZE) {
                try {
                    destination = Uri.encode(destination);
                    String url = "waze://?q=" + destination + "&navigate=yes";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.navigation_error_intall_waze),null, true, false)).commit();
                }
            } else {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(destination)));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

            }
        }
    }

    private void navigate(double longitude, double latitude) {

        // The app choice here comes from the fragment arguments set in newInstance, while the
        // name-based path in navigate(String) reads SettingsUtil.getNavigationPrefs.
        if (NavigationPrefs.values()[getArguments().getInt("pref")] == NavigationPrefs.NAV_WAZE) {
            try {
                String url = "waze://?ll=" + latitude + "," + longitude + "&navigate=yes";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
