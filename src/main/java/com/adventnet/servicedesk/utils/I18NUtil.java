package com.adventnet.servicedesk.utils;



public class I18NUtil {
public static String getI18NFieldName(String p0, String p1) { return null; }
}
