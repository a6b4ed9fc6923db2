/*
 * Drives MainActivity through navigation, web search and the spoken time, checking the sentence it
 * speaks, the text it shows and the intent it starts. Navigation and search start their intent
 * only after a countdown run on a timer thread, so those tests wait with awaitStarted.
 * GeocoderWithPlaces shadows the geocoder, so a test can decide which places resolve to
 * coordinates.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Navigating, searching the web and telling the time by voice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL", shadows = GeocoderWithPlaces.class)
public class NavigateSearchTimeTest {

    @Before
    public void setUp() {
        // The known places live in a static list, so each test starts with none.
        GeocoderWithPlaces.places.clear();
        Phone.ready();
        // The countdown setting that the waiting steps depend on.
        Phone.prefs().edit().putString("timer_prefs", "2").commit();
    }

    @Test
    public void navigatesWithWazeAfterTheCountdown() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "נווט לתל אביב");
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("NavigationFragment:"));
        assertTrue(Phone.screen(activity).contains("תל אביב"));
        assertEquals("מנווט לתל אביב", Phone.spoken());
        Intent intent = Phone.awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // An unknown place goes to Waze as an encoded text query.
        assertEquals("waze://?q=" + android.net.Uri.encode("תל אביב") + "&navigate=yes", intent.getDataString());
    }

    @Test
    public void aPlaceTheGeocoderKnowsIsNavigatedToByItsCoordinates() {
        // With coordinates known, Waze gets ll=lat,lon in place of the text query.
        GeocoderWithPlaces.place("חיפה", 32.794, 34.989);
        MainActivity activity = Phone.main();
        Phone.say(activity, "נווט לחיפה");
        assertEquals("waze://?ll=32.794,34.989&navigate=yes", Phone.awaitStarted(activity).getDataString());
    }

    @Test
    public void navigatesWithGoogleByTheSetting() {
        // This setting switches the app from Waze to Google navigation URIs.
        Phone.prefs().edit().putString("navigation_prefs", "GOOGLE").commit();
        MainActivity activity = Phone.main();
        // A sentence starting with a different word from the Waze tests is still taken as
        // navigation.
        Phone.say(activity, "נווה את חיפה");
        assertEquals("google.navigation:q=" + android.net.Uri.encode("חיפה"), Phone.awaitStarted(activity).getDataString());
    }

    @Test
    public void homeUsesTheSavedFavouriteOrAsksForIt() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "נווט הביתה");
        // No home address is saved, so the screen asks for one instead of navigating.
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.insert_home_address)));

        Phone.prefs().edit().putString("navigation_favourites_work", "הרצל 1 חולון").commit();
        // A new activity, so the saved favourite is read from the preference.
        MainActivity again = Phone.main();
        // The bare word for work is enough to navigate to the saved work address.
        Phone.say(again, "עבודה");
        assertTrue(Phone.screen(again), Phone.screen(again).contains("NavigationFragment: " + again.getString(R.string.navigating_in)));
        assertTrue(Phone.screen(again).contains("הרצל 1 חולון"));
    }

    @Test
    public void searchesTheWebAfterTheCountdown() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "חפש מזג אוויר בתל אביב");
        assertEquals("מחפש מזג אוויר בתל אביב", Phone.spoken());
        // The query is the sentence after the command word, URL-encoded into a Google search.
        assertEquals("http://www.google.com/search?q=" + android.net.Uri.encode("מזג אוויר בתל אביב"),
                Phone.awaitStarted(activity).getDataString());
    }

    @Test
    public void aSearchWithoutAQueryAsksForOne() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "חפש");
        assertTrue(Phone.screen(activity).contains(activity.getString(R.string.search_query_missing)));
    }

    @Test
    public void tellsTheTime() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "השעה");
        // The same HH:mm pattern the app speaks after its prefix.
        String now = new SimpleDateFormat("HH:mm").format(new Date());
        assertEquals("השעה " + now, Phone.spoken());
    }

    @Test
    public void anEngineWithTheCountryToldTooSpeaksAndEachNewSentenceReplacesTheLastEngine() {
        // Adds the default locale with its country as well, so the engine has both the language
        // and the country.
        org.robolectric.shadows.ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.getDefault());
        MainActivity activity = Phone.main();
        Phone.say(activity, "השעה");
        android.speech.tts.TextToSpeech first = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertTrue(Phone.spoken().startsWith("השעה "));
        Phone.say(activity, "השעה");
        // Speaking a second sentence shuts down the engine used for the first.
        assertTrue(shadowOf(first).isShutdown());
    }
}
