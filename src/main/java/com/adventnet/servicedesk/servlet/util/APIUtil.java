package com.adventnet.servicedesk.servlet.util;



public class APIUtil {
public static APIUtil getInstance(){return null;}
public String convertDateToLong(String p0) throws Exception { return null; }
}
