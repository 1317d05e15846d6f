package com.adventnet.servicedesk.home.util;

import com.adventnet.persistence.DataObject;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;


public class SelfServiceUtil {
private static SelfServiceUtil selfServiceUtil = null;

public static synchronized SelfServiceUtil getInstance() {
    if (selfServiceUtil == null) {
        selfServiceUtil = new SelfServiceUtil();
    }
    return selfServiceUtil;
}
public static JSONObject fileWidgetAccessIds = null;
public String SaveContent(HttpServletRequest p0, String p1, String p2, String p3) throws Exception { return null; }
public String SaveContent(HttpServletRequest p0, String p1, String p2, String p3, JSONObject p4) throws Exception { return null; }
public void checkExternalURL(JSONArray p0) throws Exception { }
public void deleteWidgetEntryZC(String p0) throws Exception { }
public JSONObject fetchWidgetName(long p0) throws Exception { return null; }
public int getDefaultAndCustomWidgetsCount(long p0, String p1) throws Exception { return 0; }
public String getDimensionInfo(Long p0, String p1) throws Exception { return null; }
public int getExternalWidgetCount(long p0, String p1) throws Exception { return 0; }
public DataObject getSSPDataObjectFromCache() throws Exception { return null; }
public String getWidgetsInfo(String p0) throws Exception { return null; }
public String getWidgetsInfo(long p0, String p1) throws Exception { return null; }
public boolean isDimensionInfoExist(Long p0, String p1) throws Exception { return false; }
public void putUrlInfoIntoDataObject(HttpServletRequest p0, DataObject p1, Long p2, Object p3, JSONArray p4, boolean p5) throws Exception { }
public void removeDimensionInfo(Long p0, String p1) throws Exception { }
public String saveConfiguration(HttpServletRequest p0, String p1, String p2) throws Exception { return null; }
public String saveConfiguration(HttpServletRequest p0, long p1, String p2, String p3) throws Exception { return null; }
public void saveNumberOfColumns(long p0, String p1, int p2, int p3) throws Exception { }
}
