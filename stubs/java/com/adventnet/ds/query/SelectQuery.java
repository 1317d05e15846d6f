/* Stand-in for the vendor's persistence/query framework: a SELECT query. */
package com.adventnet.ds.query;

import java.util.List;

/** A SELECT: tables and joins, columns, criteria, grouping, sorting and a range of rows. */
public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void addSelectColumns(List columns);

    boolean removeSelectColumn(Column column);

    /** The name of the table that a query alias stands for, or null. */
    String getTableNameForTableAlias(String tableAlias);

    void addJoin(Join join);

    List<Join> getJoins();

    List<Table> getTableList();

    Criteria getCriteria();

    void setCriteria(Criteria criteria);

    void addSortColumns(List sortColumns);

    void removeSortColumn(SortColumn sortColumn);

    void setDistinct(boolean distinct);

    boolean isDistinct();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List columns);
}
