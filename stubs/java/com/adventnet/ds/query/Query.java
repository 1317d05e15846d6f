/* Stand-in for the vendor's persistence/query framework: a query that selects rows. */
package com.adventnet.ds.query;

import java.util.List;

/** A query that can be written as SQL: a select or a union of selects. */
public interface Query extends Cloneable {

    void addSortColumn(SortColumn sortColumn);

    /** Adds a sort column at a position of the sort order. */
    void addSortColumn(SortColumn sortColumn, int index);

    List<SortColumn> getSortColumns();

    void setRange(Range range);

    Range getRange();

    /** The columns whose values each result row holds, in order. */
    List<Column> getSelectColumns();

    /** The select column at a 0-based position. */
    Column getSelectColumn(int index);

    /** Writes the query as SQL. */
    void render(SQLBuilder b);

    Object clone();
}
