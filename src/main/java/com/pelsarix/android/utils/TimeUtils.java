/*
 * Turns epoch-millisecond times and ISO-8601 UTC strings into display text for headers, status
 * lines, dialog lists, file names and album titles. The relative formatters share the private day
 * helper, which turns a Calendar into a local day number, so "today" and "yesterday" come from
 * comparing two integers. getTimeForStatus and getTimeFromISO both go through getLongFromISO,
 * which yields 0 when parsing fails. Each call builds a new SimpleDateFormat in the default
 * locale.
 */
package com.pelsarix.android.utils;

import android.content.Context;

import com.pelsarix.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static String getHHmm(long time) {
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
    }

    public static String getmmss(long time) {
        return new SimpleDateFormat("mm:ss", Locale.getDefault()).format(new Date(time));
    }

    public static String getddMM(long time) {
        return new SimpleDateFormat("dd:MM", Locale.getDefault()).format(new Date(time));
    }

    /**
     * The calendar first holds now to read the current day, then is moved to time, so one object
     * serves both reads. Older times fall through to a weekday, day and month name joined as
     * "weekday, day month".
     */
    public static String getTimeForHeader(Context context, long time) {
        Locale locale = Locale.getDefault();
        Calendar calendar = Calendar.getInstance();
        int currentDay = day(calendar);
        calendar.setTimeInMillis(time);
        int messageDay = day(calendar);
        if (messageDay == currentDay) {
            return context.getResources().getString(R.string.today);
        }
        // Because day counts from the epoch, currentDay - 1 also matches the last day of the
        // previous month or year.
        if (messageDay == currentDay - 1) {
            return context.getResources().getString(R.string.yesterday);
        }
        Date date = calendar.getTime();
        String dayOfWeek = new SimpleDateFormat("EEEE", locale).format(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String month = new SimpleDateFormat("MMMM", locale).format(date);
        return dayOfWeek + ", " + day + " " + month;
    }

    /**
     * Returns a resource prefix followed by the time, with the day and abbreviated month added for
     * times older than yesterday, or null if the string did not parse.
     */
    public static String getTimeForStatus(Context context, String updatedAt) {
        try {
            long time = getLongFromISO(updatedAt);
            // 0 is the failure value from getLongFromISO, so a real time of exactly the epoch is
            // also treated as unparsed.
            if(time == 0)
                return null;
            Calendar calendar = Calendar.getInstance();
            int currentDay = day(calendar);
            calendar.setTimeInMillis(time);
            int messageDay = day(calendar);
            if (messageDay == currentDay) {
                return context.getResources().getString(R.string.was_today) +
                        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
            }
            if (messageDay == currentDay - 1) {
                return context.getResources().getString(R.string.was_yesterday) +
                        new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
            }
            return context.getResources().getString(R.string.was) +
                    new SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()).format(calendar.getTime());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads timestamps with milliseconds and a literal trailing Z, so the UTC time zone must be
     * set on the formatter or the value would be read as local time.
     */
    public static long getLongFromISO(String updatedAt) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = formatter.parse(updatedAt);
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException; callers treat 0 as "no time".
        return 0;
    }

    /**
     * On a parse failure time is 0, so this formats the epoch's local date instead of reporting an
     * error.
     */
    public static String getTimeFromISO(String date){
        long time = TimeUtils.getLongFromISO(date);
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date(time));
    }

    public static String getTime() {
        return new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    /**
     * True when the two times fall on different local days; one calendar is reused for both.
     */
    public static boolean isDifferent(long time1, long time2) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time1);
        int day1 = day(calendar);
        calendar.setTimeInMillis(time2);
        int day2 = day(calendar);
        return day1 != day2;
    }

    /**
     * Same day gives only HH:mm, yesterday adds the yesterday_at prefix, and anything older gives
     * day and short month without the time.
     */
    public static String longToDialogList(Context context, long time) {
        Calendar calendar = Calendar.getInstance();
        int currentDay = day(calendar);
        calendar.setTimeInMillis(time);
        int messageDay = day(calendar);
        if (messageDay == currentDay) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
        }
        if (messageDay == currentDay - 1) {
            return context.getResources().getString(R.string.yesterday_at) +
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime());
        }
        Locale locale = Locale.getDefault();
        return new SimpleDateFormat("dd MMM", locale).format(calendar.getTime());
    }

    // The calendar's local day counted from the epoch, so that month and year count too.
    private static int day(Calendar calendar) {
        // Adding both offsets before dividing shifts UTC to local time; for example, with a +3 h
        // zone, 22:00 UTC becomes 01:00 local and counts as the next day.
        return (int) ((calendar.getTimeInMillis() + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 86400000L);
    }

    /**
     * Goes down to milliseconds, so two names made in the same second still differ.
     */
    public static String getDateForFileName() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
    }

    /**
     * Current date as day, month and year separated by dots.
     */
    public static String getAlbumTitle() {
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(System.currentTimeMillis()));

    }



}
