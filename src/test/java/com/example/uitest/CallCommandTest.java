/*
 * Robolectric tests of calling by voice, with Hebrew (Israel) resources unless a test overrides
 * them. Each test seeds contacts through Phone.contacts, opens MainActivity, feeds a phrase
 * through Phone.say, and then checks the fragment on screen, the spoken reply and any ACTION_CALL
 * intent started. The cases cover a single match, English, dictated digits, cancelling, tied names
 * resolved through a list that also saves a favourite, changing the number, no match, and a denied
 * CALL_PHONE permission.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calling a contact or a number by voice, from the record button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class CallCommandTest {

    @Before
    public void setUp() {
        Phone.ready();
        // Every test uses a countdown setting of "2", stored as a string, before the call starts.
        Phone.prefs().edit().putString("timer_prefs", "2").commit();
    }

    private static void tapRow(ListFragment fragment, int row) {
        ListView list = fragment.getListView();
        // The list is measured and laid out so it has rows that performItemClick can click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        shadowOf(list).performItemClick(row);
        Phone.idle();
    }

    @Test
    public void callsTheContactAfterTheCountdown() {
        // Contacts are given as "name=number". The phrase "דני" should match only "דני כהן".
        Phone.contacts("דני כהן=0521234567", "רותי=0509876543");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        // The screen dump doubles as the failure message.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("CallFragment: דני כהן 0521234567"));
        assertEquals("מתקשר לדני כהן", Phone.spoken());
        // Waits for the call intent, which starts only after the countdown.
        Intent call = Phone.awaitStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0521234567", call.getDataString());
    }

    @Test
    @Config(qualifiers = "en")
    public void callsInEnglishToo() {
        Phone.ready();
        Phone.contacts("John Smith=0521234567");
        MainActivity activity = Phone.main();
        Phone.say(activity, "Call John");
        assertEquals("Calling John Smith", Phone.spoken());
        assertEquals("tel:0521234567", Phone.awaitStarted(activity).getDataString());
    }

    @Test
    public void aSpokenNumberIsCalled() {
        MainActivity activity = Phone.main();
        // Digits spoken in groups are joined into one number: "052 123 4567" becomes 0521234567.
        Phone.say(activity, "חייג 052 123 4567");
        assertEquals("tel:0521234567", Phone.awaitStarted(activity).getDataString());
    }

    @Test
    public void aSpokenNumberCanBeCanceledWithFavouritesStored() {
        // A stored favourite must survive a cancelled call to a dictated number.
        Phone.prefs().edit().putStringSet("favourites_contacts", new java.util.HashSet<>(java.util.Arrays.asList("0521111111"))).commit();
        MainActivity activity = Phone.main();
        Phone.say(activity, "חייג 052 123 4567");
        Phone.tap(Phone.shown(activity, com.example.uitest.fragments.CallFragment.class).getView()
                .findViewById(R.id.cancel_call_button));
        assertTrue(Phone.screen(activity), !Phone.screen(activity).contains("CallFragment"));
        assertTrue(Phone.prefs().getStringSet("favourites_contacts", null).contains("0521111111"));
    }

    @Test
    public void withoutTheCallPermissionAChosenContactLeavesTheDialogUp() {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        Phone.contacts("דני כהן=0521111111", "דני לוי=0522222222");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        // With two matching names, the selection list appears and its second row is chosen.
        // Because calling is denied, the dialog stays up.
        tapRow(Phone.shown(activity, com.example.uitest.fragments.ContactSelectionListFragment.class), 1);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tiedContactsAreListedAndTheChosenOneBecomesTheFavourite() {
        Phone.contacts("דני כהן=0521111111", "דני לוי=0522222222");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        tapRow(Phone.shown(activity, com.example.uitest.fragments.ContactSelectionListFragment.class), 1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The chosen number is read back from the intent instead of being fixed in the test.
        String chosen = call.getData().getSchemeSpecificPart();
        assertEquals(activity.getString(R.string.contact_added_to_favorites), ShadowToast.getTextOfLatestToast());
        assertTrue(Phone.prefs().getStringSet("favourites_contacts", null).contains(chosen));

        // A second request with the same phrase now calls the saved favourite directly, without
        // the list.
        MainActivity again = Phone.main();
        Phone.say(again, "התקשר לדני");
        assertEquals("tel:" + chosen, Phone.awaitStarted(again).getDataString());
    }

    @Test
    public void aChangedNumberIsCalledAndRememberedForTheName() {
        // Both contacts are named "דני" but have different numbers, so the change-number list
        // offers both.
        Phone.contacts("דני=0521111111", "דני=0733333333");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        Phone.shown(activity, com.example.uitest.fragments.CallFragment.class).getView()
                .findViewById(R.id.change_number_button).performClick();
        Phone.idle();
        tapRow(Phone.shown(activity, com.example.uitest.fragments.PhoneSelectionFragment.class), 1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        String number = call.getData().getSchemeSpecificPart();
        // The number chosen from the list is saved under the spoken name as its preference key.
        assertEquals(number, Phone.prefs().getString("דני", null));
        assertEquals(activity.getString(R.string.phone_favourites_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelRemovesTheCallScreen() {
        Phone.contacts("דני=0521234567");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        Phone.tap(Phone.shown(activity, com.example.uitest.fragments.CallFragment.class).getView()
                .findViewById(R.id.cancel_call_button));
        assertTrue(Phone.screen(activity), !Phone.screen(activity).contains("CallFragment"));
        // The condition never holds, so Phone.await gives pending work its full wait before the
        // check that no call was started.
        Phone.await(() -> false);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void noMatchingContactIsShownAndSpoken() {
        Phone.contacts("רותי=0509876543");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        // The same no-match string is both shown in a MessageFragment and spoken.
        assertTrue(Phone.screen(activity).contains("MessageFragment: " + activity.getString(R.string.error_no_match_found)));
        assertEquals(activity.getString(R.string.error_no_match_found), Phone.spoken());
    }

    @Test
    public void withoutTheCallPermissionTheMissingPermissionDialogShows() {
        shadowOf(Phone.app()).denyPermissions(Manifest.permission.CALL_PHONE);
        Phone.contacts("דני=0521234567");
        MainActivity activity = Phone.main();
        Phone.say(activity, "התקשר לדני");
        String expected = activity.getString(R.string.action_phone_call);
        // Waits until a dialog's message names the phone-call action, and then confirms no call
        // was started.
        Phone.await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(expected));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(expected));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
