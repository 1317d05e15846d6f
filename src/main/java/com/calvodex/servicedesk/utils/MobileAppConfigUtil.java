/*
 * Returns both flags on every call and reads each one on its own. A missing or unreadable setting
 * becomes false instead of an error.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Security settings that the mobile app applies: app lock and screenshot blocking (global config category
 * MobileAppSecurity), off by default.
 */
public class MobileAppConfigUtil
{
    private static Logger logger = Logger.getLogger(MobileAppConfigUtil.class.getName());

    public static JSONObject getSecurityPropsForMobileApp()
    {
        JSONObject props = new JSONObject();
        for (String name : new String[] { "enable_app_lock", "disable_screenshot" }) {
            boolean value = false;
            try {
                // parseBoolean is true only for "true" in any letter case; null or any other text
                // gives false.
                value = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(name, "MobileAppSecurity"));
            }
            catch (Exception e) {
                logger.log(Level.FINE, "No setting " + name, e);
            }
            props.put(name, value);
        }
        return props;
    }
}
