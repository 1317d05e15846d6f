/* Stand-in for the vendor's persistence/query framework: an ORDER BY column. */
package com.adventnet.ds.query;

import java.io.Serializable;

/** A column to sort a query's rows by, ascending or descending. */
public class SortColumn implements Serializable {

    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public String getColumnName() {
        return column.getColumnName();
    }

    public String getTableAlias() {
        return column.getTableAlias();
    }

    public boolean isAscending() {
        return ascending;
    }

    void render(SQLBuilder b) {
        if (column.getTableAlias() == null && column.isPlain()) {
            b.name(column.getColumnName());
        } else if (column.getColumnAlias() != null && !column.isPlain()) {
            b.name(column.getColumnAlias());
        } else {
            column.render(b);
        }
        b.append(ascending ? " ASC" : " DESC");
    }

    @Override
    public String toString() {
        return column.getTableAlias() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
    }
}
