/*
 * Runs a SelectQuery on a new connection from RelationalAPI and copies the result into plain Java
 * values: a single count, a list of row arrays, or a map keyed by a column. Each method closes the
 * DataSet in finally and the connection through try-with-resources, so nothing returned still
 * holds on to the database.
 */
package com.calvodex.sdpod.v3api.utils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

/**
 * Runs select queries for their plain values: row counts, the rows as arrays, or the rows by a key column.
 */
public class DButilities
{
    private static final DButilities INSTANCE = new DButilities();

    public static DButilities getInstance()
    {
        return INSTANCE;
    }

    /** The number in the given (1-based) column of the first row (a COUNT query), 0 when there is no row. */
    public long executeAndGetCountFromDB(SelectQuery query, int column) throws Exception
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            try {
                // Only the first row is read. A null value and an empty result both give 0, and a
                // value that is not a Number throws ClassCastException.
                if (ds.next()) {
                    Object v = ds.getValue(column);
                    return v == null ? 0L : ((Number) v).longValue();
                }
                return 0L;
            } finally {
                ds.close();
            }
        }
    }

    /** Every row of the query as an array of its column values (with the column labels first when asked). */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withLabels) throws Exception
    {
        List<Object[]> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            try {
                int n = ds.getColumnCount();
                // With labels, the first list entry holds the column names, so callers must skip
                // index 0 to reach the data. A query with no rows then returns only that entry.
                if (withLabels) {
                    Object[] labels = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        labels[i - 1] = ds.getColumnName(i);
                    }
                    rows.add(labels);
                }
                while (ds.next()) {
                    Object[] row = new Object[n];
                    // DataSet columns are 1-based while the array is 0-based, which is why the
                    // index is shifted by one.
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = ds.getValue(i);
                    }
                    rows.add(row);
                }
            } finally {
                ds.close();
            }
        }
        return rows;
    }

    /** The rows of the query by the value of the key column: key to the row's values. */
    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery query, String keyColumn) throws Exception
    {
        Map<Long, Object[]> map = new LinkedHashMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, conn);
            try {
                int n = ds.getColumnCount();
                // When indexOf gives no positive index for the key column, the first column is
                // used as the key.
                int keyIndex = ds.indexOf(keyColumn);
                while (ds.next()) {
                    Object[] row = new Object[n];
                    for (int i = 1; i <= n; i++) {
                        row[i - 1] = ds.getValue(i);
                    }
                    Object key = keyIndex > 0 ? ds.getValue(keyIndex) : row[0];
                    // The key is converted to a long, so a key that is not a Number throws. A row
                    // whose key repeats replaces the earlier row but keeps its place in the
                    // LinkedHashMap, and a null key is stored under null.
                    map.put(key == null ? null : ((Number) key).longValue(), row);
                }
            } finally {
                ds.close();
            }
        }
        return map;
    }
}
