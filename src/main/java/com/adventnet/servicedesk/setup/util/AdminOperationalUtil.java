package com.adventnet.servicedesk.setup.util;

import java.util.Map;


public class AdminOperationalUtil {
private static AdminOperationalUtil adminOperationalUtil = null;

public static synchronized AdminOperationalUtil getInstance() {
    if (adminOperationalUtil == null) {
        adminOperationalUtil = new AdminOperationalUtil();
    }
    return adminOperationalUtil;
}
public Long getReferedSiteID(long p0, int p1) throws Exception { return null; }
public Map getSitesForSiteConfig(Long p0, int p1) throws Exception { return null; }
}
