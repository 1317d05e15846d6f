package com.adventnet.servicedesk.problem;

import com.adventnet.persistence.DataObject;
import java.util.HashMap;


public class ProblemManagementUtil {
public static ProblemManagementUtil getInstance(){return null;}
public HashMap getProbNotification(String p0, String p1) throws Exception { return null; }
public DataObject getProblemDO(String p0) throws Exception { return null; }
public Boolean isUserHasSpecificPermission(String p0, String p1, String p2) throws Exception { return null; }
}
