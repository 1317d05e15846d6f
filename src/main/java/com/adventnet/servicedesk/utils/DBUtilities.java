/*
 * Offers a stateless singleton of database helpers built on DataAccess. getTheFirstRow underlies
 * getResultObject, which in turn serves the department, site and category lookups here and in
 * other classes. Writes go through insertRecord and updateColumnStatus. Connections from
 * getConnection belong to the caller, who must close them, for example with closeQuietly.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Small database helpers: connections, single values, value lists and key/value tables read
 * from one table, and the department, site and category lookups the request code needs.
 */
public class DBUtilities {

    private static Logger logger = Logger.getLogger(DBUtilities.class.getName());

    private static DBUtilities dbUtilities = null;

    private DBUtilities() {
    }

    public static synchronized DBUtilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = new DBUtilities();
        }
        return dbUtilities;
    }

    /** A connection to the service desk database; the purpose is logged. */
    public Connection getConnection(String purpose) throws Exception {
        logger.log(Level.FINEST, "Connection for {0}", purpose);
        // Each call returns a new connection from RelationalAPI. This class does not pool or track
        // them.
        return RelationalAPI.getInstance().getConnection();
    }

    /** Closes a connection, statement, result set or data set, ignoring any failure. */
    public static void closeQuietly(Object resource) {
        if (resource == null) {
            return;
        }
        try {
            // A DataSet that is AutoCloseable is closed by this first branch, so the DataSet
            // branch only runs for one that is not.
            if (resource instanceof AutoCloseable) {
                ((AutoCloseable) resource).close();
            } else if (resource instanceof DataSet) {
                ((DataSet) resource).close();
            }
        } catch (Exception e) {
            logger.log(Level.FINEST, "Ignored failure on close", e);
        }
    }

    public DataObject getRows(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        DataObject dataObject = DataAccess.get(tableName, criteria);
        // An empty result gives null rather than throwing.
        return dataObject.isEmpty() ? null : dataObject.getFirstRow(tableName);
    }

    /** The value of the column in the first row that meets the criteria, or null. */
    @SuppressWarnings("unchecked")
    public <T> T getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        Row row = getTheFirstRow(tableName, criteria);
        // The cast is unchecked. If the column's type differs from T, the ClassCastException
        // surfaces where the caller assigns the result, not here.
        return row == null ? null : (T) row.get(columnName);
    }

    /** The values of the column in the rows that meet the criteria. */
    public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        Vector values = new Vector();
        Iterator rows = DataAccess.get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            // Null column values are kept, so the vector has one entry per matching row.
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** The values of valueColumn in the rows whose keyColumn holds one of the given keys. */
    public Vector getResultVector(String tableName, Criteria criteria, String keyColumn, String valueColumn, Vector keys) throws Exception {
        Vector values = new Vector();
        // A null or empty key list returns an empty vector without querying, so no IN criterion is
        // built with no values.
        if (keys == null || keys.isEmpty()) {
            return values;
        }
        Criteria keyCriteria = new Criteria(Column.getColumn(tableName, keyColumn), keys.toArray(), QueryConstants.IN);
        // The key criterion is ANDed onto any criteria given, so it narrows the result rather than
        // widening it.
        Criteria all = criteria == null ? keyCriteria : criteria.and(keyCriteria);
        Iterator rows = DataAccess.get(tableName, all).getRows(tableName);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(valueColumn));
        }
        return values;
    }

    /** keyColumn to valueColumn of the rows that meet the criteria (all rows for null). */
    public Hashtable getKeyValueListAsHashtable(String tableName, Criteria criteria, String keyColumn, String valueColumn) throws Exception {
        Hashtable table = new Hashtable();
        Iterator rows = DataAccess.get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object key = row.get(keyColumn);
            Object value = row.get(valueColumn);
            // Hashtable rejects nulls, so rows with a null key or value are skipped. When keys
            // repeat, the last row read wins.
            if (key != null && value != null) {
                table.put(key, value);
            }
        }
        return table;
    }

    /** Adds a row of column to value; false when it could not be added. */
    public boolean insertRecord(String tableName, Hashtable values) throws Exception {
        try {
            DataObject dataObject = DataAccess.constructDataObject();
            Row row = new Row(tableName);
            for (Enumeration e = values.keys(); e.hasMoreElements();) {
                // Every key must be a String column name, or the cast throws. A Hashtable cannot
                // carry nulls, so no column can be set to null this way.
                String column = (String) e.nextElement();
                row.set(column, values.get(column));
            }
            dataObject.addRow(row);
            DataAccess.add(dataObject);
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not add a row to " + tableName, e);
            return false;
        }
    }

    /** Sets the column to the value in the rows that meet the criteria. */
    public void updateColumnStatus(String tableName, String columnName, Object value, Criteria criteria) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl(tableName);
        query.setUpdateColumn(columnName, value);
        query.setCriteria(criteria);
        // A single update statement changes every matching row. No rows are read first.
        DataAccess.update(query);
    }

    /** The department of the user (UserDepartment), or null. */
    public Long getDepartmentOfRequester(Long userId) throws Exception {
        return getResultObject("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL), "DEPTID");
    }

    /** The site of the department, or null. */
    public Long getSiteOfDepartment(Long deptId) throws Exception {
        return getResultObject("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
    }

    /** The technician who owns the category, or null. */
    public Long getOwnerForCategory(Long categoryId) throws Exception {
        Row row = getTheFirstRow("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL));
        // hasValue is checked so that a category without an owner gives null.
        return row == null || !row.hasValue("TECHNICIANID") ? null : (Long) row.get("TECHNICIANID");
    }
}
