package com.example.uitest;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.util.Log;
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
import java.util.ArrayList;

/**
 * Hosts the voice command flow: it records speech, shows loading and message fragments, and
 * receives callbacks from each feature fragment.
 */
public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed,
        CallFragment.OnCallFragment, ContactSelectionListFragment.OnContactListClicked,
        MediaPlayer.OnCompletionListener,
        ExampleFragment.OnExampleFragment,
        SmsFragment.OnSmsFragment,
        TranslationFragment.OnTranslationFragment,
        MusicFragment.OnMusicFragment,
        VideoRecordFragment.OnVideoFragment,
        TakePictureFragment.OnTakePictureFragment,
        MessageFragment.OnMessageFragment,
        NavigationFragment.OnNavigationFragment,
        SearchFragment.OnSearchFragment {
    /**
     * Picks the text-to-speech path: true uses the OnGoogleTtsFinished callbacks, false uses
     * MediaPlayer completion and error listeners.
     */
    public static boolean googleTTS = true;
    boolean isRecordingMessage;
    public static boolean isReactingtoIncomingSMS = false;
    public static boolean messagesShouldRead = false;
    public SpeechRecognizer recognizer;
    private RecordingFragment recordingFragment;
    /**
     * One instance is reused for every request, so it is checked with isAdded() before being added
     * again.
     */
    private LoadingFragment loadingFragment = new LoadingFragment();
    private boolean shouldRecordAgain = false;
    /**
     * Static, so one count is shared by every instance in the process. This class only increments
     * it. With the limit of 3, a retry prompt is shown while the count is 0, 1 or 2, and the
     * fourth consecutive failure closes the activity.
     */
    public static int messageCommandReapeatCounter = 0;


    class listener implements RecognitionListener {
        Handler endSpeechHandler = new Handler();
        /**
         * Bound to the main looper, so the delayed error handling can touch fragments and the
         * recognizer on the UI thread.
         */
        Handler errorHandler = new Handler(Looper.getMainLooper());

        @Override
        public void onBufferReceived(byte[] arg0) {
        }

        @Override
        public void onReadyForSpeech(Bundle params) {
            Log.d("MyStt3Activity", "onReadyForSpeech");

        }

        @Override
        public void onBeginningOfSpeech() {
            Log.d("MyStt3Activity", "onBeginningOfSpeech");
        }

        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onEndOfSpeech() {
            // The recording screen is swapped for the loading screen while results are pending.
            getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
            // Adding an already added fragment would throw, so the loading screen is added only
            // when it is absent.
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
                    Log.d("MyStt3Activity", "onError code" + error);
                    String errorString;

                    // This is a reply to an incoming SMS with no retry pending, so the shared SMS
                    // flags are cleared and the service is told the response has ended before the
                    // error is shown.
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
                        // The recognizer is destroyed and set to null here, so the cancel below is
                        // skipped and a new recognizer must be created before the next
                        // recognition.
                        case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                            recognizer.destroy();
                            recognizer = null;
                            errorString = getString(R.string.error_in_voice_servers);

                            break;
                        default:
                            errorString = getString(R.string.error_general);
                            break;

                    }
                    // For every other error the recognizer is kept and cancel() resets it for
                    // reuse.
                    if (error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                        if (recognizer != null) {
                            recognizer.cancel();
                        }
                    }
                    // No retry is wanted: the error is shown and spoken, and the message is
                    // removed once speech ends.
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
                        // Retries happen only while the counter is under 3. Otherwise the activity
                        // finishes.
                        if (messageCommandReapeatCounter < 3) {
                            final MessageFragment messageFragment = MessageFragment.newInstance(
                                    getString(R.string.command_not_recognize_try_again), null, false, true);
                            if (googleTTS) {
                                textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new OnGoogleTtsFinished() {
                                    @Override
                                    public void onSpeakDone() {
                                        getSupportFragmentManager().beginTransaction().remove(messageFragment).commit();
                                        // Running record() through runOnUiThread puts it on the
                                        // main thread, whatever thread the speech callback arrives
                                        // on.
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
                                        // If speech output fails, the prompt is removed and
                                        // recording restarts after 3000 ms anyway, so the retry
                                        // still happens.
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
                                    public boolean onError(MediaPlayer MediaPlayer, int wht, int extra) {
                                        MediaPlayer.reset();
                                        MediaPlayer.release();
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
                            // The prompt fragment is added after speech has started and is removed
                            // by whichever completion or error callback runs first.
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
            // Any successful result cancels a pending re-recording request.
            shouldRecordAgain = false;
            // "results_recognition" is the key SpeechRecognizer uses for the list of recognized
            // phrases, best match first.
            ArrayList<String> finalList = bundle.getStringArrayList("results_recognition");
            Log.d("MyStt3Activity", "onResults " + finalList.toString());
            processResults(finalList);

        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            Log.d("MyStt3Activity", "onPartialResults");
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
            Log.d("MyStt3Activity", "onEvent " + eventType);
        }
    }
    public enum Repeat {
        NONE, EVERY_DAY, EVERY_WEEK, EVERY_MONTH, EVERY_YEAR
    }
}
