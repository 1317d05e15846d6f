/* Stand-in for the vendor's persistence/query framework: turns names in seed data into values. */
package com.adventnet.persistence.xml;

import java.util.Properties;

/**
 * Base of the handlers that turn the names written in seed data into the values stored in a
 * column (and back). By default a value is stored as written.
 */
public class SQLDynamicValueHandler {

    private com.adventnet.persistence.DataObject data;

    /** The value to store for the written value of a column. */
    public Object getColumnValue(String tableName, String columnName, Properties configuredDHVP, String columnValue)
            throws DynamicValueHandlingException {
        return columnValue;
    }

    /** The written value for a stored value of a column. */
    public String getAttributeValue(String tableName, String columnName, Properties configuredDHVP, Object columnValue)
            throws DynamicValueHandlingException {
        return columnValue == null ? null : columnValue.toString();
    }

    public com.adventnet.persistence.DataObject get() {
        return data;
    }

    public void set(Object data) {
        this.data = (com.adventnet.persistence.DataObject) data;
    }
}
