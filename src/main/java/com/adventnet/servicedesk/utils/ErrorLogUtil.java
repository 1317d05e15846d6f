package com.adventnet.servicedesk.utils;



public class ErrorLogUtil {
public static ErrorLogUtil getInstance(){return null;}
public void populateSystemLog(String p0, String p1, String p2, String p3, int p4, int p5) { }
}
