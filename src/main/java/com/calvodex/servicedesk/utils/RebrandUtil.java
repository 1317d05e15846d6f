/*
 * Reads rebranding settings through one helper that turns any lookup failure into null. The flag
 * then defaults to not rebranded, and the language list defaults to English alone.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Rebranding (white-label) settings: whether the product is rebranded, and the languages offered (global
 * config category Rebrand: IS_REBRANDED, ALLOWED_LANGUAGES as a comma list; English when none is set).
 */
public class RebrandUtil
{
    private static Logger logger = Logger.getLogger(RebrandUtil.class.getName());
    private static RebrandUtil rebrandUtil = null;

    public static synchronized RebrandUtil getInstance()
    {
        if (rebrandUtil == null) {
            rebrandUtil = new RebrandUtil();
        }
        return rebrandUtil;
    }

    /**
     * Every exception is logged and becomes null, so callers cannot tell a missing setting from a
     * failing lookup.
     */
    private String getSetting(String name)
    {
        try {
            return GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "Rebrand");
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No rebrand setting " + name, e);
            return null;
        }
    }

    public boolean isRebrand()
    {
        // A null or unreadable setting gives false, since parseBoolean(null) is false.
        return Boolean.parseBoolean(getSetting("IS_REBRANDED"));
    }

    public String[] getAllowedLanguages()
    {
        String languages = getSetting("ALLOWED_LANGUAGES");
        if (languages == null || languages.trim().isEmpty()) {
            return new String[] { "en" };
        }
        // Splits on commas and ignores the spaces around them. For example " en , fr,de " gives
        // [en, fr, de]. An empty entry stays: "en,,fr" gives [en, "", fr].
        return languages.trim().split("\\s*,\\s*");
    }
}
