/*
 * Gives the service desk one singleton wrapper over DataAccess for reads, writes, update queries
 * and table changes. The constructor is protected, so a subclass can take its place. get(List,
 * Criteria) builds a chain of left joins from table metadata. fillGeneratedValues hands out keys
 * ahead of insertion and records each one in lastFilledValues, which is shared by all threads and
 * calls.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service desk's one door to the persistence layer: reads, adds, updates and deletes
 * DataObjects and runs update queries through {@link DataAccess}.
 */
public class DataAccessUtil {

    private static Logger logger = Logger.getLogger(DataAccessUtil.class.getName());

    /**
     * Keyed by quoted "TABLE"."COLUMN", it holds the last key handed out, so two fills within one
     * process do not give out the same value. It is only read or written under its own lock.
     */
    private static final Map<String, Long> lastFilledValues = new HashMap<>();

    private static DataAccessUtil dataAccessUtil = null;

    protected DataAccessUtil() {
    }

    public static synchronized DataAccessUtil getInstance() {
        if (dataAccessUtil == null) {
            dataAccessUtil = new DataAccessUtil();
        }
        return dataAccessUtil;
    }

    public DataObject constructDataObject() throws Exception {
        return DataAccess.constructDataObject();
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    /**
     * The rows of the tables that meet the criteria, in one DataObject: each table after the first
     * is joined (left) to the one before it along their foreign key or, where none is declared, on
     * the primary key of one of them that the other holds too.
     */
    public DataObject get(List tableNames, Criteria criteria) throws Exception {
        // The list must not be empty. The first table is the root of the query.
        SelectQuery query = new SelectQueryImpl(Table.getTable((String) tableNames.get(0)));
        query.addSelectColumn(Column.getColumn((String) tableNames.get(0), "*"));
        // Each table is joined to the one just before it, not to the root. For [A, B, C], B joins
        // A and C joins B.
        for (int i = 1; i < tableNames.size(); i++) {
            String previous = (String) tableNames.get(i - 1);
            String table = (String) tableNames.get(i);
            ForeignKeyDefinition fk = QueryConstructor.getSuitableFK(table, previous);
            if (fk != null) {
                QueryConstructor.addJoin(query, table, fk, true);
            } else {
                String[] key = getSharedKey(previous, table);
                // The shared key names the same columns on both sides, so the column names must
                // match in the two tables.
                query.addJoin(new Join(previous, table, key, key, Join.LEFT_JOIN));
            }
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        // The criteria is applied once to the whole joined result, so it may test columns of any
        // listed table.
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** The primary key of the one table whose columns the other table holds too. */
    private String[] getSharedKey(String table1, String table2) throws Exception {
        TableDefinition td1 = MetaDataUtil.getTableDefinitionByName(table1);
        TableDefinition td2 = MetaDataUtil.getTableDefinitionByName(table2);
        // First it checks whether table2 holds all of table1's primary-key columns, and only then
        // the reverse. If both hold, table1's key is used. If neither holds, DataAccessException
        // is thrown.
        if (td2.getColumnNames().containsAll(td1.getPrimaryKey().getColumnList())) {
            return td1.getPrimaryKey().getColumnList().toArray(new String[0]);
        }
        if (td1.getColumnNames().containsAll(td2.getPrimaryKey().getColumnList())) {
            return td2.getPrimaryKey().getColumnList().toArray(new String[0]);
        }
        throw new DataAccessException("No key to join " + table1 + " and " + table2 + " by");
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public void update(UpdateQuery query) throws Exception {
        // The number of changed rows is only logged, at FINE, and is not returned.
        int count = DataAccess.update(query);
        logger.log(Level.FINE, "{0} rows updated", count);
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }

    public void alterTable(AlterTableQueryImpl query) throws Exception {
        DataAccess.alterTable(query);
    }

    public void dropTable(String tableName) throws Exception {
        DataAccess.dropTable(tableName);
    }

    /**
     * Gives each new row of the DataObject the key the database would generate for it, without
     * adding the rows: the next free value of the column, which the column's identity then skips.
     */
    public DataObject fillGeneratedValues(DataObject dataObject) throws Exception {
        // The connection and statement are closed even when a fill fails. Values already set
        // before the failure stay set in the DataObject.
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             Statement statement = connection.createStatement()) {
            for (String tableName : dataObject.getTableNames()) {
                Iterator rows = dataObject.getRows(tableName);
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    for (String column : (List<String>) row.getColumns()) {
                        Object raw = row.getRaw(column);
                        // Only placeholders still without a value are filled, so a second call
                        // leaves earlier keys alone.
                        if (raw instanceof UniqueValueHolder && ((UniqueValueHolder) raw).getValue() == null) {
                            UniqueValueHolder holder = (UniqueValueHolder) raw;
                            String table = "\"" + holder.getTableName().toUpperCase() + "\"";
                            String col = "\"" + holder.getColumnName().toUpperCase() + "\"";
                            long next;
                            // The lock covers the whole read, compare, record and restart, so
                            // threads of this process take turns.
                            synchronized (lastFilledValues) {
                                try (ResultSet rs = statement.executeQuery("SELECT COALESCE(MAX(" + col + "), 0) + 1 FROM " + table)) {
                                    rs.next();
                                    next = rs.getLong(1);
                                }
                                Long last = lastFilledValues.get(table + "." + col);
                                if (last != null && last >= next) {
                                    // For example, MAX 41 gives 42. If 45 was handed out before,
                                    // next becomes 46 and the column restarts at 47.
                                    next = last + 1;
                                }
                                lastFilledValues.put(table + "." + col, next);
                                // The restart is one past the value given out, so later inserts
                                // that rely on the identity begin after it.
                                statement.execute("ALTER TABLE " + table + " ALTER COLUMN " + col + " RESTART WITH " + (next + 1));
                            }
                            holder.setValue(next);
                        }
                    }
                    // This runs after every holder of the row has its value.
                    row.resolvePlaceholders();
                }
            }
        }
        return dataObject;
    }
}
