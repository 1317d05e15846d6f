package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.SelectQuery;


public class SolutionDetailsUtil {
private static SolutionDetailsUtil solutionDetailsUtil = null;

public static synchronized SolutionDetailsUtil getInstance() {
    if (solutionDetailsUtil == null) {
        solutionDetailsUtil = new SolutionDetailsUtil();
    }
    return solutionDetailsUtil;
}
public void deletePendingSolutionApprovers(Long p0) throws Exception { }
public Long getSolutionStatusId(Object p0) throws Exception { return null; }
public String getSolutionStatusName(Long p0) throws Exception { return null; }
public SelectQuery getSolutionsSelectQuery() throws Exception { return null; }
public Boolean isSolutionAuthorizedForNonLogin(Long p0) throws Exception { return null; }
public Boolean isTrashedSolution(Long p0) throws Exception { return null; }
}
