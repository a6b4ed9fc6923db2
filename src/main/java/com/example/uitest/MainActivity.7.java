package com.example.uitest;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.AlarmClock;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;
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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements
        RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment,
        ContactSelectionListFragment.OnContactListClicked,
        MediaPlayer.OnCompletionListener, ExampleFragment.OnExampleFragment, SmsFragment.OnSmsFragment,
        TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment,VideoRecordFragment.OnVideoFragment,
        TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    public enum State
    {
        STATE_CALL,
        STATE_NAV,
        STATE_MESSAGE,
        STATE_REMINDER,
        STATE_SEARCH,
        STATE_MUSIC,
        STATE_WHATSAPP,
        STATE_WAKEUP
    }

    /**
     * One instance per activity. It is removed when parsing ends.
     */
    private LoadingFragment loadingFragment = new LoadingFragment();
    public State currentState;
    String translationResult = null;
    ArrayList<String> musicToPlay;
    public static int numOfAdDisplayAcions = 0;
    String musicToPlayWithWakeupUri = null;

    public static boolean manulayCancelVoiceCommadActivation;
    private Thread thread;
    /**
     * Written by parseWakeup. Hour -1 means no hour was found.
     */
    int hour, minutes, lastindex, extraMinutesNum;

    /**
     * The matched song title is appended to this text, which is shown after the time in the
     * confirmation.
     */
    String musicToPlayWithWakeupName = " לשיר ";


    /**
     * Parses a spoken Hebrew time phrase into hour (-1 when none), minutes and extraMinutesNum.
     * Outside the reminder state it then adds weekdays and a song and sends ACTION_SET_ALARM. It
     * touches fragments, builds a Handler and may block on a network thread, so it runs on the
     * main thread.
     */
    private void parseWakeup(String strInput)
    {
        NSRange rangeB = new NSRange();
        NSRange rangeH = new NSRange();
        NSRange rangeDegits = new NSRange();
        hour = -1;
        minutes = 0;
        lastindex = 0;
        boolean doNotCalculateMinutes = false;

        // Inserting the hyphen lets the "ב-" search below find a time written straight after the
        // prefix: "ב7:30" becomes "ב-7:30". The length check keeps substring(0,2) in range.
        if (strInput.length() > 1 && strInput.substring(0,1).equals("ב") && !strInput.substring(0,2).equals("ב-") && !strInput.contains("בשעה") && !strInput.contains("בעוד"))
        {
            strInput  = strInput.replaceFirst("ב", "ב-");
        }
        if (strInput.length() > 1 && strInput.substring(0,1).equals("ל") && !strInput.substring(0,2).equals("ל-") && !strInput.contains("לשעה") && !strInput.contains("לעוד"))
        {
            strInput  = strInput.replaceFirst("ל", "ל-");
        }

        // The first keyword found wins, so the clock-time forms are tried before the hyphen forms
        // and the relative forms.
        NSRange rangeClock = this.rangeOfString(strInput,"בשעה");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"לשעה");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"ב-");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput, "ל-");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"עוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"לעוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput,"בעוד");
        if (rangeClock.location == -1)
            rangeClock = this.rangeOfString(strInput, "ובעוד");

        if (rangeClock.location != -1)
        {
            // the hour is looked for in the few characters right after the keyword
            rangeDegits.location = rangeClock.location + rangeClock.length;
            // The window is at most 6 characters, or fewer near the end. Example: a keyword ending
            // at index 4 of a 20-character string gives the window 4 to 10.
            rangeDegits.length = strInput.length() - rangeDegits.location < 6 ? strInput.length() - rangeDegits.location : 6;
            // "אחת" must sit inside the window, but "עשרה" is then searched in the whole string.
            // Any "עשרה" anywhere turns 1 into 11 (and 2 into 12 below). rangeH then points at
            // "עשרה", so lastindex falls after it.
            NSRange rangeAhat = this.rangeOfString(strInput,"אחת",rangeDegits);

            if (rangeAhat.location != -1)
            {
                rangeH = this.rangeOfString(strInput,"עשרה");
                if (rangeH.location != -1)
                {
                    hour = 11;
                }
                else
                {
                    rangeH = this.rangeOfString(strInput,"אחת");
                    hour = 1;
                }
                rangeB = rangeH;
            }
            else
            {
                NSRange rangeShtaim = this.rangeOfString(strInput,"שתים",rangeDegits);
                if (rangeShtaim.location != -1)
                {
                    rangeH = this.rangeOfString(strInput,"עשרה");
                    if (rangeH.location != -1)
                    {
                        hour = 12;
                    }
                    else
                    {
                        rangeH = this.rangeOfString(strInput,"שתים");
                        hour = 2;
                    }
                    rangeB = rangeH;
                }
                else
                {
                    rangeB = this.rangeOfString(strInput,"שלוש",rangeDegits);
                    if (rangeB.location == -1)
                        rangeB = this.rangeOfString(strInput,"שלש",rangeDegits);
                    if (rangeB.location != -1)
                    {
                        hour = 3;
                    }
                    else
                    {
                        rangeB = this.rangeOfString(strInput,"ארבע",rangeDegits);
                        if (rangeB.location != -1)
                        {
                            hour = 4;
                        }
                        else
                        {
                            rangeB = this.rangeOfString(strInput,"חמש",rangeDegits);
                            if (rangeB.location != -1)
                            {
                                hour = 5;
                            }
                            else{
                                rangeB = this.rangeOfString(strInput,"שש",rangeDegits);
                                if (rangeB.location != -1)
                                {
                                    hour = 6;
                                }
                                else{
                                    rangeB = this.rangeOfString(strInput,"שבע",rangeDegits);
                                    if (rangeB.location != -1)
                                    {
                                        hour = 7;
                                    }
                                    else{
                                        rangeB = this.rangeOfString(strInput, "שמונה", rangeDegits);
                                        if (rangeB.location != -1)
                                        {
                                            hour = 8;
                                        }
                                        else{
                                            rangeB = this.rangeOfString(strInput, "תשע", rangeDegits);
                                            if (rangeB.location != -1)
                                            {
                                                hour = 9;
                                            }
                                            else{
                                                // "עשר" is checked last because "עשרה" contains it.
                                                // The 11 and 12 cases are settled in the branches
                                                // above.
                                                rangeB = this.rangeOfString(strInput, "עשר", rangeDegits);
                                                if (rangeB.location != -1)
                                                {
                                                    hour = 10;
                                                }
                                                else {
                                                    rangeH.location = rangeClock.location + rangeClock.length;
                                                    rangeH.length = rangeDegits.length < 3 ? rangeDegits.length : 3;

                                                    // With a hyphen form present, the three-character
                                                    // digit window drops to two. Example: in "ב-7 30"
                                                    // the window becomes "7 " and gives 7. Keeping three
                                                    // characters would read "7 3", which strips to 73.
                                                    if ((this.rangeOfString(strInput, "ב-").location != -1 || this.rangeOfString(strInput, "ל-").location != -1) && rangeH.length > 2)
                                                        rangeH.length--;

                                                    if (rangeH.location + rangeH.length <= strInput.length()) {
                                                        String strDegit = strInput.substring(rangeH.location, rangeH.location + rangeH.length);

                                                        // a colon right after the hour means the minutes are written after it
                                                        doNotCalculateMinutes = this.rangeOfString(strInput, ":", new NSRange(rangeH.location, 4)).location != -1;

                                                        strDegit = strDegit.replaceAll("[^\\d.]", "");

                                                        try {
                                                            hour = Integer.parseInt(strDegit);
                                                        } catch (NumberFormatException nfe) {
                                                            hour = -1;
                                                            doNotCalculateMinutes = false;
                                                        }
                                                        rangeB = rangeH;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        lastindex = rangeB.location + rangeB.length;

        NSRange rangePatulot = new NSRange();

        NSRange rangePlace = rangeOfString(strInput, "/");
        if (rangePlace.location != -1)
        {
            NSRange rangeSlashMinutes = new NSRange();
            rangeSlashMinutes.location = rangePlace.location + 3;
            rangeSlashMinutes.length = 2;


            // Minutes are the two characters starting 3 after the slash. The strict < skips them
            // when they would end the string: with length 10 and location 8, 8+2 is not < 10.
            if (rangeSlashMinutes.location + rangeSlashMinutes.length < strInput.length())
            {
                String strMinutes = strInput.substring(rangeSlashMinutes.location, rangeSlashMinutes.location + rangeSlashMinutes.length);

                strMinutes = strMinutes.replaceAll("[^\\d.]", "");
                try {
                    minutes += Integer.parseInt(strMinutes);
                }catch (NumberFormatException nfe)
                {

                }
            }
        }

        NSRange rangeHourPlace = this.rangeOfString(strInput, ":");
        if (rangeHourPlace.location != -1)
        {
            if (hour == -1)
            {
                NSRange rangePatul = new NSRange();
                rangePatul.location = rangeHourPlace.location - 2;
                rangePatul.length = 2;

                // A colon at index 1 gives location -1, which is clamped to 0. In "7:30" the
                // window is "7:", which strips to hour 7, and the two characters after the colon
                // give minutes 30.
                if (rangePatul.location == -1)
                    rangePatul.location = 0;

                if (rangePatul.location + rangePatul.length <= strInput.length())
                {
                    String strDegit = strInput.substring(rangePatul.location, rangePatul.location + rangePatul.length);

                    strDegit = strDegit.replaceAll("[^\\d.]", "");
                    try {
                        hour = Integer.parseInt(strDegit);
                        doNotCalculateMinutes = true;
                    }catch (NumberFormatException nfe)
                    {
                        // A failed parse here sets hour to 0, not -1. The final "no time given"
                        // check then no longer fires for this input.
                        hour = 0;
                    }
                }

            }
            rangePatulot.location = rangeHourPlace.location + 1;
            rangePatulot.length = 2;

            if (rangePatulot.location + rangePatulot.length <= strInput.length())
            {

                String strMinutes = strInput.substring(rangePatulot.location, rangePatulot.location + rangePatulot.length);

                strMinutes = strMinutes.replaceAll("[^\\d.]", "");

                try {
                    minutes = Integer.parseInt(strMinutes);
                    if (!doNotCalculateMinutes)
                    {
                        NSRange rangeHoursMinutes = new NSRange(rangeHourPlace.location-2,2);
                        if (rangeHoursMinutes.location > 0 && rangeHoursMinutes.location + rangeHoursMinutes.length <= strInput.length())
                        {
                            String newStrMinutes = strInput.substring(rangeHoursMinutes.location,rangeHoursMinutes.location + rangeHoursMinutes.length);
                            newStrMinutes = newStrMinutes.replaceAll("[^\\d.]", "");
                            try {
                                minutes += Integer.parseInt(newStrMinutes);
                            }catch (Exception eks)
                            {}
                        }
                    }
                }catch (NumberFormatException nfe)
                {
                    minutes = 0;
                }
            }
        }
        lastindex = Math.max(Math.max(Math.max(lastindex, rangePatulot.location + rangePatulot.length), rangePlace.location + rangePlace.length), rangeHourPlace.location + rangeHourPlace.length);

        NSRange rangeMeaseh = new NSRange();
        extraMinutesNum = 0;

        // number words after the hour are taken as extra minutes
        rangeMeaseh.location = rangeB.location + rangeB.length;
        rangeMeaseh.length = strInput.length() - rangeMeaseh.location;

        NSRange rangeNim = rangeOfString(strInput, "אחת", rangeMeaseh);
        if (rangeNim.location != -1)
        {
            if (rangeOfString(strInput,"עשרה", rangeMeaseh).location != -1)
            {
                extraMinutesNum = 11;
            }
            else
            {
                extraMinutesNum = 1;
            }
        }
        else
        {
            rangeNim = rangeOfString(strInput,"שתים", rangeMeaseh);
            if (rangeNim.location != -1)
            {
                if (rangeOfString(strInput,"עשרה", rangeMeaseh).location != -1)
                {
                    extraMinutesNum = 12;
                }
                else
                {
                    extraMinutesNum = 2;
                }
            }
            else
            {

                rangeNim = rangeOfString(strInput,"שלוש", rangeMeaseh);
                if (rangeNim.location != -1)
                {
                    extraMinutesNum = 3;
                }
                else
                {
                    rangeNim = rangeOfString(strInput,"ארבע", rangeMeaseh);
                    if (rangeNim.location != -1)
                    {
                        extraMinutesNum = 4;
                    }
                    else
                    {
                        rangeNim = rangeOfString(strInput,"חמש", rangeMeaseh);
                        if (rangeNim.location != -1)
                        {
                            extraMinutesNum = 5;
                        }
                        else{
                            rangeNim = rangeOfString(strInput,"שש", rangeMeaseh);
                            if (rangeNim.location != -1)
                            {
                                extraMinutesNum = 6;
                            }
                            else{
                                rangeNim = rangeOfString(strInput,"שבע", rangeMeaseh);
                                if (rangeNim.location != -1)
                                {
                                    extraMinutesNum = 7;
                                }
                                else{
                                    rangeNim = rangeOfString(strInput, "שמונה", rangeMeaseh);
                                    if (rangeNim.location != -1)
                                    {
                                        extraMinutesNum = 8;
                                    }
                                    else{
                                        rangeNim = rangeOfString(strInput, "תשע", rangeMeaseh);
                                        if (rangeNim.location != -1)
                                        {
                                            extraMinutesNum = 9;
                                        }
                                        else{
                                            rangeNim = rangeOfString(strInput, "עשר", rangeMeaseh);
                                            if (rangeNim.location != -1)
                                            {
                                                extraMinutesNum = 10;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }


        // When no minutes were found yet, every digit after the hour match is joined and parsed. A
        // tail of "30" gives 30, but "1 30" gives 130 and is dropped by the check below. Exactly
        // 60 is kept.
        if (minutes == 0 && rangeMeaseh.location + rangeMeaseh.length <= strInput.length()) {
            String strMinuteDig = strInput.substring(rangeMeaseh.location, rangeMeaseh.location + rangeMeaseh.length);

            strMinuteDig = strMinuteDig.replaceAll("[^\\d.]", "");

            try {
                minutes = Integer.parseInt(strMinuteDig);
            }catch (NumberFormatException nfe)
            {

            }


            if (minutes > 60)
                minutes=0;
        }

        lastindex = Math.max(lastindex, rangeNim.location+rangeNim.length);

        NSRange rangeMinuteDig = new NSRange();
        NSRange rangeDakot = rangeOfString(strInput,"דקות");
        if (rangeDakot.location == -1)
            rangeDakot = rangeOfString(strInput,"חצי שעה");
        if (rangeDakot.location != -1)
        {
            // "עשר" is a prefix of "עשרים", so the twenty check has to come before the ten check.
            // Otherwise twenty minutes would parse as 10.
            if (rangeOfString(strInput,"עשרים").location != -1)
            {
                minutes = 20;
            }
            else if (rangeOfString(strInput,"עשר").location != -1)
            {
                minutes = 10;
            }
            else if (rangeOfString(strInput,"עשרים").location != -1)
            {
                minutes = 20;
            }
            else if (rangeOfString(strInput,"שלושים").location != -1)
            {
                minutes = 30;
            }
            else if (rangeOfString(strInput,"חצי שעה").location != -1)
            {
                minutes = 30;
            }
            else if (rangeOfString(strInput, "ארבעים").location != -1)
            {
                minutes = 40;
            }
            else if (rangeOfString(strInput, "חמישים").location != -1)
            {
                minutes = 50;
            }
            else
            {

                // When the minute came as a word, the digits are taken from the three characters
                // ending one before that word. Otherwise they are the three characters right
                // before the minutes keyword. They are used only if minutes is still 0.
                if (extraMinutesNum != 0)
                {
                    rangeMinuteDig = new NSRange(rangeNim.location - 4,3);
                }
                else
                {
                    rangeMinuteDig = new NSRange(rangeDakot.location - 3,3);
                }
                if (rangeMinuteDig.location > 0 && rangeMinuteDig.location + rangeMinuteDig.length <= strInput.length())
                {
                    String strMinutes = strInput.substring(rangeMinuteDig.location,rangeMinuteDig.location + rangeMinuteDig.length);
                    strMinutes = strMinutes.replaceAll("[^\\d.]", "");

                    int aaa;
                    try {
                        aaa = Integer.parseInt(strMinutes);

                        if (minutes == 0)
                            minutes = aaa;
                    }catch (NumberFormatException nfe)
                    {

                    }

                }
            }
            // A relative phrase such as "בעוד 10 דקות" has its digits read twice: as hour 10 by
            // the fallback after the keyword, and as minutes 10 before "דקות". When the two agree
            // and no hour word is present, hour is set to 0, so only the 10 minutes are added to
            // the current time.
            if (minutes+extraMinutesNum == hour && (rangeOfString(strInput, "עוד").location != -1 || rangeOfString(strInput, "לעוד").location != -1 || rangeOfString(strInput, "בעוד").location != -1 || rangeOfString(strInput, "ובעוד").location != -1) && rangeOfString(strInput, "שעות").location == -1 && rangeOfString(strInput, "שעה").location == -1)
                hour = 0;
        }
        lastindex = Math.max(Math.max(lastindex, rangeDakot.location + rangeDakot.length), rangeMinuteDig.location+rangeMinuteDig.length);

        NSRange rangeDigit = new NSRange();
        NSRange rangeSa;
        if (hour == -1 && (rangeSa = rangeOfString(strInput, "שעות")).location != -1)
        {
            // Only the words for 3 to 7 are matched before the plural hours keyword. Anything else
            // falls back to the digits just before it.
            NSRange rangeSearchString = new NSRange(1,rangeSa.location);
            if (rangeOfString(strInput, "שלוש", rangeSearchString).location != -1)
                hour = 3;
            else if (rangeOfString(strInput, "ארבע", rangeSearchString).location != -1)
                hour = 4;
            else if (rangeOfString(strInput, "חמש", rangeSearchString).location != -1)
                hour = 5;
            else if (rangeOfString(strInput, "שש", rangeSearchString).location != -1)
                hour = 6;
            else if (rangeOfString(strInput, "שבע", rangeSearchString).location != -1)
                hour = 7;
            else
            {
                rangeDigit = new NSRange(rangeSa.location - 4,3);

                if (rangeDigit.location + rangeDigit.length <= strInput.length())
                {
                    String strHourDigit = strInput.substring(rangeDigit.location,rangeDigit.location + rangeDigit.length);
                    strHourDigit = strHourDigit.replaceAll("[^\\d.]", "");
                    try {
                        hour = Integer.parseInt(strHourDigit);
                    }
                    catch (NumberFormatException nfe)
                    {
                        hour = 0;
                    }
                }
            }
        }
        else
        {
            rangeSa = rangeOfString(strInput,"שעה");
            // The singular hour word means one hour only when it is not part of the clock-time
            // forms "בשעה" or "לשעה".
            if (rangeSa.location != -1 && rangeOfString(strInput,"בשעה").location == -1 && rangeOfString(strInput,"לשעה").location == -1)
            {
                hour = 1;
            }
            else
            {
                rangeSa = rangeOfString(strInput,"שעתיים");
                if (rangeSa.location != -1)
                    hour = 2;
            }
        }

        lastindex = Math.max(Math.max(lastindex, rangeSa.location + rangeSa.length), rangeDigit.location + rangeDigit.length);

        // These overrides run after all digit parsing, so a half or a quarter replaces any minutes
        // read earlier. If both appear, the quarter wins.
        if (rangeOfString(strInput, "וחצי").location != -1)
        {
            minutes = 30;
        }
        if (rangeOfString(strInput, "ורבע").location != -1)
        {
            minutes = 15;
        }
        // A half hour clears the hour so that, in a relative phrase, it becomes 0 and only 30
        // minutes are added.
        if (rangeOfString(strInput, "חצי שעה").location != -1)
        {
            hour = -1;
        }
        // A 2 right after "בעוד" forces hour 2. Only a following 0 excludes this.
        if (strInput.trim().contains("בעוד 2") && !strInput.trim().contains("בעוד 20"))
        {
            hour = 2;
        }

        // "a quarter to" sets the previous hour and 45 minutes
        NSRange rangeReva = rangeOfString(strInput, "רבע ל-");
        // The hyphen form is tried first so that its match length covers the hyphen and the digits
        // start right after it.
        if (rangeReva.location == -1)
            rangeReva = rangeOfString(strInput, "רבע ל");
        if (rangeReva.location != -1)
        {
            // Two characters after the keyword are read when the string has room, otherwise one.
            // The hour is one less with 45 minutes: "רבע ל-8" gives 7:45, and "רבע ל-1" gives hour
            // 0.
            NSRange rangeRevaHour = new NSRange(rangeReva.location + rangeReva.length, rangeReva.location + rangeReva.length + 2 <= strInput.length() ? 2 : 1);
            if (rangeRevaHour.location + rangeRevaHour.length <= strInput.length())
            {
                String strHourDigit = strInput.substring(rangeRevaHour.location, rangeRevaHour.location + rangeRevaHour.length);
                strHourDigit = strHourDigit.replaceAll("[^\\d.]", "");
                try {
                    hour = Integer.parseInt(strHourDigit) - 1;
                    minutes = 45;
                } catch (NumberFormatException nfe)
                {

                }
            }
        }
        lastindex = Math.max(lastindex, rangeReva.location + rangeReva.length);

        if (minutes == 0)
        {
            NSRange rangeVaMinutes = rangeOfString(strInput, "ו-");
            // "ו-" followed by two characters is read as minutes. This is skipped when "ליום" is
            // present, because there "ו-" joins weekdays. Example: "7 ו-20" gives 20.
            if (rangeVaMinutes.location != -1 && rangeOfString(strInput, "ליום").location == -1 && rangeVaMinutes.location + rangeVaMinutes.length + 2 <= strInput.length())
            {
                String strMinutes = strInput.substring(rangeVaMinutes.location + rangeVaMinutes.length, rangeVaMinutes.location + rangeVaMinutes.length + 2);
                strMinutes = strMinutes.replaceAll("[^\\d.]", "");
                try {
                    minutes = Integer.parseInt(strMinutes);
                } catch (NumberFormatException nfe)
                {

                }
            }
            lastindex = Math.max(lastindex, rangeVaMinutes.location + rangeVaMinutes.length);
        }

        // a relative time ("in ...") is added to the current time
        if (strInput.contains("עוד") || strInput.contains("לעוד")
                || strInput.contains("בעוד") || strInput.contains("ובעוד"))
        {
            // A relative time with no hour counts as 0 hours before the current hour and minute
            // are added.
            if (hour == -1)
                hour = 0;

            Calendar now = Calendar.getInstance();
            hour += now.get(Calendar.HOUR_OF_DAY);
            minutes += now.get(Calendar.MINUTE);

            // Only one carry is done, and the test includes extraMinutesNum. Example: at 10:50 a
            // parsed 20 makes minutes 70, giving 11:10. Minutes of 55 with an extra 10 give hour+1
            // and minutes -5, which become 5 once the extra is added back.
            if (minutes + extraMinutesNum >= 60)
            {
                hour++;
                minutes -= 60;
            }
        }
        else if (strInput.contains("בערב") || strInput.contains("הערב") || strInput.contains("ערב")
                || ((strInput.contains("בצהריים") || strInput.contains("בצהוריים") || strInput.contains("הצהריים")
                || strInput.contains("צהריים") || strInput.contains("מצורעים") || strInput.contains("בצהרים")
                || strInput.contains("בצורן") || strInput.contains("צורן")) && hour != 12))
            {
                hour += 12;
            }
            else if (strInput.contains("בלילה") || strInput.contains("בליילה"))
            {
                // At night only hours 8 to 12 move to the evening half. 8 becomes 20, and 12
                // becomes 24, which wraps to 0 below.
                if (hour <= 12 && hour >= 8)
                    hour += 12;
            }

        // A single wrap is enough, since at most one 12-hour shift or one current-time addition is
        // applied. Example: 23 plus 2 hours gives 25, which becomes 1.
        if (hour >= 24)
            hour -= 24;

        // In the reminder state the parsed time is left in hour, minutes and extraMinutesNum, and
        // no alarm, weekday or song handling is done.
        if (currentState == State.STATE_REMINDER)
            return;

        // Day numbers 1 to 7 follow Calendar.SUNDAY to Calendar.SATURDAY, the values
        // AlarmClock.EXTRA_DAYS takes. Every day check also requires "ליום".
        ArrayList<Integer> arrayWeekDays = new ArrayList<>();

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "ראשון").location != -1 || rangeOfString(strInput, "לראשון").location != -1))
            arrayWeekDays.add(1);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "שני").location != -1 || rangeOfString(strInput, "לשני").location != -1))
            arrayWeekDays.add(2);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "שלישי").location != -1 || rangeOfString(strInput, "לשלישי").location != -1))
            arrayWeekDays.add(3);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "רביעי").location != -1 || rangeOfString(strInput, "לרביעי").location != -1))
            arrayWeekDays.add(4);

        if (rangeOfString(strInput, "ליום").location != -1 && (rangeOfString(strInput, "חמישי").location != -1 || rangeOfString(strInput, "לחמישי").location != -1))
            arrayWeekDays.add(5);

        if (rangeOfString(strInput, "ליום").location != -1 && ((rangeOfString(strInput, "שישי").location != -1 || rangeOfString(strInput, "לשישי").location != -1) || rangeOfString(strInput, "ששי").location != -1))
            arrayWeekDays.add(6);

        if (rangeOfString(strInput, "ליום").location != -1 && rangeOfString(strInput, "שבת").location != -1)
            arrayWeekDays.add(7);


        NSRange rangeVaa;

        if (arrayWeekDays.size() > 0)
        {
            // All "ו-" are removed after the first one is read, so the loop runs at most once and
            // only the first joined day digit is added. The shortened strInput is also what the
            // song search below sees.
            while ((rangeVaa = rangeOfString(strInput,"ו-")).location != -1) {
                if (rangeVaa.location + rangeVaa.length + 1 < strInput.length()) {
                    String strDegit = strInput.substring(rangeVaa.location + rangeVaa.length, rangeVaa.location + rangeVaa.length + 1);

                    strDegit = strDegit.replaceAll("[^\\d.]", "");

                    try {
                        arrayWeekDays.add( Integer.parseInt(strDegit));
                    }catch (NumberFormatException nfe)
                    {

                    }
                }
                strInput = strInput.replace("ו-","");
            }
        }

        // The loop adds days 1 to 6 only, and only when no weekday was named.
        if (rangeOfString(strInput, "כל יום").location != -1 && arrayWeekDays.size() == 0)
        {
            for (int i = 1; i < 7; i++)
                arrayWeekDays.add(i);
        }

        musicToPlayWithWakeupUri = null;

        // The assignments in the condition leave rangeVaa on the first keyword that matched. The
        // longer forms that contain "שיר" come before it, so the song text starts after the whole
        // keyword.
        if ((rangeVaa = rangeOfString(strInput,"לשיר")).location != -1 || (rangeVaa = rangeOfString(strInput,"אשר")).location != -1 || (rangeVaa = rangeOfString(strInput,"להשאיר")).location != -1|| (rangeVaa = rangeOfString(strInput,"בשיר")).location != -1|| (rangeVaa = rangeOfString(strInput,"שיר")).location != -1)
        {
            // Without the storage permission a dialog is shown and no song is attached. The alarm
            // is still set.
            if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {

                MainActivity.showMissingPermissionDialog(this, getString(R.string.play_song_storage));
            }
            else {

                if (rangeVaa.location + rangeVaa.length < strInput.length()) {
                    String musicToPlay = strInput.substring(rangeVaa.location + rangeVaa.length).trim();

                    String[] projection = new String[]{
                            MediaStore.Audio.Media.ALBUM,
                            MediaStore.Audio.Media.ARTIST,
                            MediaStore.Audio.Media.TITLE,
                            MediaStore.Audio.Media.DATA
                    };

                    // look for the requested song among the music files on the device
                    Cursor allMusicFiles = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                    // The scan stops at the first title, album, artist or path that contains the
                    // requested text. That entry's DATA path becomes the ringtone.
                    while (allMusicFiles.moveToNext() && musicToPlayWithWakeupUri == null) {
                        String songName = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                        String songUri = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.DATA));
                        String songAlbun = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                        String songArtist = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);

                        if (songName.contains(musicToPlay) || songAlbun.contains(musicToPlay) || songArtist.contains(musicToPlay) || songUri.toLowerCase(Locale.ENGLISH).contains(musicToPlay)) {
                            musicToPlayWithWakeupUri = songUri;
                            musicToPlayWithWakeupName += songName;
                        }

                    }
                    allMusicFiles.close();

                    if (musicToPlayWithWakeupUri == null) {

                        // not found: translate the song name to English and search again
                        Thread translateThread = new Thread() {
                            @Override
                            public void run() {
                                String url = "https://www.googleapis.com/language/translate/v2?key=YOUR_API_KEY&q=" + Uri.encode(musicToPlay.trim()) + "&source=iw&target=en";
                                try {
                                    HttpURLConnection urlConnection = (HttpURLConnection)(new URL(url).openConnection());

                                    urlConnection.connect();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"), 8);
                                    StringBuilder sb = new StringBuilder();
                                    String line;
                                    while ((line = reader.readLine()) != null)
                                    {
                                        sb.append(line + "\n");
                                    }
                                    String resp = sb.toString();
                                    JSONObject json = new JSONObject(resp);

                                    JSONObject dataJ = json.getJSONObject("data");

                                    JSONArray array = dataJ.getJSONArray("translations");

                                    JSONObject rowJson = array.getJSONObject(0);

                                    // The result is lowercased to match the lowercased title,
                                    // album and artist values that the second search compares
                                    // against.
                                    translationResult = rowJson.getString("translatedText").toLowerCase(Locale.ENGLISH);

                                }
                                catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Cursor allMusicFiles = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
                                while (allMusicFiles.moveToNext() && musicToPlayWithWakeupUri == null) {
                                    String songName = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.TITLE)).toLowerCase(Locale.ENGLISH);
                                    String songUri = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.DATA));
                                    String songAlbun = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ALBUM)).toLowerCase(Locale.ENGLISH);
                                    String songArtist = allMusicFiles.getString(allMusicFiles.getColumnIndex(MediaStore.Audio.Media.ARTIST)).toLowerCase(Locale.ENGLISH);

                                    if (songName.contains(translationResult) || songAlbun.contains(translationResult) || songArtist.contains(translationResult) || songUri.toLowerCase(Locale.ENGLISH).contains(translationResult)) {
                                        musicToPlayWithWakeupUri = songUri;
                                        musicToPlayWithWakeupName += songName;
                                    }

                                }
                                allMusicFiles.close();
                            }
                        };
                        translateThread.start();
                        try{
                            translateThread.join();
                        }catch (Exception e)
                        {

                        }
                    }
                }
                // When no song matched, the alarm is still set without EXTRA_RINGTONE.
                if (musicToPlayWithWakeupUri == null) {
                    Toast.makeText(MainActivity.this, "השיר שביקשת לא נמצא ברשימת השירים שבמכשיר", Toast.LENGTH_LONG).show();
                }
            }
        }



        // The loading screen is removed before either the "no time" message or the alarm, so it is
        // gone on both paths.
        getSupportFragmentManager().beginTransaction().remove(loadingFragment).commit();

        // A hour of -1 with 0 minutes means nothing was parsed. Extra minutes from number words do
        // not count here.
        if (hour == -1 && minutes == 0)
        {
            getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("עליך לציין למתי ההשכמה", null, true, false)).commit();
            return;
        }

        Log.d("parse wakeup hour", "" + hour);
        Log.d("parse wakeup minutes", "" + (minutes + extraMinutesNum));


        int a1 = hour;
        int a2 = minutes + extraMinutesNum;


        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Calendar alarmTime = Calendar.getInstance();
        // Calendar is lenient, so a minute value of 60 or more rolls into the next hour in the
        // displayed string.
        alarmTime.set(Calendar.HOUR_OF_DAY, a1);
        alarmTime.set(Calendar.MINUTE, a2);
        String dateString = formatter.format(alarmTime.getTime());

        // EXTRA_SKIP_UI asks the clock app to create the alarm without showing its own screen.
        Intent mIntent= new Intent(AlarmClock.ACTION_SET_ALARM)
                .putExtra(AlarmClock.EXTRA_MESSAGE,"Bip it Alarm")
                .putExtra(AlarmClock.EXTRA_HOUR,hour).
                putExtra(AlarmClock.EXTRA_MINUTES, minutes + extraMinutesNum).
                putExtra(AlarmClock.EXTRA_SKIP_UI,true);

        if (musicToPlayWithWakeupUri != null)
        {
            mIntent.putExtra(AlarmClock.EXTRA_RINGTONE,musicToPlayWithWakeupUri);
        }
        if (arrayWeekDays.size() > 0)
            mIntent.putExtra(AlarmClock.EXTRA_DAYS,arrayWeekDays);

        manulayCancelVoiceCommadActivation = true;

        startActivity(mIntent);
        // show the confirmation message a second after the alarm intent is sent
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The counter is static, so it counts confirmations across every MainActivity
                // instance in the process.
                numOfAdDisplayAcions++;
                getSupportFragmentManager().beginTransaction().add(R.id.root_layout, MessageFragment.newInstance("השכמה נקבעה לשעה: " + dateString + (MainActivity.this.musicToPlayWithWakeupUri != null ? MainActivity.this.musicToPlayWithWakeupName : ""), null, true, false, true)).commit();
            }
        }, 1000);


    }
}
