package com.example.uitest;
import android.media.MediaPlayer;
import android.util.Log;
import com.example.uitest.fragments.CallFragment;
import com.example.uitest.fragments.ContactSelectionListFragment;
import com.example.uitest.fragments.ExampleFragment;
import com.example.uitest.fragments.MessageFragment;
import com.example.uitest.fragments.MusicFragment;
import com.example.uitest.fragments.NavigationFragment;
import com.example.uitest.fragments.RecordingFragment;
import com.example.uitest.fragments.SearchFragment;
import com.example.uitest.fragments.SmsFragment;
import com.example.uitest.fragments.TakePictureFragment;
import com.example.uitest.fragments.TranslationFragment;
import com.example.uitest.fragments.VideoRecordFragment;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActivity extends BaseActivity implements RecordingFragment.OnRecordingScreenPressed, CallFragment.OnCallFragment
        , ContactSelectionListFragment.OnContactListClicked, MediaPlayer.OnCompletionListener,ExampleFragment.OnExampleFragment,
        SmsFragment.OnSmsFragment, TranslationFragment.OnTranslationFragment, MusicFragment.OnMusicFragment, VideoRecordFragment.OnVideoFragment
, TakePictureFragment.OnTakePictureFragment, MessageFragment.OnMessageFragment, NavigationFragment.OnNavigationFragment, SearchFragment.OnSearchFragment {

    public enum State {STATE_CALL, STATE_NAV, STATE_MESSAGE, STATE_REMINDER, STATE_SEARCH, STATE_MUSIC, STATE_WHATSAPP, STATE_WAKEUP}

    public enum Repeat {NONE, EVERY_DAY, EVERY_WEEK, EVERY_MONTH, EVERY_YEAR}

    public Repeat reminderRepeat;

    public State currentState;

    /**
     * hour -1 skips the override at the end of parseReminder; hour and minutes replace the
     * computed hour and minute.
     */
    int hour;
    int minutes;
    /**
     * Lower bound for where the reminder text may start.
     */
    int lastindex;

    /**
     * Turns a spoken reminder into a Calendar time and a reminder text, then passes both to
     * scheduleReminder. Every keyword test is a plain substring search, so a keyword inside a
     * longer word also counts. Because of that, the order of the tests decides which word wins. It
     * sets currentState and reminderRepeat as side effects. words must hold at least one entry,
     * because the first word's length is used as the earliest start of the reminder text.
     */
    private void parseReminder(ArrayList<String> words) {
        currentState = State.STATE_REMINDER;

        // Declared here because the text-bounds step reads them even when their search never ran.
        NSRange tomorrowRange = new NSRange();
        NSRange priceRange = new NSRange();
        NSRange itemRange = new NSRange();
        NSRange weekdayRange = new NSRange();
        NSRange hourValueRangeLoc = new NSRange();
        NSRange hourDigitsRange = new NSRange();


        // build sentence
        String sentenceRaw = "";
        // The words are joined with single spaces. The trailing space is removed by trim below, so
        // all offsets refer to the trimmed sentence.
        for (String s : words) {
            sentenceRaw = sentenceRaw + s + " ";
        }

        // remove space
        sentenceRaw = sentenceRaw.trim();


        // check repeat
        NSRange repeatRange = rangeOfString(sentenceRaw, "פעם ביום");
        // The first match wins. When none matches, repeatRange keeps the last failed search.
        if (repeatRange.location != -1)
            reminderRepeat = Repeat.EVERY_DAY;
        else {
            repeatRange = rangeOfString(sentenceRaw, "פעם בשבוע");
            if (repeatRange.location != -1)
                reminderRepeat = Repeat.EVERY_WEEK;
            else {
                repeatRange = rangeOfString(sentenceRaw, "פעם בחודש");
                if (repeatRange.location != -1)
                    reminderRepeat = Repeat.EVERY_MONTH;
                else {
                    repeatRange = rangeOfString(sentenceRaw, "פעם בשנה");
                    if (repeatRange.location != -1)
                        reminderRepeat = Repeat.EVERY_YEAR;
                    else
                        reminderRepeat = Repeat.NONE;
                }
            }
        }


        // check for hebrew date
        NSRange dateRange = new NSRange();
        NSRange monthDateRange = rangeOfString(sentenceRaw, "בתאריך");
        // 0 means no day of the month was found.
        int dateNumber = 0;
        // The alternate keyword is searched only when the first is missing. The assignment leaves
        // monthDateRange on whichever one matched.
        if (monthDateRange.location != -1 || (monthDateRange = rangeOfString(sentenceRaw, "בטלר")).location != -1) {
            NSRange dateNumberRange = new NSRange();
            // The date digits are expected one space after the keyword. With the keyword at 10 and
            // length 6, chars 17..18 are read.
            dateNumberRange.location = monthDateRange.location + monthDateRange.length + 1;
            dateNumberRange.length = 2;

            dateRange = new NSRange(dateNumberRange.location, dateNumberRange.length);
            String monthDateSting;
            if (dateNumberRange.location + dateNumberRange.length <= sentenceRaw.length()) {
                monthDateSting = sentenceRaw.substring(dateNumberRange.location, dateNumberRange.location + dateNumberRange.length);
                // Only digits and dots are kept. A leftover dot makes parseInt fail, which leaves
                // 0 and sends the search to the ordinal words.
                monthDateSting = monthDateSting.replaceAll("[^\\d.]", "");
            } else monthDateSting = "";


            try {
                dateNumber = Integer.parseInt(monthDateSting);
            } catch (NumberFormatException nfe) {
                dateNumber = 0;
            }

            if (dateNumber == 0) {
                NSRange dateStringRange = new NSRange();
                dateStringRange.location = monthDateRange.location + monthDateRange.length;

                // The ordinal search window is 7 chars after the keyword, clamped to the sentence
                // end.
                if (sentenceRaw.length() - dateStringRange.location < 7)
                    dateStringRange.length = sentenceRaw.length() - dateStringRange.location;
                else
                    dateStringRange.length = 7;

                // The first ordinal that matches, in this order, sets the date; two different
                // words both map to 7.
                dateRange = rangeOfString(sentenceRaw, "ראשון", dateStringRange);

                if (dateRange.location != -1)
                    dateNumber = 1;
                else {
                    dateRange = rangeOfString(sentenceRaw, "שני", dateStringRange);
                    if (dateRange.location != -1)
                        dateNumber = 2;
                    else {
                        dateRange = rangeOfString(sentenceRaw, "שלישי", dateStringRange);
                        if (dateRange.location != -1)
                            dateNumber = 3;
                        else {
                            dateRange = rangeOfString(sentenceRaw, "רביעי", dateStringRange);
                            if (dateRange.location != -1)
                                dateNumber = 4;
                            else {
                                dateRange = rangeOfString(sentenceRaw, "חמישי", dateStringRange);
                                if (dateRange.location != -1)
                                    dateNumber = 5;
                                else {
                                    dateRange = rangeOfString(sentenceRaw, "שישי", dateStringRange);
                                    if (dateRange.location != -1)
                                        dateNumber = 6;
                                    else {
                                        dateRange = rangeOfString(sentenceRaw, "שביעי", dateStringRange);
                                        if (dateRange.location != -1)
                                            dateNumber = 7;
                                        else {
                                            dateRange = rangeOfString(sentenceRaw, "בשביל", dateStringRange);
                                            if (dateRange.location != -1)
                                                dateNumber = 7;
                                            else {
                                                dateRange = rangeOfString(sentenceRaw, "שמיני", dateStringRange);
                                                if (dateRange.location != -1)
                                                    dateNumber = 8;
                                                else {
                                                    dateRange = rangeOfString(sentenceRaw, "תשיעי", dateStringRange);
                                                    if (dateRange.location != -1)
                                                        dateNumber = 9;
                                                    else {
                                                        dateRange = rangeOfString(sentenceRaw, "עשירי", dateStringRange);
                                                        if (dateRange.location != -1)
                                                            dateNumber = 10;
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


        // check for relevant month

        NSRange monthRange = rangeOfString(sentenceRaw, "ינואר");
        int monthNumber;

        // Each month also accepts alternate words. The assignment inside the condition leaves
        // monthRange on the form that matched, and its end later bounds the reminder text. 0 means
        // no month.
        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לנוער")).location != -1 ||
                (monthRange = rangeOfString(sentenceRaw, "לראשון")).location != -1)
            monthNumber = 1;
        else {
            monthRange = rangeOfString(sentenceRaw, "פברואר");
            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשני")).location != -1)
                monthNumber = 2;
            else {
                monthRange = rangeOfString(sentenceRaw, "מרץ");
                if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשלישי")).location != -1)
                    monthNumber = 3;
                else {
                    monthRange = rangeOfString(sentenceRaw, "אפריל");
                    if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לרביעי")).location != -1)
                        monthNumber = 4;
                    else {
                        monthRange = rangeOfString(sentenceRaw, "מאי");
                        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לחמישי")).location != -1)
                            monthNumber = 5;
                        else {
                            monthRange = rangeOfString(sentenceRaw, "יוני");
                            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשישי")).location != -1)
                                monthNumber = 6;
                            else {
                                monthRange = rangeOfString(sentenceRaw, "יולי");
                                if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשביעי")).location != -1)
                                    monthNumber = 7;
                                else {
                                    monthRange = rangeOfString(sentenceRaw, "אוגוסט");
                                    if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לשמיני")).location != -1)
                                        monthNumber = 8;
                                    else {
                                        monthRange = rangeOfString(sentenceRaw, "ספטמבר");
                                        if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לתשיעי")).location != -1)
                                            monthNumber = 9;
                                        else {
                                            monthRange = rangeOfString(sentenceRaw, "אוקטובר");
                                            if (monthRange.location != -1 || (monthRange = rangeOfString(sentenceRaw, "לעשירי")).location != -1)
                                                monthNumber = 10;
                                            else {
                                                monthRange = rangeOfString(sentenceRaw, "נובמבר");
                                                if (monthRange.location != -1)
                                                    monthNumber = 11;
                                                else {
                                                    monthRange = rangeOfString(sentenceRaw, "דצמבר");
                                                    if (monthRange.location != -1)
                                                        monthNumber = 12;
                                                    else
                                                        monthNumber = 0;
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


        // a month without a date: look for the day just before the month
        if (monthNumber != 0 && dateNumber == 0) {


            NSRange dateRangeTest = new NSRange();
            // The window covers the 9 chars before the month, clamped at 0. A month at 20 searches
            // 11..19, and a month at 5 searches 0..8.
            if (monthRange.location < 9) dateRangeTest.location = 0;
            else dateRangeTest.location = monthRange.location - 9;

            dateRangeTest.length = 9;

            if (dateRangeTest.location + monthDateRange.length <= sentenceRaw.length()) {

                monthDateRange = rangeOfString(sentenceRaw, "ראשון", dateRangeTest);
                if (monthDateRange.location != -1)
                    dateNumber = 1;
                else {
                    monthDateRange = rangeOfString(sentenceRaw, "שני", dateRangeTest);
                    if (monthDateRange.location != -1)
                        dateNumber = 2;
                    else {
                        monthDateRange = rangeOfString(sentenceRaw, "שלישי", dateRangeTest);
                        if (monthDateRange.location != -1)
                            dateNumber = 3;
                        else {
                            monthDateRange = rangeOfString(sentenceRaw, "רביעי", dateRangeTest);
                            if (monthDateRange.location != -1)
                                dateNumber = 4;
                            else {
                                monthDateRange = rangeOfString(sentenceRaw, "חמישי", dateRangeTest);
                                if (monthDateRange.location != -1)
                                    dateNumber = 5;
                                else {
                                    monthDateRange = rangeOfString(sentenceRaw, "שישי", dateRangeTest);
                                    if (monthDateRange.location != -1)
                                        dateNumber = 6;
                                    else {
                                        monthDateRange = rangeOfString(sentenceRaw, "שביעי", dateRangeTest);
                                        if (monthDateRange.location != -1)
                                            dateNumber = 7;
                                        else {
                                            monthDateRange = rangeOfString(sentenceRaw, "בשביל");
                                            if (monthDateRange.location != -1)
                                                dateNumber = 7;
                                            else {
                                                monthDateRange = rangeOfString(sentenceRaw, "שמיני", dateRangeTest);
                                                if (monthDateRange.location != -1)
                                                    dateNumber = 8;
                                                else {
                                                    monthDateRange = rangeOfString(sentenceRaw, "תשיעי", dateRangeTest);
                                                    if (monthDateRange.location != -1)
                                                        dateNumber = 9;
                                                    else {
                                                        monthDateRange = rangeOfString(sentenceRaw, "עשירי", dateRangeTest);
                                                        if (monthDateRange.location != -1)
                                                            dateNumber = 10;
                                                        else {

                                                            // Last resort: the 3 chars ending one space before
                                                            // the month, so a month at 12 reads 8..10.
                                                            monthDateRange.location = monthRange.location - 4;
                                                            monthDateRange.length = 3;

                                                            String monthDateSting;
                                                            if (monthDateRange.location + monthDateRange.length <= sentenceRaw.length()) {
                                                                monthDateSting = sentenceRaw.substring(monthDateRange.location, monthDateRange.location + monthDateRange.length);
                                                                monthDateSting = monthDateSting.replaceAll("[^\\d.]", "");
                                                                try {
                                                                    dateNumber = Integer.parseInt(monthDateSting);
                                                                } catch (NumberFormatException nfe) {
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
                }
            }
        }

        // check for minutes
        NSRange minutesRange = rangeOfString(sentenceRaw, "דקות");
        int minutesAdd = 0;
        boolean special = false;
        if (minutesRange.location != -1 || (minutesRange = rangeOfString(sentenceRaw, "חצי שעה")).location != -1) {
            // The twenty word is tested before the ten word because the ten word is contained in
            // it.
            if (rangeOfString(sentenceRaw, "עשרים").location != -1) {

                minutesAdd = 20;
            } else if (rangeOfString(sentenceRaw, "עשר").location != -1) {
                minutesAdd = 10;
            } else if (rangeOfString(sentenceRaw, "עשרים").location != -1) {
                minutesAdd = 20;
            } else if (rangeOfString(sentenceRaw, "שלושים").location != -1 || rangeOfString(sentenceRaw, "חצי שעה").location != -1) {
                minutesAdd = 30;
            } else if (rangeOfString(sentenceRaw, "ארבעים").location != -1) {
                minutesAdd = 40;

            } else if (rangeOfString(sentenceRaw, "חמישים").location != -1) {
                minutesAdd = 50;
            } else {
                // Reads the 3 chars that end one space before the keyword, so a keyword at 10
                // reads 6..8, for example "15 ".
                NSRange minutesNumberRange = new NSRange(minutesRange.location - 4, 3);

                String minutesString;
                if (minutesNumberRange.location + minutesNumberRange.length <= sentenceRaw.length()) {
                    minutesString = sentenceRaw.substring(minutesNumberRange.location, minutesNumberRange.location + minutesNumberRange.length);
                    minutesString = minutesString.replaceAll("[^\\d.]", "");
                    try {
                        minutesAdd = Integer.parseInt(minutesString);
                    } catch (NumberFormatException nfe) {
                        minutesAdd = 0;
                    }
                }


            }

            // special marks a relative minute offset. It blocks the "in N days" parsing and the
            // minute-after-hour reading further down.
            if (minutesAdd != 0) {
                special = true;
            }
        }

        // check for hours
        NSRange hourRange = rangeOfString(sentenceRaw, "שעות");
        int hourAdd = 0;
        boolean special2 = false;
        // The plural hour word means a relative offset. Counts 3 to 7 come from number words;
        // otherwise digits just before the keyword are read.
        if (hourRange.location != -1) {
                if (rangeOfString(sentenceRaw, "שלוש").location != -1) {
                    hourAdd = 3;
                }else if (rangeOfString(sentenceRaw, "ארבע").location != -1) {
                    hourAdd = 4;
                }else if (rangeOfString(sentenceRaw, "חמש").location != -1) {
                    hourAdd = 5;
                }else if (rangeOfString(sentenceRaw, "שש").location != -1) {
                    hourAdd = 6;
                }else if (rangeOfString(sentenceRaw, "שבע").location != -1) {
                    hourAdd = 7;
                }else {
                    NSRange hourAddNumberRange = new NSRange(hourRange.location - 4, 3);

                    String hoursString;
                    if (hourAddNumberRange.location + hourAddNumberRange.length <= sentenceRaw.length()) {
                        hoursString = sentenceRaw.substring(hourAddNumberRange.location, hourAddNumberRange.location + hourAddNumberRange.length);
                        hoursString = hoursString.replaceAll("[^\\d.]", "");
                        try {
                            hourAdd = Integer.parseInt(hoursString);
                        } catch (NumberFormatException nfe) {
                            hourAdd = 0;
                        }
                    }


                }
        }else {
            // The singular hour word is also part of the two at-hour keywords, so it counts as "+1
            // hour" only when neither of those is present.
            hourRange = rangeOfString(sentenceRaw, "שעה");
            if (hourRange.location != -1 && rangeOfString(sentenceRaw, "בשעה").location == -1 && rangeOfString(sentenceRaw, "לשעה").location == -1) {
                hourAdd = 1;
            }else {
                hourRange = rangeOfString(sentenceRaw, "שעתיים");
                if (hourRange.location != -1) {
                    hourAdd = 2;
                }
            }
        }

        if (hourAdd != 0) special2 = true;


        // check for day of week; result is the number of days from today
        NSRange afterRepeatRange = new NSRange();
        // This window is used only for daily repeats, where repeatRange holds a real match.
        afterRepeatRange.location = repeatRange.location + repeatRange.length;
        afterRepeatRange.length = sentenceRaw.length() - afterRepeatRange.location;
        NSRange dayRange = rangeOfString(sentenceRaw, "ליום");
        // -1 means no weekday; otherwise it holds days from today.
        int dayOffset = -1;
        // Leaving this block early keeps dayOffset at -1, which means no weekday.
        dayCheck:
        {
            if (dayRange.location == -1) {
                dayRange = rangeOfString(sentenceRaw, "יום");
                if (dayRange.location == -1) {
                    if (reminderRepeat == Repeat.EVERY_DAY) {
                        dayRange = rangeOfString(sentenceRaw, "ביום", afterRepeatRange);
                        if (dayRange.location == -1) {
                            break dayCheck;
                        }
                    } else {
                        dayRange = rangeOfString(sentenceRaw, "ביום");
                        if (dayRange.location == -1) {
                            break dayCheck;
                        }
                    }
                }
            }

            // Read once, so every offset below is relative to the current local day.
            int todayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
            weekdayRange = rangeOfString(sentenceRaw, "ראשון");
            if (weekdayRange.location != -1) {
                dayOffset = 1;
            } else {
                weekdayRange = rangeOfString(sentenceRaw, "שני");
                if (weekdayRange.location != -1) {
                    dayOffset = 2;
                } else {
                    weekdayRange = rangeOfString(sentenceRaw, "שלישי");
                    if (weekdayRange.location != -1) {
                        dayOffset = 3;
                    } else {
                        weekdayRange = rangeOfString(sentenceRaw, "רביעי");
                        if (weekdayRange.location != -1) {
                            dayOffset = 4;
                        } else {
                            weekdayRange = rangeOfString(sentenceRaw, "חמישי");
                            if (weekdayRange.location != -1) {
                                dayOffset = 5;
                            } else {
                                weekdayRange = rangeOfString(sentenceRaw, "שישי");
                                if (weekdayRange.location != -1) {
                                    dayOffset = 6;
                                } else {
                                    weekdayRange = rangeOfString(sentenceRaw, "שבת");
                                    if (weekdayRange.location != -1) {
                                        dayOffset = 7;
                                    } else {
                                        NSRange dayNumberRange = new NSRange();
                                        dayNumberRange.location = dayRange.location + dayRange.length;
                                        if (sentenceRaw.length() - dayNumberRange.location < 2)
                                            dayNumberRange.length = sentenceRaw.length() - dayNumberRange.location;
                                        else
                                            dayNumberRange.length = 2;

                                        // Digits after the day keyword are taken as a weekday
                                        // number, 1 to 7.
                                        if (dayNumberRange.location + dayNumberRange.length <= sentenceRaw.length()) {
                                            String dayString = sentenceRaw.substring(dayNumberRange.location, dayNumberRange.location + dayNumberRange.length);
                                            dayString = dayString.replaceAll("[^\\d.]", "");
                                            try {
                                                dayOffset = Integer.parseInt(dayString);
                                                weekdayRange = dayNumberRange;
                                            } catch (NumberFormatException nfe) {
                                                weekdayRange = dayNumberRange;
                                                dayOffset = -1;
                                            }
                                        } else {
                                            dayOffset = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Converts a weekday number into days from today. Calendar.DAY_OF_WEEK runs Sunday=1
            // to Saturday=7, which is the same numbering as above. With today Tuesday (3), Sunday
            // (1) gives 7-3+1=5, Thursday (5) gives 2, and the same day gives 0.
            if (todayOfWeek < dayOffset) {
                dayOffset -= todayOfWeek;
            } else if (todayOfWeek > dayOffset) {
                dayOffset = 7 - todayOfWeek + dayOffset;
            } else if (todayOfWeek == dayOffset) {
                dayOffset = 0;
            }

            // next week
            if (rangeOfString(sentenceRaw, "הבא").location != -1) {
                weekdayRange = rangeOfString(sentenceRaw, "הבא");
                dayOffset += 7;
            }
        }


        // check for today, tomorrow, the day after or a number of days later
        NSRange laterRange = new NSRange();
        // -1 means no day phrase, 0 today, 1 tomorrow, and 2 or more days ahead.
        int additionalValueTodayTomorrow = -1;
        boolean dayAfterTomorrow = false;


        NSRange todayDayRange = rangeOfString(sentenceRaw, "היום");
        if (todayDayRange.location != -1 || (todayDayRange = rangeOfString(sentenceRaw, "להיום")).location != -1) {
            additionalValueTodayTomorrow = 0;
        } else {
            // The day-after-tomorrow forms are tested before tomorrow because the tomorrow word is
            // contained in them. dayAfterTomorrow tells the text-bounds step to use priceRange.
            priceRange = rangeOfString(sentenceRaw, "מחרותיים");
            if (priceRange.location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחרתיים")).location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחוטים")).location != -1
                    || (priceRange = rangeOfString(sentenceRaw, "מחר תתקיים")).location != -1) {
                additionalValueTodayTomorrow = 2;
                dayAfterTomorrow = true;
            } else {
                tomorrowRange = rangeOfString(sentenceRaw, "מחר");
                if (tomorrowRange.location != -1 || (tomorrowRange = rangeOfString(sentenceRaw, "למחר")).location != -1) {
                    additionalValueTodayTomorrow = 1;
                } else if (!special && !special2) {
                    itemRange = rangeOfString(sentenceRaw, "לעוד");
                    if (itemRange.location != -1 || (itemRange = rangeOfString(sentenceRaw, "בעוד")).location != -1
                            || (itemRange = rangeOfString(sentenceRaw, "ובעוד")).location != -1
                            || (itemRange = rangeOfString(sentenceRaw, "עוד")).location != -1) {

                        laterRange = rangeOfString(sentenceRaw, "יומיים");
                        if (laterRange.location != -1) {
                            additionalValueTodayTomorrow = 2;
                        } else {
                            laterRange = rangeOfString(sentenceRaw, "יומים");
                            if (laterRange.location != -1) {
                                additionalValueTodayTomorrow = 2;
                            } else {
                                laterRange = rangeOfString(sentenceRaw, "שלושה");
                                if (laterRange.location != -1) {
                                    additionalValueTodayTomorrow = 3;
                                } else {
                                    laterRange = rangeOfString(sentenceRaw, "ארבעה");
                                    if (laterRange.location != -1) {
                                        additionalValueTodayTomorrow = 4;
                                    } else {
                                        laterRange = rangeOfString(sentenceRaw, "חמישה");
                                        if (laterRange.location != -1) {
                                            additionalValueTodayTomorrow = 5;
                                        } else {
                                            laterRange = rangeOfString(sentenceRaw, "ששה");
                                            if (laterRange.location != -1) {
                                                additionalValueTodayTomorrow = 6;
                                            } else {
                                                laterRange = rangeOfString(sentenceRaw, "שבוע");
                                                if (laterRange.location != -1) {
                                                    additionalValueTodayTomorrow = 7;
                                                } else {
                                                    // Reads a single char one space after the keyword,
                                                    // so only one digit is taken. With the keyword at 4
                                                    // and length 4, the digit is at 9; "12" would read
                                                    // as 1.
                                                    String days;
                                                    NSRange numberRange = new NSRange();
                                                    numberRange.location = itemRange.location + itemRange.length + 1;
                                                    numberRange.length = 1;
                                                    if (numberRange.location + numberRange.length <= sentenceRaw.length()) {
                                                        days = sentenceRaw.substring(numberRange.location, numberRange.location + numberRange.length);
                                                        days = days.replaceAll("[^\\d.]", "");

                                                        try {
                                                            additionalValueTodayTomorrow = Integer.parseInt(days);
                                                            laterRange = numberRange;
                                                        } catch (NumberFormatException nfe) {
                                                            laterRange = numberRange;
                                                            additionalValueTodayTomorrow = 0;
                                                        }
                                                    } else additionalValueTodayTomorrow = -1;


                                                    // Here 0 means no number was read, so it falls back
                                                    // to -1, the "no day phrase" value.
                                                    if (additionalValueTodayTomorrow == 0) additionalValueTodayTomorrow = -1;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Adds 5 to cover the following days word and its space (4 letters + 1).
                        // This assumes that word comes right after the number.
                        NSRange daysWordRange = rangeOfString(sentenceRaw, "ימים");
                        if (daysWordRange.location != -1) {
                            laterRange.length += 5;
                        }
                    }
                }
            }
        }


        // check for time of day
        int amPmRange = -1;
        NSRange amPmVAlue = new NSRange();


        NSRange amRange = rangeOfString(sentenceRaw, "בבוקר");
        if (amRange.location != -1 || (amRange = rangeOfString(sentenceRaw, "הבוקר")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בוקר")).location != -1) {
            amPmRange = 1;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בצהריים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בצהוריים")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "הצהריים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "צהריים")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "מצורעים")).location != -1 || (amRange = rangeOfString(sentenceRaw, "בצהרים")).location != -1) {
            amPmRange = 2;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בערב")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "הערב")).location != -1 ||
                (amRange = rangeOfString(sentenceRaw, "ערב")).location != -1) {
            amPmRange = 3;
            amPmVAlue = amRange;
        } else if ((amRange = rangeOfString(sentenceRaw, "בלילה")).location != -1)

        {
            amPmRange = 4;
            amPmVAlue = amRange;
        }


        // check for hour
        NSRange atHourRange = rangeOfString(sentenceRaw, "בשעה");
        int hourValue = 0;

        if (atHourRange.location != -1 ||
                (atHourRange = rangeOfString(sentenceRaw, "לשעה")).location != -1) {
            NSRange timeRange = new NSRange();
            timeRange.location = atHourRange.location + atHourRange.length;
            // The window is 8 chars after the at-hour keyword, clamped to the sentence end.
            if (sentenceRaw.length() - timeRange.location < 8)
                timeRange.length = sentenceRaw.length() - timeRange.location;
            else
                timeRange.length = 8;

            // The words for one and two are searched across the whole sentence, and an added teen
            // word turns them into 11 and 12. The other hour words are searched only in the 8-char
            // window after the keyword.
            if (rangeOfString(sentenceRaw, "אחת").location != -1) {
                if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשרה")).location != -1) {
                    hourValue = 11;
                } else {
                    hourValueRangeLoc = rangeOfString(sentenceRaw, "אחת");
                    hourValue = 1;
                }
            } else if (rangeOfString(sentenceRaw, "שתים").location != -1) {
                if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשרה")).location != -1) {
                    hourValue = 12;
                } else {
                    hourValueRangeLoc = rangeOfString(sentenceRaw, "שתים");
                    hourValue = 2;
                }
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שלוש", timeRange)).location != -1) {
                hourValue = 3;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "ארבע", timeRange)).location != -1) {
                hourValue = 4;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "חמש", timeRange)).location != -1) {
                hourValue = 5;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שש", timeRange)).location != -1) {
                hourValue = 6;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שבע", timeRange)).location != -1) {
                hourValue = 7;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "שמונה", timeRange)).location != -1) {
                hourValue = 8;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "תשע", timeRange)).location != -1) {
                hourValue = 9;
            } else if ((hourValueRangeLoc = rangeOfString(sentenceRaw, "עשר", timeRange)).location != -1) {
                // The ten word comes last because it is contained in the teen and twenty words.
                hourValue = 10;
            } else {
                // Falls back to up to 3 chars right after the keyword, for example " 17" gives 17.
                hourDigitsRange.location = atHourRange.location + atHourRange.length;
                if (timeRange.length < 3)
                    hourDigitsRange.length = timeRange.length;
                else
                    hourDigitsRange.length = 3;

                String amDateString;
                if (hourDigitsRange.location + hourDigitsRange.length <= sentenceRaw.length()) {
                    amDateString = sentenceRaw.substring(hourDigitsRange.location, hourDigitsRange.location + hourDigitsRange.length);
                    amDateString = amDateString.replaceAll("[^\\d.]", "");

                    try {
                        hourValue = Integer.parseInt(amDateString);
                        hourValueRangeLoc = hourDigitsRange;
                    } catch (NumberFormatException nfe) {
                        hourValueRangeLoc = hourDigitsRange;
                        hourValue = 0;
                    }

                } else hourValue = 0;

            }


            if (!special) {
                // "ten" after the hour word means ten minutes past
                int minutesValue = 10;

                minutesRange = rangeOfString(sentenceRaw, "עשרים");
                if (minutesRange.location != -1) {
                    minutesValue = 20;
                } else {
                    minutesRange = rangeOfString(sentenceRaw, "עשרה");
                    // && binds tighter than ||, so this reads as (neither form found) || (the form
                    // found lies at or before the hour word). The branch is skipped only when that
                    // word comes after the hour word; minutesValue then stays 10. A match before
                    // the hour word is the one already used for 11 or 12.
                    if (minutesRange.location == -1
                            && (minutesRange = rangeOfString(sentenceRaw, "הסרה")).location == -1
                            || minutesRange.location <= hourValueRangeLoc.location) {
                        if ((minutesRange = rangeOfString(sentenceRaw, "שלושים")).location != -1 || (minutesRange = rangeOfString(sentenceRaw, "חצי שעה")).location != -1) {
                            minutesValue = 30;
                        } else if ((minutesRange = rangeOfString(sentenceRaw, "ארבעים")).location != -1) {
                            minutesValue = 40;

                        } else if ((minutesRange = rangeOfString(sentenceRaw, "חמישים")).location != -1) {
                            minutesValue = 50;
                        } else {
                            // Minutes are read from up to 3 chars right after the hour word or
                            // hour digits, clamped to the sentence end.
                            NSRange minutesNumberRange = new NSRange();
                            minutesNumberRange.location = hourValueRangeLoc.location + hourValueRangeLoc.length;
                            if (sentenceRaw.length() - minutesNumberRange.location < 3)
                                minutesNumberRange.length = sentenceRaw.length() - minutesNumberRange.location;
                            else
                                minutesNumberRange.length = 3;

                            String minutesString;
                            if (minutesNumberRange.location + minutesNumberRange.length <= sentenceRaw.length()) {
                                minutesString = sentenceRaw.substring(minutesNumberRange.location, minutesNumberRange.location + minutesNumberRange.length);
                                minutesString = minutesString.replaceAll("[^\\d.]", "");
                                try {
                                    minutesValue = Integer.parseInt(minutesString);
                                    minutesRange = minutesNumberRange;
                                } catch (NumberFormatException nfe) {
                                    minutesRange = minutesNumberRange;
                                    minutesValue = 0;
                                }
                            } else
                                minutesValue = minutesAdd;


                        }
                    }
                }
                // From here on, minutesAdd holds the minute of the hour whenever hourValue is not
                // 0.
                minutesAdd = minutesValue;
            }


        }

        // check for "and a half"
        NSRange hvocritRange = rangeOfString(sentenceRaw, "וחצי");
        boolean hvocritBool = false;
        if (hvocritRange.location != -1) hvocritBool = true;


        // hour, minutes and lastindex are read after this call.
        parseWakeup(sentenceRaw);

        // the reminder text lies outside of the words that were recognized as date and time
        int finalRelevantLoc = sentenceRaw.length();
        int finalRangeLoc = 0;

        if (reminderRepeat != Repeat.NONE) {
            if (repeatRange.location < finalRelevantLoc) finalRelevantLoc = repeatRange.location;
            if (repeatRange.location + repeatRange.length > 0)
                finalRangeLoc = repeatRange.location + repeatRange.length;
        }

        if (dateNumber != 0) {
            if (monthDateRange.location < finalRelevantLoc) finalRelevantLoc = monthDateRange.location;
            // The date's end matters only without a month, because the month's end is used when
            // both are present.
            if (dateNumber != 0 && monthNumber == 0 && dateRange.location + dateRange.length > finalRangeLoc)
                finalRangeLoc = dateRange.location + dateRange.length;
        }

        if (monthNumber != 0) {
            if (monthRange.location + monthRange.length > finalRangeLoc)
                finalRangeLoc = monthRange.location + monthRange.length;
        }

        if (dayOffset != -1) {
            if (weekdayRange.location + weekdayRange.length > finalRangeLoc)
                finalRangeLoc = weekdayRange.location + weekdayRange.length;
            if (dayRange.location < finalRelevantLoc) finalRelevantLoc = dayRange.location;
        } else {
            // Without a weekday, the today/tomorrow/N-days value becomes the day offset.
            dayOffset = additionalValueTodayTomorrow;
            if (dayOffset != -1) {
                if (dayOffset == 0) {
                    if (todayDayRange.location + todayDayRange.length > finalRangeLoc)
                        finalRangeLoc = todayDayRange.location + todayDayRange.length;
                    if (todayDayRange.location < finalRelevantLoc)
                        finalRelevantLoc = todayDayRange.location;

                } else if (dayOffset == 1) {
                    if (tomorrowRange.location + tomorrowRange.length > finalRangeLoc)
                        finalRangeLoc = tomorrowRange.location + tomorrowRange.length;
                    if (tomorrowRange.location < finalRelevantLoc)
                        finalRelevantLoc = tomorrowRange.location;

                } else {
                    if (dayAfterTomorrow) {
                        if (priceRange.location + priceRange.length > finalRangeLoc)
                            finalRangeLoc = priceRange.location + priceRange.length;
                        if (priceRange.location < finalRelevantLoc)
                            finalRelevantLoc = priceRange.location;
                    } else {
                        if (laterRange.location + laterRange.length > finalRangeLoc)
                            finalRangeLoc = laterRange.location + laterRange.length;
                        if (itemRange.location < finalRelevantLoc) finalRelevantLoc = itemRange.location;
                    }
                }
            }
        }

        if (amPmRange != -1) {
            if (amPmVAlue.location + amPmVAlue.length > finalRangeLoc)
                finalRangeLoc = amPmVAlue.location + amPmVAlue.length;
            if (amPmVAlue.location < finalRelevantLoc)
                finalRelevantLoc = amPmVAlue.location;
        }


        if (hourValue != 0) {
            if (hourValueRangeLoc.location + hourValueRangeLoc.length > finalRangeLoc)
                finalRangeLoc = hourValueRangeLoc.location + hourValueRangeLoc.length;
            if (hourValueRangeLoc.location < finalRelevantLoc)
                finalRelevantLoc = hourValueRangeLoc.location;
        }

        if (minutesAdd > 0) {
            if (minutesRange.location + minutesRange.length > finalRangeLoc)
                finalRangeLoc = minutesRange.location + minutesRange.length;
        }

        if (hourAdd > 0) {
            if (hourRange.location + hourRange.length > finalRangeLoc)
                finalRangeLoc = hourRange.location + hourRange.length;
        }

        if (hvocritBool) {
            if (hvocritRange.location + hvocritRange.length > finalRangeLoc)
                finalRangeLoc = hvocritRange.location + hvocritRange.length;
            if (hvocritRange.location < finalRelevantLoc)
                finalRelevantLoc = hvocritRange.location;
        }


        // When nothing was recognized, the text is everything after the first word.
        if (dayOffset == -1 && amPmRange == -1 && hourValue == 0 && monthNumber == 0 &&
                dateNumber == 0 && minutesAdd == 0 && hourAdd == 0) {
            finalRelevantLoc = words.get(0).length();
            finalRangeLoc = finalRelevantLoc;
        }


        NSRange relwrange = new NSRange();

        // If the recognized phrases reach the end of the sentence, the text is taken between the
        // first word and the earliest phrase. For example, with a 6-char first word and a single
        // phrase at 16..24 in a 24-char sentence, the text is 10 chars starting at 6.
        if (finalRangeLoc >= sentenceRaw.length() && finalRelevantLoc != words.get(0).length() + 1 && finalRangeLoc != finalRelevantLoc) {
            if (finalRangeLoc == sentenceRaw.length()) {
                relwrange.location = words.get(0).length();
                relwrange.length = finalRelevantLoc - relwrange.location;
            }
        } else {
            relwrange.location = finalRangeLoc;
            relwrange.length = sentenceRaw.length() - finalRangeLoc;
        }

        if (relwrange.location <= sentenceRaw.length() && relwrange.length < sentenceRaw.length()) {

            if (relwrange.location + relwrange.length <= sentenceRaw.length()) {
                // The text never starts before lastindex.
                String reminderText = sentenceRaw.substring(Math.max(lastindex, relwrange.location), relwrange.location + relwrange.length);
                Calendar calendar = Calendar.getInstance();


                // Calendar.MONTH is zero-based, so month 3 is stored as 2.
                if (monthNumber != 0) calendar.set(Calendar.MONTH, monthNumber - 1);
                if (dateNumber != 0) calendar.set(Calendar.DATE, dateNumber);
                // A month without a date means the first of that month.
                if (monthNumber != 0 && dateNumber == 0) calendar.set(Calendar.DATE, 1);

                if (dayOffset > 0) calendar.add(Calendar.DATE, dayOffset);


                // If today has no period and the hour is earlier than now, the period becomes
                // evening. At 15:00, "at 5" gives 17:00. hourValue 0 also passes this test after
                // 01:00, so a bare "today" gets the 19:00 default below.
                if (amPmRange == -1 && dayOffset == 0 && hourValue < calendar.get(Calendar.HOUR_OF_DAY))
                    amPmRange = 3;

                // Without any time the defaults are 08:00 for morning, 12:00 for noon and 19:00
                // for evening; night and no period also fall back to 08:00.
                if (hourValue == 0 && hourAdd == 0 && minutesAdd == 0) {

                    if (amPmRange == 1) {
                        calendar.set(Calendar.HOUR_OF_DAY, 8);
                    } else if (amPmRange == 2) {
                        calendar.set(Calendar.HOUR_OF_DAY, 12);
                    } else if (amPmRange == 3) {
                        calendar.set(Calendar.HOUR_OF_DAY, 19);
                    } else {
                        calendar.set(Calendar.HOUR_OF_DAY, 8);
                    }
                } else {


                    // With no period or with noon, hours 7 to 12 are kept as given; any other hour
                    // gets 12 added, so "at 3" becomes 15:00. Calendar is lenient by default, so
                    // an hour of 24 or more rolls into the next day. At night, 2 + 24 becomes
                    // 02:00 the following day.
                    if (amPmRange == 1 || ((amPmRange == -1 || amPmRange == 2) && (hourValue > 6 && hourValue <= 12))) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourValue);
                    } else if (amPmRange == 4) {
                        if (hourValue > 8 && hourValue <= 12) calendar.set(Calendar.HOUR_OF_DAY, hourValue + 12);
                        else calendar.set(Calendar.HOUR_OF_DAY, hourValue + 24);

                    } else {
                        if (hourValue != 0) calendar.set(Calendar.HOUR_OF_DAY, hourValue + 12);


                    }


                }

                // Half-past sets :30 unless the hours are relative. With an absolute hour,
                // minutesAdd is the minute of the hour. On its own it is added to the current
                // time. Otherwise minutes are zeroed, except with relative hours, so that "+N
                // hours" keeps the current minute.
                if (hvocritBool && hourAdd == 0) {
                    calendar.set(Calendar.MINUTE, 30);
                } else if (hourValue != 0 && minutesAdd != 0) {
                    calendar.set(Calendar.MINUTE, minutesAdd);
                } else if (minutesAdd != 0) {
                    calendar.add(Calendar.MINUTE, minutesAdd);
                } else if (hourAdd == 0) {
                    calendar.set(Calendar.MINUTE, 0);
                }


                // Hours are added after the minute is settled, and the half hour follows them. "In
                // an hour and a half" at 10:05 gives 11:35.
                if (hourAdd != 0) {
                    calendar.add(Calendar.HOUR_OF_DAY, hourAdd);
                }

                if (hourAdd != 0 && hvocritBool) {
                    calendar.add(Calendar.MINUTE, 30);
                }

                Date now = new Date();
                Date resultdate = calendar.getTime();
                // 86,400,000 ms is 24 hours. The one-day slack keeps times earlier today in the
                // current year. Only one-off and yearly reminders move a year ahead; daily ones
                // move a day ahead and monthly ones a month. Weekly reminders are never shifted.
                if (resultdate.getTime() - now.getTime() < -86400000L && (reminderRepeat == Repeat.NONE || reminderRepeat == Repeat.EVERY_YEAR)) {
                    calendar.add(Calendar.YEAR, 1);
                } else if (resultdate.getTime() - now.getTime() < 0L && reminderRepeat == Repeat.EVERY_DAY) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else if (resultdate.getTime() - now.getTime() < 0L && reminderRepeat == Repeat.EVERY_MONTH) {
                    calendar.add(Calendar.MONTH, 1);
                }

                // When hour is not -1, it replaces the hour and minute after the rollover above.
                // Here a night period keeps the hour unchanged, and other non-morning hours below
                // 12 get 12 added.
                if (hour != -1) {
                    Log.d("reminder period", "" + amPmRange);
                    Log.d("reminder hour", "" + hour);

                    if (amPmRange == 1) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else if ((amPmRange == -1 || amPmRange == 2) && (hour > 6 && hour <= 12)) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else if (amPmRange == 4) {
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                    } else {
                        if (hour != 0 && hour < 12)
                            calendar.set(Calendar.HOUR_OF_DAY, hour + 12);
                        else
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                    }

                    calendar.set(Calendar.MINUTE, minutes);
                }

                scheduleReminder(reminderText, calendar);
            }
        }
    }

}
