package com.adventnet.servicedesk.servlet.util;



public class UserOperationUtil {
public static UserOperationUtil getInstance(){return null;}
public boolean isValidUser(String p0) throws Exception { return false; }
}
