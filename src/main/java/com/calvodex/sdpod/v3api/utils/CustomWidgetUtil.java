/*
 * Reports custom widgets as disabled and finds no installed app for any widget. isUserAllowed
 * checks a given app's "locations" array for the requested location. Because getCustomApp always
 * returns null, passing its result to isUserAllowed always gives false.
 */
package com.calvodex.sdpod.v3api.utils;

import org.json.JSONObject;

/**
 * Custom widgets (apps installed into dashboards). No custom app is installed in this desk, so
 * the feature is off and no widget is found.
 */
public class CustomWidgetUtil
{
    private static final CustomWidgetUtil INSTANCE = new CustomWidgetUtil();

    public static CustomWidgetUtil getInstance()
    {
        return INSTANCE;
    }

    public boolean isCustomWidgetEnabled()
    {
        return false;
    }

    /** The installed custom app of a widget; null when none is installed. */
    public JSONObject getCustomApp(Long widgetId)
    {
        return null;
    }

    /** Whether the app may be shown at the location (dashboard...): only an installed app whose locations name it. */
    public boolean isUserAllowed(JSONObject customApp, String location)
    {
        if (customApp == null) {
            return false;
        }
        org.json.JSONArray locations = customApp.optJSONArray("locations");
        if (locations == null) {
            return false;
        }
        // Locations are compared exactly and with case. A null location throws
        // NullPointerException as soon as the array has an entry.
        for (int i = 0; i < locations.length(); i++) {
            if (location.equals(locations.optString(i))) {
                return true;
            }
        }
        return false;
    }
}
