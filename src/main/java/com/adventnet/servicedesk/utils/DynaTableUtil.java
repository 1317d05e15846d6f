package com.adventnet.servicedesk.utils;



public class DynaTableUtil {
private static DynaTableUtil dynaTableUtil = null;

public static synchronized DynaTableUtil getInstance() {
    if (dynaTableUtil == null) {
        dynaTableUtil = new DynaTableUtil();
    }
    return dynaTableUtil;
}
public Long createTable(String p0, String p1, String p2, int p3, int p4, int p5, int p6) throws Exception { return null; }
public void dropTable(String p0) throws Exception { }
}
