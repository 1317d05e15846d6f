/* Stand-in for the vendor's persistence/query framework: the definition of a table column. */
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

/** A column of a table: name, data type, maximum length, nullability, generated or not. */
public class ColumnDefinition implements Serializable {

    private String tableName;
    private String columnName;
    private String displayName;
    private String dataType;
    private int sqlType;
    private int maxLength = -1;
    private boolean nullable = true;
    private boolean generated;
    private Object defaultValue;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The type name as the database gives it (BIGINT, INTEGER, BOOLEAN, CHARACTER VARYING ...). */
    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /** The java.sql.Types code. */
    public int getSQLType() {
        return sqlType;
    }

    public void setSQLType(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The maximum length of a text column; -1 where there is none. */
    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    /** True for a column whose value the database generates (identity). */
    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return columnName + " " + dataType;
    }
}
