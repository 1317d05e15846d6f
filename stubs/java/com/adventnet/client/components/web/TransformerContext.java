/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The cell being rendered: its view, column configuration, column (property) name and value, the
 * other values of its row and the attributes the transformer sets for it.
 */
public class TransformerContext {

    private final ViewContext viewContext;
    private DataObject columnConfiguration;
    private String propertyName;
    private Object propertyValue;
    private Map<String, Object> rowValues = new HashMap<>();
    private int rowIndex;
    private HashMap<String, Object> renderedAttributes = new HashMap<>();

    public TransformerContext(ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    /** Moves to a cell: its row index and values and its column. */
    public void setCell(int rowIndex, Map<String, Object> rowValues, String propertyName, DataObject columnConfiguration) {
        this.rowIndex = rowIndex;
        this.rowValues = rowValues;
        this.propertyName = propertyName;
        this.propertyValue = rowValues.get(propertyName);
        this.columnConfiguration = columnConfiguration;
        this.renderedAttributes = new HashMap<>();
    }

    public ViewContext getViewContext() {
        return viewContext;
    }

    public DataObject getColumnConfiguration() {
        return columnConfiguration;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Object getPropertyValue() {
        return propertyValue;
    }

    /** The value of another column of the cell's row. */
    public Object getAssociatedPropertyValue(String name) {
        return rowValues.get(name);
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** Attributes of the rendered cell (such as "VALUE"), set by the transformer. */
    public HashMap<String, Object> getRenderedAttributes() {
        return renderedAttributes;
    }
}
