package com.adventnet.servicedesk.kbase.util;



public class SolutionCommentsUtil {
private static SolutionCommentsUtil solutionCommentsUtil = null;

public static synchronized SolutionCommentsUtil getInstance() {
    if (solutionCommentsUtil == null) {
        solutionCommentsUtil = new SolutionCommentsUtil();
    }
    return solutionCommentsUtil;
}
public void updateSolutionCommentsandStatus(Long p0, Long p1, String p2, String p3, Boolean p4) throws Exception { }
}
