package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;


public class DBUtilities {
public static DBUtilities getInstance(){return null;}
public static void closeQuietly(Object p0) { }
public Connection getConnection(String p0) throws Exception { return null; }
public Long getDepartmentOfRequester(Long p0) throws Exception { return null; }
public Hashtable getKeyValueListAsHashtable(String p0, Object p1, String p2, String p3) throws Exception { return null; }
public Long getOwnerForCategory(Long p0) throws Exception { return null; }
public <T> T getResultObject(String p0, Criteria p1, String p2) throws Exception { return null; }
public Vector getResultVector(String p0, Criteria p1, String p2) throws Exception { return null; }
public Vector getResultVector(String p0, Criteria p1, String p2, String p3, Vector p4) throws Exception { return null; }
public DataObject getRows(String p0, Criteria p1) throws Exception { return null; }
public Long getSiteOfDepartment(Long p0) throws Exception { return null; }
public Row getTheFirstRow(String p0, Criteria p1) throws Exception { return null; }
public boolean insertRecord(String p0, Hashtable p1) throws Exception { return false; }
public void updateColumnStatus(String p0, String p1, boolean p2, Criteria p3) throws Exception { }
}
