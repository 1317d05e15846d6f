/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.view;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-user view preferences (such as the chosen list type of a view).
 */
public class UserPersonalizationAPI {

    private static final Map<String, String> PREFERENCES = new ConcurrentHashMap<>();

    public static String getUserPreference(String key, long userId) {
        return PREFERENCES.get(userId + ":" + key);
    }

    public static void setUserPreference(String key, long userId, String value) {
        if (value == null) {
            PREFERENCES.remove(userId + ":" + key);
        } else {
            PREFERENCES.put(userId + ":" + key, value);
        }
    }
}
