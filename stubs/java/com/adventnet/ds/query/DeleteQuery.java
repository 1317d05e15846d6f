/* Stand-in for the vendor's persistence/query framework: a DELETE statement. */
package com.adventnet.ds.query;

/** Deletes a table's rows that meet a Criteria (through joins if given). */
public interface DeleteQuery {

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    String getTableName();

    /** Writes the statement as SQL. */
    void render(SQLBuilder b);
}
