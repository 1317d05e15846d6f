package com.adventnet.servicedesk.servlet.util;



public class APIUtil {
private static APIUtil aPIUtil = null;

public static synchronized APIUtil getInstance() {
    if (aPIUtil == null) {
        aPIUtil = new APIUtil();
    }
    return aPIUtil;
}
public String convertDateToLong(String p0) throws Exception { return null; }
}
