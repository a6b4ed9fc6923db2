package com.example.uitest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** What a phone gives the app under Robolectric: permissions, the Google app, contacts, music, speech. */
final class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Permissions granted, the Google app installed, the TextToSpeech engine speaking the default language. */
    static void ready() {
        // The app keeps its state in statics, which outlive one test in this JVM.
        LocalUtils.setLocale(null);
        MainActivity.isReactingtoIncomingSMS = false;
        MainActivity.isAnsweringCall = false;
        MainActivity.messageCommandReapeatCounter = 0;
        MainActivity.lastMessageText = null;
        ReceiverBlue.connectedDevices.clear();
        MainActivity.shouldTurnSpeakerOn = false;
        MainActivity.manulayCancelVoiceCommadActivation = false;
        MainActivity.numOfAdDisplayAcions = 0;
        MyApplication.activityPaused();
        MyApplication.activityDestroyed();
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        shadowOf(app().getPackageManager()).installPackage(google);
        // The engine has the language, not the country: the app speaks only on LANG_AVAILABLE.
        ShadowTextToSpeech.addLanguageAvailability(new Locale(Locale.getDefault().getLanguage(),
                Locale.getDefault().getCountry().equals("GB") ? "US" : "GB"));
        app().getSharedPreferences("apprater", 0).edit().putBoolean("dont_show_again", true).apply();
        contacts();
        music();
        // The phone plays every sound it is given, a second long.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(
                source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    static MainActivity main() {
        return main(null);
    }

    static MainActivity main(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Lets the app's timer threads tick until the condition holds, three seconds at most. */
    static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static android.content.SharedPreferences prefs() {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Runs what the main thread has due in the next milliseconds. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the record button and hands the sentences to the recognizer as its results. */
    static void say(MainActivity activity, String... sentences) {
        tap(activity.findViewById(com.pzlapps.bipit.R.id.recordImageButton));
        hear(sentences);
    }

    /** A finger taps the middle of the view (where a button's word lies), through its window. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The recognizer that is listening hears the sentences. */
    static void hear(String... sentences) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(sentences)));
        SpeechRecognizer recognizer = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnEndOfSpeech();
        shadowOf(recognizer).triggerOnResults(results);
        idle();
    }

    /** The class names of the services stopped since the last call. */
    static List<String> stoppedServices() {
        List<String> names = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app()).getNextStoppedService()) != null; ) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    static String spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return null;
        }
        if (shadowOf(tts).getLastSpokenText() == null) {
            // The engine is ready: the app speaks from onInit.
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            idle();
        }
        return shadowOf(tts).getLastSpokenText();
    }

    /** The fragment of this type MainActivity shows now, or null. */
    static <T extends Fragment> T shown(MainActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** The activity MainActivity starts once its countdown (a timer thread) ends. */
    static Intent awaitStarted(MainActivity activity) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A GPS fix at this speed (m/s), taken this long ago. */
    static android.location.Location gpsFix(float speed, long ageMillis) {
        android.location.Location location = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    /** The texts of the overlay fragments MainActivity shows now. */
    static String screen(MainActivity activity) {
        StringBuilder text = new StringBuilder();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible() && fragment.getView() != null) {
                text.append(fragment.getClass().getSimpleName()).append(':');
                texts(fragment.getView(), text);
                text.append('\n');
            }
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // A button's word takes the button's size: with the button gone it is laid out empty.
        boolean empty = view.isLaidOut() && view.getWidth() == 0;
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && !empty && ((TextView) view).getText().length() > 0) {
            text.append(' ').append(((TextView) view).getText());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Contacts as "name=number", mobile numbers, in the contacts provider. */
    static void contacts(String... entries) {
        Rows.contacts.clear();
        int id = 1;
        for (String entry : entries) {
            String[] parts = entry.split("=");
            Rows.contacts.add(new Object[]{parts[1], parts[0], String.valueOf(id++), 2, null});
        }
        Robolectric.setupContentProvider(Rows.class, ContactsContract.AUTHORITY);
    }

    /** Songs as "title|artist|album|path" in the media provider. */
    static void music(String... songs) {
        Rows.music.clear();
        int id = 1;
        for (String song : songs) {
            String[] parts = song.split("\\|");
            Rows.music.add(new Object[]{id++, parts[0], parts[1], parts[2], parts[3]});
        }
        Robolectric.setupContentProvider(Rows.class, MediaStore.AUTHORITY);
    }

    /** A provider answering the contacts and media queries from rows the test puts in. */
    public static class Rows extends ContentProvider {
        static final List<Object[]> contacts = new ArrayList<>();
        static final List<Object[]> music = new ArrayList<>();
        static final String[] CONTACT_COLUMNS = {ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
        static final String[] MUSIC_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATA};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            boolean isMusic = MediaStore.AUTHORITY.equals(uri.getAuthority());
            if (isMusic && uri.getPath().contains("playlists")) {
                return new MatrixCursor(new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME});
            }
            String[] columns = isMusic ? MUSIC_COLUMNS : CONTACT_COLUMNS;
            String[] wanted = projection != null ? projection : columns;
            MatrixCursor cursor = new MatrixCursor(wanted);
            for (Object[] row : isMusic ? music : contacts) {
                // The one selection with an argument is the contact's display name.
                if (!isMusic && selectionArgs != null && !row[1].equals(selectionArgs[0])) {
                    continue;
                }
                Object[] out = new Object[wanted.length];
                for (int i = 0; i < wanted.length; i++) {
                    int at = Arrays.asList(columns).indexOf(wanted[i]);
                    out[i] = at < 0 ? (isMusic ? 1 : null) : row[at];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
