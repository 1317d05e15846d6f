/* Stand-in for the vendor's persistence/query framework: reads and writes DataObjects on H2. */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs SelectQueries into DataObjects (the rows of each table of a joined result are split into
 * rows of that table, one per key), writes the pending inserts, updates and deletes of a
 * DataObject in one transaction (filling generated keys into the rows that refer to them), and
 * runs UPDATE and DELETE statements. A transaction begun on the thread is joined by all of these.
 */
public class DataAccess {

    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());
    /** The topic on which each write is published as an OperationInfo. */
    public static final String TOPIC = "PersistenceTopic";

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    // ---------------------------------------------------------------- transactions

    /** Begins a transaction on this thread: later reads and writes use one connection until commit or rollback. */
    public static void beginTransaction() throws DataAccessException {
        try {
            RelationalAPI.getInstance().beginTransaction();
        } catch (SQLException e) {
            throw new DataAccessException("Cannot begin transaction", e);
        }
    }

    public static void commitTransaction() throws DataAccessException {
        endTransaction(true);
    }

    public static void rollbackTransaction() throws DataAccessException {
        endTransaction(false);
    }

    public static boolean isTransactionActive() {
        return RelationalAPI.getInstance().getTransactionConnection() != null;
    }

    private static void endTransaction(boolean commit) throws DataAccessException {
        try {
            RelationalAPI.getInstance().endTransaction(commit);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot end transaction", e);
        } finally {
            // what other threads cached from these tables while the transaction ran holds the rows from before it
            for (String t : WRITTEN_IN_TRANSACTION.get()) {
                com.adventnet.persistence.cache.CacheManager.getCacheRepository().removeCachedDataForTable(t);
            }
            WRITTEN_IN_TRANSACTION.remove();
        }
    }

    /** The tables the thread's transaction has written. */
    private static final ThreadLocal<java.util.Set<String>> WRITTEN_IN_TRANSACTION = ThreadLocal.withInitial(java.util.HashSet::new);

    /** Work done on a connection. */
    private interface Work<T> {
        T run(Connection c) throws SQLException, DataAccessException;
    }

    private static <T> T inConnection(Work<T> work) throws DataAccessException {
        Connection tx = RelationalAPI.getInstance().getTransactionConnection();
        try {
            if (tx != null) {
                return work.run(tx);
            }
            try (Connection c = RelationalAPI.getInstance().getConnection()) {
                c.setAutoCommit(false);
                try {
                    T r = work.run(c);
                    c.commit();
                    return r;
                } catch (SQLException | DataAccessException | RuntimeException e) {
                    c.rollback();
                    throw e;
                } finally {
                    c.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- reading

    /** The rows of the table that meet the criteria; a criterion on another table joins that table along their foreign key. */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        sq.addSelectColumn(Column.getColumn(tableName, "*"));
        List<String> joined = new ArrayList<String>();
        joined.add(tableName.toUpperCase(Locale.ROOT));
        addForeignKeyJoins(sq, tableName, criteria, joined);
        sq.setCriteria(criteria);
        return get(sq);
    }

    /** Joins each other table that a criterion names to the table, along the foreign key between them. */
    private static void addForeignKeyJoins(SelectQuery sq, String tableName, Criteria c, List<String> joined) throws DataAccessException {
        if (c == null) {
            return;
        }
        String other = c.getColumn() == null ? null : c.getColumn().getTableAlias();
        if (other != null && !joined.contains(other.toUpperCase(Locale.ROOT))) {
            for (String[] slaveAndMaster : new String[][] { { tableName, other }, { other, tableName } }) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(slaveAndMaster[0]);
                for (ForeignKeyDefinition fk : td == null ? new ArrayList<ForeignKeyDefinition>() : td.getForeignKeyList()) {
                    if (fk.getMasterTableName().equalsIgnoreCase(slaveAndMaster[1]) && !joined.contains(other.toUpperCase(Locale.ROOT))) {
                        String[] slave = fk.getFkColumns().toArray(new String[0]);
                        String[] master = fk.getFkRefColumns().toArray(new String[0]);
                        boolean fromSlave = slaveAndMaster[0] == tableName;
                        sq.addJoin(new Join(tableName, other, fromSlave ? slave : master, fromSlave ? master : slave, Join.INNER_JOIN));
                        joined.add(other.toUpperCase(Locale.ROOT));
                    }
                }
            }
        }
        addForeignKeyJoins(sq, tableName, c.getLeftCriteria(), joined);
        addForeignKeyJoins(sq, tableName, c.getRightCriteria(), joined);
    }

    /** Runs the query; each table's columns of each result row become a row of that table (or alias). */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        final SelectQuery q = (SelectQuery) query.clone();
        Map<String, Table> byAlias = new LinkedHashMap<String, Table>();
        for (Table t : q.getTableList()) {
            byAlias.put(t.getTableAlias().toUpperCase(Locale.ROOT), t);
        }
        List<Column> selected = new ArrayList<Column>();
        List<Column> asked = new ArrayList<Column>(q.getSelectColumns());
        if (asked.isEmpty()) {
            asked.add(Column.getColumn(null, "*"));
        }
        for (Column c : asked) {
            if (c.isPlain() && "*".equals(c.getColumnName())) {
                for (Table t : byAlias.values()) {
                    if (c.getTableAlias() == null || c.getTableAlias().equalsIgnoreCase(t.getTableAlias())) {
                        TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                        if (td == null) {
                            throw new DataAccessException("No table " + t.getTableName() + " in the database");
                        }
                        for (String name : td.getColumnNames()) {
                            selected.add(Column.getColumn(t.getTableAlias(), name));
                        }
                    }
                }
            } else if ("DISTINCT".equals(c.getFunctionName())) {
                q.setDistinct(true);
                selected.add(Column.getColumn(c.getTableAlias(), c.getColumnName()));
            } else {
                selected.add(c);
            }
        }
        // each table's key columns are read with it, so that its rows can be told apart and written
        if (q.getGroupByClause() == null) {
            for (Table t : byAlias.values()) {
                if (!hasColumnOf(selected, t.getTableAlias())) {
                    continue;
                }
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(t.getTableName());
                if (td == null) {
                    continue;
                }
                for (String pk : td.getPrimaryKey().getColumnList()) {
                    if (!contains(selected, t.getTableAlias(), pk)) {
                        selected.add(Column.getColumn(t.getTableAlias(), pk));
                    }
                }
            }
        }
        for (Column c : new ArrayList<Column>(q.getSelectColumns())) {
            q.removeSelectColumn(c);
        }
        for (Column c : selected) {
            q.addSelectColumn(c.isPlain() ? Column.getColumn(c.getTableAlias(), c.getColumnName()) : c);
        }
        final SQLBuilder b = new SQLBuilder();
        q.render(b);
        final List<Column> columns = selected;
        final Map<String, Table> tables = byAlias;
        return inConnection(new Work<DataObject>() {
            @Override
            public DataObject run(Connection c) throws SQLException, DataAccessException {
                try (PreparedStatement ps = RelationalAPI.prepare(c, b.getSQL(), b.getParams());
                        ResultSet rs = ps.executeQuery()) {
                    return split(rs, columns, tables);
                }
            }
        });
    }

    private static boolean hasColumnOf(List<Column> columns, String alias) {
        for (Column c : columns) {
            if (c.isPlain() && alias.equalsIgnoreCase(c.getTableAlias())) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(List<Column> columns, String alias, String name) {
        for (Column c : columns) {
            if (c.isPlain() && alias.equalsIgnoreCase(c.getTableAlias()) && name.equalsIgnoreCase(c.getColumnName())) {
                return true;
            }
        }
        return false;
    }

    private static DataObject split(ResultSet rs, List<Column> columns, Map<String, Table> tables)
            throws SQLException, DataAccessException {
        WritableDataObject d = new WritableDataObject();
        Map<String, Map<String, Row>> seen = new LinkedHashMap<String, Map<String, Row>>();
        while (rs.next()) {
            Map<String, Row> rowOf = new LinkedHashMap<String, Row>();
            for (int i = 0; i < columns.size(); i++) {
                Column col = columns.get(i);
                // the maximum or minimum of a column is a value of that column (under its alias), and
                // a count is read as the column's (an int)
                boolean extreme = "MAX".equals(col.getFunctionName()) || "MIN".equals(col.getFunctionName());
                boolean count = "COUNT".equals(col.getFunctionName());
                if (!(col.isPlain() || extreme || count) || col.getTableAlias() == null) {
                    continue;
                }
                String alias = col.getTableAlias().toUpperCase(Locale.ROOT);
                Table t = tables.get(alias);
                Row r = rowOf.get(alias);
                if (r == null) {
                    r = new Row(t != null ? t.getTableName() : col.getTableAlias());
                    r.clearValues();
                    rowOf.put(alias, r);
                }
                if (count) {
                    r.loadComputed(col.getColumnName(), rs.getInt(i + 1));
                    continue;
                }
                r.load(extreme && col.getColumnAlias() != null ? col.getColumnAlias() : col.getColumnName(), rs.getObject(i + 1));
            }
            for (Map.Entry<String, Row> e : rowOf.entrySet()) {
                Row r = e.getValue();
                List<String> keyCols = new ArrayList<String>();
                for (String k : r.getPKColumns()) {
                    if (r.hasValue(k)) {
                        keyCols.add(k);
                    }
                }
                if (keyCols.isEmpty()) {
                    keyCols.addAll(r.getValues().keySet());
                }
                StringBuilder key = new StringBuilder();
                boolean allNull = true;
                for (String k : keyCols) {
                    Object v = r.get(k);
                    allNull &= v == null;
                    key.append(v).append('\u0001');
                }
                if (allNull) {
                    continue; // no row of this table (outer join)
                }
                Map<String, Row> s = seen.get(e.getKey());
                if (s == null) {
                    s = new HashMap<String, Row>();
                    seen.put(e.getKey(), s);
                }
                if (s.containsKey(key.toString())) {
                    continue;
                }
                s.put(key.toString(), r);
                Table t = tables.get(e.getKey());
                d.addLoadedRow(t != null ? t.getTableAlias() : e.getKey(), r);
            }
        }
        return d;
    }

    // ---------------------------------------------------------------- writing DataObjects

    /** Writes the DataObject's pending inserts, updates and deletes. */
    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return update(dataObject);
    }

    /** Writes the DataObject's pending deletes (children first), inserts (parents first) and updates. */
    public static DataObject update(DataObject dataObject) throws DataAccessException {
        final WritableDataObject d = (WritableDataObject) dataObject;
        final List<ActionInfo> ops = d.getOperations();
        if (ops.isEmpty()) {
            return d;
        }
        final List<UniqueValueHolder> unset = new ArrayList<UniqueValueHolder>();
        for (ActionInfo ai : ops) {
            for (Object v : ai.getValue().getValues().values()) {
                if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() == null) {
                    unset.add((UniqueValueHolder) v);
                }
            }
        }
        try {
            write(ops);
        } catch (DataAccessException | RuntimeException e) {
            for (UniqueValueHolder u : unset) {
                u.setValue(null); // the rows were not added
            }
            throw e;
        }
        List<WritableDataObject> written = new ArrayList<WritableDataObject>();
        for (int op = ActionInfo.INSERT; op <= ActionInfo.DELETE; op++) {
            written.add(d.copyOfOperations(op));
        }
        d.clearOperations();
        for (int op = ActionInfo.INSERT; op <= ActionInfo.DELETE; op++) {
            WritableDataObject w = written.get(op - 1);
            if (!w.isEmpty()) {
                published(op, w, w.getTableNames());
            }
        }
        return d;
    }

    /**
     * Tells the subscribers of the persistence topic about a write, after dropping the cached
     * values read from the tables written.
     */
    private static void published(int operation, DataObject dataObject, List<String> tables) {
        for (String t : tables) {
            com.adventnet.persistence.cache.CacheManager.getCacheRepository().removeCachedDataForTable(t);
            if (isTransactionActive()) {
                WRITTEN_IN_TRANSACTION.get().add(t);
            }
        }
        com.adventnet.mfw.message.Messenger.publish(TOPIC,
                new OperationInfo(operation, dataObject, new ArrayList<String>(tables)));
    }

    private static void write(final List<ActionInfo> ops) throws DataAccessException {
        inConnection(new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException, DataAccessException {
                List<ActionInfo> deletes = new ArrayList<ActionInfo>();
                List<ActionInfo> inserts = new ArrayList<ActionInfo>();
                List<ActionInfo> updates = new ArrayList<ActionInfo>();
                for (ActionInfo ai : ops) {
                    (ai.getOperation() == ActionInfo.DELETE ? deletes
                            : ai.getOperation() == ActionInfo.INSERT ? inserts : updates).add(ai);
                }
                List<String> order = tableOrder(ops);
                for (int i = order.size() - 1; i >= 0; i--) {
                    for (ActionInfo ai : deletes) {
                        if (ai.getValue().getTableName().equalsIgnoreCase(order.get(i))) {
                            delete(c, ai.getValue());
                        }
                    }
                }
                List<Row> pending = new ArrayList<Row>();
                for (String t : order) {
                    for (ActionInfo ai : inserts) {
                        if (ai.getValue().getTableName().equalsIgnoreCase(t)) {
                            pending.add(ai.getValue());
                        }
                    }
                }
                // a row goes in once the rows whose generated keys it holds are in
                while (!pending.isEmpty()) {
                    Row next = null;
                    for (Row r : pending) {
                        if (ready(r)) {
                            next = r;
                            break;
                        }
                    }
                    if (next == null) {
                        next = pending.get(0);
                    }
                    pending.remove(next);
                    insert(c, next);
                }
                for (ActionInfo ai : updates) {
                    update(c, ai.getValue());
                }
                return null;
            }
        });
    }

    /** The tables of the operations, each after the tables it refers to. */
    private static List<String> tableOrder(List<ActionInfo> ops) throws DataAccessException {
        List<String> names = new ArrayList<String>();
        for (ActionInfo ai : ops) {
            String tableName = ai.getValue().getTableName();
            boolean known = false;
            for (String n : names) {
                known |= n.equalsIgnoreCase(tableName);
            }
            if (!known) {
                names.add(tableName);
            }
        }
        List<String> out = new ArrayList<String>();
        while (!names.isEmpty()) {
            String pick = null;
            for (String n : names) {
                boolean ready = true;
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(n);
                if (td != null) {
                    for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                        for (String other : names) {
                            if (other != n && other.equalsIgnoreCase(fk.getMasterTableName()) && !other.equalsIgnoreCase(n)) {
                                ready = false;
                            }
                        }
                    }
                }
                if (ready) {
                    pick = n;
                    break;
                }
            }
            if (pick == null) {
                pick = names.get(0); // a cycle: keep the order the rows were given in
            }
            names.remove(pick);
            out.add(pick);
        }
        return out;
    }

    /** True if every key placeholder the row holds, other than its own generated key, has its value. */
    private static boolean ready(Row r) {
        TableDefinition td = r.definition();
        for (Map.Entry<String, Object> e : r.getValues().entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() == null) {
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(e.getKey());
                UniqueValueHolder u = (UniqueValueHolder) e.getValue();
                boolean own = cd != null && cd.isGenerated() && u.getTableName().equalsIgnoreCase(r.getTableName());
                if (!own) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object value(Row r, String column) throws DataAccessException {
        Object v = r.getRaw(column);
        if (v instanceof UniqueValueHolder) {
            v = ((UniqueValueHolder) v).getValue();
            if (v == null) {
                throw new DataAccessException("No value yet for " + r.getTableName() + "." + column
                        + ": the row it refers to is not added first");
            }
        }
        return v;
    }

    private static void insert(Connection c, Row r) throws SQLException, DataAccessException {
        TableDefinition td = r.definition();
        if (td == null) {
            throw new DataAccessException("No table " + r.getTableName() + " in the database");
        }
        for (String name : r.getValues().keySet()) {
            if (td.getColumnDefinitionByName(name) == null) {
                LOGGER.log(Level.WARNING, "Table {0} has no column {1}: its value is not written",
                        new Object[] {r.getTableName(), name});
            }
        }
        List<String> cols = new ArrayList<String>();
        List<Object> vals = new ArrayList<Object>();
        List<UniqueValueHolder> generated = new ArrayList<UniqueValueHolder>();
        List<String> genCols = new ArrayList<String>();
        for (ColumnDefinition cd : td.getColumnList()) {
            String name = cd.getColumnName();
            if (!r.hasValue(name)) {
                continue;
            }
            Object raw = r.getRaw(name);
            if (raw instanceof UniqueValueHolder && ((UniqueValueHolder) raw).getValue() == null && cd.isGenerated()) {
                generated.add((UniqueValueHolder) raw);
                genCols.add(name);
                continue;
            }
            if (raw == null && cd.getDefaultValue() != null) {
                continue;
            }
            cols.add(name);
            vals.add(value(r, name));
        }
        SQLBuilder b = new SQLBuilder();
        b.append("INSERT INTO ").name(r.getTableName());
        if (cols.isEmpty()) {
            b.append(" DEFAULT VALUES");
        } else {
            b.append(" (");
            for (int i = 0; i < cols.size(); i++) {
                b.append(i > 0 ? ", " : "").name(cols.get(i));
            }
            b.append(") VALUES (");
            for (int i = 0; i < vals.size(); i++) {
                b.append(i > 0 ? ", " : "").value(vals.get(i));
            }
            b.append(")");
        }
        String[] keys = new String[genCols.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = genCols.get(i).toUpperCase(Locale.ROOT);
        }
        LOGGER.log(Level.FINEST, "SQL: {0} {1}", new Object[] {b.getSQL(), b.getParams()});
        try (PreparedStatement ps = keys.length > 0 ? c.prepareStatement(b.getSQL(), keys)
                : c.prepareStatement(b.getSQL())) {
            for (int i = 0; i < b.getParams().size(); i++) {
                ps.setObject(i + 1, b.getParams().get(i));
            }
            ps.executeUpdate();
            if (keys.length > 0) {
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        for (int i = 0; i < keys.length; i++) {
                            generated.get(i).setValue(Row.typed(rs.getObject(i + 1)));
                        }
                    }
                }
            }
        }
    }

    /** WHERE by the row's key as read (or, without a key, by all its values as read). */
    private static void whereKey(SQLBuilder b, Row r) throws DataAccessException {
        List<String> keyCols = r.getPKColumns();
        if (keyCols.isEmpty()) {
            keyCols = new ArrayList<String>(r.getValues().keySet());
        }
        b.append(" WHERE ");
        for (int i = 0; i < keyCols.size(); i++) {
            String k = keyCols.get(i);
            Object v = r.getOriginalValue(k);
            if (v == null) {
                v = r.get(k);
            }
            if (v instanceof UniqueValueHolder) {
                v = ((UniqueValueHolder) v).getValue();
            }
            b.append(i > 0 ? " AND " : "").name(k);
            if (v == null) {
                b.append(" IS NULL");
            } else {
                b.append(" = ").value(v);
            }
        }
    }

    private static void update(Connection c, Row r) throws SQLException, DataAccessException {
        List<String> pk = r.getPKColumns();
        SQLBuilder b = new SQLBuilder();
        b.append("UPDATE ").name(r.getTableName()).append(" SET ");
        int n = 0;
        for (String col : r.getChangedColumns()) {
            if (pk.contains(col) && r.getOriginalValue(col) == null) {
                continue; // the key given to find the row
            }
            b.append(n++ > 0 ? ", " : "").name(col).append(" = ").value(value(r, col));
        }
        if (n == 0) {
            return;
        }
        whereKey(b, r);
        try (PreparedStatement ps = RelationalAPI.prepare(c, b.getSQL(), b.getParams())) {
            ps.executeUpdate();
        }
    }

    private static void delete(Connection c, Row r) throws SQLException, DataAccessException {
        SQLBuilder b = new SQLBuilder();
        b.append("DELETE FROM ").name(r.getTableName());
        whereKey(b, r);
        try (PreparedStatement ps = RelationalAPI.prepare(c, b.getSQL(), b.getParams())) {
            ps.executeUpdate();
        }
    }

    // ---------------------------------------------------------------- statements

    /** Runs an UPDATE; returns the number of rows changed. */
    public static int update(UpdateQuery query) throws DataAccessException {
        final SQLBuilder b = new SQLBuilder();
        query.render(b);
        int n = execute(b);
        published(ActionInfo.UPDATE, new WritableDataObject(), java.util.Collections.singletonList(query.getTableName()));
        return n;
    }

    /** Deletes the rows of the criteria's table that meet it; returns the number deleted. */
    public static int delete(Criteria criteria) throws DataAccessException {
        Criteria leaf = criteria;
        while (leaf.getColumn() == null) {
            leaf = leaf.getLeftCriteria();
        }
        DeleteQuery dq = new DeleteQueryImpl(leaf.getColumn().getTableAlias());
        dq.setCriteria(criteria);
        return delete(dq);
    }

    /** Runs a DELETE; returns the number of rows deleted. */
    public static int delete(DeleteQuery query) throws DataAccessException {
        final SQLBuilder b = new SQLBuilder();
        query.render(b);
        int n = execute(b);
        published(ActionInfo.DELETE, new WritableDataObject(), java.util.Collections.singletonList(query.getTableName()));
        return n;
    }

    /** Deletes one row, by its key. */
    public static void delete(final Row row) throws DataAccessException {
        inConnection(new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException, DataAccessException {
                delete(c, row);
                return null;
            }
        });
        WritableDataObject d = new WritableDataObject();
        d.addLoadedRow(row.getTableName(), row);
        published(ActionInfo.DELETE, d, java.util.Collections.singletonList(row.getTableName()));
    }

    private static int execute(final SQLBuilder b) throws DataAccessException {
        return inConnection(new Work<Integer>() {
            @Override
            public Integer run(Connection c) throws SQLException {
                try (PreparedStatement ps = RelationalAPI.prepare(c, b.getSQL(), b.getParams())) {
                    return ps.executeUpdate();
                }
            }
        });
    }

    /** Adds the columns of the query to its table. */
    public static void alterTable(final AlterTableQueryImpl query) throws DataAccessException {
        inConnection(new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException {
                try (Statement st = c.createStatement()) {
                    for (ColumnDefinition cd : query.getAddedColumns()) {
                        st.executeUpdate("ALTER TABLE " + SQLBuilder.quote(query.getTableName()) + " ADD COLUMN "
                                + SQLBuilder.quote(cd.getColumnName()) + " " + sqlType(cd));
                    }
                }
                return null;
            }
        });
        MetaDataUtil.clearCache();
    }

    /** Drops a table. */
    public static void dropTable(final String tableName) throws DataAccessException {
        inConnection(new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException {
                try (Statement st = c.createStatement()) {
                    st.executeUpdate("DROP TABLE IF EXISTS " + SQLBuilder.quote(tableName) + " CASCADE");
                }
                return null;
            }
        });
        MetaDataUtil.clearCache();
    }

    private static String sqlType(ColumnDefinition cd) throws SQLException {
        String dataType = cd.getDataType() == null ? "CHAR" : cd.getDataType().toUpperCase(Locale.ROOT);
        switch (dataType) {
            case "CHAR":
            case "NCHAR":
            case "VARCHAR":
            case "SCHAR":
                return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "VARCHAR";
            case "BIGINT":
            case "INTEGER":
            case "BOOLEAN":
            case "DOUBLE":
            case "FLOAT":
            case "DATE":
            case "TIMESTAMP":
            case "DECIMAL":
                return dataType;
            case "TINYINT":
                return "INTEGER";
            case "BLOB":
                return "BLOB";
            case "CLOB":
            case "TEXT":
                return "CLOB";
            default:
                throw new SQLException("Unknown data type " + dataType);
        }
    }
}
