/* Stand-in for the vendor's persistence/query framework: table definitions from the database. */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads table definitions (columns in order, types, primary key, foreign keys, generated columns)
 * from the database's own JDBC metadata, and keeps them until the schema changes.
 */
public class MetaDataUtil {

    private static final Logger LOGGER = Logger.getLogger(MetaDataUtil.class.getName());
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<String, TableDefinition>();

    private MetaDataUtil() {
    }

    /** The definition of a table (name in any case), or null if the database has no such table. */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException {
        if (tableName == null) {
            return null;
        }
        String key = tableName.toUpperCase(Locale.ROOT);
        TableDefinition td = CACHE.get(key);
        if (td != null) {
            return td;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            td = read(con, tableName, key);
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the definition of table " + tableName, e);
        }
        if (td != null) {
            CACHE.put(key, td);
        }
        return td;
    }

    /** Forgets the definitions read so far (after the schema changed). */
    public static void clearCache() {
        CACHE.clear();
    }

    private static TableDefinition read(Connection con, String tableName, String key) throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        TableDefinition td = null;
        try (ResultSet rs = md.getColumns(null, null, key, null)) {
            Map<Integer, ColumnDefinition> ordered = new java.util.TreeMap<Integer, ColumnDefinition>();
            while (rs.next()) {
                String schema = rs.getString("TABLE_SCHEM");
                if (!"PUBLIC".equalsIgnoreCase(schema) || !key.equals(rs.getString("TABLE_NAME"))) {
                    continue;
                }
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(tableName);
                cd.setColumnName(rs.getString("COLUMN_NAME"));
                cd.setDisplayName(cd.getColumnName());
                cd.setSQLType(rs.getInt("DATA_TYPE"));
                cd.setDataType(rs.getString("TYPE_NAME"));
                int size = rs.getInt("COLUMN_SIZE");
                boolean text = cd.getSQLType() == java.sql.Types.VARCHAR || cd.getSQLType() == java.sql.Types.CHAR
                        || cd.getSQLType() == java.sql.Types.NVARCHAR;
                cd.setMaxLength(text && size > 0 && size < Integer.MAX_VALUE / 2 ? size : -1);
                cd.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                cd.setGenerated("YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")));
                cd.setDefaultValue(rs.getString("COLUMN_DEF"));
                ordered.put(rs.getInt("ORDINAL_POSITION"), cd);
            }
            if (ordered.isEmpty()) {
                return null;
            }
            td = new TableDefinition(tableName);
            for (ColumnDefinition cd : ordered.values()) {
                td.addColumnDefinition(cd);
            }
        }
        try (ResultSet rs = md.getPrimaryKeys(null, "PUBLIC", key)) {
            Map<Integer, String> pk = new java.util.TreeMap<Integer, String>();
            while (rs.next()) {
                pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
            td.getPrimaryKey().getColumnList().addAll(pk.values());
        }
        try (ResultSet rs = md.getImportedKeys(null, "PUBLIC", key)) {
            Map<String, ForeignKeyDefinition> fks = new LinkedHashMap<String, ForeignKeyDefinition>();
            while (rs.next()) {
                String name = rs.getString("FK_NAME");
                ForeignKeyDefinition fk = fks.get(name);
                if (fk == null) {
                    fk = new ForeignKeyDefinition();
                    fk.setName(name);
                    fk.setSlaveTableName(tableName);
                    fk.setMasterTableName(rs.getString("PKTABLE_NAME"));
                    fks.put(name, fk);
                }
                fk.getFkColumns().add(rs.getString("FKCOLUMN_NAME"));
                fk.getFkRefColumns().add(rs.getString("PKCOLUMN_NAME"));
            }
            td.getForeignKeyList().addAll(fks.values());
        }
        LOGGER.log(Level.FINEST, "Read definition of {0}", td);
        return td;
    }
}
