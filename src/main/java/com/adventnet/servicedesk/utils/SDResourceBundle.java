/*
 * Wraps a locale and the message bundle ResourcesUtil supplies for it, so callers can look up
 * texts for a servlet request, a user, a JSON locale description or a given locale. Every
 * constructor funnels into the Locale one, which fixes the locale and bundle once per instance.
 * getString falls back to the key when the bundle lacks it, and the two-argument form feeds that
 * text through MessageFormat in the same locale.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The service desk's message bundle (ApplicationResources) in the locale of a user, a request or
 * a given locale. A key that the bundle lacks reads as the key itself.
 */
public class SDResourceBundle {

    private static Logger logger = Logger.getLogger(SDResourceBundle.class.getName());

    public static final String BUNDLE_NAME = "ApplicationResources";

    private final Locale locale;

    private ResourceBundle bundle;

    public SDResourceBundle(HttpServletRequest request) {
        this(ResourcesUtil.getInstance().getLocale(request));
    }

    public SDResourceBundle(Long userId) {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    /** The bundle in the locale a JSON object names ("locale", "language" and "country" keys). */
    public SDResourceBundle(JSONObject localeJson) {
        this(localeOf(localeJson));
    }

    public SDResourceBundle(Locale locale) {
        // A null locale falls back to the JVM default. This covers a request, user or JSON object
        // that yields no locale, so getLocale never returns null and MessageFormat always gets a
        // locale.
        this.locale = locale == null ? Locale.getDefault() : locale;
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(this.locale);
    }

    private static Locale localeOf(JSONObject localeJson) {
        if (localeJson == null) {
            return null;
        }
        if (localeJson.has("locale")) {
            // Underscores become hyphens so a Java-style "en_US" parses as the tag "en-US".
            // "locale" wins over "language" when both keys are present.
            return Locale.forLanguageTag(localeJson.optString("locale").replace('_', '-'));
        }
        if (localeJson.has("language")) {
            // Country defaults to empty, giving a language-only locale: {"language":"fr"} gives
            // fr.
            return new Locale(localeJson.optString("language"), localeJson.optString("country", ""));
        }
        return null;
    }

    /** The bundle in the installation's default locale. */
    public static SDResourceBundle getDefaultLocaleResourceBundle() {
        return new SDResourceBundle(Locale.getDefault());
    }

    /** The bundle in US English. */
    public static SDResourceBundle getDefaultUSLocaleResourceBundle() {
        return new SDResourceBundle(Locale.US);
    }

    public Locale getLocale() {
        return locale;
    }

    /** The message of the key, or the key itself when the bundle lacks it. */
    public String getString(String key) {
        // A null key gives null, not the key, unlike a missing key.
        if (key == null) {
            return null;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            logger.log(Level.FINE, "No message for key {0}", key);
            return key;
        }
    }

    /** The message of the key with {0}, {1}... filled from the arguments (an array or one value). */
    public String getString(String key, Object arguments) {
        // A single non-array argument is wrapped, so getString(key, 5) fills {0} with 5. An
        // Object[] is used as the whole argument list.
        Object[] args = arguments instanceof Object[] ? (Object[]) arguments : new Object[]{arguments};
        String message = getString(key);
        try {
            // A missing key makes the key itself the pattern. A malformed pattern such as an
            // unbalanced brace makes MessageFormat throw IllegalArgumentException, and the
            // unformatted text is returned instead.
            return new MessageFormat(message, locale).format(args);
        } catch (IllegalArgumentException e) {
            logger.log(Level.FINE, "Cannot format message of key " + key, e);
            return message;
        }
    }
}
