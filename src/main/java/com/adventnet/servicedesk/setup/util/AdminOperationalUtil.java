package com.adventnet.servicedesk.setup.util;

import java.util.Map;


public class AdminOperationalUtil {
public static AdminOperationalUtil getInstance(){return null;}
public Long getReferedSiteID(long p0, int p1) throws Exception { return null; }
public Map getSitesForSiteConfig(Long p0, int p1) throws Exception { return null; }
}
