/* Stand-in for the vendor's persistence/query framework: an UPDATE statement. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** UPDATE of one table; with joins, the rows are those the joined query selects. */
public class UpdateQueryImpl implements UpdateQuery, java.io.Serializable {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    private final List<Join> joins = new ArrayList<Join>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    @Override
    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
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

    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public void render(SQLBuilder b) {
        b.append("UPDATE ").name(tableName).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> e : updateColumns.entrySet()) {
            if (i++ > 0) {
                b.append(", ");
            }
            b.name(e.getKey()).append(" = ").operand(e.getValue());
        }
        DeleteQueryImpl.renderWhere(b, tableName, joins, criteria);
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        render(b);
        return b.getSQL();
    }
}
