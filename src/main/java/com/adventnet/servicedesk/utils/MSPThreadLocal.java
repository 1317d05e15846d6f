package com.adventnet.servicedesk.utils;

import java.util.HashMap;


public class MSPThreadLocal {
public static HashMap get() throws Exception { return null; }
public static Long getAccountId() throws Exception { return null; }
}
