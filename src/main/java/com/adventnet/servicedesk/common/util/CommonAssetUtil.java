package com.adventnet.servicedesk.common.util;



public class CommonAssetUtil {
public static CommonAssetUtil getInstance(){return null;}
public Long getAssetSiteId(Long p0) throws Exception { return null; }
public String getOSName(Long p0) throws Exception { return null; }
}
