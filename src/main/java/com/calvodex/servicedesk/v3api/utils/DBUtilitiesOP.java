/*
 * Runs a SelectQuery as SQL on a connection from RelationalAPI and copies each result row into an
 * Object array. A row of column labels can come first. getInstance hands out one lazily built
 * shared instance, which keeps no state between calls. The connection, statement and result set
 * are closed by try-with-resources before the collected rows are returned, so callers never hold
 * database resources.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.SelectQuery;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a select query and hands back its rows as plain value arrays.
 */
public class DBUtilitiesOP
{
    private static Logger logger = Logger.getLogger(DBUtilitiesOP.class.getName());
    private static DBUtilitiesOP dbUtilitiesOP = null;

    /**
     * Synchronized so that concurrent first calls still build only one instance.
     */
    public static synchronized DBUtilitiesOP getInstance()
    {
        if (dbUtilitiesOP == null) {
            dbUtilitiesOP = new DBUtilitiesOP();
        }
        return dbUtilitiesOP;
    }

    /**
     * The rows of the query, each as the array of its selected values (computed values such as counts as
     * Integer when they fit); with the header row first when asked.
     */
    public List<Object[]> executeAndGetValueFromDB(SelectQuery query, boolean withHeader) throws Exception
    {
        // The query is turned into SQL text once; the same text is run and also logged afterwards.
        String sql = RelationalAPI.getInstance().getSelectSQL(query);
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            if (withHeader) {
                Object[] header = new Object[n];
                for (int i = 0; i < n; i++) {
                    // JDBC columns are numbered from 1, hence i + 1 for array slot i.
                    header[i] = rs.getMetaData().getColumnLabel(i + 1);
                }
                rows.add(header);
            }
            // A column whose metadata gives no table name is treated as computed (a count or other
            // expression). The flags are worked out once from the metadata rather than for every
            // row.
            boolean[] computed = new boolean[n];
            for (int i = 0; i < n; i++) {
                String table = rs.getMetaData().getTableName(i + 1);
                computed[i] = table == null || table.isEmpty();
            }
            while (rs.next()) {
                Object[] row = new Object[n];
                for (int i = 0; i < n; i++) {
                    row[i] = rs.getObject(i + 1);
                    // Aggregates (counts) come back as Integer when they fit, as for the other count readers.
                    if (computed[i] && row[i] instanceof Long && ((Long) row[i]).longValue() == ((Long) row[i]).intValue()) {
                        row[i] = Integer.valueOf(((Long) row[i]).intValue());
                    }
                }
                rows.add(row);
            }
        }
        logger.log(Level.FINE, "{0} rows for {1}", new Object[] { rows.size(), sql });
        return rows;
    }
}
