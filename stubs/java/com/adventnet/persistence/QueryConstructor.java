/* Stand-in for the vendor's persistence/query framework: builds queries from foreign keys. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import java.util.ArrayList;
import java.util.List;

/** Builds select queries over several tables, joined along the database's foreign keys. */
public class QueryConstructor {

    private QueryConstructor() {
    }

    /** The foreign key between two tables, in either direction, or null. */
    public static ForeignKeyDefinition getSuitableFK(String table1, String table2) throws DataAccessException {
        ForeignKeyDefinition fk = fk(table1, table2);
        return fk != null ? fk : fk(table2, table1);
    }

    private static ForeignKeyDefinition fk(String slave, String master) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(slave);
        if (td != null) {
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(master)) {
                    return fk;
                }
            }
        }
        return null;
    }

    /** Joins a table to the query along the foreign key (the other table of the key is already in it). */
    public static void addJoin(SelectQuery query, String tableName, ForeignKeyDefinition fk, boolean leftJoin)
            throws DataAccessException {
        if (fk == null) {
            throw new DataAccessException("No foreign key to join " + tableName + " by");
        }
        String other = fk.getSlaveTableName().equalsIgnoreCase(tableName) ? fk.getMasterTableName()
                : fk.getSlaveTableName();
        String base = alias(query, other);
        String[] baseCols;
        String[] refCols;
        if (fk.getSlaveTableName().equalsIgnoreCase(tableName)) {
            baseCols = fk.getFkRefColumns().toArray(new String[0]);
            refCols = fk.getFkColumns().toArray(new String[0]);
        } else {
            baseCols = fk.getFkColumns().toArray(new String[0]);
            refCols = fk.getFkRefColumns().toArray(new String[0]);
        }
        query.addJoin(new Join(base, tableName, baseCols, refCols, leftJoin ? Join.LEFT_JOIN : Join.INNER_JOIN));
    }

    private static String alias(SelectQuery query, String tableName) {
        for (Table t : query.getTableList()) {
            if (t.getTableName().equalsIgnoreCase(tableName)) {
                return t.getTableAlias();
            }
        }
        return tableName;
    }

    /** All columns of the tables, the first the base, each later one joined (inner) by a foreign key. */
    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, new boolean[tableNames.size()], criteria);
    }

    /** As above, each later table joined left where its flag is true. */
    public static SelectQuery get(List<String> tableNames, boolean[] leftJoins, Criteria criteria)
            throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        sq.addSelectColumn(Column.getColumn(tableNames.get(0), "*"));
        List<String> done = new ArrayList<String>();
        done.add(tableNames.get(0));
        for (int i = 1; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            ForeignKeyDefinition fk = null;
            for (int j = done.size() - 1; j >= 0 && fk == null; j--) {
                fk = getSuitableFK(tableName, done.get(j));
            }
            boolean left = leftJoins != null && i < leftJoins.length && leftJoins[i];
            addJoin(sq, tableName, fk, left);
            sq.addSelectColumn(Column.getColumn(tableName, "*"));
            done.add(tableName);
        }
        sq.setCriteria(criteria);
        return sq;
    }
}
