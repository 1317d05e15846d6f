/*
 * Reports the endpoint manager's stored build number, compares it with the fixed lowest compatible
 * build, and probes the manager's URL. The build number is read from global config on every call.
 * Any failure to read or parse it gives 0, so isUEMCompatible is false when nothing is stored.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * What is known of the integrated endpoint manager (UEM) server: its build number (global config
 * BUILD_NUMBER in category UEM, stored when it is synced), the lowest build this server works with, and
 * whether its URL answers.
 */
public class UEMMetaDataUtil
{
    private static Logger logger = Logger.getLogger(UEMMetaDataUtil.class.getName());
    /** The lowest endpoint-manager build whose API this server uses (the build MDMIntegration requires too). */
    private static final int COMPATIBLE_BUILD_NUMBER = 100099;

    public static int getBuildNumber()
    {
        try {
            String build = GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_NUMBER", "UEM");
            // Only an all-digit value, after trimming, is parsed: " 100100 " gives 100100, while
            // "12a" or an empty value gives 0. A digit string too long for an int makes parseInt
            // throw, and the catch turns that into 0 as well.
            return build != null && build.trim().matches("\\d+") ? Integer.parseInt(build.trim()) : 0;
        }
        catch (Exception e) {
            logger.log(Level.FINE, "No UEM build number", e);
            return 0;
        }
    }

    public static int getCompatibleBuildNumber()
    {
        return COMPATIBLE_BUILD_NUMBER;
    }

    public static boolean isUEMCompatible()
    {
        // A missing or unreadable build counts as 0 and therefore as not compatible.
        return getBuildNumber() >= COMPATIBLE_BUILD_NUMBER;
    }

    /** Whether the endpoint manager's URL answers HTTP. */
    public static boolean getIsReachable()
    {
        try {
            String url = IntegrationUtil.getInstance().getMEAppURL("UEM Products");
            if (url == null || url.isEmpty()) {
                return false;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 3000 ms, so an unresponsive server holds
            // the caller for about six seconds at most.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            int status = connection.getResponseCode();
            connection.disconnect();
            // getResponseCode gives -1 for a reply that is not valid HTTP. Any real status, even
            // 404 or 500, counts as reachable, while refused connections and timeouts throw and
            // end in the catch as false.
            return status > 0;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "UEM server not reachable : {0}", e.getMessage());
            return false;
        }
    }
}
