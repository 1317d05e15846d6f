package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.Row;
import javax.servlet.http.HttpServletRequest;


public class HdSDAuthorizationUtil {
public static HdSDAuthorizationUtil getInstance(){return null;}
public Long getEditorId(Long p0) throws Exception { return null; }
public Row hasLogin(Long p0) throws Exception { return null; }
public boolean isEditor(Long p0) throws Exception { return false; }
public boolean isUserPermitted(HttpServletRequest p0, String p1) throws Exception { return false; }
public void loadUserCredential(String p0, String p1) throws Exception { }
}
