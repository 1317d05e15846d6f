package com.adventnet.servicedesk.archive.util;

import java.util.ArrayList;
import java.util.Hashtable;


public class SDArchiveWOUtil {
private static SDArchiveWOUtil sDArchiveWOUtil = null;

public static synchronized SDArchiveWOUtil getInstance() {
    if (sDArchiveWOUtil == null) {
        sDArchiveWOUtil = new SDArchiveWOUtil();
    }
    return sDArchiveWOUtil;
}
public boolean checkUserAccessPersmission(Long p0) throws Exception { return false; }
public Hashtable getArcNotificationRecipientDetails(Long p0, boolean p1) throws Exception { return null; }
public Long getMergedArchivedRequest(Long p0) throws Exception { return null; }
public Long getParentArchivedRequest(Long p0) throws Exception { return null; }
public ArrayList getRequestConversationDetails(String p0, boolean p1) throws Exception { return null; }
}
