/*
 * Turns Hebrew sentences into calendar events and wake-up alarms and checks the intent the main
 * screen starts for each one. The say helper speaks a sentence into a fresh MainActivity and
 * returns the next started activity. assertEvent and assertAlarm then check that intent's action
 * and extras. Expected times are built from the real clock with at(). Comparisons go through
 * minuteOf, so seconds never matter. Where a minute could roll over while the sentence is handled,
 * the clock is read both before and after, and either result is accepted.
 */
package com.example.uitest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.AlarmClock;
import android.provider.CalendarContract.Events;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Reminders (calendar events) and wake-up alarms from Hebrew sentences. Where the result depends
 * on now, the expected time is taken from the clock just before and just after the sentence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "iw-rIL")
public class ReminderWakeupTest {

    /**
     * Weekday names indexed from Sunday at 0, so index i is Calendar.DAY_OF_WEEK i + 1. The
     * wake-up weekday test expects the second name to give day 2 and the first to give day 1.
     */
    static final String[] WEEKDAYS = {"ראשון", "שני", "שלישי", "רביעי", "חמישי", "שישי", "שבת"};

    @Before
    public void setUp() {
        Phone.ready();
    }

    /**
     * Returns null when the sentence starts no activity, as in the no-time wake-up case.
     */
    private static Intent say(String sentence) {
        MainActivity activity = Phone.main();
        Phone.say(activity, sentence);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Keeps the current seconds and milliseconds and only moves the day, hour and minute. This is
     * enough because assertEvent compares to the minute. For example, at(1, 8, 0) is tomorrow at
     * 08:00.
     */
    private static Calendar at(int daysFromToday, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c;
    }

    /**
     * %tF gives the ISO date and %<tR reuses the same Calendar for a 24-hour HH:MM. The result is
     * one string that compares date and time to the minute and drops seconds.
     */
    private static String minuteOf(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return String.format("%tF %<tR", c);
    }

    /**
     * A reminder must open the calendar editor for one event that lasts exactly one hour,
     * 3,600,000 ms after beginTime. The title is trimmed before comparing. A null rrule means the
     * event is expected not to repeat.
     */
    private static void assertEvent(Intent intent, Calendar begin, String title, String rrule) {
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        long beginTime = intent.getLongExtra("beginTime", 0);
        assertEquals(minuteOf(begin.getTimeInMillis()), minuteOf(beginTime));
        assertEquals(beginTime + 60 * 60 * 1000, intent.getLongExtra("endTime", 0));
        assertEquals(title, intent.getStringExtra("title").trim());
        assertEquals(rrule, intent.getStringExtra(Events.RRULE));
    }

    /**
     * The default of -2 cannot match any real hour or minute, so a missing extra always fails
     * here.
     */
    private static void assertAlarm(Intent intent, int hour, int minutes) {
        assertEquals(AlarmClock.ACTION_SET_ALARM, intent.getAction());
        assertEquals(hour, intent.getIntExtra(AlarmClock.EXTRA_HOUR, -2));
        assertEquals(minutes, intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -2));
    }

    @Test
    public void aReminderForTomorrowMorningOpensTheCalendarEditor() {
        assertEvent(say("תזכורת מחר בשעה שמונה בבוקר לקנות חלב"), at(1, 8, 0), "לקנות חלב", null);
    }

    @Test
    public void reminderDaysHoursAndRepeats() {
        assertEvent(say("תזכורת מחרתיים בשעה תשע בבוקר ללכת לרופא"), at(2, 9, 0), "ללכת לרופא", null);
        assertEvent(say("תזכורת מחר בשעה 17 לשלם חשבון"), at(1, 17, 0), "לשלם חשבון", null);
        // The text may come before the time.
        assertEvent(say("תזכורת לקנות חלב מחר בשעה 17"), at(1, 17, 0), "לקנות חלב", null);
        // Daily from today, or from tomorrow once seven in the evening has passed.
        int daily = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 19 ? 0 : 1;
        // Daily reminders at 19:00 start today only before seven. For example, at 18:59 the offset
        // is 0, and at 19:00 or later it is 1.
        assertEvent(say("תזכורת פעם ביום בשעה שבע בערב לקחת כדור"), at(daily, 19, 0), "לקחת כדור", "FREQ=DAILY");
        // DAY_OF_WEEK runs from 1 for Sunday, so adding 2 and taking the remainder by 7 gives the
        // zero-based index three days ahead. For example, on Sunday (1) the index is 3, which is
        // Wednesday. On Friday (6) the index is 8 % 7 = 1, which is Monday.
        int inThreeDays = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 2) % 7;
        assertEvent(say("תזכורת ביום " + WEEKDAYS[inThreeDays] + " בשעה עשר להתקשר לאמא"), at(3, 10, 0), "להתקשר לאמא", null);
        assertEvent(say("תזכורת פעם בשבוע ביום " + WEEKDAYS[inThreeDays] + " בשעה עשר לשלם חשבון"), at(3, 10, 0), "לשלם חשבון", "FREQ=WEEKLY");
        // A month with no day is its first; "בשביל" in the text names no day.
        Calendar december = Calendar.getInstance();
        // Only the start time is kept. Calendar.DECEMBER is 11, so the expected string is "11 1
        // 10": the first of the month at ten.
        december.setTimeInMillis(say("תזכורת בדצמבר בשעה עשר לקנות מתנה בשביל אמא").getLongExtra("beginTime", 0));
        assertEquals(Calendar.DECEMBER + " 1 10", december.get(Calendar.MONTH) + " " + december.get(Calendar.DAY_OF_MONTH) + " " + december.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void aReminderInAnHour() {
        Calendar before = Calendar.getInstance();
        Intent intent = say("תזכורת בעוד שעה לבדוק את התנור");
        // before was read ahead of the sentence and only gets its hour added afterwards. before
        // and after together bracket any minute the app could have used.
        before.add(Calendar.HOUR_OF_DAY, 1);
        Calendar after = Calendar.getInstance();
        after.add(Calendar.HOUR_OF_DAY, 1);
        String begin = minuteOf(intent.getLongExtra("beginTime", 0));
        assertTrue(begin, begin.equals(minuteOf(before.getTimeInMillis())) || begin.equals(minuteOf(after.getTimeInMillis())));
        assertEquals("לבדוק את התנור", intent.getStringExtra("title").trim());
    }

    @Test
    public void aWakeUpAlarmIsSetAndConfirmed() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "השכמה בשש וחצי");
        assertAlarm(shadowOf(activity).getNextStartedActivity(), 6, 30);
        // The confirmation on screen shows the time zero-padded as 06:30.
        assertTrue(Phone.screen(activity), Phone.screen(activity).contains("השכמה נקבעה לשעה: 06:30"));
    }

    @Test
    public void wakeUpNumberWordsHalvesQuartersAndEvenings() {
        assertAlarm(say("השכמה בשבע ורבע"), 7, 15);
        assertAlarm(say("השכמה בשש ועשרה"), 6, 10);
        // An evening hour is moved into the afternoon range, so eight becomes 20.
        assertAlarm(say("השכמה בשמונה בערב"), 20, 0);
        assertAlarm(say("השכמה בעשר"), 10, 0);
        assertAlarm(say("השכמה ב 7:30"), 7, 30);
        // Digits before the hours word at the very start of the time.
        assertEquals(2, say("השכמה 2 שעות").getIntExtra(AlarmClock.EXTRA_HOUR, -1));
    }

    @Test
    public void wakeUpInMinutesOrHoursCountsFromNow() {
        // Each row holds a sentence, the hours to add and the minutes to add to the current time.
        for (String[] sentence : new String[][]{{"השכמה בעוד עשר דקות", "0", "10"}, {"השכמה בעוד שעתיים", "2", "0"}, {"השכמה בעוד 25 דקות", "0", "25"}}) {
            Calendar before = Calendar.getInstance();
            Intent intent = say(sentence[0]);
            Calendar after = Calendar.getInstance();
            // Neither side is zero-padded. At 23:55, ten minutes on gives "0:5" both from the
            // intent and from the Calendar.
            String got = intent.getIntExtra(AlarmClock.EXTRA_HOUR, -1) + ":" + intent.getIntExtra(AlarmClock.EXTRA_MINUTES, -1);
            boolean matches = false;
            for (Calendar now : Arrays.asList(before, after)) {
                // Both clocks get the same offset, and the result passes if either one matches.
                // This covers a minute change while the sentence runs.
                now.add(Calendar.HOUR_OF_DAY, Integer.parseInt(sentence[1]));
                now.add(Calendar.MINUTE, Integer.parseInt(sentence[2]));
                matches |= got.equals(now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE));
            }
            assertTrue(sentence[0] + " -> " + got, matches);
        }
    }

    @Test
    public void wakeUpWeekdaysAndEveryDay() {
        Intent monday = say("השכמה בשעה שמונה ליום שני");
        assertAlarm(monday, 8, 0);
        // EXTRA_DAYS uses Calendar's numbering, with Monday as 2 and Sunday as 1.
        assertEquals(new ArrayList<>(Arrays.asList(2)), monday.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        Intent sunday = say("השכמה ליום ראשון בשעה שבע");
        assertAlarm(sunday, 7, 0);
        assertEquals(new ArrayList<>(Arrays.asList(1)), sunday.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
        Intent everyDay = say("השכמה כל יום בשעה שבע");
        assertAlarm(everyDay, 7, 0);
        // For every day, the expected list is exactly 1 through 6, without 7.
        assertEquals(new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5, 6)), everyDay.getIntegerArrayListExtra(AlarmClock.EXTRA_DAYS));
    }

    @Test
    public void aNamedSongOnThePhoneBecomesTheRingtone() {
        // The last pipe-separated field is the file path. It must come back unchanged as the
        // alarm's ringtone extra when the sentence names this song.
        Phone.music("אהבה|אריק|שירים|/sdcard/Music/ahava.mp3");
        Intent alarm = say("השכמה בשבע עם השיר אהבה");
        assertAlarm(alarm, 7, 0);
        assertEquals("/sdcard/Music/ahava.mp3", alarm.getStringExtra(AlarmClock.EXTRA_RINGTONE));
    }

    @Test
    public void aWakeUpWithoutATimeAsksForOne() {
        MainActivity activity = Phone.main();
        Phone.say(activity, "השכמה");
        // Without a time, nothing is started. A prompt is shown instead, and the screen stays open
        // rather than finishing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(Phone.screen(activity).contains("עליך לציין למתי ההשכמה"));
        assertFalse(activity.isFinishing());
    }
}
