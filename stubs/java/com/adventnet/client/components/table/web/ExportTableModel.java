/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.components.table.web;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The rows of a list view fetched for export: column names and row values.
 */
public class ExportTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private final List<String> columnNames;
    private final List<Object[]> rows;

    public ExportTableModel(List<String> columnNames, List<Object[]> rows) {
        this.columnNames = new ArrayList<>(columnNames);
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int column) {
        return columnNames.get(column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return rows.get(row)[column];
    }
}
