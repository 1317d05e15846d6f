/*
 * Fills five maps of i18n keys once, in a static initializer, when the class loads. The keys are
 * lower-case names, or 1-based numbers as strings, and each value is a fixed prefix followed by
 * that name.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * i18n keys of the names shown for scheduled-maintenance values and history entries.
 */
public class MaintenanceConstants
{
    /** Day of week (1 Sunday ... 7 Saturday, as text) to its i18n key. */
    public static final Map<String, String> DAY_OF_WEEK_DISPLAY_NAMES = new HashMap<>();
    /** Month (1 ... 12, as text) to its i18n key. */
    public static final Map<String, String> MONTH_OF_YEAR_DISPLAY_NAMES = new HashMap<>();
    /** Schedule frequency to its i18n key. */
    public static final Map<String, String> FREQUENCY_DISPLAY_NAMES = new HashMap<>();
    /** Field of a schedule to its i18n key. */
    public static final Map<String, String> FIELD_DISPLAY_NAMES = new HashMap<>();
    /** History operation to its i18n key. */
    public static final Map<String, String> OPERATION_DISPLAY_NAMES = new HashMap<>();

    static {
        // Keys start at "1", so the array index is shifted by one; for example, index 0 gives key
        // "1", which maps to sdp.common.day.sunday.
        String[] days = { "sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday" };
        for (int i = 0; i < days.length; i++) {
            DAY_OF_WEEK_DISPLAY_NAMES.put(String.valueOf(i + 1), "sdp.common.day." + days[i]);
        }
        // Months follow the same scheme, so "12" maps to sdp.common.month.december.
        String[] months = { "january", "february", "march", "april", "may", "june", "july", "august", "september", "october", "november", "december" };
        for (int i = 0; i < months.length; i++) {
            MONTH_OF_YEAR_DISPLAY_NAMES.put(String.valueOf(i + 1), "sdp.common.month." + months[i]);
        }
        for (String f : new String[] { "once", "daily", "weekly", "monthly", "yearly" }) {
            FREQUENCY_DISPLAY_NAMES.put(f, "sdp.maintenance.frequency." + f);
        }
        // The keys are the API field names, email_ids_to_notify included, so a field that is not
        // listed has no display key and a lookup returns null.
        for (String f : new String[] { "frequency", "template", "site", "group", "technician", "requester", "status", "description", "email_ids_to_notify", "start_time", "end_time" }) {
            FIELD_DISPLAY_NAMES.put(f, "sdp.maintenance.field." + f);
        }
        for (String o : new String[] { "create", "update", "enable", "disable", "newrequest", "task_add", "task_delete", "suspend", "resume" }) {
            OPERATION_DISPLAY_NAMES.put(o, "sdp.maintenance.history." + o);
        }
    }

    /**
     * Cannot be created; only the static maps are used.
     */
    private MaintenanceConstants()
    {
    }
}
