/* Stand-in for the vendor's persistence/query framework: conditions on records. */
package com.zoho.mickey.ds;

import java.util.Objects;

/** Makes filters. */
public class Filters {

    private Filters() {
    }

    /** Met when the record's value of the column equals the value. */
    public static Filter equal(String column, Object value) {
        return record -> Objects.equals(record.getObject(column), value);
    }
}
