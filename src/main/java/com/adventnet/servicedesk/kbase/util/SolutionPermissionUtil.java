package com.adventnet.servicedesk.kbase.util;

import com.calvodex.sdpod.v3api.APIRequest;


public class SolutionPermissionUtil {
private static SolutionPermissionUtil solutionPermissionUtil = null;

public static synchronized SolutionPermissionUtil getInstance() {
    if (solutionPermissionUtil == null) {
        solutionPermissionUtil = new SolutionPermissionUtil();
    }
    return solutionPermissionUtil;
}
public void checkExpireCallHaveComments(APIRequest p0) throws Exception { }
public boolean isUserPermittedForSolutionForward(Long p0) throws Exception { return false; }
}
