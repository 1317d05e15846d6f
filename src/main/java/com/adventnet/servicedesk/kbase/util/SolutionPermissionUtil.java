package com.adventnet.servicedesk.kbase.util;

import com.calvodex.sdpod.v3api.APIRequest;


public class SolutionPermissionUtil {
public static SolutionPermissionUtil getInstance(){return null;}
public void checkExpireCallHaveComments(APIRequest p0) throws Exception { }
public boolean isUserPermittedForSolutionForward(Long p0) throws Exception { return false; }
}
