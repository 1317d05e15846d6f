/*
 * Converts date text to epoch milliseconds and back with SimpleDateFormat in the default time
 * zone, making a new formatter on each call. It also computes the from/to bounds of named periods
 * from the current clock, starting at local midnight.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Date helpers: date texts to and from milliseconds, and the start and end of named periods.
 */
public class DateTime {

    /** The format of date texts that the request screens send. */
    private static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm";

    /** The time of a date text in the screens' format ("yyyy-MM-dd HH:mm", or a date alone). */
    public static long dateInLong(String date) throws Exception {
        String value = date.trim();
        // A text of ten characters or fewer is parsed as a date alone and gives midnight of that
        // day; a longer text must include hours and minutes.
        return dateInLong(value, value.length() <= 10 ? "yyyy-MM-dd" : DEFAULT_FORMAT);
    }

    public static long dateInLong(String date, String format) throws Exception {
        // A failed parse throws ParseException. SimpleDateFormat is lenient by default, so
        // out-of-range fields roll over instead of failing.
        return new SimpleDateFormat(format).parse(date.trim()).getTime();
    }

    public static String longdateToString(long time, String format) {
        return new SimpleDateFormat(format).format(new Date(time));
    }

    /** The time the given number of days ago. */
    public static long getMillisBeforeDays(int days) {
        // 24L makes the product a long, so large day counts do not overflow int: 30 days is
        // 2,592,000,000 ms, which is beyond int's range.
        return System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    }

    /** Start ("from") and end ("to") times of a named period: today, yesterday, this_week, last_week, this_month, last_month. */
    public static Hashtable determine_From_To_Times(String period) {
        Calendar from = Calendar.getInstance();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        from.set(Calendar.MILLISECOND, 0);
        // A clone, so later changes to "from" do not move "to".
        Calendar to = (Calendar) from.clone();
        switch (period) {
            case "yesterday":
                from.add(Calendar.DATE, -1);
                break;
            case "this_week":
                // Moves back to the locale's first day of the current week, still at midnight.
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                to = (Calendar) from.clone();
                to.add(Calendar.DATE, 7);
                break;
            case "last_week":
                from.set(Calendar.DAY_OF_WEEK, from.getFirstDayOfWeek());
                to = (Calendar) from.clone();
                from.add(Calendar.DATE, -7);
                break;
            case "this_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to = (Calendar) from.clone();
                to.add(Calendar.MONTH, 1);
                break;
            case "last_month":
                from.set(Calendar.DAY_OF_MONTH, 1);
                to = (Calendar) from.clone();
                from.add(Calendar.MONTH, -1);
                break;
            default:
                // Any other name, "today" included, covers today, from this midnight to the next.
                // A null name throws NullPointerException at the switch.
                to.add(Calendar.DATE, 1);
                break;
        }
        Hashtable times = new Hashtable();
        times.put("from", from.getTimeInMillis());
        // One millisecond is taken off so "to" is the last instant inside the period. For
        // yesterday, that is one millisecond before today's midnight.
        times.put("to", to.getTimeInMillis() - 1);
        return times;
    }
}
