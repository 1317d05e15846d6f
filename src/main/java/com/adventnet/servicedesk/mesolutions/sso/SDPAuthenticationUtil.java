package com.adventnet.servicedesk.mesolutions.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;


public class SDPAuthenticationUtil {
private static SDPAuthenticationUtil sDPAuthenticationUtil = null;

public static synchronized SDPAuthenticationUtil getInstance() {
    if (sDPAuthenticationUtil == null) {
        sDPAuthenticationUtil = new SDPAuthenticationUtil();
    }
    return sDPAuthenticationUtil;
}
public String appendTicketToPluginURL(String p0, String p1) throws Exception { return null; }
public void checkAndCreateTicket(HttpServletRequest p0, HttpServletResponse p1, String p2, String p3) throws Exception { }
public void createAuthendicationTicket(HttpServletRequest p0, HttpServletResponse p1) throws Exception { }
}
