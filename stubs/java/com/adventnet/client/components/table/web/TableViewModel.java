/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;

/**
 * The model of a table view: the table's data model in its view context.
 */
public class TableViewModel {

    private final Object tableModel;
    private final ViewContext viewContext;
    private TableTransformerContext transformerContext;

    public TableViewModel(Object tableModel, ViewContext viewContext) {
        this.tableModel = tableModel;
        this.viewContext = viewContext;
    }

    /** Prepares the model for rendering: creates its transformer context. */
    public void init() {
        transformerContext = new TableTransformerContext(viewContext, tableModel);
    }

    public TableTransformerContext getTableTransformerContext() {
        return transformerContext;
    }

    public Object getTableModel() {
        return tableModel;
    }

    public ViewContext getViewContext() {
        return viewContext;
    }
}
