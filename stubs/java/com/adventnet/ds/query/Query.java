/* Stand-in for the vendor's persistence/query framework: a query that selects rows. */
package com.adventnet.ds.query;

import java.util.List;

/** A query that can be written as SQL: a select or a union of selects. */
public interface Query extends Cloneable {

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    /** The columns whose values each result row holds, in order. */
    List<Column> getSelectColumns();

    /** Writes the query as SQL. */
    void render(SQLBuilder b);

    Object clone();
}
