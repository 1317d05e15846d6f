/* Stand-in for the vendor's list-view framework (com.adventnet.client), which no registry serves. */
package com.adventnet.client.view.web;

import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.persistence.DataObject;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * One rendering of a list view: its configuration, the request, the render type, the state
 * parameters (set ones, else the request's parameters) and the table model built for it.
 */
public class ViewContext {

    /** The view's configuration. */
    public static class ViewModel {

        private final String viewName;
        private final DataObject viewConfiguration;

        public ViewModel(String viewName, DataObject viewConfiguration) {
            this.viewName = viewName;
            this.viewConfiguration = viewConfiguration;
        }

        public String getViewName() {
            return viewName;
        }

        public DataObject getViewConfiguration() {
            return viewConfiguration;
        }
    }

    private final ViewModel model;
    private final HttpServletRequest request;
    private final int renderType;
    private final Map<String, Object> stateParameters = new HashMap<>();
    private TableViewModel viewModel;

    public ViewContext(ViewModel model, HttpServletRequest request, int renderType) {
        this.model = model;
        this.request = request;
        this.renderType = renderType;
    }

    public ViewModel getModel() {
        return model;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public int getRenderType() {
        return renderType;
    }

    /** A state parameter: the value set on the view, else the request parameter of that name. */
    public Object getStateParameter(String name) {
        Object value = stateParameters.get(name);
        return value != null || request == null ? value : request.getParameter(name);
    }

    public void setStateParameter(String name, Object value) {
        stateParameters.put(name, value);
    }

    public void updateStateParameter(String name, String value) {
        stateParameters.put(name, value);
    }

    public TableViewModel getViewModel() {
        return viewModel;
    }

    public void setViewModel(TableViewModel viewModel) {
        this.viewModel = viewModel;
    }
}
