package com.adventnet.servicedesk.admin.util;

import javax.servlet.http.HttpServletRequest;


public class HdAdminUtil {
public static HdAdminUtil getInstance(){return null;}
public void setCVToRequest(String p0, HttpServletRequest p1) throws Exception { }
public void updateDefaultStatusForDeletedStatus(Long p0) throws Exception { }
}
