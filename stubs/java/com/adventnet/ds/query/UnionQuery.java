/* Stand-in for the vendor's persistence/query framework: a UNION of two queries. */
package com.adventnet.ds.query;

/** Two queries whose rows are put together. */
public interface UnionQuery extends Query {

    Query getLeftQuery();

    Query getRightQuery();
}
