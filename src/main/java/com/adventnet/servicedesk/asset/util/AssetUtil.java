package com.adventnet.servicedesk.asset.util;

import java.util.ArrayList;
import java.util.HashMap;


public class AssetUtil {
private static AssetUtil assetUtil = null;

public static synchronized AssetUtil getInstance() {
    if (assetUtil == null) {
        assetUtil = new AssetUtil();
    }
    return assetUtil;
}
public static String convertByteIntoDisplayString(long p0) { return null; }
public HashMap getAllComponentTypeAsMap() throws Exception { return null; }
public HashMap getAllDomains() throws Exception { return null; }
public String getAssetName(Long p0) throws Exception { return null; }
public String getEditedProductType(String p0) throws Exception { return null; }
public String getOSName(Long p0) throws Exception { return null; }
public String getProductInfo(Long p0) throws Exception { return null; }
public ArrayList getRDSMethods(String p0, String p1) throws Exception { return null; }
public Long getSiteId(String p0) throws Exception { return null; }
public Long getSoftwareComponentTypeId() throws Exception { return null; }
public Long getWorkstationId(String p0) throws Exception { return null; }
public Long getWorkstationId(String p0, Object p1, boolean p2) throws Exception { return null; }
public Boolean isRemoteControlEnabled() throws Exception { return null; }
public boolean isUserAllowed(long p0, Long p1) throws Exception { return false; }
public Boolean isWorkstation(Long p0) throws Exception { return null; }
}
