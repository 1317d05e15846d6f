package com.adventnet.servicedesk.util;



public class TimeZoneUtil {
public static TimeZoneUtil getInstance(){return null;}
public long getCurrentTimeInISTMillis() throws Exception { return 0; }
public static String getDatePersonalized(Long p0, String p1, Long p2) throws Exception { return null; }
}
