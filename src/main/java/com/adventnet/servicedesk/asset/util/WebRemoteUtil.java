package com.adventnet.servicedesk.asset.util;



public class WebRemoteUtil {
public static WebRemoteUtil getInstance(){return null;}
public Long getRDSId(String p0) throws Exception { return null; }
}
