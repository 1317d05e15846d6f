/*
 * Resolves message keys in the logged-in user's locale, building a new bundle on each call from
 * the user id read from APIContext. The four public methods all end in getBundle and differ only
 * in whether parameters are formatted into the message.
 */
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.APIContext;

/**
 * Static i18n look-ups of the v3 API: the message of a key in the current user's locale (the
 * desk's ApplicationResources bundle through {@link com.adventnet.servicedesk.utils.SDResourceBundle}).
 */
public class SDResourceBundle
{
    private SDResourceBundle()
    {
    }

    private static com.adventnet.servicedesk.utils.SDResourceBundle getBundle()
    {
        Long userId = APIContext.getLoggedInUserId();
        try {
            // With no logged-in user, or when building the user's bundle throws a
            // RuntimeException, the default-locale bundle is used.
            return userId != null ? new com.adventnet.servicedesk.utils.SDResourceBundle(userId) : com.adventnet.servicedesk.utils.SDResourceBundle.getDefaultLocaleResourceBundle();
        } catch (RuntimeException e) {
            return com.adventnet.servicedesk.utils.SDResourceBundle.getDefaultLocaleResourceBundle();
        }
    }

    public static String getI18nMsg(String key)
    {
        return getBundle().getString(key);
    }

    public static String getI18nMsg(String key, Object[] params)
    {
        // Null params fall back to the plain look-up without formatting.
        return params == null ? getBundle().getString(key) : getBundle().getString(key, params);
    }

    public static String getI18NMessage(String key, Object[] params)
    {
        return getI18nMsg(key, params);
    }

    public static String getString(String key)
    {
        return getI18nMsg(key);
    }
}
