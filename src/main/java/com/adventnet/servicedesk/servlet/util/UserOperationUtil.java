package com.adventnet.servicedesk.servlet.util;



public class UserOperationUtil {
private static UserOperationUtil userOperationUtil = null;

public static synchronized UserOperationUtil getInstance() {
    if (userOperationUtil == null) {
        userOperationUtil = new UserOperationUtil();
    }
    return userOperationUtil;
}
public boolean isValidUser(String p0) throws Exception { return false; }
}
