package com.example.uitest;
import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment, ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment, TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    public static boolean nuanceRecognition=false;
    public static boolean googleTTS=true;
    private ArrayList<Person> allContacts = new ArrayList<>();//all the user's contacts
    private ArrayList<Integer> bestResults;
    private boolean conatctsNeedsUpdate = false;

    private HashMap<Integer, Integer> exactResults;//Contacts that their names matches word in sentence exactly
    private HashMap<Integer, Integer> partExactResults;//Contacts that their names matches word in sentence at least in one word

    public static int numOfAdDisplayAcions = 0;
    public static boolean showAd = true;

    int displayingPersonIndex;
    private LoadingFragment loadingFragment = new LoadingFragment();
    private Thread thread;

    //The possible states of the program
    public enum State {
        STATE_CALL, STATE_NAV, STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP
    }

    public State currentState;


    /**
     * Chooses the contact to act on for the spoken words in Person and shows it. The order is: a
     * single clear match opens a CallFragment, a tie or crowded result consults favourites and
     * then the selection list, and no match at all speaks an error. The value -6 is produced only
     * here and marks a tie at the top count of whole-word matches.
     */
    private void call(final ArrayList<String> Person, boolean isMessage, boolean isWhatsApp, boolean missingSpaces) {
        if (isWhatsApp) {
            currentState = State.STATE_WHATSAPP;
        } else {
            if (isMessage) {
                currentState = State.STATE_MESSAGE;

            } else
                currentState = State.STATE_CALL;
        }
        // The first word is shown as both name and number without any contact lookup. The value -1
        // marks that no entry of allContacts is displayed.
        if (missingSpaces) {
            getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
            CallFragment callFragment = CallFragment.newInstance(Person.get(0), Person.get(0), null, currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, callFragment).commit();
            displayingPersonIndex = -1;
            return;
        }


        int bestResult = findContact(Person);

        if (bestResult == -1) {
            int numberOfMatchingWords = 0;
            Set<Integer> keys;
            for (Integer j : keys = exactResults.keySet()) {
                if (exactResults.get(j) > numberOfMatchingWords) {
                    numberOfMatchingWords = exactResults.get(j);
                    bestResult = j;
                }
            }
            // A second contact holding the same top count makes the choice ambiguous, and -6 sends
            // it to favourites or the selection list.
            for (Integer j : keys)
                if (exactResults.get(j) == numberOfMatchingWords && j != bestResult)
                    bestResult = -6;

            // Candidates are inserted at the front in rising count order, so higher counts end up
            // first. Exact matches are inserted after partial ones and so precede them. The list
            // is reset when over three entries, so at most three old fuzzy results are kept.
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
        if (bestResult == -2) {

            boolean otherContactMightfit = false;
            // A single fuzzy candidate is taken as the answer. Partial word matches then only fill
            // in alternatives and are never tied against it.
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
                    bestResult = -6;
            if (bestResults.size() > 3)
                bestResults = new ArrayList<>();

            // Here alternatives are appended at the end, so the fuzzy candidate stays first.
            for (int k = 1; k <= numberOfMatchingWords; k++)
                for (Integer j : keys)
                    if (partExactResults.get(j) == k && !bestResults.contains(j) && j != bestResult) {
                        bestResults.add(j);
                    }
        }

        // The loading screen is removed before any result fragment is added.
        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();
        // The chosen contact is dropped from the list, which leaves only alternatives.
        if (bestResults.size() >0 && bestResult>=0)
            bestResults.remove((Integer)bestResult);
        if (bestResult >= 0) {
            displayingPersonIndex = bestResult;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // A preference keyed by the trimmed contact name, when present, is shown in place of
            // the phone number.
            String speakingAs = sharedPref.getString(allContacts.get(bestResult).getNameString().trim(), null);
            CallFragment first = CallFragment.newInstance(allContacts.get(bestResult).getNameString(), (speakingAs == null) ? allContacts.get(bestResult).getPhoneString() : speakingAs, (allContacts.get(bestResult).getImageUri() == null) ? null : allContacts.get(bestResult).getImageUri().toString(), currentState);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, first).commit();
        }
        if (bestResult == -6 || bestResult == -4 || bestResult == -3) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            Set<String> favouritesContacts = sharedPref.getStringSet("favourites_contacts", null);
            if (favouritesContacts != null) {
                boolean chosenContact = false;
                // Only the first candidate whose phone is in the favourites set is shown. With no
                // favourite among them, the user picks from the list.
                for (Integer i : bestResults) {
                    if (favouritesContacts.contains(allContacts.get(i).getPhoneString())) {
                        displayingPersonIndex = i;
                        String speakingAs = sharedPref.getString(allContacts.get(i).getNameString().trim(), null);
                        CallFragment first = CallFragment.newInstance(allContacts.get(i).getNameString(), (speakingAs == null) ? allContacts.get(i).getPhoneString() : speakingAs, (allContacts.get(i).getImageUri() == null) ? null : allContacts.get((int) i).getImageUri().toString(), currentState);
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
        if (bestResult == -5) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
                showMissingPermissionDialog(this, getString(R.string.contacts_search_action));
            MessageFragment messageFragment = MessageFragment.newInstance(getString(R.string.error_no_match_found), null, false, false);
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, messageFragment).commit();
            // Only the Google TTS path with a language other than "iw" removes the error message
            // when speech ends.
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
        // Each closed contact list counts as one action toward the ad display.
        numOfAdDisplayAcions++;
        showAd();

    }

    /**
     *
     * Creates and adds a ContactSelectionListFragment that shows to the user a list of possible
     * contacts if the application is not certain about which to call.
     */
    private void createContactSelectionFragment() {
        // Each contact adds three entries in a row: name, phone or name-keyed override, and image
        // URI or the literal "null".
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
     * Commas inside titles are stored as "###" so the list can be split on commas. For example,
     * "a###b,c" becomes ["a,b", "c"].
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
     * This is the inverse of getSongs, so ["a,b", "c"] becomes "a###b,c".
     */
    public static String setSongsToString(ArrayList<String> songList) {
        ArrayList<String> songNames = new ArrayList<>();
        for (int i = 0; i < songList.size(); i++) {
            songNames.add(songList.get(i).replaceAll(",", "###"));
        }
        return TextUtils.join(",", songNames);
    }

    /**
     * Returns an index into allContacts, or a code. -1 means some contact name equalled a spoken
     * word, and -2 means only single words of a name matched. -3 means more than five fuzzy
     * candidates, -4 means tied fuzzy candidates, and -5 means nothing scored. It also refills
     * bestResults, exactResults and partExactResults, which call() reads next.
     */
    private int findContact(ArrayList<String> persons) {

        try {
            // Waits for the contact loader so allContacts is complete before matching. When
            // READ_CONTACTS is missing, thread is still null, and the NullPointerException is
            // swallowed so matching runs on an empty list.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (NullPointerException ignored) {
        }//If the program does not have permission to read contacts
        persons = findAndReplaceCommonNames(persons);
        bestResults = new ArrayList<>();
        exactResults = new HashMap<>();
        partExactResults = new HashMap<>();
        int bestScor = 0;

        int x = 0;
        int index = 0;
        boolean firstWord = true;
        for (String str : persons) {//For each word it the list of the words said by the user
            int i = 0;
            for (Person name : allContacts) {// For each Person in those that the user's phone holds
                String currentName = name.getNameString();
                // Names made only of Latin letters, digits, dots and spaces are compared in lower
                // case when the setting is on. Other scripts are compared as stored.
                if (SettingsUtil.englishContacts(this) && currentName.matches("^[A-Za-z0-9. ]+$")) {
                    currentName = currentName.toLowerCase();
                }
                if (currentName.equals(str)) {//If the names are completely the same
                    Integer integer = exactResults.get(i);//Check if we did already found similarity between the Person in the contacts and the word in the sentence
                    if (integer != null) {
                        integer++;
                        exactResults.put(i, integer);
                    } else {
                        // The first spoken word starts a contact at 2 and every later match adds
                        // 1. A contact matching only the first word therefore beats one matching a
                        // single later word.
                        if (firstWord)//The first word is twice more important than any other in the sentence.
                            exactResults.put(i, 2);
                        else
                            exactResults.put(i, 1);

                    }
                    i++;
                    continue;
                }
                int score = 0;
                String[] origStrWords = str.split(" ");
                String[] currentNameWords = currentName.split(" ");
                for (String s1 : origStrWords) {
                    for (String s2 : currentNameWords) {
                        if (s1.equals(s2) && s1.length() > 0 && s2.length() > 0) {
                            // A whole matching word scores its length, so "dan" gives 3. The
                            // result is kept in place of the positional count when it is larger.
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


                if (score > counter) {
                    counter = score;
                }



                // Ties score only from 2 up, so single-letter coincidences never collect
                // candidates. A tied name of the same length as the spoken word goes to the front,
                // and others go to the back.
                if (counter > bestScor || (counter >= 2 && counter == bestScor)) {
                    if (counter == bestScor) {
                        bestResults.remove((Integer) i);
                        if (currentName.length() == str.length()) {
                            bestResults.add(0, i);
                        } else {
                            bestResults.add(i);
                        }
                        x = bestScor;
                    } else if (!(bestScor < 4 || counter - x > 1)) {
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
        if (exactResults.size() > 0)
            return -1;
        if (partExactResults.size() > 0)
            return -2;
        if (bestResults.size() > 0) {
            if (bestResults.size() > 5)
                return -3;
            // A lone fuzzy candidate is cleared here and falls through to "return index", which is
            // that same contact.
            if (bestResults.size() == 1)
                bestResults = new ArrayList<>();
            else if (x < bestScor)
                return index;
            else
                return -4;

        }
        if (bestScor == 0) {
            return -5;
        }
        return index;
    }

    /**
     * Maps each number to its type label, so two rows with the same number keep only the last
     * label.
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
     * Contacts are loaded at most once, because a non-null thread returns early. The method also
     * returns early without READ_CONTACTS.
     */
    private void getContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            return;
        if (thread != null) return;
        thread = new Thread() {
            @Override
            public void run() {
                ArrayList<Person> allContacts2 = new ArrayList<>();
                // Which columns to return.
                String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";

                Cursor cursor = getBaseContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
                String name, phone, id, photoUri;
                Person person;
                int type;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Whitespace is stripped so numbers compare equal regardless of formatting.
                    phone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replaceAll("\\s", "");
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    try {
                        name = name.replace("\n", " ");
                        // Every non-letter character becomes a space, so digits and punctuation in
                        // names split words instead of joining them.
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

                    // The value 2 is Phone.TYPE_MOBILE. Mobile numbers are added at once, and
                    // other types are appended after the loop, so mobile entries come first.
                    // Duplicates are skipped as Person equality decides.
                    if (type == 2) {
                        try {
                            if (!allContacts.contains(person))
                                allContacts.add(person);
                        } catch (NullPointerException e) {
                        }
                    } else if (!isLetters(phone))
                        allContacts2.add(person);
                    cursor.moveToNext();
                }
                cursor.close();

                for (Person i : allContacts2) {
                    if (!allContacts.contains(i)) {
                        allContacts.add(i);
                    }
                }
                conatctsNeedsUpdate = false;
            }
        };
        thread.start();

    }

    /**
     * Returns true if at least one character is a letter, not only when all of them are.
     */
    private boolean isLetters(String word) {
        char[] c = word.toCharArray();
        for (char aC : c) if (Character.isLetter(aC)) return true;
        return false;
    }

    private String replaceMarksinString(String message) {
        message = message.trim();
        // The spoken punctuation words are rewritten only when nuanceRecognition is false.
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
        message = message.replaceAll("אחת עבודה", "הכתב הודעה");
        message = message.replaceAll("אחת עבודהה", "הכתב הודעה");
        message = message.replaceAll("אחת העבודה", "הכתב הודעה");
        message = message.replaceAll("מהקורה", "מה קורה");
        message = message.replaceAll("מהניישמע", "מה נשמע");
        return message;
    }




}
