package com.adventnet.servicedesk.util;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;


public class LeaveUtil {
private static LeaveUtil leaveUtil = null;

public static synchronized LeaveUtil getInstance() {
    if (leaveUtil == null) {
        leaveUtil = new LeaveUtil();
    }
    return leaveUtil;
}
public void getAllLeaveTypes() throws Exception { }
public DataObject getDOForTechUnavailability() throws Exception { return null; }
public HashMap getLeaveDetails(Long p0) throws Exception { return null; }
public boolean isLeaveNotificationEnabled(String p0, String p1) throws Exception { return false; }
}
