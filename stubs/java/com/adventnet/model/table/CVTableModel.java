/* Stand-in for the vendor's persistence/query framework: the rows of a list view as a table model. */
package com.adventnet.model.table;

import javax.swing.table.TableModel;

/** A table model over a query's rows, with the count of all rows the query matches. */
public interface CVTableModel extends TableModel {

    /** The number of rows the query matches, whatever its range. */
    long getTotalRecordsCount();

    /** The row as a map from "table alias" + " " + column name to value. */
    Object getRow(int rowIndex);
}
