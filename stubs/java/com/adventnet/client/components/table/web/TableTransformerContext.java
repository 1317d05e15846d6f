/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;

import javax.servlet.http.HttpServletRequest;

/**
 * The transformer context of a table view: also holds the table's data model and the request.
 */
public class TableTransformerContext extends TransformerContext {

    private final Object dataModel;
    private HttpServletRequest request;

    public TableTransformerContext(ViewContext viewContext, Object dataModel) {
        super(viewContext);
        this.dataModel = dataModel;
        this.request = viewContext.getRequest();
    }

    public Object getDataModel() {
        return dataModel;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }
}
