/*
 * Checks the news and music screens that MainActivity opens by voice, and the MusicPlayingService
 * they start. The activity only records a start intent; the tests that follow playback build the
 * service from that intent themselves, and then advance the looper past each one-second track. The
 * current track is read back from the shared "track" preference, and stoppedServices drains
 * Robolectric's stop records, so each check sees only the stops since its last call.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NewsFragment;
import com.pzlapps.bipit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

/** The news, music from the phone and the music service that plays them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class MusicNewsTest {

    /**
     * Paths of the two songs by the same artist, in the order the player is expected to queue
     * them.
     */
    static final String FIRST = "/sdcard/Music/ahava.mp3";
    static final String SECOND = "/sdcard/Music/ani.mp3";

    @Before
    public void setUp() {
        Phone.ready();
        // Two songs share an artist and the third has another artist and album, so an artist
        // command picks exactly two of the three.
        Phone.music("אהבה|אריק איינשטיין|שירים|" + FIRST, "אני ואתה|אריק איינשטיין|שירים|" + SECOND,
                "ים|שלמה ארצי|אחר|/sdcard/Music/yam.mp3");
    }

    @Test
    public void theNewsPlayTheStreamAndCancelStopsThem() {
        MainActivity activity = Phone.main();
        // Drains the stops recorded while the activity started, so the later check sees only the
        // one caused by cancel.
        Phone.stoppedServices();
        Phone.say(activity, "חדשות");
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals(MusicPlayingService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra(MusicPlayingService.START_PLAY, false));
        // The news stream is handed to the player as the first entry of the play list, an mp3
        // address.
        assertTrue(start.getStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY).get(0).endsWith(".mp3"));
        NewsFragment news = Phone.shown(activity, NewsFragment.class);
        Phone.tap(news.getView().findViewById(R.id.link_to_news_website));
        assertEquals("http://www.israelhayom.co.il", shadowOf(activity).getNextStartedActivity().getDataString());
        Phone.tap(news.getView().findViewById(R.id.cancel_recording_button));
        assertTrue(Phone.stoppedServices().contains(MusicPlayingService.class.getName()));
        assertEquals(null, Phone.shown(activity, NewsFragment.class));
    }

    @Test
    public void musicFromThePhonePlaysAdvancesAndEnds() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "נגן אריק איינשטיין");
        MusicFragment music = Phone.shown(activity, MusicFragment.class);
        assertNotNull(Phone.screen(activity), music);
        Intent start = shadowOf(activity).getNextStartedService();
        // Only the artist's songs, in provider order.
        assertEquals(new ArrayList<>(Arrays.asList(FIRST, SECOND)), start.getStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY));

        // The activity only records this start; building the service with the same intent makes it
        // actually play.
        ServiceController<MusicPlayingService> service = Robolectric.buildService(MusicPlayingService.class, start).create().startCommand(0, 1);
        Phone.idle();
        // The stored track counts from 1, so the first song is track 1 once playback begins.
        assertEquals(1, Phone.prefs().getInt("track", 0));
        // Phone.ready gives every sound a length of 1000 ms, so 1100 ms ends the first song.
        Phone.later(1100);
        // The second song plays: MainActivity redraws its music screen with it.
        assertEquals(2, Phone.prefs().getInt("track", 0));
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("אני ואתה"));
        Phone.later(1100);
        // The list ended: the music screen is removed and the service stops.
        assertEquals(null, Phone.shown(activity, MusicFragment.class));
        // isStoppedBySelf shows the service called stopSelf once the last song ended.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void forwardAndBackMoveTheTrackAndCancelStops() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "נגן אריק איינשטיין");
        // Consumes the play start, so the next started service is the one the button sends.
        shadowOf(activity).getNextStartedService();
        Phone.stoppedServices();
        Phone.prefs().edit().putInt("track", 1).commit();
        MusicFragment music = Phone.shown(activity, MusicFragment.class);
        Phone.tap(music.getView().findViewById(R.id.music_forward_button));
        // The stored track counts from 1 and the extra from 0: with track 1 stored (index 0),
        // forward asks for index 1.
        assertEquals(1, shadowOf(activity).getNextStartedService().getIntExtra("track", -1));
        Phone.prefs().edit().putInt("track", 2).commit();
        Phone.tap(music.getView().findViewById(R.id.music_back_button));
        // With track 2 stored (index 1), back asks for index 0.
        assertEquals(0, shadowOf(activity).getNextStartedService().getIntExtra("track", -1));
        Phone.stoppedServices();
        Phone.tap(music.getView().findViewById(R.id.cancel_recording_button));
        assertTrue(Phone.stoppedServices().contains(MusicPlayingService.class.getName()));
        assertEquals(null, Phone.shown(activity, MusicFragment.class));
    }

    @Test
    public void playAloneShufflesAllTheMusic() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "נגן מוזיקה");
        // A bare play command takes every song in the provider, all three.
        assertEquals(3, shadowOf(activity).getNextStartedService().getStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY).size());
    }

    @Test
    public void stopMusicStopsTheService() {
        Intent start = new Intent(Phone.app(), MusicPlayingService.class)
                .putExtra(MusicPlayingService.START_PLAY, true)
                .putStringArrayListExtra(MusicPlayingService.MUSIC_TO_PLAY, new ArrayList<>(Arrays.asList(FIRST)));
        ServiceController<MusicPlayingService> service = Robolectric.buildService(MusicPlayingService.class, start).create().startCommand(0, 1);
        // The stop broadcast is limited to this package; idle lets the service's receiver handle
        // it.
        Phone.app().sendBroadcast(new Intent("com.pzlapps.bipit.stopmusic").setPackage(Phone.app().getPackageName()));
        Phone.idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The service stops itself without a recorded stopForeground.
        assertFalse(shadowOf(service.get()).isForegroundStopped());
    }
}
