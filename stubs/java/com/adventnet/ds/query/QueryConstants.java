/* Stand-in for the vendor's persistence/query framework: comparator codes of a Criteria. */
package com.adventnet.ds.query;

/**
 * Comparator codes of {@link Criteria}. The code also passes the plain numbers: 4 greater or
 * equal, 5 greater, 6 less or equal, 10 starts with, 12 contains, 13 does not contain,
 * 14 between, 15 not between, 22 contains.
 */
public interface QueryConstants {
    int EQUAL = 0;
    int NOT_EQUAL = 1;
    int LIKE = 2;
    int NOT_LIKE = 3;
    int GREATER_EQUAL = 4;
    int GREATER_THAN = 5;
    int LESS_EQUAL = 6;
    int LESS_THAN = 7;
    int IN = 8;
    int NOT_IN = 9;
    int STARTS_WITH = 10;
    int ENDS_WITH = 11;
    int CONTAINS = 12;
    int NOT_CONTAINS = 13;
    int BETWEEN = 14;
    int NOT_BETWEEN = 15;
}
