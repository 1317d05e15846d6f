package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIResult;
import java.util.ArrayList;
import org.json.JSONObject;


public class NotificationUtil {
public static NotificationUtil getInstance(){return null;}
public static APIResult deleteNotificationTemplate(Long p0) throws Exception { return null; }
public DataObject getNotificationDetails(String p0) throws Exception { return null; }
public static String getNotificationModuleNameForEntityName(String p0) throws Exception { return null; }
public static JSONObject getNotificationTemplateDetails(Long p0) throws Exception { return null; }
public String getNotificationTypeName(String p0, Long p1) throws Exception { return null; }
public ArrayList getReplaceListForChange() throws Exception { return null; }
public ArrayList getReplaceListForProblem() throws Exception { return null; }
public ArrayList getReplaceListForRequestApproval() throws Exception { return null; }
public String getReplacedString(String p0, DataObject p1, ArrayList p2, boolean p3) throws Exception { return null; }
public boolean isNotificationEnabled(String p0) throws Exception { return false; }
public String replaceLink(String p0, long p1, String p2) throws Exception { return null; }
}
