package com.adventnet.servicedesk.utils;

import org.json.JSONArray;


public class AnnouncementUtil {
public static AnnouncementUtil getInstance(){return null;}
public void mailUser(JSONArray p0, Object p1) throws Exception { }
}
