/*
 * Builds select queries for list views from table metadata and finds the column that links two
 * tables. Both query builders start at a base table and left-join every further table on one key
 * column that must have the same name in both tables, so base rows remain even without a matching
 * extension row. The metadata lookups read TableDefinition through MetaDataUtil.
 * getPrimaryKeyColumn serves both the list-based builder and the fallback of
 * getReferringColumnName.
 */
package com.calvodex.sdpod.v3api;

import java.util.List;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Query building from table metadata: the tables of a list view joined on their keys.
 */
public class SDPMetaDataUtil
{
    private SDPMetaDataUtil()
    {
    }

    /**
     * A query on the first table, left-joined to each further table on the first table's
     * primary key column (which each further table holds under the same name).
     */
    public static SelectQuery getSelectQueryWithoutSelectColumns(List tables) throws Exception
    {
        // The first entry is the base table; an empty list throws here.
        String base = (String) tables.get(0);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(base));
        // Only the first primary key column is used, so a table with a composite key joins on its
        // first column alone.
        String key = getPrimaryKeyColumn(base);
        for (int i = 1; i < tables.size(); i++) {
            String t = (String) tables.get(i);
            sq.addJoin(new Join(base, t, new String[] { key }, new String[] { key }, Join.LEFT_JOIN));
        }
        return sq;
    }

    /** The list query of an entity: its table with the extension tables of its fields. */
    public static SelectQuery getSelectQueryWithoutSelectColumns(Entity entity, String personalityName) throws Exception
    {
        // Every table of the entity except its own is joined on the column of the entity's
        // identifier field.
        List<String> tables = entity.getAllTables();
        SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        String key = entity.getIdentifierField().getColumnName();
        for (String t : tables) {
            if (!t.equals(entity.getTableName())) {
                sq.addJoin(new Join(entity.getTableName(), t, new String[] { key }, new String[] { key }, Join.LEFT_JOIN));
            }
        }
        return sq;
    }

    /** The query with its select columns removed. */
    public static SelectQuery removeSelectColumns(SelectQuery query)
    {
        // Only a SelectQueryImpl exposes its columns here; any other query is returned unchanged.
        List cols = query instanceof SelectQueryImpl ? ((SelectQueryImpl) query).getSelectColumns() : null;
        if (cols != null) {
            // Walks a copy of the column list, so removing columns cannot change the list being
            // iterated.
            for (Object c : new java.util.ArrayList<Object>(cols)) {
                query.removeSelectColumn((Column) c);
            }
        }
        return query;
    }

    /** The column of the table that refers to the referred table, named first (its foreign key), from the database metadata. */
    public static String getReferringColumnName(String referredTable, String table) throws Exception
    {
        // Returns null when the referring table has no metadata.
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null) {
            return null;
        }
        // The first foreign key whose master is the referred table, compared ignoring case,
        // decides the result, and only its first column is returned.
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            if (referredTable.equalsIgnoreCase(fk.getMasterTableName()) && !fk.getFkColumns().isEmpty()) {
                return fk.getFkColumns().get(0);
            }
        }
        // Without such a key, the referred table's first primary key column is used if the
        // referring table has a column of that name; otherwise the result is null.
        String key = getPrimaryKeyColumn(referredTable);
        return key != null && td.getColumnDefinitionByName(key) != null ? key : null;
    }

    /**
     * Returns null when the table, its primary key or the key's columns are missing.
     */
    private static String getPrimaryKeyColumn(String table) throws Exception
    {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
        if (td == null || td.getPrimaryKey() == null || td.getPrimaryKey().getColumnList().isEmpty()) {
            return null;
        }
        return td.getPrimaryKey().getColumnList().get(0);
    }
}
