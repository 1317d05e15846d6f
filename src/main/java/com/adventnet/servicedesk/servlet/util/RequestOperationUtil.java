package com.adventnet.servicedesk.servlet.util;

import java.util.HashMap;


public class RequestOperationUtil {
public static RequestOperationUtil getInstance(){return null;}
public boolean canReopenRequest(String p0, String p1) throws Exception { return false; }
public void getUserIDForName(HashMap p0) throws Exception { }
public String validateDecimalValue(String p0) throws Exception { return null; }
}
