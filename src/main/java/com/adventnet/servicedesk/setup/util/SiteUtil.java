package com.adventnet.servicedesk.setup.util;

import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;


public class SiteUtil {
private static SiteUtil siteUtil = null;

public static synchronized SiteUtil getInstance() {
    if (siteUtil == null) {
        siteUtil = new SiteUtil();
    }
    return siteUtil;
}
public static HashMap entityVsSiteModule = null;
public ArrayList getCopyDefaultSettingsSites(Integer p0) throws Exception { return null; }
public ArrayList getCustomDefaultSettingsSites(Integer p0) throws Exception { return null; }
public JSONObject getSiteReferModel() throws Exception { return null; }
public HashMap getUserSites(Long p0, String p1) throws Exception { return null; }
}
