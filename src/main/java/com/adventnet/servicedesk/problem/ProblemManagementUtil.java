package com.adventnet.servicedesk.problem;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;


public class ProblemManagementUtil {
private static ProblemManagementUtil problemManagementUtil = null;

public static synchronized ProblemManagementUtil getInstance() {
    if (problemManagementUtil == null) {
        problemManagementUtil = new ProblemManagementUtil();
    }
    return problemManagementUtil;
}
public HashMap getProbNotification(String p0, String p1) throws Exception { return null; }
public DataObject getProblemDO(String p0) throws Exception { return null; }
public Boolean isUserHasSpecificPermission(String p0, String p1, String p2) throws Exception { return null; }
}
