/* Stand-in for the vendor's persistence/query framework: the definition of a table. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A table's columns (in table order), primary key and foreign keys, as the database defines them. */
public class TableDefinition implements Serializable {

    private final String tableName;
    private final List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>();
    private final PrimaryKeyDefinition primaryKey = new PrimaryKeyDefinition();
    private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<ForeignKeyDefinition>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnDefinition> getColumnList() {
        return columns;
    }

    public void addColumnDefinition(ColumnDefinition column) {
        columns.add(column);
    }

    /** The column names in table order. */
    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>(columns.size());
        for (ColumnDefinition c : columns) {
            names.add(c.getColumnName());
        }
        return names;
    }

    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        for (ColumnDefinition c : columns) {
            if (c.getColumnName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() {
        return primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() {
        return foreignKeys;
    }

    @Override
    public String toString() {
        return tableName + columns;
    }
}
