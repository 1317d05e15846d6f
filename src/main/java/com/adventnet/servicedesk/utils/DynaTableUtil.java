/*
 * Builds and runs DDL for tables created while the application runs. createTable makes a
 * one-column table whose key column is also a foreign key to the same-named column of a parent
 * table, with cascading delete, and dropTable removes a table. Both pass every identifier through
 * name, then take a connection from RelationalAPI that try-with-resources closes after the single
 * statement.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tables created at run time for services' additional fields: a table keyed by the column that
 * refers to its parent table.
 */
public class DynaTableUtil {

    private static Logger logger = Logger.getLogger(DynaTableUtil.class.getName());

    private static DynaTableUtil dynaTableUtil = null;

    private DynaTableUtil() {
    }

    public static synchronized DynaTableUtil getInstance() {
        if (dynaTableUtil == null) {
            dynaTableUtil = new DynaTableUtil();
        }
        return dynaTableUtil;
    }

    /**
     * Only letters, digits and underscores, not starting with a digit, pass: "svc_1" becomes
     * "\"SVC_1\"", while "a-b" throws IllegalArgumentException before any SQL is built or run.
     * Quoting keeps the upper-cased name exact in the statement.
     */
    private static String name(String identifier) {
        if (!identifier.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a name: " + identifier);
        }
        return "\"" + identifier.toUpperCase() + "\"";
    }

    /** Creates the table with the key column referring to the parent table; returns a table id (its name's hash). */
    public Long createTable(String tableName, String keyColumn, String parentTable, int chars, int numbers, int dates, int decimals) throws Exception {
        String sql = "CREATE TABLE IF NOT EXISTS " + name(tableName) + " (" + name(keyColumn) + " BIGINT NOT NULL PRIMARY KEY, FOREIGN KEY ("
                + name(keyColumn) + ") REFERENCES " + name(parentTable) + " (" + name(keyColumn) + ") ON DELETE CASCADE)";
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
        logger.log(Level.INFO, "Table {0} created", tableName);
        // The id is derived from the upper-cased name, so "svc" and "SVC" give the same value, and
        // it needs no further query.
        return (long) Math.abs(tableName.toUpperCase().hashCode());
    }

    public void dropTable(String tableName) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS " + name(tableName));
        }
    }
}
