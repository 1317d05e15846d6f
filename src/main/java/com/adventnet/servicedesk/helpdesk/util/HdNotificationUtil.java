package com.adventnet.servicedesk.helpdesk.util;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;


public class HdNotificationUtil {
private static HdNotificationUtil hdNotificationUtil = null;

public static synchronized HdNotificationUtil getInstance() {
    if (hdNotificationUtil == null) {
        hdNotificationUtil = new HdNotificationUtil();
    }
    return hdNotificationUtil;
}
public String addCloseRequestLink(Long p0, Map p1) throws Exception { return null; }
public void createHistoryForEscalationNotification(Long p0, String p1, Vector p2, Object p3) throws Exception { }
public Map<String,String> getActiveChangeRolesVariables() throws Exception { return null; }
public String getRequestLinkForNotifcaiton(String p0, Long p1, Long p2) throws Exception { return null; }
public Hashtable getUsersToNofity1(Long p0, Long p1, String p2, String p3) throws Exception { return null; }
public String getWebURL(Object p0) throws Exception { return null; }
}
