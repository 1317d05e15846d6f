package com.adventnet.servicedesk.utils;

import org.json.JSONArray;


public class AnnouncementUtil {
private static AnnouncementUtil announcementUtil = null;

public static synchronized AnnouncementUtil getInstance() {
    if (announcementUtil == null) {
        announcementUtil = new AnnouncementUtil();
    }
    return announcementUtil;
}
public void mailUser(JSONArray p0, Object p1) throws Exception { }
}
