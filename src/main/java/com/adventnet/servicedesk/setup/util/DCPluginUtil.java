/*
 * Reports whether the endpoint management server and its plugin mode are configured, from two
 * DESKTOPCENTRAL global settings. It also resolves a login's domain by mapping the login to its
 * user in AaaLogin and asking ServiceDeskUtil for that user's domain.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The endpoint management plugin: whether it is set up, and users' domains for it.
 */
public class DCPluginUtil {

    /**
     * Lazily created by the synchronized getInstance behind the private constructor.
     */
    private static DCPluginUtil dcPluginUtil = null;

    private DCPluginUtil() {
    }

    public static synchronized DCPluginUtil getInstance() {
        if (dcPluginUtil == null) {
            dcPluginUtil = new DCPluginUtil();
        }
        return dcPluginUtil;
    }

    /** The domain of the user of the login. */
    public String getLoginUserDomainName(Long loginId) throws Exception {
        // Looks up USER_ID of the AaaLogin row with this LOGIN_ID (comparison code 0).
        Object userId = com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("AaaLogin",
                new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, 0), "USER_ID");
        // An unknown login gives null without asking for a domain.
        return userId == null ? null : ServiceDeskUtil.getInstance().getDomainNameForUserId((Long) userId);
    }

    /** Whether the endpoint management server is set up and its plugin mode on (DESKTOPCENTRAL settings). */
    public boolean isDCSeverAndPluginEnabled() throws Exception {
        // Both conditions must hold: a SERVER value exists, and DC_MDM_PLUGIN_MODE parses as true;
        // a missing mode defaults to "false", and any text other than "true" (case-insensitive)
        // also counts as off.
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER", "DESKTOPCENTRAL") != null
                && Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DC_MDM_PLUGIN_MODE", "DESKTOPCENTRAL", "false"));
    }
}
