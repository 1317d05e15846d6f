/* Stand-in for the vendor's persistence/query framework: one record of a record store. */
package com.zoho.mickey.ds;

import java.util.Locale;
import java.util.Map;

/** The values of one result row, by column name (ignoring case). */
public class Record {

    /** Where the records of a query are kept. */
    public enum Type {
        IN_MEMORY
    }

    private final Map<String, Object> values;

    public Record(Map<String, Object> values) {
        this.values = values;
    }

    public Object getObject(String column) {
        return values.get(column.toUpperCase(Locale.ROOT));
    }

    public String getString(String column) {
        Object v = getObject(column);
        return v == null ? null : v.toString();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
