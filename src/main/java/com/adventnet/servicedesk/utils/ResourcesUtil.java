package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.taskengine.Scheduler;
import java.util.Locale;
import java.util.ResourceBundle;


public class ResourcesUtil {
public static ResourcesUtil getInstance(){return null;}
public static class UserTransaction { public void begin() throws Exception { } public void commit() throws Exception { } public void rollback() throws Exception { } }
public DataObject add(Object p0) throws Exception { return null; }
public DataObject constructDataObject() throws Exception { return null; }
public Locale convertLocaleForSDP(Locale p0) throws Exception { return null; }
public void delete(Object p0) throws Exception { }
public DataObject get(Object p0) throws Exception { return null; }
public DataObject get(String p0, Object p1) throws Exception { return null; }
public DataObject getForPersonality(String p0, Criteria p1) throws Exception { return null; }
public Locale getLocale(Object p0) throws Exception { return null; }
public String getLocalisedValue(Long p0, String p1) throws Exception { return null; }
public Persistence getPersistenceLite() throws Exception { return null; }
public ResourceBundle getResourceBundle(Object p0) throws Exception { return null; }
public String getTaskClassName(String p0) throws Exception { return null; }
public Scheduler getTaskEngine() throws Exception { return null; }
public String getUserLocale(Long p0) throws Exception { return null; }
public String getUserTimeZone(Long p0) throws Exception { return null; }
public ResourcesUtil.UserTransaction getUserTransaction() throws Exception { return null; }
public boolean isLocalizationSupported() throws Exception { return false; }
public DataObject update(Object p0) throws Exception { return null; }
}
