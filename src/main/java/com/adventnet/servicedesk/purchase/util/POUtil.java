package com.adventnet.servicedesk.purchase.util;

import java.util.HashMap;
import java.util.Properties;


public class POUtil {
private static POUtil pOUtil = null;

public static synchronized POUtil getInstance() {
    if (pOUtil == null) {
        pOUtil = new POUtil();
    }
    return pOUtil;
}
public void addWOEventToPOHistory(Long[] p0, String p1) { }
public HashMap getPOApprovalDetailsMap(Long p0) throws Exception { return null; }
public String getPOApproverMailIDs(Long p0, Long p1) throws Exception { return null; }
public String getPOOwnerMailID(String p0) throws Exception { return null; }
public Long getPOStatusId(String p0) throws Exception { return null; }
public HashMap getPurchaseApprovalDetailsMap(Long p0) throws Exception { return null; }
public Properties getPurchaseOrderDetails(Long p0) throws Exception { return null; }
public String getPurchaseOrderStatus(Long p0) throws Exception { return null; }
public void updatePOStatus(Long p0, String p1, Object p2, Long p3, String p4, String p5, String p6, String p7, boolean p8, Long p9, Object p10, String p11) throws Exception { }
public HashMap validatePOApproval(Long p0, Long p1, Long p2, Long p3) throws Exception { return null; }
}
