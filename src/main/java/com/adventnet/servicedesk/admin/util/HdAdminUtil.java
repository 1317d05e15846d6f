package com.adventnet.servicedesk.admin.util;

import javax.servlet.http.HttpServletRequest;


public class HdAdminUtil {
private static HdAdminUtil hdAdminUtil = null;

public static synchronized HdAdminUtil getInstance() {
    if (hdAdminUtil == null) {
        hdAdminUtil = new HdAdminUtil();
    }
    return hdAdminUtil;
}
public void setCVToRequest(String p0, HttpServletRequest p1) throws Exception { }
public void updateDefaultStatusForDeletedStatus(Long p0) throws Exception { }
}
