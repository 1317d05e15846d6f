/* Stand-in for the vendor's persistence/query framework: a condition on records. */
package com.zoho.mickey.ds;

/** A condition a record meets or not. */
public interface Filter {

    boolean test(Record record);

    /** Met when all the filters are met. */
    static Filter and(Filter[] filters) {
        return record -> {
            for (Filter f : filters) {
                if (!f.test(record)) {
                    return false;
                }
            }
            return true;
        };
    }
}
