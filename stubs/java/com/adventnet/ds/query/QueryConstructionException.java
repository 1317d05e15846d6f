/* Stand-in for the vendor's persistence/query framework: a query that cannot be built. */
package com.adventnet.ds.query;

/** Thrown when a query cannot be built or written as SQL. */
public class QueryConstructionException extends Exception {

    public QueryConstructionException(String message) {
        super(message);
    }

    public QueryConstructionException(String message, Throwable cause) {
        super(message, cause);
    }
}
