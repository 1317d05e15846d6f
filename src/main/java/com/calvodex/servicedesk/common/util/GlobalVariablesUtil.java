/*
 * Substitutes two placeholders in notification text with live values: the server's base URL and
 * the configured company name. replace looks both values up once per call and passes each through
 * encode, which picks URL or HTML escaping from the caller's flags.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Replaces the server-wide variables in notification text: $ServerURL (the server's base URL, as
 * CommonUtil gives it) and $CompanyName (global config CompanyName in category Organization).
 */
public class GlobalVariablesUtil
{
    private static Logger logger = Logger.getLogger(GlobalVariablesUtil.class.getName());

    /** The text with the variables replaced; values are URL-encoded when urlEncode, HTML-encoded when isHtml. */
    public static String replace(String text, boolean urlEncode, boolean isHtml)
    {
        // Text without a dollar sign is returned unchanged, and both lookups are skipped.
        if (text == null || text.indexOf('$') < 0) {
            return text;
        }
        String serverUrl = "";
        String company = "";
        try {
            serverUrl = CommonUtil.getInstance().getBaseServerURL();
            String configured = GlobalConfigUtil.getInstance().getGlobalConfigValue("CompanyName", "Organization");
            company = configured == null ? "" : configured;
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No server URL or company name", e);
        }
        // Every occurrence of each placeholder is replaced. The URL is never HTML-encoded and is
        // URL-encoded only when urlEncode is set. For the company name, URL encoding takes
        // precedence over HTML encoding.
        return text.replace("$ServerURL", encode(serverUrl, urlEncode, false)).replace("$CompanyName", encode(company, urlEncode, isHtml));
    }

    private static String encode(String value, boolean urlEncode, boolean isHtml)
    {
        if (urlEncode) {
            return XSSEncoder.getInstance().encodeURL(value);
        }
        return isHtml ? XSSEncoder.getInstance().encodeHTML(value) : value;
    }
}
