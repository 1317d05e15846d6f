/* Stand-in for the vendor's persistence/query framework: select queries stored in the database. */
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

/**
 * Stores select queries (criteria of rules, SLAs, views ...) as rows of the SelectQuery table:
 * QUERYID (generated) and QUERYDATA, the query in serialized form (or, written by hand, the name of
 * the one table it reads); and reads them back.
 */
public class QueryUtil {

    private static final String TABLE = "SelectQuery";

    private QueryUtil() {
    }

    /** The stored query with that id, or null. */
    public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
        Row row = getSelectQueryDO(queryId).getRow(TABLE);
        return row == null ? null : decode((String) row.get("QUERYDATA"));
    }

    /** The DataObject holding the stored query's row. */
    public static DataObject getSelectQueryDO(Long queryId) throws DataAccessException {
        return DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "QUERYID"), queryId, 0));
    }

    /** Adds a row for the query to the DataObject; its QUERYID is generated when the DataObject is added. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws DataAccessException {
        Row row = new Row(TABLE);
        row.set("QUERYDATA", encode(query));
        dataObject.addRow(row);
        return row;
    }

    /** Replaces the stored query in the DataObject's row with that id. */
    public static void updateDOWithSelectQuery(DataObject dataObject, SelectQuery query, Long queryId)
            throws DataAccessException {
        Row row = dataObject.getRow(TABLE, new Criteria(Column.getColumn(TABLE, "QUERYID"), queryId, 0));
        if (row == null) {
            throw new DataAccessException("No stored query " + queryId);
        }
        row.set("QUERYDATA", encode(query));
        dataObject.updateRow(row);
    }

    /** Gives the column the java.sql.Types code of its definition in the table. */
    public static void setType(String tableName, Column column) throws DataAccessException {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
        if (cd != null) {
            column.setType(cd.getSQLType());
            column.setDataType(cd.getDataType());
        }
    }

    private static String encode(SelectQuery query) throws DataAccessException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(query);
            }
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new DataAccessException("Cannot store query " + query, e);
        }
    }

    private static SelectQuery decode(String data) throws DataAccessException {
        if (data == null) {
            return null;
        }
        if (!data.startsWith("rO0AB")) {
            // a query written by hand (a seeded view): the name of its one table, all of its columns
            SelectQuery query = new SelectQueryImpl(Table.getTable(data.trim()));
            query.addSelectColumn(Column.getColumn(data.trim(), "*"));
            return query;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            return (SelectQuery) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new DataAccessException("Cannot read stored query", e);
        }
    }
}
