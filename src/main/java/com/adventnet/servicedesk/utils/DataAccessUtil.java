package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;


public class DataAccessUtil {
public static DataAccessUtil getInstance(){return null;}
public DataObject add(DataObject p0) throws Exception { return null; }
public void alterTable(AlterTableQueryImpl p0) throws Exception { }
public DataObject constructDataObject() throws Exception { return null; }
public void delete(Criteria p0) throws Exception { }
public void dropTable(String p0) throws Exception { }
public DataObject fillGeneratedValues(DataObject p0) throws Exception { return null; }
public DataObject get(Object p0) throws Exception { return null; }
public DataObject get(Object p0, Criteria p1) throws Exception { return null; }
public void update(Object p0) throws Exception { }
}
