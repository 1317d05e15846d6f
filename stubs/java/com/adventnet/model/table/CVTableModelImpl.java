/* Stand-in for the vendor's persistence/query framework: the rows of a list view as a table model. */
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.internal.CVTableModelRow;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.swing.table.AbstractTableModel;

/** The rows of a select query (within its range), its columns, and the count of all matching rows. */
public class CVTableModelImpl extends AbstractTableModel implements CVTableModel {

    private final List<Column> columns;
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private long totalRecordsCount;

    /** Runs the query and a count of all the rows it matches. */
    public CVTableModelImpl(SelectQuery query) throws Exception {
        columns = new ArrayList<Column>(query.getSelectColumns());
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            DataSet ds = RelationalAPI.getInstance().executeQuery(query, c);
            while (ds.next()) {
                Object[] r = new Object[ds.getColumnCount()];
                for (int i = 0; i < r.length; i++) {
                    r[i] = ds.getValue(i + 1);
                    // a list view gives a COUNT as an Integer, as its callers read it
                    if (r[i] instanceof Long && i < columns.size() && "COUNT".equals(columns.get(i).getFunctionName())) {
                        r[i] = Integer.valueOf(((Long) r[i]).intValue());
                    }
                }
                rows.add(r);
            }
            totalRecordsCount = rows.size();
            if (query.getRange() != null) {
                SelectQuery count = (SelectQuery) query.clone();
                count.setRange(null);
                for (Object s : new ArrayList<Object>(count.getSortColumns())) {
                    count.removeSortColumn((com.adventnet.ds.query.SortColumn) s);
                }
                SelectQuery outer = new SelectQueryImpl(new com.adventnet.ds.query.DerivedTable("CV_COUNT", count));
                outer.addSelectColumn(Column.getColumn(null, "*").count());
                DataSet cs = RelationalAPI.getInstance().executeQuery(outer, c);
                if (cs.next()) {
                    totalRecordsCount = cs.getAsLong(1);
                }
            }
        }
    }

    public List<Column> getColumns() {
        return columns;
    }

    /** The result names (alias, else name) of the columns. */
    public static String[] getColumnNames(List<Column> columns) {
        String[] names = new String[columns.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns.get(i).getResultName();
        }
        return names;
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return rows.isEmpty() ? columns.size() : rows.get(0).length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex < columns.size() ? columns.get(columnIndex).getResultName() : super.getColumnName(columnIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return rowIndex < rows.size() ? rows.get(rowIndex)[columnIndex] : null;
    }

    @Override
    public long getTotalRecordsCount() {
        return totalRecordsCount;
    }

    /**
     * The row as a map from each column to its value: the key is the column, whose text is
     * "table column" (the map has no text keys); the values are typed as read.
     */
    @Override
    public Object getRow(int rowIndex) {
        java.util.HashMap<Object, Object> row = new java.util.HashMap<>();
        Object[] values = rows.get(rowIndex);
        for (int i = 0; i < columns.size(); i++) {
            row.put(new RowKey(columns.get(i)), values[i]);
        }
        return row;
    }

    /** A column as the key of a row's map. */
    private static final class RowKey {
        private final Column column;

        RowKey(Column column) {
            this.column = column;
        }

        @Override
        public String toString() {
            return column.getTableAlias() + " " + column.getResultName();
        }
    }

    public CVTableModelRow getCVTableModelRow(int rowIndex) {
        return new CVTableModelRow(Arrays.asList(rows.get(rowIndex)));
    }
}
