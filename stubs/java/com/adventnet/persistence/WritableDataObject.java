/* Stand-in for the vendor's persistence/query framework: rows of several tables held together. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The DataObject the data layer hands out: rows per table (or alias) in the order they came,
 * and the pending inserts, updates and deletes in the order they were made.
 */
public class WritableDataObject implements DataObject {

    private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<String, List<Row>>();
    private Map<String, String> tableNames = new HashMap<String, String>();
    private List<ActionInfo> operations = new ArrayList<ActionInfo>();
    private boolean immutable;

    public WritableDataObject() {
    }

    private static String key(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    /** The rows of a table or alias; rows held under an alias count for their table too. */
    private List<Row> rows(String tableName) {
        List<Row> l = tables.get(key(tableName));
        if (l != null) {
            return l;
        }
        List<Row> found = new ArrayList<Row>();
        for (List<Row> rs : tables.values()) {
            for (Row r : rs) {
                if (r.getTableName().equalsIgnoreCase(tableName)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private List<Row> list(String tableName) {
        String k = key(tableName);
        List<Row> l = tables.get(k);
        if (l == null) {
            l = new ArrayList<Row>();
            tables.put(k, l);
            tableNames.put(k, tableName);
        }
        return l;
    }

    /** Adds a row read from the database under a table or alias, without a pending write. */
    public void addLoadedRow(String tableAlias, Row row) {
        list(tableAlias).add(row);
    }

    // ---------------------------------------------------------------- reading

    @Override
    public boolean containsTable(String tableName) {
        return !rows(tableName).isEmpty();
    }

    @Override
    public boolean isEmpty() {
        for (List<Row> l : tables.values()) {
            if (!l.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int size(String tableName) {
        int n = rows(tableName).size();
        return n == 0 ? -1 : n;
    }

    @Override
    public List<String> getTableNames() {
        List<String> l = new ArrayList<String>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            if (!e.getValue().isEmpty()) {
                l.add(tableNames.get(e.getKey()));
            }
        }
        return l;
    }

    @Override
    public Iterator getRows(String tableName) {
        return new ArrayList<Row>(rows(tableName)).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Criteria criteria, Join join) {
        return matching(tableName, criteria).iterator();
    }

    @Override
    public Iterator getRows(String tableName, Row condition) {
        return matching(tableName, condition).iterator();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName) {
        return new ArrayList<Row>(rows(tableName)).stream();
    }

    @Override
    public Stream<Row> getRowsAsStream(String tableName, Criteria criteria) {
        return matching(tableName, criteria).stream();
    }

    @Override
    public Row getRow(String tableName) {
        List<Row> l = rows(tableName);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria) {
        List<Row> l = matching(tableName, criteria);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getRow(String tableName, Criteria criteria, Join join) {
        return getRow(tableName, criteria);
    }

    @Override
    public Row getRow(String tableName, Row condition) {
        List<Row> l = matching(tableName, condition);
        return l.isEmpty() ? null : l.get(0);
    }

    @Override
    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    @Override
    public Object getFirstValue(String tableName, String columnName) {
        Row r = getRow(tableName);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row r = getRow(tableName, criteria);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row condition) {
        Row r = getRow(tableName, condition);
        return r == null ? null : r.get(columnName);
    }

    @Override
    public Object getValue(String tableName, String columnName, Row row, Join join) {
        for (Row r : rows(tableName)) {
            if (joined(row, r, join)) {
                return r.get(columnName);
            }
        }
        return null;
    }

    /** True if the two rows meet the join's column pairs (either may be the base side). */
    private static boolean joined(Row a, Row b, Join join) {
        String[] base = join.getBaseTableColumns();
        String[] ref = join.getReferencedTableColumns();
        if (base == null) {
            return related(a, b);
        }
        boolean forward = true;
        boolean backward = true;
        for (int i = 0; i < base.length; i++) {
            forward &= sameValue(a.getRaw(base[i]), b.getRaw(ref[i]));
            backward &= sameValue(a.getRaw(ref[i]), b.getRaw(base[i]));
        }
        return forward || backward;
    }

    @Override
    public Iterator get(String tableName, String columnName) {
        List<Object> l = new ArrayList<Object>();
        for (Row r : rows(tableName)) {
            l.add(r.get(columnName));
        }
        return l.iterator();
    }

    @Override
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        for (Row r : matching(tableName, criteria)) {
            d.addLoadedRow(tableName, r);
        }
        return d;
    }

    @Override
    public DataObject getDataObject(List tableNames, Row row) throws DataAccessException {
        WritableDataObject d = new WritableDataObject();
        // the row held here with the given row's key (a row given by its key alone), with its values
        row = sameRow(row) != null ? sameRow(row) : row;
        List<Row> picked = new ArrayList<Row>();
        picked.add(row);
        d.addLoadedRow(row.getTableName(), row);
        for (Object t : tableNames) {
            String table = (String) t;
            if (table.equalsIgnoreCase(row.getTableName())) {
                continue;
            }
            for (Row r : rows(table)) {
                for (Row p : new ArrayList<Row>(picked)) {
                    if (related(p, r)) {
                        d.addLoadedRow(table, r);
                        picked.add(r);
                        break;
                    }
                }
            }
        }
        return d;
    }

    private List<Row> matching(String tableName, final Criteria criteria) {
        List<Row> out = new ArrayList<Row>();
        for (final Row r : rows(tableName)) {
            if (criteria == null || matches(r, criteria)) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * True if the criterion holds for the row, a column of another table taking its value from
     * any one of the rows that the row relates to there.
     */
    private boolean matches(final Row r, Criteria criteria) {
        final Map<String, List<Row>> related = new LinkedHashMap<String, List<Row>>();
        final Map<String, Integer> picked = new HashMap<String, Integer>();
        while (true) {
            if (criteria.matches(new Criteria.ValueSource() {
                @Override
                public Object getValue(Column column) {
                    return valueFor(r, column, related, picked);
                }
            })) {
                return true;
            }
            // the next choice of related rows, table by table
            boolean next = false;
            for (Map.Entry<String, List<Row>> e : related.entrySet()) {
                int i = picked.containsKey(e.getKey()) ? picked.get(e.getKey()) + 1 : 1;
                if (i < e.getValue().size()) {
                    picked.put(e.getKey(), i);
                    next = true;
                    break;
                }
                picked.put(e.getKey(), 0);
            }
            if (!next) {
                return false;
            }
        }
    }

    /** The value of a column for a row: its own, or that of the picked related row of the column's table. */
    private Object valueFor(Row r, Column column, Map<String, List<Row>> related, Map<String, Integer> picked) {
        String alias = column.getTableAlias();
        if (alias == null || alias.equalsIgnoreCase(r.getTableName()) || rows(alias).contains(r) || r.hasValue(column.getColumnName())
                && !tables.containsKey(key(alias))) {
            return r.get(column.getColumnName());
        }
        List<Row> others = related.get(key(alias));
        if (others == null) {
            others = new ArrayList<Row>();
            for (Row o : rows(alias)) {
                if (related(r, o)) {
                    others.add(o);
                }
            }
            related.put(key(alias), others);
        }
        return others.isEmpty() ? null : others.get(picked.containsKey(key(alias)) ? picked.get(key(alias)) : 0).get(column.getColumnName());
    }

    private static List<Row> matching(List<Row> rows, Row condition) {
        List<Row> out = new ArrayList<Row>();
        for (Row r : rows) {
            boolean ok = true;
            for (Map.Entry<String, Object> e : condition.getValues().entrySet()) {
                Object v = e.getValue();
                if (v == null) {
                    continue;
                }
                Object mine = r.getRaw(e.getKey());
                if (!(mine == v || v.equals(r.get(e.getKey())))) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                out.add(r);
            }
        }
        return out;
    }

    private List<Row> matching(String tableName, Row condition) {
        if (!tableName.equalsIgnoreCase(condition.getTableName())) {
            // a row of another table: the rows that it relates to
            List<Row> out = new ArrayList<Row>();
            for (Row r : rows(tableName)) {
                if (related(condition, r)) {
                    out.add(r);
                }
            }
            return out;
        }
        return matching(rows(tableName), condition);
    }

    /**
     * True if one row refers to the other: by the foreign key between their tables where the
     * schema has one, else by the other's key columns.
     */
    static boolean related(Row a, Row b) {
        List<ForeignKeyDefinition> ab = foreignKeys(a, b);
        List<ForeignKeyDefinition> ba = foreignKeys(b, a);
        if (ab.isEmpty() && ba.isEmpty()) {
            return refersByKey(a, b) || refersByKey(b, a);
        }
        return refersBy(ab, a, b) || refersBy(ba, b, a);
    }

    /** The foreign keys of the one row's table to the other's. */
    private static List<ForeignKeyDefinition> foreignKeys(Row from, Row to) {
        List<ForeignKeyDefinition> l = new ArrayList<ForeignKeyDefinition>();
        TableDefinition td = from.definition();
        for (ForeignKeyDefinition fk : td == null ? l : td.getForeignKeyList()) {
            if (fk.getMasterTableName().equalsIgnoreCase(to.getTableName())) {
                l.add(fk);
            }
        }
        return l;
    }

    private static boolean refersBy(List<ForeignKeyDefinition> fks, Row from, Row to) {
        for (ForeignKeyDefinition fk : fks) {
            boolean all = true;
            for (int i = 0; i < fk.getFkColumns().size(); i++) {
                if (!sameValue(from.getRaw(fk.getFkColumns().get(i)), to.getRaw(fk.getFkRefColumns().get(i)))) {
                    all = false;
                }
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static boolean refersByKey(Row from, Row to) {
        List<String> pk = to.getPKColumns();
        if (pk.isEmpty()) {
            return false;
        }
        for (String c : pk) {
            if (!from.hasValue(c) || !sameValue(from.getRaw(c), to.getRaw(c))) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a == null || b == null) {
            return false;
        }
        if (a == b) {
            return true;
        }
        Object va = a instanceof UniqueValueHolder ? ((UniqueValueHolder) a).getValue() : a;
        Object vb = b instanceof UniqueValueHolder ? ((UniqueValueHolder) b).getValue() : b;
        if (va == null || vb == null) {
            return false;
        }
        if (va instanceof Number && vb instanceof Number) {
            return ((Number) va).longValue() == ((Number) vb).longValue();
        }
        return va.equals(vb);
    }

    // ---------------------------------------------------------------- writing

    private ActionInfo opFor(Row row) {
        for (ActionInfo ai : operations) {
            if (ai.getValue() == row) {
                return ai;
            }
        }
        return null;
    }

    /** The row of the same table with the same key, held by this DataObject, or null. */
    private Row sameRow(Row row) {
        for (Row r : rows(row.getTableName())) {
            if (r == row) {
                return r;
            }
        }
        List<String> pk = row.getPKColumns();
        if (pk.isEmpty()) {
            return null;
        }
        for (Row r : rows(row.getTableName())) {
            boolean all = true;
            for (String c : pk) {
                if (!sameValue(r.getRaw(c), row.getOriginalValue(c) != null ? row.getOriginalValue(c) : row.getRaw(c))) {
                    all = false;
                    break;
                }
            }
            if (all) {
                return r;
            }
        }
        return null;
    }

    private void replace(Row old, Row row) {
        for (List<Row> l : tables.values()) {
            for (int i = 0; i < l.size(); i++) {
                if (l.get(i) == old) {
                    l.set(i, row);
                }
            }
        }
        for (ActionInfo ai : operations) {
            if (ai.getValue() == old) {
                ai.setValue(row);
            }
        }
    }

    @Override
    public void addRow(Row row) {
        checkWritable();
        if (rows(row.getTableName()).contains(row)) {
            return;
        }
        list(row.getTableName()).add(row);
        operations.add(new ActionInfo(ActionInfo.INSERT, row));
    }

    @Override
    public void updateRow(Row row) throws DataAccessException {
        checkWritable();
        Row old = sameRow(row);
        if (old == null) {
            throw new DataAccessException("The row to update is not in the DataObject: " + row);
        }
        markUpdated(old, row);
    }

    private void markUpdated(Row old, Row row) {
        if (old != row) {
            replace(old, row);
        }
        if (opFor(row) == null) {
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        }
    }

    @Override
    public void updateBlindly(Row row) {
        Row old = sameRow(row);
        if (old == null) {
            list(row.getTableName()).add(row);
            operations.add(new ActionInfo(ActionInfo.UPDATE, row));
        } else {
            markUpdated(old, row);
        }
    }

    @Override
    public void deleteRow(Row row) {
        checkWritable();
        Row old = sameRow(row);
        if (old == null) {
            old = row;
        }
        for (List<Row> l : tables.values()) {
            l.remove(old);
        }
        ActionInfo ai = opFor(old);
        if (ai != null) {
            operations.remove(ai);
            if (ai.getOperation() == ActionInfo.INSERT) {
                return;
            }
        }
        operations.add(new ActionInfo(ActionInfo.DELETE, old));
    }

    @Override
    public void deleteRows(String tableName, Criteria criteria) {
        for (Row r : matching(tableName, criteria)) {
            deleteRow(r);
        }
    }

    @Override
    public void deleteRows(String tableName, Row condition) {
        for (Row r : matching(tableName, condition)) {
            deleteRow(r);
        }
    }

    @Override
    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        set(tableName, columnName, value, null);
    }

    @Override
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        for (Row r : matching(tableName, criteria)) {
            r.set(columnName, value);
            if (opFor(r) == null) {
                operations.add(new ActionInfo(ActionInfo.UPDATE, r));
            }
        }
    }

    @Override
    public void sortRows(String tableName, final SortColumn... sortColumns) {
        List<Row> l = tables.get(key(tableName));
        if (l == null) {
            return;
        }
        l.sort(new Comparator<Row>() {
            @Override
            @SuppressWarnings({"unchecked", "rawtypes"})
            public int compare(Row a, Row b) {
                for (SortColumn s : sortColumns) {
                    Object valueA = a.get(s.getColumnName());
                    Object valueB = b.get(s.getColumnName());
                    int c;
                    if (valueA == null || valueB == null) {
                        c = valueA == null ? (valueB == null ? 0 : -1) : 1;
                    } else if (valueA instanceof Number && valueB instanceof Number) {
                        c = Double.compare(((Number) valueA).doubleValue(), ((Number) valueB).doubleValue());
                    } else if (valueA instanceof Comparable && valueA.getClass() == valueB.getClass()) {
                        c = ((Comparable) valueA).compareTo(valueB);
                    } else {
                        c = valueA.toString().compareTo(valueB.toString());
                    }
                    if (c != 0) {
                        return s.isAscending() ? c : -c;
                    }
                }
                return 0;
            }
        });
    }

    @Override
    public void merge(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            for (Row r : e.getValue()) {
                Row mine = sameRow(r);
                if (mine == null) {
                    list(o.tableNames.get(e.getKey())).add(r);
                } else if (mine != r) {
                    replace(mine, r);
                }
            }
        }
        for (ActionInfo ai : o.operations) {
            ActionInfo mine = opFor(ai.getValue());
            if (mine == null) {
                operations.add(ai);
            }
        }
    }

    @Override
    public void append(DataObject other) {
        merge(other);
    }

    @Override
    public DataObject diff(DataObject other) {
        WritableDataObject o = (WritableDataObject) other;
        WritableDataObject d = new WritableDataObject();
        for (Map.Entry<String, List<Row>> e : o.tables.entrySet()) {
            for (Row r : e.getValue()) {
                Row mine = sameRow(r);
                if (mine == null) {
                    d.list(o.tableNames.get(e.getKey())).add(r);
                    d.operations.add(new ActionInfo(ActionInfo.INSERT, r));
                    continue;
                }
                Row changed = (Row) mine.clone();
                changed.markClean();
                for (Map.Entry<String, Object> v : r.getValues().entrySet()) {
                    changed.set(v.getKey(), v.getValue());
                }
                if (changed.hasChanges()) {
                    d.list(o.tableNames.get(e.getKey())).add(changed);
                    d.operations.add(new ActionInfo(ActionInfo.UPDATE, changed));
                }
            }
        }
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row r : e.getValue()) {
                if (o.sameRow(r) == null) {
                    d.operations.add(new ActionInfo(ActionInfo.DELETE, r));
                }
            }
        }
        return d;
    }

    @Override
    public List<ActionInfo> getOperations() {
        return new ArrayList<ActionInfo>(operations);
    }

    /** The tables with pending writes of a kind ("insert", "update" or "delete"), each mapped to itself. */
    public HashMap<String, String> getActionsFor(String operation) {
        HashMap<String, String> m = new HashMap<String, String>();
        for (ActionInfo ai : operations) {
            if (ActionInfo.name(ai.getOperation()).equalsIgnoreCase(operation)) {
                m.put(ai.getValue().getTableName(), ai.getValue().getTableName());
            }
        }
        return m;
    }

    /** A copy holding the rows of the pending writes of one kind, with those writes. */
    WritableDataObject copyOfOperations(int operation) {
        WritableDataObject d = new WritableDataObject();
        for (ActionInfo ai : operations) {
            if (ai.getOperation() == operation) {
                Row r = (Row) ai.getValue().clone();
                d.list(r.getTableName()).add(r);
                d.operations.add(new ActionInfo(operation, r));
            }
        }
        return d;
    }

    /** After this, the DataObject takes no more writes. */
    public void makeImmutable() {
        immutable = true;
    }

    private void checkWritable() {
        if (immutable) {
            throw new UnsupportedOperationException("The DataObject is immutable");
        }
    }

    /** Forgets the pending writes after they were written; the rows become as read. */
    public void clearOperations() {
        for (ActionInfo ai : operations) {
            ai.getValue().resolvePlaceholders();
            ai.getValue().markClean();
        }
        operations.clear();
    }

    @Override
    public Object clone() {
        WritableDataObject d = new WritableDataObject();
        IdentityHashMap<Row, Row> copies = new IdentityHashMap<Row, Row>();
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            List<Row> l = new ArrayList<Row>();
            for (Row r : e.getValue()) {
                Row copy = (Row) r.clone();
                copies.put(r, copy);
                l.add(copy);
            }
            d.tables.put(e.getKey(), l);
        }
        d.tableNames.putAll(tableNames);
        for (ActionInfo ai : operations) {
            Row copy = copies.get(ai.getValue());
            d.operations.add(new ActionInfo(ai.getOperation(), copy != null ? copy : (Row) ai.getValue().clone()));
        }
        return d;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (Map.Entry<String, List<Row>> e : tables.entrySet()) {
            for (Row r : e.getValue()) {
                sb.append("\n  ").append(r);
            }
        }
        if (!operations.isEmpty()) {
            sb.append("\n  operations: ").append(operations);
        }
        return sb.append("\n</DataObject>").toString();
    }
}
