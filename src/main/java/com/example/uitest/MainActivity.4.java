package com.example.uitest;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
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
import com.pzlapps.bipit.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main voice activity. It turns recognition results into calls, messages, navigation, search,
 * music, translation, reminders and wake-up alarms, and it receives the callbacks of the fragments
 * it shows.
 */
public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
        ContactSelectionListFragment.OnContactListClicked, OnCompletionListener, ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment, TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    /**
     * When false, a reply is handed to WhatsApp or to the system SMS app instead of being shown in
     * SmsFragment.
     */
    private static boolean sms_allowed = false;

    public State currentState;
    private RecordingFragment recordingFragment;
    private LoadingFragment loadingFragment = new LoadingFragment();

    private String lastRecordedMessage = null;
    private boolean shouldRecordAgain = false;
    public String smsRecipient;
    boolean isRecordingMessage;
    String translationContact = null;

    /**
     * These flags are static, so they are shared by all instances and outlive a single activity.
     * They decide which control words are accepted while recording.
     */
    public static String lastMessageText;
    public static boolean isReactingtoIncomingSMS;
    public static boolean isAnsweringCall = false;
    public static boolean messagesShouldRead = false;

    public static boolean googleTTS = true;

    private Thread thread;
    /**
     * Counts the "say again" prompts. Limited to three in processResults.
     */
    public static int messageCommandReapeatCounter = 0;
    public static boolean show_exit_ad = false;

    public enum State {
        STATE_CALL, STATE_NAV, STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP
    }

    /**
     * Handle result from voice recognition.
     * @param results: results from voice recognition
     */
    private void processResults(ArrayList<String> results) {
        Log.e("results", results.toString());
        String currentWord = null;
        String word = null;

        boolean shouldProcessPure = false;

        // Check first if you are recording voice message or other commands.
        if(isRecordingMessage){
            // Cleared first, so the next result is handled in command mode unless a retry path
            // sets it again.
            isRecordingMessage = false;
            if (results.size() > 0) {
                currentWord = replaceMarksinString(results.get(0));
            } else {
                // With no alternatives the text is empty, the loop does not run, and the empty
                // text is used as the message.
                currentWord = "";
            }
            // You are recording a message... need to find a command for repeat, cancel, answer, disconnect etc.
            // search the results for a command. Results are sorted by highest probably to lowest.
            for (int i = 0; i < results.size() && !shouldProcessPure; i++) {
                currentWord = replaceMarksinString(results.get(i));

                // Cancel is only accepted while replying to a message or handling an incoming
                // call.
                if ((isReactingtoIncomingSMS || isAnsweringCall) && Arrays.asList(getResources().getStringArray(R.array.cancel_command)).contains(currentWord)) {
                    // The user wants to cancel.
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    final MessageFragment cancelMessage = MessageFragment.newInstance(getString(R.string.action_canceled), null, false, false);
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, cancelMessage).commit();

                    // The Google TTS callback path is used except when the default language is
                    // "iw", the language code Java returns for Hebrew.
                    if (googleTTS && !Locale.getDefault().getLanguage().equals("iw")) {
                        textToSpeach(getString(R.string.action_canceled), getApplicationContext(), new OnGoogleTtsFinished() {
                            @Override
                            public void onSpeakDone() {
                                getSupportFragmentManager().beginTransaction().remove(cancelMessage).commit();
                                // Cleared before finishing so no exit ad is flagged after a
                                // cancel.
                                show_exit_ad = false;
                                finish();
                            }
                        }, null, null);
                    } else {
                        textToSpeach(getString(R.string.action_canceled), getApplicationContext(), new OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                // This callback receives the player, so it resets and releases it
                                // before closing the activity.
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
                    // Cleared before the message is read again.
                    messagesShouldRead = false;
                    ReadSmsService.readAgain(this);
                    // The prompt listing the spoken options is shown only when the answer
                    // preference allows replying (SMS or SMS_CALL).
                    boolean readToUser = (SettingsUtil.getAnswerPrefs(getApplicationContext()) == SettingsUtil.AnswerPref.SMS || SettingsUtil.getAnswerPrefs(getApplicationContext()) == SettingsUtil.AnswerPref.SMS_CALL);
                    String warning = null;
                    // Text containing the marker "WAAP" follows the WhatsApp answer preference
                    // instead. The marker is removed before the text is shown.
                    if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                        if (smsRecipient == null)
                            smsRecipient = "";
                        // A recipient that is empty or not phone-number-like cannot be answered.
                        // The warning is shown only if WhatsApp answering is enabled.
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
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // The call may have ended while the user was speaking.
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
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        disconnectCall();
                        return;
                    } else {
                        // With no ringing call, the disconnect word is treated as dictated text
                        // and the search stops.
                        shouldProcessPure = true;
                    }

                }
                // This is checked apart from the else-if chain, so a word that fell through the
                // disconnect branch can still match here. The message is sent only when both a
                // recipient and a recorded message exist. Otherwise the matched word stays in
                // currentWord and is used as the message text below.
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

            if (currentState == State.STATE_MESSAGE) {

                // While reacting to an incoming message, ask the user to repeat.
                if (isReactingtoIncomingSMS && messagesShouldRead) {
                    shouldRecordAgain = true;
                    isRecordingMessage = true;
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().remove(recordingFragment).commit();
                    // The retry prompt is shown at most three times: with the counter at 0, 1 and
                    // 2 the user is asked again and the counter is incremented; at 3 the activity
                    // finishes. The counter is static and is not reset in this method.
                    if (messageCommandReapeatCounter < 3) {
                        final MessageFragment messageWithVoice =  MessageFragment.newInstance(getString(R.string.command_not_recognize_try_again), null, false, true);
                        if (googleTTS && !Locale.getDefault().getLanguage().equals("iw")) {
                            textToSpeach(getString(R.string.say_again_please), getApplicationContext(), new OnGoogleTtsFinished() {
                                @Override
                                public void onSpeakDone() {
                                    getSupportFragmentManager().beginTransaction().remove(messageWithVoice).commit();
                                    // record() runs on the UI thread, whichever thread reports the
                                    // end of speech.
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
                                    // new Handler() binds to the looper of the thread running this
                                    // callback. The 3000 ms (3 s) delay keeps the retry message on
                                    // screen before recording starts again.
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
                                    // The player was reset and released above. The next recording
                                    // starts from the delayed runnable.
                                    return false;
                                }
                            });
                        }
                        // Added after speech has started. Each callback path removes it before
                        // recording again.
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageWithVoice).commit();
                        messageCommandReapeatCounter++;

                    } else {
                        // After three unrecognized retries the activity gives up.
                        finish();
                    }
                    return;
                } else {
                    // Reject a ringing call before sending.
                    TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
                    // A ringing call is rejected before the reply is composed.
                    if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
                        disconnectCall();
                    }
                    if (sms_allowed) {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, SmsFragment.newInstance(smsRecipient, currentWord)).commit();
                    } else {
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        if (lastMessageText != null && lastMessageText.contains("WAAP")) {
                            // A number of 10 characters or fewer is taken as local: a leading '0'
                            // is dropped and the country code is prepended. For example,
                            // "0123456789" becomes "123456789" with the code in front. Longer
                            // numbers are used as they are.
                            if (smsRecipient.length() <= 10) {
                                if (smsRecipient.charAt(0) == '0')
                                    smsRecipient = smsRecipient.substring(1);
                                smsRecipient = GetCountryZipCode() + smsRecipient;
                            }
                            sendWhatsAppMessageTo(smsRecipient, currentWord);
                        } else {
                            // Opens the default SMS app with the recipient and body filled in,
                            // then closes this activity.
                            Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + smsRecipient));
                            sendIntent.putExtra("sms_body", currentWord);
                            startActivity(sendIntent);
                            finish();
                        }
                    }
                }
            }
            // currentState is not changed in the message branch above, so at most one of these two
            // branches runs.
            if (currentState == State.STATE_WHATSAPP) {

                // keep only the digits of the smsRecipient
                smsRecipient = smsRecipient.replaceAll("[^\\d]", "");

                // Nothing usable remains after stripping, so an explanation replaces the whole
                // root layout.
                if (smsRecipient.length() == 0) {
                    MessageFragment explainWhatsApp = MessageFragment.newInstance(getString(R.string.whatsapp_error_no_number), null, true, false);
                    getSupportFragmentManager().beginTransaction().replace(R.id.root_layout, explainWhatsApp).commit();
                    return;
                }

                // Same normalization as the message branch. A stripped number of 10 digits or
                // fewer gets its leading '0' removed and the country code prepended.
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
            ArrayList<String> subArgs = new ArrayList<String>();
            // search the results for a command. Results are sorted by highest probably to lowest.
            for (int i = 0; !commandFound && i < results.size(); i++) {
                if (subArgs.size()>0){
                    subArgs.clear();
                }
                // Split the results using white space
                subArgs.addAll(Arrays.asList(results.get(i).split(" ")));
                word = subArgs.get(0);
                // Only the home word is compared ignoring case. The other command lists use exact
                // matches.
                if (word.equalsIgnoreCase(getString(R.string.nav_home))) {
                    String home_fav = SettingsUtil.getHomeFavourite(this);
                    commandFound = true;
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    // A missing or whitespace-only favourite asks the user to set it first.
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

                boolean callCommand = Arrays.asList(getResources().getStringArray(R.array.call_commands)).contains(word);
                boolean messageCommand = Arrays.asList(getResources().getStringArray(R.array.message_commands)).contains(word);
                boolean whatsAppCommand = Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(word);
                // Call, message and WhatsApp commands share the recipient parsing below.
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
                        if (subArgs.size() > 0) {
                            atLeastOneRecipientFound = true;
                            // if there is whatsapp command
                            if (!messageCommand && Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(subArgs.get(0))) {
                                subArgs.remove(0);
                                // if there is no continuation for whatsapp
                                if (subArgs.size() == 0) {
                                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.contact_name_needed), null, true, false)).commit();
                                    return;
                                }
                            } else if (messageCommand && Arrays.asList(getResources().getStringArray(R.array.whatsapp_command)).contains(subArgs.get(0))) {
                                subArgs.remove(0);
                                messageCommand = false;
                                whatsAppCommand = true;
                            }
                            String s = subArgs.get(0);
                            // A leading filler word is dropped. In the Hebrew locale, a one-letter
                            // prefix "ל" is instead cut from the first token.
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
                            // The candidate can be empty if the only remaining token was a filler
                            // word.
                            recipientsList.add(recipientString);
                        }
                    }

                    // Set if any alternative had at least one word after the command.
                    if (!atLeastOneRecipientFound) {
                        // User never said recipient
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance(getString(R.string.contact_name_needed), null, true, false)).commit();
                        return;
                    }

                    // Only the first candidate is translated. The worker thread is joined, so this
                    // method waits for the request to finish. If the request or JSON parsing
                    // fails, translationContact stays null and no extra candidate is added.
                    if (SettingsUtil.englishContacts(MainActivity.this)){
                        // Translate the recipient name to English.
                        final String conString = recipientsList.get(0).trim();
                        Thread thread = new Thread (){
                            @Override
                            public void run() {
                                String queryUrl = "https://www.googleapis.com/language/translate/v2?key=YOUR_API_KEY&q="+ Uri.encode(conString)+"&source="+Locale.getDefault().getLanguage()+"&target=en";
                                String jsonResponse, lineJson;
                                HttpURLConnection connection = null;
                                try {
                                    URL url = new URL(queryUrl);
                                    connection = (HttpURLConnection)url.openConnection();
                                    connection.connect();
                                    // The 8 is the reader's buffer size in characters.
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    while((lineJson = reader.readLine() )!= null) {
                                        sb.append(lineJson + "\n");
                                    }
                                    jsonResponse = sb.toString();
                                    // The expected response shape is
                                    // data.translations[0].translatedText. The text is lower-cased
                                    // with the English locale so the result does not depend on the
                                    // device locale.
                                    JSONObject response = new JSONObject(jsonResponse);
                                    response = response.getJSONObject("data");
                                    JSONArray res = response.getJSONArray("translations");
                                    response = res.getJSONObject(0);
                                    translationContact = response.getString("translatedText").toLowerCase(Locale.ENGLISH);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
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
                            // Reset so a later command does not reuse this translation.
                            translationContact = null;
                        }
                    }
                    boolean callByNumber = false;

                    if (recipientsList.size() > 0) {
                        // Only the first candidate is tested. With whitespace removed, "12 34 56"
                        // becomes "123456", which is all digits, so it is stored in that compact
                        // form and treated as a number.
                        String s = recipientsList.get(0).replaceAll("\\s+", "");
                        callByNumber = s.matches("[0-9]+");
                        if (callByNumber)
                            recipientsList.set(0, s);
                    }


                    call(recipientsList, messageCommand, whatsAppCommand, callByNumber);

                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.nav_command)).contains(word)) {
                    // After this specific command word, one following token from the fixed list is
                    // also dropped.
                    boolean firstDicBe = subArgs.get(0).equals("נווה");
                    subArgs.remove(0); // remove the command word
                    if (firstDicBe) {
                        String s1 = subArgs.size() > 0 ? subArgs.get(0) : null;
                        if (s1 != null && (s1.equals("צדק") || s1.equals("את") || s1.equals("טל") || s1.equals("אטי״ב") || s1.equals("שרת") || s1.equals("תלת") || s1.equals("ואת"))) {
                            subArgs.remove(0);
                        }
                    }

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

                    // The destination itself can be the home or work word, which resolves to the
                    // saved favourite.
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

                        // Marks the search state before the results screen is shown.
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
                    parseReminder(subArgs);
                    return;

                } else if (Arrays.asList(getResources().getStringArray(R.array.play_command)).contains(word)) {
                    String recipientString = "";
                    ArrayList<String> recipients = new ArrayList<String>();
                    // As with recipients, every alternative supplies a candidate. Empty candidates
                    // are skipped.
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

                    // No candidate, or a first candidate equal to the play-all phrase, becomes a
                    // single play-all request.
                    if (recipients.size() == 0 || (recipients.size() > 0 && recipients.get(0).equals(getString(R.string.play_all_music)))){
                        recipients.clear();
                        recipients.add(getString(R.string.play_all_music));
                        playMusic(recipients);
                        return;
                    }
                    playMusic(recipients);
                    return;

                } else if (word.equals("חדשות") || word.equals("החדשות") || word.equals("בחדשות") || word.equals("עדשות")) {
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, NewsFragment.newInstance()).commit();
                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.translate_command)).contains(word)) {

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
                    // After the fillers, the first token names the language and the rest is the
                    // sentence.
                    String language = subArgs.get(0);
                    // locate what langauge the user requested.
                    String requestedLang = language;

                    int index = Arrays.asList(getResources().getStringArray(R.array.languages)).indexOf(language);
                    String langauge_short_code = null;
                    String lang_code = null;
                    if (index != -1){
                        // The languages, langauge_short_code and language_code arrays are read by
                        // the same index. They must list the same languages in the same order and
                        // have the same length.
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
                        // The requested language is added to the message so the user hears which
                        // sentence is missing.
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

                    sentence = replaceMarksinString(sentence);

                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    getSupportFragmentManager().beginTransaction().add(R.id.root_layout, TranslationFragment.newInstance(sentence, lang_code, langauge_short_code)).commit();
                    return;

                } else if (word.equals("השקמה") || word.equals("השכמה") || word.equals("הסכמה") || word.equals("אשכרה") || word.equals("השקעה") || word.equals("שקנה") || word.equals("כמה") || word.equals("השלמה") || word.equals("יש") || word.equals("שעון") || ((subArgs.get(0).equals("שון"))||word.equals("התראה")||word.equals("נשמה") || word.equals("שלמה") )) {
                    boolean addNoneCommand = false;
                    // These three words start the command but need a second keyword, which is
                    // dropped below if present.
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
                    // A standalone preposition token before the time is dropped.
                    if (s != null && s.equals("ב")) {
                        subArgs.remove(0);
                    }

                    // Join the remaining tokens (which form the time) back into a single string
                    if (subArgs.size() > 0) {
                        Iterator<String> itr = subArgs.iterator();
                        String name = "";
                        while (itr.hasNext()) {
                            name += itr.next() + " ";

                        }
                        // trim trailing whitespaces
                        name = name.trim();
                        currentState = State.STATE_WAKEUP;
                        parseWakeup(name);
                        Log.d("process wakeup", name);
                    } else {
                        Log.d("process wakeup", "no time");
                        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                        getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("עליך לציין למתי ההשכמה", null, true, false)).commit();
                    }
                    return;
                } else if (Arrays.asList(getResources().getStringArray(R.array.time_command)).contains(word)){
                    getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
                    // The time uses 24-hour "HH:mm" in the default locale, for example "14:05",
                    // appended directly to the spoken prefix.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    Date date = new Date();
                    String time = formatter.format(date);
                    textToSpeach(getString(R.string.time_now) + time, getApplicationContext(),null,null,null);
                    return;
                }

            }
            // No alternative matched. The notice is removed after it is spoken, and the activity
            // stays open for another try.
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
}
