package com.adventnet.servicedesk.kbase.util;



public class SolutionCommentsUtil {
public static SolutionCommentsUtil getInstance(){return null;}
public void updateSolutionCommentsandStatus(Long p0, Long p1, String p2, String p3, Boolean p4) throws Exception { }
}
