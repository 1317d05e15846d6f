/*
 * Turns date input of the old API into epoch-millisecond text through one lazily created shared
 * instance.
 */
package com.adventnet.servicedesk.servlet.util;

import java.text.SimpleDateFormat;

/**
 * Value conversions of the old API.
 */
public class APIUtil {

    private static APIUtil apiUtil = null;

    private APIUtil() {
    }

    public static synchronized APIUtil getInstance() {
        if (apiUtil == null) {
            apiUtil = new APIUtil();
        }
        return apiUtil;
    }

    /** A date ("dd MMM yyyy, HH:mm:ss", "yyyy-MM-dd HH:mm" or milliseconds) as milliseconds text; the value as given when it does not parse. */
    public String convertDateToLong(String value) {
        // Digits alone are taken to be milliseconds already and are returned untrimmed; an empty
        // or blank value fails every pattern and comes back as given.
        if (value == null || value.trim().matches("\\d+")) {
            return value;
        }
        // Longer patterns come first because parse accepts a matching prefix: with yyyy-MM-dd
        // first, a value that has a time would parse and lose the time. Parsing uses the default
        // locale and time zone.
        for (String format : new String[]{"dd MMM yyyy, HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return String.valueOf(new SimpleDateFormat(format).parse(value.trim()).getTime());
            } catch (Exception e) {
                // try the next format
            }
        }
        return value;
    }
}
