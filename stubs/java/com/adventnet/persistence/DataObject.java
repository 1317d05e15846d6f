/* Stand-in for the vendor's persistence/query framework: rows of several tables held together. */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Rows kept per table (or table alias, as the query named it) and the writes pending on them:
 * rows added, changed and deleted, written by DataAccess.add/update in one transaction.
 */
public interface DataObject extends Cloneable, java.io.Serializable {

    boolean containsTable(String tableName);

    boolean isEmpty();

    /** The number of rows of a table, or -1 when the DataObject holds none of it. */
    int size(String tableName);

    List<String> getTableNames();

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Iterator getRows(String tableName, Row condition) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria, Join join) throws DataAccessException;

    Row getRow(String tableName, Row condition) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Object getValue(String tableName, String columnName, Row condition) throws DataAccessException;

    /** The value of a column in the first row of the table joined (by the Join) to the given row. */
    Object getValue(String tableName, String columnName, Row row, Join join) throws DataAccessException;

    /** The values of a column over the table's rows. */
    Iterator get(String tableName, String columnName) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    DataObject getDataObject(List tableNames, Row row) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void updateBlindly(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    void deleteRows(String tableName, Row condition) throws DataAccessException;

    void set(String tableName, String columnName, Object value) throws DataAccessException;

    void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException;

    void sortRows(String tableName, SortColumn... sortColumns) throws DataAccessException;

    void merge(DataObject other) throws DataAccessException;

    void append(DataObject other) throws DataAccessException;

    DataObject diff(DataObject other) throws DataAccessException;

    /** The pending writes, in the order they were made. */
    List<ActionInfo> getOperations();

    Object clone();
}
