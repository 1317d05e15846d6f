/* Stand-in for the vendor's persistence/query framework: one row of a table. */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.internal.UniqueValueHolder;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One row of a table: its values by column (names ignore case; indices are 1-based in table
 * order), the values it was read with, and which columns changed since. A new row of a table
 * whose key the database generates holds a {@link UniqueValueHolder} in that column until added.
 * Values are kept in the column's Java type: BIGINT as Long, INTEGER as Integer, BOOLEAN as
 * Boolean, text as String.
 */
public class Row implements Serializable, Cloneable {

    private static final Logger LOGGER = Logger.getLogger(Row.class.getName());

    private final String tableName;
    private transient TableDefinition definition;
    private List<String> columns = new ArrayList<String>();
    private Map<String, Object> values = new HashMap<String, Object>();
    private Map<String, Object> originals = new HashMap<String, Object>();
    private Set<String> changed = new HashSet<String>();
    private int operationIndex;

    public Row(String tableName) {
        this.tableName = tableName;
        TableDefinition td = definition();
        if (td != null) {
            columns.addAll(td.getColumnNames());
            for (ColumnDefinition cd : td.getColumnList()) {
                if (cd.isGenerated()) {
                    values.put(key(cd.getColumnName()), new UniqueValueHolder(tableName, cd.getColumnName()));
                }
            }
        }
    }

    private static String key(String column) {
        return column.toUpperCase(Locale.ROOT);
    }

    /** The table's definition from the database, or null where the database has no such table. */
    public TableDefinition definition() {
        if (definition == null) {
            try {
                definition = MetaDataUtil.getTableDefinitionByName(tableName);
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "No definition for " + tableName, e);
            }
        }
        return definition;
    }

    public String getTableName() {
        return tableName;
    }

    /** The table the row belongs to (as getTableName). */
    public String getOriginalTableName() {
        return tableName;
    }

    /** The pending operation of a DataObject on this row: 1 insert, 2 update, 3 delete; 0 none. */
    public int getOperationIndex() {
        return operationIndex;
    }

    void setOperationIndex(int operationIndex) {
        this.operationIndex = operationIndex;
    }

    /** The column names, in table order. */
    public List getColumns() {
        return new ArrayList<String>(columns);
    }

    /** The primary key columns. */
    public List<String> getPKColumns() {
        TableDefinition td = definition();
        return td == null ? new ArrayList<String>() : td.getPrimaryKey().getColumnList();
    }

    public boolean isPKColumn(int index) {
        return getPKColumns().contains(columns.get(index - 1));
    }

    private String column(String name) {
        for (String c : columns) {
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        columns.add(name);
        return name;
    }

    // ---------------------------------------------------------------- reading

    public Object get(String columnName) {
        Object v = values.get(key(columnName));
        if (v instanceof UniqueValueHolder && ((UniqueValueHolder) v).getValue() != null) {
            return ((UniqueValueHolder) v).getValue();
        }
        return v;
    }

    public Object get(int index) {
        return get(columns.get(index - 1));
    }

    public Long getLong(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof UniqueValueHolder) {
            return null;
        }
        return Long.valueOf(v.toString().trim());
    }

    public Integer getInt(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public Double getDouble(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Double) {
            return (Double) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        return Double.valueOf(v.toString().trim());
    }

    public Boolean getBoolean(String columnName) {
        Object v = get(columnName);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return Boolean.valueOf(v.toString().trim());
    }

    public String getString(String columnName) {
        Object v = get(columnName);
        return v == null ? null : v.toString();
    }

    /** The value the row was read with (or first given), before later changes. */
    public Object getOriginalValue(String columnName) {
        String k = key(columnName);
        return changed.contains(k) ? originals.get(k) : get(columnName);
    }

    public Object getOriginalValue(int index) {
        return getOriginalValue(columns.get(index - 1));
    }

    /** The 1-based indices of the columns changed since the row was read. */
    public List<Integer> getChangedColumnIndices() {
        ArrayList<Integer> l = new ArrayList<Integer>();
        for (int i = 0; i < columns.size(); i++) {
            if (changed.contains(key(columns.get(i)))) {
                l.add(i + 1);
            }
        }
        return l;
    }

    /** The names of the columns changed since the row was read. */
    public List<String> getChangedColumns() {
        List<String> l = new ArrayList<String>();
        for (String c : columns) {
            if (changed.contains(key(c))) {
                l.add(c);
            }
        }
        return l;
    }

    public boolean hasChanges() {
        return !changed.isEmpty();
    }

    /** The row's values as JSON, by column name. */
    public org.json.JSONObject getAsJSON() {
        org.json.JSONObject o = new org.json.JSONObject();
        for (String c : columns) {
            Object v = get(c);
            o.put(c, v == null ? org.json.JSONObject.NULL : v);
        }
        return o;
    }

    // ---------------------------------------------------------------- writing

    public void set(String columnName, Object value) {
        String name = column(columnName);
        String k = key(name);
        Object v = coerce(name, value);
        Object old = values.get(k);
        if (old instanceof UniqueValueHolder && ((UniqueValueHolder) old).getValue() == null) {
            old = null; // a key not generated yet: the row was never read with it
        }
        if (!changed.contains(k) && !same(old, v)) {
            originals.put(k, old);
            changed.add(k);
        }
        values.put(k, v);
    }

    public void set(int index, Object value) {
        set(columns.get(index - 1), value);
    }

    /** Sets the columns in table order from a list of values. */
    public void setAll(List values) {
        for (int i = 0; i < values.size() && i < columns.size(); i++) {
            set(columns.get(i), values.get(i));
        }
    }

    /** Sets the columns named by the keys of a map. */
    public void setAll(Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            set(e.getKey(), e.getValue());
        }
    }

    /** Sets a value as read from the database: not a change. */
    public void load(String columnName, Object value) {
        String name = column(columnName);
        values.put(key(name), coerce(name, typed(value)));
    }

    /** Loads a value computed by the database, such as a count, in the type it was computed in. */
    public void loadComputed(String columnName, Object value) {
        values.put(key(column(columnName)), value);
    }

    /** Forgets the changes: the current values become the ones the row was read with. */
    public void markClean() {
        changed.clear();
        originals.clear();
    }

    /** Replaces key placeholders that have their value by the value. */
    public void resolvePlaceholders() {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) e.getValue()).getValue() != null) {
                e.setValue(((UniqueValueHolder) e.getValue()).getValue());
            }
        }
    }

    /** Drops the values given so far, placeholders included (for a row about to be read). */
    void clearValues() {
        values.clear();
        markClean();
    }

    /** The stored value of a column, placeholder included. */
    public Object getRaw(String columnName) {
        return values.get(key(columnName));
    }

    /** True if the column has been given a value (null included) or was read. */
    public boolean hasValue(String columnName) {
        return values.containsKey(key(columnName));
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    private Object coerce(String name, Object value) {
        if (value == null || value instanceof UniqueValueHolder) {
            return value;
        }
        value = typed(value);
        TableDefinition td = definition();
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(name);
        if (cd == null) {
            return value;
        }
        try {
            switch (cd.getSQLType()) {
                case Types.BIGINT:
                    if (value instanceof Number) {
                        return ((Number) value).longValue();
                    }
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        return Long.valueOf(((String) value).trim());
                    }
                    if (value instanceof java.util.Date) {
                        return ((java.util.Date) value).getTime();
                    }
                    return value;
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.TINYINT:
                    if (value instanceof Number) {
                        return ((Number) value).intValue();
                    }
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        return Integer.valueOf(((String) value).trim());
                    }
                    return value;
                case Types.BOOLEAN:
                case Types.BIT:
                    if (value instanceof String) {
                        String s = ((String) value).trim();
                        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                            return Boolean.valueOf(s);
                        }
                        if (s.equals("1") || s.equals("0")) {
                            return s.equals("1");
                        }
                    } else if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    return value;
                case Types.DOUBLE:
                case Types.FLOAT:
                case Types.REAL:
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        return Double.valueOf(((String) value).trim());
                    }
                    return value;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    if (value instanceof Number && !(value instanceof BigDecimal)) {
                        return new BigDecimal(value.toString());
                    }
                    if (value instanceof String && !((String) value).trim().isEmpty()) {
                        return new BigDecimal(((String) value).trim());
                    }
                    return value;
                case Types.VARCHAR:
                case Types.CHAR:
                case Types.NVARCHAR:
                case Types.LONGVARCHAR:
                case Types.CLOB:
                case Types.NCLOB:
                    return value instanceof String ? value : value.toString();
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** A value read through JDBC in the type the code expects (CLOB as String). */
    public static Object typed(Object value) {
        if (value instanceof Clob) {
            try {
                Clob c = (Clob) value;
                return c.getSubString(1, (int) c.length());
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof java.math.BigDecimal && ((java.math.BigDecimal) value).scale() == 0 && ((java.math.BigDecimal) value).unscaledValue().bitLength() < 64) {
            // a sum of whole numbers (SUM of a BIGINT column) comes back as the column's type
            return ((java.math.BigDecimal) value).longValue();
        }
        return value;
    }

    /** The values of all columns given or read, by column name in table order. */
    public Map<String, Object> getValues() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String c : columns) {
            if (values.containsKey(key(c))) {
                m.put(c, values.get(key(c)));
            }
        }
        return m;
    }

    @Override
    public Object clone() {
        try {
            Row r = (Row) super.clone();
            r.columns = new ArrayList<String>(columns);
            r.values = new HashMap<String, Object>(values);
            r.originals = new HashMap<String, Object>(originals);
            r.changed = new HashSet<String>(changed);
            return r;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return "<" + tableName + " " + getValues() + ">";
    }
}
