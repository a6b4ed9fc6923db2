/*
 * Shows a translation of a text passed in through the fragment arguments, fetched from a web
 * translation endpoint by a worker thread that the UI thread joins, and then speaks it aloud.
 * translationResult is the shared state: the worker writes it, and after the join it is
 * HTML-decoded, or replaced by the original text if the request failed. The displayed text, the
 * copy and share buttons, and every TextToSpeech engine read that same value. googleCode is both
 * the translation target and the voice locale used in onInit. The host activity must implement
 * OnTranslationFragment, and onPause both notifies it and shuts the engine down.
 */
package com.example.uitest.fragments;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.example.uitest.MainActivity;
import com.example.uitest.SettingsUtil;
import com.pzlapps.bipit.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class TranslationFragment extends Fragment implements TextToSpeech.OnInitListener {
    /**
     * Replaced by a new engine on each repeat click. It is set to null when initialization fails
     * and is stopped and shut down in onPause.
     */
    private TextToSpeech tts = null;
    /**
     * translationResult is written on the worker thread and becomes visible to this thread through
     * t.join(). googleCode holds the target language code and is read again in onInit to choose
     * the voice.
     */
    String translationResult = null, googleCode = null;
    ImageButton repeatVoiceTranslationBtn;
    private OnTranslationFragment callBack;

    /**
     * Both onAttach overloads cast the host, so a host that does not implement
     * OnTranslationFragment throws ClassCastException on attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callBack = (OnTranslationFragment) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        callBack = (OnTranslationFragment) context;
    }

    public TranslationFragment() {
        // Required empty public constructor
    }

    /**
     * The argument keys must match those read in onCreateView, and getArguments() there assumes
     * the fragment was built through this method.
     */
    public static TranslationFragment newInstance(String text, String voiceCode, String googleCode) {
        TranslationFragment f = new TranslationFragment();
        Bundle args = new Bundle();
        args.putString("text", text);
        args.putString("voice_code", voiceCode);
        args.putString("google_code", googleCode);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final String text = getArguments().getString("text"),
                voiceCode = getArguments().getString("voice_code");
        googleCode = getArguments().getString("google_code");

        // Translate
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_translate, container, false);
        Thread t = new Thread() {
            public void run() {
                // The query encodes the text with Uri.encode, so "hi there" is sent as
                // "hi%20there". The source is the device language, for example "en", and the
                // target is googleCode.
                String httpTranslate = SettingsUtil.googleApis() + "/language/translate/v2?key=YOUR_API_KEY&q="
                        + Uri.encode(text) + "&source=" + Locale.getDefault().getLanguage() + "&target=" + googleCode;
                try {
                    URL url = new URL(httpTranslate);
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // The main thread waits for this request, so it gives up in time.
                    urlConnection.setConnectTimeout(2000);
                    urlConnection.setReadTimeout(2000);
                    urlConnection.connect();
                    // Reads the whole response body line by line into one string before parsing
                    // it.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"), 8);
                    StringBuilder sb = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                    String responseString = sb.toString();
                    // Expects the shape data.translations[0].translatedText. Any missing key
                    // throws JSONException, which leaves translationResult null.
                    JSONObject obj = new JSONObject(responseString);
                    obj = obj.getJSONObject("data");
                    JSONArray arr = obj.getJSONArray("translations");
                    obj = arr.getJSONObject(0);
                    translationResult = obj.getString("translatedText");
                    urlConnection.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            t.start();
            // join blocks onCreateView until the worker ends, so the translation is known before
            // any view text is set.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (translationResult != null) {
            // The returned text can carry HTML entities; fromHtml turns them into plain
            // characters, e.g. "&amp;" becomes "&".
            translationResult = Html.fromHtml(translationResult).toString();
        } else {
            // On failure the untranslated text is displayed, copied, shared and spoken in its
            // place.
            translationResult = text;
        }

        TextView tv = (TextView) root.findViewById(R.id.translated_text);
        tv.setText(translationResult);
        tv = (TextView) root.findViewById(R.id.original_text);
        tv.setText(text);
        // in case of Hebrew use the Alef fonts
        final String hebrewCode = "iw";
        if (Locale.getDefault().getLanguage().equals(hebrewCode)) {
            Typeface boldFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_bold.ttf");
            Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/alef_regular.ttf");
            TextView translatedText = (TextView) root.findViewById(R.id.translated_text);
            TextView orgText = (TextView) root.findViewById(R.id.original_text);
            translatedText.setTypeface(boldFont);
            orgText.setTypeface(regularFont);
        }

        // The button is disabled while speech plays and is re-enabled by onSpeakDone.
        repeatVoiceTranslationBtn = (ImageButton) root.findViewById(R.id.repeat_voice_translation);
        repeatVoiceTranslationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click builds a fresh engine, in place of the last one, which is shut down;
                // speaking starts from onInit once it is ready, so a click replays the translation.
                if (tts != null) tts.shutdown();
                tts = new TextToSpeech(getActivity(), TranslationFragment.this);
            }
        });
        try {
            // This engine's onInit speaks at once, so the translation plays automatically when the
            // view is built. If construction throws, the button is shown as play and enabled so a
            // click can retry.
            tts = new TextToSpeech(getActivity(), this);
        } catch (Exception e) {
            repeatVoiceTranslationBtn.setImageDrawable(getResources().getDrawable(R.drawable.translation_play));
            repeatVoiceTranslationBtn.setEnabled(true);
        }

        ImageView edit = (ImageView) root.findViewById(R.id.imageView2);
        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        //cancel button
        ImageButton cancel = (ImageButton) root.findViewById(R.id.cancel_recording_button);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When MainActivity.nuance is false, the stream volume saved in MainActivity is
                // restored before the fragment closes.
                if (!MainActivity.nuance) {
                    AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    audioManager.setStreamVolume(MainActivity.oldStreamType, MainActivity.oldVolumeLevel, 0);
                }
                MainActivity.stopTTS(getActivity());
                // Removing the fragment leads to onPause, which reports onClosed to the host and
                // shuts down tts.
                getActivity().getSupportFragmentManager().beginTransaction().remove(TranslationFragment.this).commit();
            }
        });

        //copy button
        ImageButton copy = (ImageButton) root.findViewById(R.id.copy_translation);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the same decoded translation that is displayed, or the original text on
                // fallback.
                ClipData clip = ClipData.newPlainText(getString(R.string.translation_result), translationResult);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getActivity(), getString(R.string.translation_result_copied), Toast.LENGTH_LONG).show();
            }
        });

        //share button
        ImageButton shareBtn = (ImageButton) root.findViewById(R.id.share_translation);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text is the translation followed by a fixed tag in parentheses.
                sendIntent.putExtra(Intent.EXTRA_TEXT, translationResult + " (Bip it voice translations)");
                Intent intent = Intent.createChooser(sendIntent, getString(R.string.translation_share_with));
                startActivity(intent);
            }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Counts one ad-display action for each time the fragment resumes.
        MainActivity.numOfAdDisplayAcions++;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host is notified on every pause, not only when the cancel button closes the
        // fragment.
        callBack.onClosed();
        if (tts != null) {
            try {
                // Speech is stopped before the engine is shut down. Any exception is only logged.
                tts.stop();
                tts.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {
            // Speech goes ahead only when the check returns exactly LANG_AVAILABLE. Any other
            // result shows the unsupported-language toast instead.
            if (tts.isLanguageAvailable(new Locale(googleCode)) == TextToSpeech.LANG_AVAILABLE) {
                // Both values are below the normal 1.0, so the speech is somewhat slower and lower
                // than the default.
                tts.setSpeechRate((float) 0.8);
                tts.setPitch((float) 0.9);
                tts.setLanguage(new Locale(googleCode));
                // Only onDone acts. It hands off to onSpeakDone to restore the button.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        onSpeakDone();
                    }
                });

                HashMap<String, String> params = new HashMap<String, String>();
                // This speak overload needs an utterance id in its params for the progress
                // listener to receive callbacks.
                params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stringId");
                repeatVoiceTranslationBtn.setImageDrawable(getResources().getDrawable(R.drawable.translatio_play_pressed));
                repeatVoiceTranslationBtn.setEnabled(false);
                tts.speak(translationResult, TextToSpeech.QUEUE_FLUSH, params);
            } else {
                Toast.makeText(getActivity(), getString(R.string.langauge_not_supported), Toast.LENGTH_SHORT).show();
            }
        } else {
            // Clearing tts lets the click handler and onPause skip shutting down an engine that
            // never started.
            this.tts = null;
            Toast.makeText(getActivity(), "Failed to initialize TTS engine.", Toast.LENGTH_SHORT).show();
        }
    }

    public void onSpeakDone() {
        // onDone is called off the UI thread, so the button change is posted to it. Exceptions
        // inside are ignored.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //This code will always run on the UI thread, therefore is safe to modify UI elements.
                try {
                    repeatVoiceTranslationBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.translation_play));
                    repeatVoiceTranslationBtn.setEnabled(true);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Implemented by the host activity. onClosed is called from onPause.
     */
    public interface OnTranslationFragment {
        void onClosed();
    }
}
