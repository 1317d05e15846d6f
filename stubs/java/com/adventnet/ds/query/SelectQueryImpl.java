/* Stand-in for the vendor's persistence/query framework: a SELECT query. */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

/** The SELECT query that the code builds and the data layer runs. */
public class SelectQueryImpl implements SelectQuery, java.io.Serializable {

    private List<Table> tables = new ArrayList<Table>();
    private List<Join> joins = new ArrayList<Join>();
    private List<Column> selectColumns = new ArrayList<Column>();
    private List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;
    private boolean distinct;

    public SelectQueryImpl(Table baseTable) {
        tables.add(baseTable);
    }

    public Table getBaseTable() {
        return tables.get(0);
    }

    public String getBaseTableAlias() {
        return tables.get(0).getTableAlias();
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.min(Math.max(index, 0), selectColumns.size()), column);
    }

    @Override
    public void addSelectColumns(List columns) {
        for (Object c : columns) {
            selectColumns.add((Column) c);
        }
    }

    @Override
    public boolean removeSelectColumn(Column column) {
        return selectColumns.remove(column);
    }

    @Override
    public String getTableNameForTableAlias(String tableAlias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return t.getTableName();
            }
        }
        return null;
    }

    @Override
    public List<Column> getSelectColumns() {
        return new ArrayList<Column>(selectColumns);
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Table> getTableList() {
        return tables;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    @Override
    public void addSortColumns(List sortColumns) {
        for (Object s : sortColumns) {
            this.sortColumns.add((SortColumn) s);
        }
    }

    @Override
    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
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
        return new ArrayList<SortColumn>(sortColumns);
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
    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    @Override
    public boolean isDistinct() {
        return distinct;
    }

    @Override
    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    @Override
    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    @Override
    public void addGroupByColumn(Column column) {
        List<Object> cols = new ArrayList<Object>();
        Criteria having = null;
        if (groupByClause != null) {
            cols.addAll(groupByClause.getGroupByColumns());
            having = groupByClause.getCriteriaForHavingClause();
        }
        cols.add(column);
        groupByClause = new GroupByClause(cols, having);
    }

    @Override
    public void addGroupByColumns(List columns) {
        for (Object c : columns) {
            addGroupByColumn((Column) c);
        }
    }

    @Override
    public void render(SQLBuilder b) {
        // distinct() columns make the whole select distinct
        List<Column> cols = new ArrayList<Column>();
        boolean dist = distinct;
        for (Column c : selectColumns) {
            Column d = c.distinctOf();
            dist |= d != null;
            cols.add(d != null ? d : c);
        }
        if (dist) {
            // a distinct select must show the columns it is sorted by
            for (SortColumn s : sortColumns) {
                Column sc = s.getColumn();
                boolean shown = !sc.isPlain() || sc.getTableAlias() == null;
                for (Column c : cols) {
                    shown |= c.isPlain() && sc.getColumnName().equalsIgnoreCase(c.getColumnName())
                            && sc.getTableAlias().equalsIgnoreCase(String.valueOf(c.getTableAlias()));
                }
                if (!shown) {
                    cols.add(sc);
                }
            }
        }
        b.append(dist ? "SELECT DISTINCT " : "SELECT ");
        if (cols.isEmpty()) {
            b.append("*");
        }
        for (int i = 0; i < cols.size(); i++) {
            if (i > 0) {
                b.append(", ");
            }
            cols.get(i).renderSelect(b);
        }
        b.append(" FROM ");
        tables.get(0).render(b);
        for (Join j : joins) {
            j.render(b);
        }
        if (criteria != null) {
            b.append(" WHERE ");
            criteria.render(b);
        }
        if (groupByClause != null) {
            groupByClause.render(b);
        }
        if (!sortColumns.isEmpty()) {
            b.append(" ORDER BY ");
            for (int i = 0; i < sortColumns.size(); i++) {
                if (i > 0) {
                    b.append(", ");
                }
                sortColumns.get(i).render(b);
            }
        }
        if (range != null) {
            range.render(b);
        }
    }

    @Override
    public Object clone() {
        SelectQueryImpl q = new SelectQueryImpl(tables.get(0));
        q.tables = new ArrayList<Table>(tables);
        q.joins = new ArrayList<Join>(joins);
        q.selectColumns = new ArrayList<Column>(selectColumns);
        q.sortColumns = new ArrayList<SortColumn>(sortColumns);
        q.criteria = criteria == null ? null : (Criteria) criteria.clone();
        q.range = range;
        q.groupByClause = groupByClause;
        q.distinct = distinct;
        return q;
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        render(b);
        return b.getSQL();
    }
}
