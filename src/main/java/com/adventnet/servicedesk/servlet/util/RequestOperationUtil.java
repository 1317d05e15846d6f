package com.adventnet.servicedesk.servlet.util;

import java.util.HashMap;


public class RequestOperationUtil {
private static RequestOperationUtil requestOperationUtil = null;

public static synchronized RequestOperationUtil getInstance() {
    if (requestOperationUtil == null) {
        requestOperationUtil = new RequestOperationUtil();
    }
    return requestOperationUtil;
}
public boolean canReopenRequest(String p0, String p1) throws Exception { return false; }
public void getUserIDForName(HashMap p0) throws Exception { }
public String validateDecimalValue(String p0) throws Exception { return null; }
}
