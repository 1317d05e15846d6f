/* Stand-in for the vendor's persistence/query framework: an UPDATE statement. */
package com.adventnet.ds.query;

import java.util.Map;

/** Sets columns of a table's rows that meet a Criteria (through joins if given). */
public interface UpdateQuery {

    void setUpdateColumn(String columnName, Object value);

    Map<String, Object> getUpdateColumns();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addJoin(Join join);

    String getTableName();

    /** Writes the statement as SQL. */
    void render(SQLBuilder b);
}
