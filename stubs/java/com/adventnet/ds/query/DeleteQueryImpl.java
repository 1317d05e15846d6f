/* Stand-in for the vendor's persistence/query framework: a DELETE statement. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** DELETE from one table; with joins, the rows are those the joined query selects. */
public class DeleteQueryImpl implements DeleteQuery, java.io.Serializable {

    private final String tableName;
    private final List<Join> joins = new ArrayList<Join>();
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void render(SQLBuilder b) {
        b.append("DELETE FROM ").name(tableName);
        renderWhere(b, tableName, joins, criteria);
    }

    /** WHERE of an UPDATE or DELETE; joins select the rows through the table's row ids. */
    static void renderWhere(SQLBuilder b, String tableName, List<Join> joins, Criteria criteria) {
        if (joins.isEmpty()) {
            if (criteria != null) {
                b.append(" WHERE ");
                criteria.render(b);
            }
            return;
        }
        b.append(" WHERE ").name(tableName).append("._ROWID_ IN (SELECT ").name(tableName)
                .append("._ROWID_ FROM ").name(tableName);
        for (Join j : joins) {
            j.render(b);
        }
        if (criteria != null) {
            b.append(" WHERE ");
            criteria.render(b);
        }
        b.append(")");
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        render(b);
        return b.getSQL();
    }
}
