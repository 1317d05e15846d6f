/* Stand-in for the vendor's persistence/query framework: makes indexes of record stores. */
package com.zoho.mickey.ds;

/** Makes indexes. */
public class Indexes {

    private Indexes() {
    }

    public static Index createNonUniqueIndex(String[] columns) {
        return new Index(columns, false);
    }
}
