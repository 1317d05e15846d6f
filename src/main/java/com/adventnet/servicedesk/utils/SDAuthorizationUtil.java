package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;


public class SDAuthorizationUtil {
public boolean isUserPermitted(HttpServletRequest p0, String p1) throws Exception { return false; }
}
