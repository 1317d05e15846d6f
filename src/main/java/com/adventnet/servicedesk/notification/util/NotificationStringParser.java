package com.adventnet.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import java.util.ArrayList;
import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;


public class NotificationStringParser {
private static NotificationStringParser notificationStringParser = null;

public static synchronized NotificationStringParser getInstance() {
    if (notificationStringParser == null) {
        notificationStringParser = new NotificationStringParser();
    }
    return notificationStringParser;
}
public String getContentConfiguration(Object p0) throws Exception { return null; }
public String getNotificationString(DataObject p0, String p1, boolean p2, Long p3, String p4) throws Exception { return null; }
public ArrayList getOptionsForType(HttpServletRequest p0, String p1) throws Exception { return null; }
public ArrayList getOptionsForType(HttpServletRequest p0, String p1, boolean p2) throws Exception { return null; }
public String getRejectNotificationString(String p0, HashMap p1) throws Exception { return null; }
public String getSubjectConfiguration(Object p0) throws Exception { return null; }
public boolean isNotificationEnabled(String p0) throws Exception { return false; }
public void notifyRequesterAccountAutoAssociation(JSONObject p0) throws Exception { }
}
