/* Stand-in for the vendor's persistence/query framework: a join between two tables. */
package com.adventnet.ds.query;

import java.io.Serializable;

/**
 * A join of a referenced table to a base table, on pairs of columns and/or a Criteria.
 * {@link #LEFT_JOIN} keeps base rows without a match; {@link #INNER_JOIN} does not.
 */
public class Join implements Serializable, Cloneable {

    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns,
            String[] referencedTableColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns,
                joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns,
            String[] referencedTableColumns, String baseTableAlias, String referencedTableAlias, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias),
                baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns,
            String[] referencedTableColumns, int joinType) {
        this(baseTable, referencedTable, baseTableColumns, referencedTableColumns, null, joinType);
    }

    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), null, null, criteria, joinType);
    }

    public Join(String baseTable, String baseTableAlias, String referencedTable, String referencedTableAlias,
            Criteria criteria, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias), null,
                null, criteria, joinType);
    }

    public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, null, null, criteria, joinType);
    }

    private Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            Criteria criteria, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTable.getTableName();
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public String getBaseTableColumn(int index) {
        return baseTableColumns[index];
    }

    public String getReferencedTableColumn(int index) {
        return referencedTableColumns[index];
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    void render(SQLBuilder b) {
        b.append(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        referencedTable.render(b);
        b.append(" ON ");
        boolean first = true;
        if (baseTableColumns != null) {
            for (int i = 0; i < baseTableColumns.length; i++) {
                if (!first) {
                    b.append(" AND ");
                }
                first = false;
                b.name(baseTable.getTableAlias()).append(".").name(baseTableColumns[i]).append(" = ")
                        .name(referencedTable.getTableAlias()).append(".").name(referencedTableColumns[i]);
            }
        }
        if (criteria != null) {
            if (!first) {
                b.append(" AND ");
            }
            first = false;
            criteria.render(b);
        }
        if (first) {
            b.append("1=1");
        }
    }

    @Override
    public Object clone() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Join)) {
            return false;
        }
        Join j = (Join) o;
        return baseTable.equals(j.baseTable) && referencedTable.equals(j.referencedTable);
    }

    @Override
    public int hashCode() {
        return referencedTable.hashCode();
    }

    @Override
    public String toString() {
        SQLBuilder b = new SQLBuilder(true);
        render(b);
        return b.getSQL();
    }
}
