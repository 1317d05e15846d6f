package com.adventnet.servicedesk.asset.util;



public class WebRemoteUtil {
private static WebRemoteUtil webRemoteUtil = null;

public static synchronized WebRemoteUtil getInstance() {
    if (webRemoteUtil == null) {
        webRemoteUtil = new WebRemoteUtil();
    }
    return webRemoteUtil;
}
public Long getRDSId(String p0) throws Exception { return null; }
}
