/* Stand-in for the vendor's persistence/query framework: an index of a record store. */
package com.zoho.mickey.ds;

/** The columns a record store is looked up by. */
public class Index {

    private final String[] columns;
    private final boolean unique;

    Index(String[] columns, boolean unique) {
        this.columns = columns;
        this.unique = unique;
    }

    public String[] getColumns() {
        return columns;
    }

    public boolean isUnique() {
        return unique;
    }
}
