/* Stand-in for the vendor's persistence/query framework: a condition on a field of an entity. */
package com.calvodex.framework.sqlbuilder;

/** A field of an entity compared with a value by a comparator of QueryConstants. */
public class Compare {

    private final String field;
    private final Object value;
    private final int comparator;

    public Compare(String field, Object value, int comparator) {
        this.field = field;
        this.value = value;
        this.comparator = comparator;
    }

    public String getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }
}
