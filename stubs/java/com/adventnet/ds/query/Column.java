/* Stand-in for the vendor's persistence/query framework: a column of a query. */
package com.adventnet.ds.query;

import java.io.Serializable;
import java.sql.Types;

/**
 * A column of a table (or alias) in a query, optionally with an alias of its own, a data type,
 * and an aggregate (count, distinct, maximum, minimum, summation) applied to it.
 */
public class Column implements Serializable, Cloneable {

    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private int type = Types.OTHER;
    private String dataType;
    /** Aggregate or modifier around the plain column: COUNT, DISTINCT, MAX, MIN, SUM. */
    private String function;
    private Column inner;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A function call on the given arguments (columns, values, reserved words). */
    public static Column createFunction(String name, Object... args) {
        return new Function(name, args);
    }

    /** An arithmetic operation on two operands. */
    public static Column createOperation(Operation.operationType operation, Object left, Object right) {
        return new Operation(operation, left, right);
    }

    private Column wrap(String fn) {
        Column c = new Column(tableAlias, columnName, columnAlias);
        c.function = fn;
        c.inner = this;
        c.type = "COUNT".equals(fn) ? Types.BIGINT : type;
        c.dataType = dataType;
        return c;
    }

    public Column count() {
        return wrap("COUNT");
    }

    public Column distinct() {
        return wrap("DISTINCT");
    }

    public Column maximum() {
        return wrap("MAX");
    }

    public Column minimum() {
        return wrap("MIN");
    }

    public Column summation() {
        return wrap("SUM");
    }

    /** For a distinct() column, the column it was made of (with this one's alias); else null. */
    Column distinctOf() {
        if (!"DISTINCT".equals(function)) {
            return null;
        }
        Column c = (Column) inner.clone();
        c.setColumnAlias(columnAlias);
        return c;
    }

    /** Whether a function or aggregate is applied to this column: 0 for none, else 1. */
    public int getFunction() {
        return function == null ? 0 : 1;
    }

    /** The name of the function or aggregate applied to this column, or null. */
    public String getFunctionName() {
        return function;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
        if (inner != null) {
            inner.setTableAlias(tableAlias);
        }
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The java.sql.Types code of the column's values. */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The column's definition from the database metadata, or null. */
    public com.adventnet.db.persistence.metadata.ColumnDefinition getDefinition() {
        if (tableAlias == null || columnName == null) {
            return null;
        }
        try {
            com.adventnet.db.persistence.metadata.TableDefinition td =
                    com.adventnet.db.persistence.metadata.util.MetaDataUtil.getTableDefinitionByName(tableAlias);
            return td == null ? null : td.getColumnDefinitionByName(columnName);
        } catch (Exception e) {
            return null;
        }
    }

    /** True for a plain column of a table (no aggregate, function or sub-query). */
    public boolean isPlain() {
        return function == null && getClass() == Column.class;
    }

    /** The name of this column in a result: its alias, else its name. */
    public String getResultName() {
        return columnAlias != null ? columnAlias : columnName;
    }

    /** Writes the column as an expression. */
    void render(SQLBuilder b) {
        if (function != null) {
            if ("DISTINCT".equals(function)) {
                b.append("DISTINCT ");
                inner.render(b);
            } else {
                b.append(function).append("(");
                inner.render(b);
                b.append(")");
            }
            return;
        }
        if ("*".equals(columnName)) {
            if (tableAlias != null) {
                b.name(tableAlias).append(".");
            }
            b.append("*");
            return;
        }
        if (tableAlias != null) {
            b.name(tableAlias).append(".");
        }
        b.name(columnName);
    }

    /** Writes the column in a select list, with its alias. */
    void renderSelect(SQLBuilder b) {
        render(b);
        if (columnAlias != null && !"*".equals(columnName)) {
            b.append(" AS ").name(columnAlias);
        }
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return eq(tableAlias, c.tableAlias) && eq(columnName, c.columnName) && eq(columnAlias, c.columnAlias)
                && eq(function, c.function);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    @Override
    public int hashCode() {
        return String.valueOf(columnName).toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        renderSelect(b);
        return b.getSQL();
    }
}
