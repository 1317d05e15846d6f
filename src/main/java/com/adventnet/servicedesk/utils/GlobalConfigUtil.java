package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;


public class GlobalConfigUtil {
public static GlobalConfigUtil getInstance(){return null;}
public void addOrUpdateGlobalConfig(String p0, String p1, String p2) throws Exception { }
public void addOrUpdateGlobalConfig(String p0, String p1, String p2, String p3) throws Exception { }
public Criteria getGlobalConfigCriteria(String p0, String p1) throws Exception { return null; }
public Row getGlobalConfigRow(String p0, String p1) throws Exception { return null; }
public String getGlobalConfigValue(String p0, String p1) throws Exception { return null; }
public String getGlobalConfigValue(String p0, String p1, String p2) throws Exception { return null; }
public int getGlobalConfigValueAsInt(String p0, String p1) throws Exception { return 0; }
public void updateGlobalConfigValue(String p0, String p1, String p2) throws Exception { }
}
