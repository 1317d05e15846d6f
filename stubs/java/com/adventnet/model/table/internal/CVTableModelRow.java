/* Stand-in for the vendor's persistence/query framework: one row of a list view's table model. */
package com.adventnet.model.table.internal;

import java.util.List;

/** The values of one row of a CVTableModelImpl, in column order. */
public class CVTableModelRow {

    private final List<Object> rowContents;

    public CVTableModelRow(List<Object> rowContents) {
        this.rowContents = rowContents;
    }

    public List<Object> getRowContents() {
        return rowContents;
    }
}
