/* Stand-in for the vendor's persistence/query framework: ALTER TABLE ... ADD COLUMN. */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import java.util.ArrayList;
import java.util.List;

/** Columns to add to a table; RelationalAPI.alterTable runs it. */
public class AlterTableQueryImpl implements java.io.Serializable {

    private final String tableName;
    private final List<ColumnDefinition> addedColumns = new ArrayList<ColumnDefinition>();

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void addColumn(ColumnDefinition column) {
        addedColumns.add(column);
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnDefinition> getAddedColumns() {
        return addedColumns;
    }
}
