package com.adventnet.servicedesk.utils;



public class StabilityGlobalConfigUtil {
public static StabilityGlobalConfigUtil getInstance(){return null;}
public String getStabilityConfigValue(String p0, String p1) throws Exception { return null; }
}
