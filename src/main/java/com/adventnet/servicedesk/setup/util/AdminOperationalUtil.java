/*
 * Answers site questions for the administration screens by delegating to the ServiceDeskUtil
 * singleton. It tells which site a site takes a kind of setting from, and which of a user's sites
 * keep their own settings of that kind. It holds no state beyond its lazily created single
 * instance.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Site settings for the administration: which site a site takes a kind of setting from, and the
 * sites whose settings of a kind the user may change.
 */
public class AdminOperationalUtil {

    /**
     * Created on the first getInstance call; the synchronized getter keeps two threads from each
     * building an instance.
     */
    private static AdminOperationalUtil adminOperationalUtil = null;

    private AdminOperationalUtil() {
    }

    public static synchronized AdminOperationalUtil getInstance() {
        if (adminOperationalUtil == null) {
            adminOperationalUtil = new AdminOperationalUtil();
        }
        return adminOperationalUtil;
    }

    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        return ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
    }

    /** The user's sites that keep their own settings of the kind: site id to name. */
    public Map getSitesForSiteConfig(Long userId, int configId) throws Exception {
        // LinkedHashMap keeps the order in which getSites returned the user's site ids.
        Map sites = new LinkedHashMap();
        Map referring = ServiceDeskUtil.getInstance().getPureReferedSites(configId);
        Map all = ServiceDeskUtil.getInstance().getAllSite();
        for (Object siteId : ServiceDeskUtil.getInstance().getSites(userId)) {
            // A site is kept only if it does not refer elsewhere for this configId and getAllSite
            // knows it; e.g. user sites [1, 2, 3], with 2 referring and 3 unknown, yield {1: name
            // of 1}.
            if (!referring.containsKey(siteId) && all.containsKey(siteId)) {
                sites.put(siteId, all.get(siteId));
            }
        }
        return sites;
    }
}
