package com.adventnet.servicedesk.tools;



public class ConnectionUtil {
public static String getActiveDBServer() throws Exception { return null; }
}
