package com.adventnet.servicedesk.setup.util;

import java.util.HashMap;
import javax.servlet.http.HttpServletRequest;
import org.w3c.dom.Document;


public class DCCommonUtil {
private static DCCommonUtil dCCommonUtil = null;

public static synchronized DCCommonUtil getInstance() {
    if (dCCommonUtil == null) {
        dCCommonUtil = new DCCommonUtil();
    }
    return dCCommonUtil;
}
public String addRequestParameter(String p0, String p1, String p2) throws Exception { return null; }
public boolean checkDCBuildCompatability() throws Exception { return false; }
public Document createDocument(String p0) throws Exception { return null; }
public String fetchRemoteResponse(String p0, HashMap<String,String> p1, Object p2, String p3) throws Exception { return null; }
public String getDCApiKey() throws Exception { return null; }
public boolean isSameUEMConfiguration(String p0, String p1, String p2) throws Exception { return false; }
public boolean syncronizeAllSitestoDC(HttpServletRequest p0) throws Exception { return false; }
public boolean updateMailServerSettings(HttpServletRequest p0) throws Exception { return false; }
}
