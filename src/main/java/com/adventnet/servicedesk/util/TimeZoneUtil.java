/*
 * Formats times in a user's time zone and hands out the current instant. It is reached through a
 * lazily built singleton, although the formatting method is static and needs no instance.
 */
package com.adventnet.servicedesk.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Times in a user's time zone, and the current time in Indian Standard Time.
 */
public class TimeZoneUtil {

    private static TimeZoneUtil timeZoneUtil = null;

    private TimeZoneUtil() {
    }

    public static synchronized TimeZoneUtil getInstance() {
        // The method is synchronized, so two first callers cannot each build an instance.
        if (timeZoneUtil == null) {
            timeZoneUtil = new TimeZoneUtil();
        }
        return timeZoneUtil;
    }

    /** The current time (an instant is the same in every zone): milliseconds since the epoch. */
    public long getCurrentTimeInISTMillis() {
        return System.currentTimeMillis();
    }

    /** The time formatted in the user's time zone. */
    public static String getDatePersonalized(Long time, String format, Long userId) {
        if (time == null) {
            return null;
        }
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. A
        // pattern that is not valid throws IllegalArgumentException here.
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        // TimeZone.getTimeZone falls back to GMT for an ID it does not know, so an unknown zone
        // still gives a result.
        formatter.setTimeZone(TimeZone.getTimeZone(com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getUserTimeZone(userId)));
        return formatter.format(new Date(time));
    }
}
