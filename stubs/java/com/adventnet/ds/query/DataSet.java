/* Stand-in for the vendor's persistence/query framework: the rows of a query as a cursor. */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows read from a query, walked with {@link #next()}; values by column label (alias or name,
 * ignoring case) or by 1-based index. The rows are read in full when the DataSet is made, so the
 * statement is closed at once and {@link #close()} has nothing left to free.
 */
public class DataSet {

    private final List<String> labels = new ArrayList<String>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private int cursor = -1;
    private Query selectQuery;
    private final ResultSetAdapter resultSetAdapter = new ResultSetAdapter();

    /** The reading of the rows: the range of the query is always applied by the database here. */
    public static class ResultSetAdapter {
        private boolean rangeHandled = true;

        public void setRangeHandled(boolean rangeHandled) {
            this.rangeHandled = rangeHandled;
        }

        public boolean isRangeHandled() {
            return rangeHandled;
        }
    }

    /** Reads all rows of the result set; labels names the columns (null: the result's labels). */
    public DataSet(ResultSet rs, List<String> labels) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            this.labels.add(labels != null && i <= labels.size() && labels.get(i - 1) != null ? labels.get(i - 1)
                    : md.getColumnLabel(i));
        }
        while (rs.next()) {
            Object[] r = new Object[n];
            for (int i = 1; i <= n; i++) {
                r[i - 1] = com.adventnet.persistence.Row.typed(rs.getObject(i));
            }
            rows.add(r);
        }
    }

    /** Reads all rows of the result set of the query. */
    public DataSet(ResultSet rs, List<String> labels, Query query) throws SQLException {
        this(rs, labels);
        this.selectQuery = query;
    }

    public DataSet(ResultSet rs) throws SQLException {
        this(rs, null);
    }

    /** The query the rows were read by, or null for raw SQL. */
    public Query getSelectQuery() {
        return selectQuery;
    }

    public ResultSetAdapter getResultSetAdapter() {
        return resultSetAdapter;
    }

    public boolean next() {
        if (cursor + 1 < rows.size()) {
            cursor++;
            return true;
        }
        cursor = rows.size();
        return false;
    }

    public int getColumnCount() {
        return labels.size();
    }

    public String getColumnName(int index) {
        return labels.get(index - 1);
    }

    /** The 1-based index of a column label, or -1. */
    public int indexOf(String label) {
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(label)) {
                return i + 1;
            }
        }
        return -1;
    }

    public Object getValue(int index) {
        return rows.get(cursor)[index - 1];
    }

    public Object getValue(String label) {
        int i = indexOf(label);
        if (i < 0) {
            throw new IllegalArgumentException("No column " + label + " in " + labels);
        }
        return getValue(i);
    }

    public Long getAsLong(int index) {
        return toLong(getValue(index));
    }

    public Long getAsLong(String label) {
        return toLong(getValue(label));
    }

    public String getAsString(int index) {
        Object v = getValue(index);
        return v == null ? null : v.toString();
    }

    public String getAsString(String label) {
        Object v = getValue(label);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        return getAsString(index);
    }

    public Boolean getAsBoolean(String label) {
        Object v = getValue(label);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return Boolean.valueOf(v.toString());
    }

    public int getInt(int index) {
        Object v = getValue(index);
        return v == null ? 0 : ((Number) v).intValue();
    }

    public long getLong(int index) {
        Object v = getValue(index);
        return v == null ? 0L : ((Number) v).longValue();
    }

    private static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return Long.valueOf(v.toString());
    }

    public void close() {
        rows.clear();
    }
}
