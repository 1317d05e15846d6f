package com.adventnet.servicedesk.common;

import java.util.Hashtable;


public class DateTime {
public static long dateInLong(String p0, String p1) throws Exception { return 0; }
public static Hashtable determine_From_To_Times(String p0) throws Exception { return null; }
public static long getMillisBeforeDays(int p0) throws Exception { return 0; }
public static String longdateToString(long p0, String p1) throws Exception { return null; }
}
