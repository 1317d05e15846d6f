package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.persistence.DataObject;
import java.util.List;
import java.util.Vector;


public class CMDBUtil {
private static CMDBUtil cMDBUtil = null;

public static synchronized CMDBUtil getInstance() {
    if (cMDBUtil == null) {
        cMDBUtil = new CMDBUtil();
    }
    return cMDBUtil;
}
public void addColumn(String p0, String p1, String p2, int p3) throws Exception { }
public void addColumnToViewConfig(String p0, String p1, String p2, boolean p3, boolean p4, boolean p5) throws Exception { }
public static boolean checkIfCITypeIsService(Long p0) throws Exception { return false; }
public void deleteColumn(String p0, String p1) throws Exception { }
public void deleteColumnInMCView(String p0, String p1) throws Exception { }
public static DataObject getAllCITypes() throws Exception { return null; }
public Long[] getAssetCITypes() throws Exception { return null; }
public DataObject getAttributeDO(Long p0) throws Exception { return null; }
public Long getCIIDForResourceId(Long p0) throws Exception { return null; }
public String getCINameToDisplay(Long p0) throws Exception { return null; }
public Long getCITypeId(Object p0) throws Exception { return null; }
public static Vector getChildCITypeIds(Long p0, Vector p1) throws Exception { return null; }
public Long getConfigurationItemID(Long p0) throws Exception { return null; }
public static List getRelatedViews(String p0) throws Exception { return null; }
public Long getResourceID(Long p0) throws Exception { return null; }
public Boolean isAssetOrComponent(Long p0) throws Exception { return null; }
public boolean isUserAllowedForCI(long p0, Long p1) throws Exception { return false; }
}
