/*
 * Shows a countdown screen before calling, texting or sending a STATE_WHATSAPP message to one
 * contact. newInstance packs the name, phone, image URI and state into the arguments; onCreateView
 * fills the views, starts the displayed count at the timer setting, and speaks a prefix plus the
 * name when MainActivity.nuance or MainActivity.googleTTS is set. While the fragment is resumed, a
 * Timer fires once a second and each tick goes through timerHandler on the UI thread, which lowers
 * the number shown in progress. At zero it removes the fragment and either dials the number or
 * hands it to recordMessage. The cancel and change-number buttons stop the timer and remove the
 * fragment; onPause stops the timer, restores the saved volume and stops speech.
 */
package com.example.uitest.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.example.uitest.ImageHelper;
import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class CallFragment extends Fragment {
    /**
     * Non-null only between onResume and onPause; the button handlers cancel it on the assumption
     * that they run while resumed.
     */
    Timer timer = null;
    boolean removed = false;
    private OnCallFragment mCallBack;
    private TextView progress;
    public SpeechRecognizer recognizer;
    public AudioManager mAudioManager;

    public CallFragment() {

    }

    /**
     * The state is stored by ordinal and rebuilt with State.values(), so the order of
     * MainActivity.State must not change between storing and reading.
     */
    public static CallFragment newInstance(String name, String phone, String image, MainActivity.State state) {
        CallFragment fragment = new CallFragment();
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("phone", phone);
        args.putString("image", image);
        args.putInt("state", state.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    private void record() {
        try {
            recognizer.cancel();
        } catch (Exception e) {

        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getActivity().getPackageName());
        SpeechRecognizer recognizer = getSpeechRecognizer();
        mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
        recognizer.startListening(intent);
    }

    private SpeechRecognizer getSpeechRecognizer() {
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(getActivity());
            recognizer.setRecognitionListener(new listener());
        }
        return recognizer;
    }

    class listener implements RecognitionListener {
        public void onReadyForSpeech(Bundle params) {

            mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
        }

        public void onBeginningOfSpeech() {

        }

        public void onRmsChanged(float rmsdB) {


        }

        public void onBufferReceived(byte[] buffer) {

        }

        public void onEndOfSpeech() {

        }

        public void onError(int error) {

        }

        public void onResults(Bundle results) {
            ArrayList strlist = results
                    .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String text = strlist.get(0).toString();
            List<String> cancel_text = Arrays.asList(getResources().getStringArray(R.array.cancel_command));
            //cancel if needed...
            if (cancel_text.contains(text)) {
                timer.cancel();
                getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
                mCallBack.onCancelCallPressed();
            }
        }

        public void onPartialResults(Bundle partialResults) {

        }

        public void onEvent(int eventType, Bundle params) {

        }
    }

    /*
        Interface that needs to be implemented by contaning activity
    */
    public interface OnCallFragment {
        void recordMessage(String phone);

        void onCancelCallPressed();

        void onChangeNumberPressed();
    }

    /**
     * The host must implement OnCallFragment, or attaching fails with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallBack = (OnCallFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Inflate the main layout of this fragment
        String name = getArguments().getString("name");
        String phone = getArguments().getString("phone");
        String image = getArguments().getString("image");
        MainActivity.State state = MainActivity.State.values()[getArguments().getInt("state")];
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_call, container, false);

        // Fonts
        Typeface ttfBold = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
        Typeface ttfRegular = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");

        TextView contactName = (TextView) view.findViewById(R.id.contact_name);
        contactName.setText(name);
        TextView contactPhone = (TextView) view.findViewById(R.id.contact_phone);
        contactPhone.setText(phone);
        TextView callingIn = (TextView) view.findViewById(R.id.calling_in);
        progress = (TextView) view.findViewById(R.id.progress);
        // The countdown lives only in this text: each tick parses it as an integer, so the timer
        // setting must be plain digits.
        progress.setText(SettingsUtil.getTimerValue(getActivity()));
        TextView secondsTv = (TextView) view.findViewById(R.id.seconds_tv);

        // "iw" is Java's locale code for Hebrew; the custom fonts are applied only in that locale.
        if (Locale.getDefault().getLanguage().equals("iw")) {
            // Make text according to selected language
            contactName.setTypeface(ttfBold);
            contactPhone.setTypeface(ttfRegular);
            callingIn.setTypeface(ttfBold);
            progress.setTypeface(ttfBold);
            secondsTv.setTypeface(ttfBold);
        }

        // Change text for other states then call
        if (state == MainActivity.State.STATE_MESSAGE) {
            callingIn.setText(getString(R.string.dictate_message_in_seconds));
            progress.setTextColor(getActivity().getResources().getColor(R.color.message));
        }

        // States other than STATE_MESSAGE and STATE_WHATSAPP keep the layout's own wording and
        // colour.
        if (state == MainActivity.State.STATE_WHATSAPP) {
            callingIn.setText(getString(R.string.dictate_whatsapp_in_seconds));
            progress.setTextColor(getActivity().getResources().getColor(R.color.whatsapp));
        }


        // A missing or unreadable image only prints the exception, and the layout's default photo
        // stays.
        if (image != null) {
            ImageView conact_photo = (ImageView) view.findViewById(R.id.conact_photo);
            Uri uri = Uri.parse(image);
            try {
                Bitmap capturedImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                conact_photo.setImageBitmap(ImageHelper.getRoundedCornerBitmap(capturedImage, 400));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ImageButton cancel_button = (ImageButton) view.findViewById(R.id.cancel_call_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The timer is stopped first so that a tick already queued can't dial after the
                // user cancels.
                timer.cancel();
                // The volume saved in MainActivity is restored only outside nuance mode, the same
                // as in onPause.
                if (!MainActivity.nuance)
                    ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);

                MainActivity.stopTTS(getActivity());
                getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
                mCallBack.onCancelCallPressed();
            }
        });

        Button chnageNumberButton = (Button) view.findViewById(R.id.change_number_button);

        chnageNumberButton.setTypeface(ttfRegular);

        chnageNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing the fragment runs onPause, which also restores the volume and stops
                // speech.
                timer.cancel();
                getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
                mCallBack.onChangeNumberPressed();
            }
        });
        String prefix = "";
        // default covers STATE_WHATSAPP and every other state, so all of them get the
        // STATE_WHATSAPP prefix.
        switch (state) {
            case STATE_CALL:
                prefix = getString(R.string.calling_to_voice_prefix);
                break;
            case STATE_MESSAGE:
                prefix = getString(R.string.texting_to_voice_prefix);
                break;
            default:
                prefix = getString(R.string.whatsApp_to_voice_prefix);
        }
        // Outside the "iw" locale a space separates the prefix from the name; in that locale they
        // are joined directly.
        String lang = "";
        if (!Locale.getDefault().getLanguage().equals("iw"))
            lang = " ";
        // Speak only if its nuance mode, or google TTS is enabled
        if (MainActivity.nuance || MainActivity.googleTTS)
            MainActivity.textToSpeach(prefix + lang + name, getActivity().getApplication().getApplicationContext(), null, null, null);
        ImageView close_btn = (ImageView) view.findViewById(R.id.imageView2);
        close_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

    /**
     * Each resume starts a new timer that continues from the number currently shown, since the
     * text is not reset.
     */
    @Override
    public void onResume() {
        startTimer();
        removed = false;
        super.onResume();
    }

    /**
     * A cancelled Timer can't be scheduled again, so it is nulled here and startTimer builds a
     * fresh one on resume.
     */
    @Override
    public void onPause() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        removed = true;
        // Restores the stream and level saved in MainActivity.oldStreamType and oldVolumeLevel,
        // except in nuance mode.
        if (!MainActivity.nuance)
            ((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);

        MainActivity.stopTTS(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Bound to the thread that constructs the fragment, so the Timer thread's ticks update views
     * on the UI thread. Any exception, such as a null getView() once the fragment is gone or text
     * that isn't a number, is swallowed and that tick does nothing.
     */
    public Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                TextView progress = (TextView) getView().findViewById(R.id.progress);

                // Trace with a setting of "5": the tick at 0 ms shows 4, then 3, 2 and 1, and the
                // fifth tick, about 4 s after resume, reaches 0 and acts.
                Integer seconds = Integer.parseInt(progress.getText().toString()) - 1;
                if (seconds == 0) {
                    // A failure stopping the recognizer, including one that was never created, is
                    // ignored so the countdown still completes.
                    try {
                        recognizer.cancel();
                    } catch (Exception e) {

                    }
                    // Stopping the timer before the removal and dialing keeps a later tick from
                    // acting a second time.
                    timer.cancel();
                    if (!MainActivity.nuance) {
                        AudioManager audio_manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        audio_manager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
                    }
                    MainActivity.stopTTS(getActivity());
                    getActivity().getSupportFragmentManager().beginTransaction().remove(CallFragment.this).commit();
                    // The state is read again from the arguments because the handler holds no copy
                    // of it.
                    MainActivity.State curr_state = MainActivity.State.values()[CallFragment.this.getArguments().getInt("state")];
                    if (curr_state == MainActivity.State.STATE_CALL) {
                        if (SettingsUtil.should_turn_speaker_on(getActivity())) {
                            MainActivity.shouldTurnSpeakerOn = true;
                        }
                        // commit() only schedules the removal, so the view is still there to read
                        // the phone from; the number is trimmed before it goes into the tel: URI.
                        String phone = ((TextView) getView().findViewById(R.id.contact_phone)).getText().toString().trim();
                        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                        // The flag is set before the permission check, so it stays set even when
                        // the call is not placed.
                        MainActivity.manulayCancelVoiceCommadActivation = true;
                        // Without CALL_PHONE it shows the permission dialog and returns without
                        // dialing; the fragment has already been removed.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE)
                                != PackageManager.PERMISSION_GRANTED) {
                            MainActivity.showMissingPermissionDialog(getActivity(), getString(R.string.action_phone_call));
                            return;
                        }
                        startActivity(callIntent);
                        // After the call intent starts, the host activity is closed.
                        getActivity().finish();
                    } else {
                        // Unlike the call path, the number here is passed on without trimming.
                        String phone = ((TextView) getView().findViewById(R.id.contact_phone)).getText().toString();
                        mCallBack.recordMessage(phone);
                    }
                } else {
                    progress.setText(seconds.toString());
                }
            } catch (Exception e) {
            }
        }
    };


    /**
     * Fixed-rate schedule with no initial delay: the first tick runs at once, then one every 1000
     * ms.
     */
    private void startTimer() {
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The message code 1 is never checked; every message sent to the handler counts as
                // one tick.
                timerHandler.obtainMessage(1).sendToTarget();
            }
        }, 0, 1000);
    }

}
