/* Stand-in for the vendor's persistence/query framework: a table of a query, with its alias. */
package com.adventnet.ds.query;

import java.io.Serializable;

/** A table in a query: its name and the alias under which the query refers to it. */
public class Table implements Serializable, Cloneable {

    private final String tableName;
    private String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    /** Writes the table for a FROM clause. */
    void render(SQLBuilder b) {
        b.name(tableName);
        if (!tableAlias.equalsIgnoreCase(tableName)) {
            b.append(" ").name(tableAlias);
        }
    }

    @Override
    public Object clone() {
        return new Table(tableName, tableAlias);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return String.valueOf(tableName).equalsIgnoreCase(String.valueOf(t.getTableName()))
                && String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(t.getTableAlias()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(tableAlias).toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return tableAlias.equals(tableName) ? tableName : tableName + " " + tableAlias;
    }
}
