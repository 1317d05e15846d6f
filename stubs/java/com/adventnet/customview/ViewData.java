/* Stand-in for the vendor's persistence/query framework: the data of a custom (list) view. */
package com.adventnet.customview;

import javax.swing.table.TableModel;

/** The table model that a list view shows. */
public class ViewData {

    private final TableModel model;

    public ViewData(TableModel model) {
        this.model = model;
    }

    public TableModel getModel() {
        return model;
    }
}
