/* Stand-in for the vendor's persistence/query framework: a UNION of two queries. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** UNION (or UNION ALL, when duplicates are retained) of two queries, sorted and ranged as a whole. */
public class UnionQueryImpl implements UnionQuery, java.io.Serializable {

    private final Query leftQuery;
    private final Query rightQuery;
    private final boolean retainDuplicates;
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Range range;

    public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicates) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
        this.retainDuplicates = retainDuplicates;
    }

    @Override
    public Query getLeftQuery() {
        return leftQuery;
    }

    @Override
    public Query getRightQuery() {
        return rightQuery;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumn(SortColumn sortColumn, int index) {
        sortColumns.add(Math.min(Math.max(index, 0), sortColumns.size()), sortColumn);
    }

    @Override
    public Column getSelectColumn(int index) {
        return getSelectColumns().get(index);
    }

    @Override
    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public List<Column> getSelectColumns() {
        return leftQuery.getSelectColumns();
    }

    @Override
    public void render(SQLBuilder b) {
        b.append("SELECT * FROM (");
        part(b, leftQuery);
        b.append(retainDuplicates ? " UNION ALL " : " UNION ");
        part(b, rightQuery);
        b.append(") ").name("UNION_RESULT");
        if (!sortColumns.isEmpty()) {
            b.append(" ORDER BY ");
            for (int i = 0; i < sortColumns.size(); i++) {
                if (i > 0) {
                    b.append(", ");
                }
                SortColumn s = sortColumns.get(i);
                Column c = s.getColumn();
                b.name(c.getColumnAlias() != null ? c.getColumnAlias() : c.getColumnName())
                        .append(s.isAscending() ? " ASC" : " DESC");
            }
        }
        if (range != null) {
            range.render(b);
        }
    }

    private static void part(SQLBuilder b, Query q) {
        if (q instanceof UnionQuery) {
            b.append("SELECT * FROM (");
            q.render(b);
            b.append(") ").name("U" + System.identityHashCode(q));
        } else {
            b.append("(");
            q.render(b);
            b.append(")");
        }
    }

    @Override
    public Object clone() {
        UnionQueryImpl u = new UnionQueryImpl(leftQuery, rightQuery, retainDuplicates);
        u.sortColumns = new ArrayList<SortColumn>(sortColumns);
        u.range = range;
        return u;
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        render(b);
        return b.getSQL();
    }
}
