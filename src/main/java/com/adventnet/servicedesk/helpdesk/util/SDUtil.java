package com.adventnet.servicedesk.helpdesk.util;

import java.util.Hashtable;
import java.util.Map;


public class SDUtil {
public static SDUtil getInstance(){return null;}
public static String emailBusinessRuleStr = null;
public static String smsBusinessRuleStr = null;
public static Hashtable getAllStatusInternalNames() throws Exception { return null; }
public static Hashtable getAllStatusName() throws Exception { return null; }
public static Long getCategoryId(Long p0) throws Exception { return null; }
public static String getCategoryName(Long p0, String p1) throws Exception { return null; }
public static String getDateAsString(long p0, Long p1, String p2, boolean p3) throws Exception { return null; }
public static Long getDateStringAsLong(String p0, String p1) throws Exception { return null; }
public static String getGroupName(Long p0, String p1) throws Exception { return null; }
public static String getImpactName(Long p0, Object p1) throws Exception { return null; }
public static String getItemName(Long p0, Object p1) throws Exception { return null; }
public Long getKeyForValue(Hashtable p0, String p1) throws Exception { return null; }
public Long getKeyForValueFromMap(Map p0, String p1) throws Exception { return null; }
public static String getLevelName(Long p0, Object p1) throws Exception { return null; }
public static String getModeName(Long p0, Object p1) throws Exception { return null; }
public static String getPriorityName(Long p0, Object p1) throws Exception { return null; }
public static String getSiteName(Long p0, Object p1) throws Exception { return null; }
public static String getStatusInternalName(Long p0, String p1) throws Exception { return null; }
public static String getStatusName(Long p0, String p1) throws Exception { return null; }
public static Long getSubCategoryId(Long p0) throws Exception { return null; }
public static String getSubCategoryName(Long p0, String p1) throws Exception { return null; }
public static String getTechName(Long p0, Object p1) throws Exception { return null; }
public static String getTimeAsString(Long p0, Long p1, String p2) throws Exception { return null; }
public static String getTimeFormatForUser(Long p0) throws Exception { return null; }
public static String getUserName(Long p0, String p1) throws Exception { return null; }
public static Hashtable impactDefinition() throws Exception { return null; }
public static Hashtable impactDefinition(Long p0) throws Exception { return null; }
public static Hashtable requestTypeDefinition() throws Exception { return null; }
public static Hashtable requestTypeDefinition(Object p0, boolean p1) throws Exception { return null; }
public static Hashtable riskDefinition() throws Exception { return null; }
public static Hashtable riskDefinition(Long p0) throws Exception { return null; }
public static Hashtable serviceDefinition() throws Exception { return null; }
public static Hashtable serviceDefinition(Object p0) throws Exception { return null; }
public static Hashtable serviceDefinition(Long p0, boolean p1) throws Exception { return null; }
public static Hashtable urgencyDefinition() throws Exception { return null; }
public static Hashtable urgencyDefinition(Long p0) throws Exception { return null; }
}
