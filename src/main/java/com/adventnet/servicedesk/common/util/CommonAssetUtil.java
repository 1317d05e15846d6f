package com.adventnet.servicedesk.common.util;



public class CommonAssetUtil {
private static CommonAssetUtil commonAssetUtil = null;

public static synchronized CommonAssetUtil getInstance() {
    if (commonAssetUtil == null) {
        commonAssetUtil = new CommonAssetUtil();
    }
    return commonAssetUtil;
}
public Long getAssetSiteId(Long p0) throws Exception { return null; }
public String getOSName(Long p0) throws Exception { return null; }
}
