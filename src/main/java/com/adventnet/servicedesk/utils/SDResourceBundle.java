package com.adventnet.servicedesk.utils;



public class SDResourceBundle {
public SDResourceBundle(javax.servlet.http.HttpServletRequest request) { }
public SDResourceBundle(Long userId) { }
public SDResourceBundle(java.util.Locale locale) { }
public SDResourceBundle(org.json.JSONObject obj) { }
public static SDResourceBundle getDefaultLocaleResourceBundle() throws Exception { return null; }
public static SDResourceBundle getDefaultUSLocaleResourceBundle() throws Exception { return null; }
public String getString(String p0) { return null; }
public String getString(String p0, Object p1) { return null; }
}
