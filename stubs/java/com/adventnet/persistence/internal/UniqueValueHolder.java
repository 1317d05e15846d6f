/* Stand-in for the vendor's persistence/query framework: the placeholder of a key not yet generated. */
package com.adventnet.persistence.internal;

import java.io.Serializable;

/**
 * Stands for the value that the database will generate for a new row's key column. Rows that
 * refer to the new row hold the same placeholder; when the row is added, the placeholder gets the
 * generated value and every row holding it is written with that value.
 */
public class UniqueValueHolder implements Serializable {

    private final String tableName;
    private final String columnName;
    private Object value;

    public UniqueValueHolder(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** The generated value, or null before the row is added. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "UVH@" + tableName + ":" + columnName + ":" + System.identityHashCode(this);
    }
}
