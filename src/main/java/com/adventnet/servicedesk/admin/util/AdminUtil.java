package com.adventnet.servicedesk.admin.util;

import com.adventnet.taskengine.Scheduler;


public class AdminUtil {
private static AdminUtil adminUtil = null;

public static synchronized AdminUtil getInstance() {
    if (adminUtil == null) {
        adminUtil = new AdminUtil();
    }
    return adminUtil;
}
public Scheduler getScheduler() throws Exception { return null; }
public boolean isScheduleEnabled(String p0) throws Exception { return false; }
public boolean isScheduleEnabled_ScheduleTable(String p0) throws Exception { return false; }
public void resumeTask(String p0, Object p1, Object p2, Object p3) throws Exception { }
public void suspendTask(String p0) throws Exception { }
}
