/* Stand-in for the vendor's persistence/query framework: an ORDER BY column. */
package com.adventnet.ds.query;

import java.io.Serializable;

/** A column to sort a query's rows by, ascending or descending. */
public class SortColumn implements Serializable {

    private final Column column;
    private final boolean ascending;
    private final boolean caseSensitive;
    private final Boolean nullsFirst;

    public SortColumn(String tableAlias, String columnName, boolean ascending) {
        this(Column.getColumn(tableAlias, columnName), ascending);
    }

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = true;
        this.nullsFirst = null;
    }

    /** Sorts text ignoring case unless case-sensitive; nulls first or last. */
    public SortColumn(Column column, boolean ascending, boolean caseSensitive, boolean nullsFirst) {
        this.column = column;
        this.ascending = ascending;
        this.caseSensitive = caseSensitive;
        this.nullsFirst = nullsFirst;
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
        if (!caseSensitive && column.isPlain()) {
            b.append("LOWER(CAST(");
            column.render(b);
            b.append(" AS VARCHAR))").append(ascending ? " ASC" : " DESC");
            nulls(b);
            return;
        }
        if (column.getTableAlias() == null && column.isPlain()) {
            b.name(column.getColumnName());
        } else if (column.getColumnAlias() != null && !column.isPlain()) {
            b.name(column.getColumnAlias());
        } else {
            column.render(b);
        }
        b.append(ascending ? " ASC" : " DESC");
        nulls(b);
    }

    private void nulls(SQLBuilder b) {
        if (nullsFirst != null) {
            b.append(nullsFirst ? " NULLS FIRST" : " NULLS LAST");
        }
    }

    @Override
    public String toString() {
        return column.getTableAlias() + "." + column.getColumnName() + (ascending ? " ASC" : " DESC");
    }
}
