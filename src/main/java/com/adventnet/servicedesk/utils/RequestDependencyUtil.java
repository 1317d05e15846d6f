package com.adventnet.servicedesk.utils;

import java.util.ArrayList;
import java.util.HashMap;


public class RequestDependencyUtil {
private static RequestDependencyUtil requestDependencyUtil = null;

public static synchronized RequestDependencyUtil getInstance() {
    if (requestDependencyUtil == null) {
        requestDependencyUtil = new RequestDependencyUtil();
    }
    return requestDependencyUtil;
}
public void assoDependentRequests(Long p0, Long[] p1, Long p2) throws Exception { }
public String checkCyclicDependency(Long[] p0) throws Exception { return null; }
public void deleteRequestInDependencyGroup(Long p0) throws Exception { }
public HashMap<Long,Boolean> getDependencyReqDetails(ArrayList p0) throws Exception { return null; }
public Long getDependentGrpId(Long p0) throws Exception { return null; }
public ArrayList<Long> getDependsOnRequestIds(Long p0) throws Exception { return null; }
public boolean hasPendingDependencyRequests(Long p0) throws Exception { return false; }
public boolean isDependencyReqClosed(Long p0) throws Exception { return false; }
public boolean isValidWorkorderId(Long[] p0, boolean p1) throws Exception { return false; }
public void mergeDependentReqs(Long p0, Long[] p1) throws Exception { }
}
