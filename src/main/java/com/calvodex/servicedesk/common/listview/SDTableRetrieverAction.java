/*
 * Turns a list view's configuration and the current request into a page of table rows.
 * updateViewModel drives the sequence: it reads the request filters and takes the view's query
 * from the per-request cache. That query is built once by resolving the custom view and then
 * adding the subclass criteria and the sort. updateViewModel then applies the filters and page
 * range to a copy, runs it, wraps the rows as the view's model and writes the paging state back.
 * Subclasses adjust the result through setCriteria, setSortColumn, initializeReferences and
 * updateDCAIfNecessary, each called at a fixed point in that order.
 */
package com.calvodex.servicedesk.common.listview;

import com.adventnet.client.components.table.web.ExportTableModel;
import com.adventnet.client.components.table.web.TableViewModel;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.ViewData;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

/**
 * The base of the list view controllers: a list view (ACTableViewConfig row) names a custom view whose
 * query (CustomViewConfiguration CVNAME -> QUERYID, or the query id itself) gives the rows; request
 * parameters criteria.TABLE.COLUMN filter them; the page (state parameters _FI first index and _PL page
 * length) and the sort (sortColumn/sortOrder, else the view's own) are applied, and the rows become the
 * view's table model.
 */
public class SDTableRetrieverAction
{
    private static Logger logger = Logger.getLogger(SDTableRetrieverAction.class.getName());
    /**
     * Rows per page when neither the request nor the stored view state gives _PL.
     */
    private static final int DEFAULT_PAGE_LENGTH = 25;
    protected boolean referencesInitialized;

    /** Prepares the controller for a request (once per instance). */
    protected void initializeReferences()
    {
        referencesInitialized = true;
    }

    /** Builds the view's rows from its query and sets them as the view's model. */
    public void updateViewModel(ViewContext viewCtx) throws Exception
    {
        // Runs on every call, before anything reads the configuration, so an overriding subclass
        // can prepare what its other overrides need.
        initializeReferences();
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        HashMap criteriaMap = getCustomCriteria(tableViewDO, viewCtx.getRequest());
        // The cached query is cloned because applyCriteria and setRange alter the query they
        // receive. The copy takes those changes instead of the query kept in the request.
        SelectQuery query = (SelectQuery) fetchAndCacheSelectQuery(viewCtx).clone();
        TableViewModel viewModel;
        // Render type 4 goes through getViewData and takes its model back out, and every other
        // type uses the export model directly. Both paths end in getViewExportModel, so the rows
        // are the same.
        if (viewCtx.getRenderType() != 4) {
            viewModel = new TableViewModel(getViewExportModel(query, viewCtx, criteriaMap), viewCtx);
        }
        else {
            viewModel = new TableViewModel(getViewData(query, viewCtx, criteriaMap).getModel(), viewCtx);
        }
        viewModel.init();
        viewCtx.setViewModel(viewModel);
        // Runs after the model is set, so _RC can be read from the model just built.
        setStateParameters(viewCtx, viewModel);
        updateDCAIfNecessary(viewCtx);
    }

    /** The view's query with the controller's criteria and sort, kept in the request for the call. */
    public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception
    {
        // The key includes the view name, so each list view keeps its own query for the rest of
        // the request. As a result, setCriteria and setSortColumn run only once per view per
        // request.
        String key = "SDTableRetrieverAction.query." + viewCtx.getModel().getViewName();
        SelectQuery cached = (SelectQuery) viewCtx.getRequest().getAttribute(key);
        if (cached != null) {
            return cached;
        }
        DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
        SelectQuery query = getSelectQuery(tableViewDO.getFirstValue("ACTableViewConfig", "CVNAME"), viewCtx);
        setCriteria(query, viewCtx);
        setSortColumn(query, viewCtx);
        viewCtx.getRequest().setAttribute(key, query);
        return query;
    }

    /** The query of the custom view: a query id, or the name of a CustomViewConfiguration row. */
    public SelectQuery getSelectQuery(Object customViewId, ViewContext viewCtx) throws Exception
    {
        if (customViewId == null) {
            throw new IllegalArgumentException("The list view names no custom view");
        }
        String text = customViewId.toString();
        // Only a run of digits is read as a query id. "1201" loads query 1201, while "Open
        // Requests" or "-5" are looked up by CVNAME.
        if (text.matches("\\d+")) {
            return QueryUtil.getSelectQuery(Long.valueOf(text));
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"QUERYID\" FROM \"CUSTOMVIEWCONFIGURATION\" WHERE \"CVNAME\" = ?")) {
            ps.setString(1, text);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalArgumentException("No custom view " + text);
                }
                return QueryUtil.getSelectQuery(rs.getLong(1));
            }
        }
    }

    /** The controller's own criteria on the query (none by default). */
    public void setCriteria(SelectQuery query, ViewContext viewCtx)
    {
    }

    /** Sorts by the request's sortColumn (TABLE.COLUMN) and sortOrder, else by the view's configured sort. */
    public void setSortColumn(SelectQuery query, ViewContext viewCtx) throws Exception
    {
        HttpServletRequest request = viewCtx.getRequest();
        String sortColumn = request.getParameter("sortColumn");
        String sortOrder = request.getParameter("sortOrder");
        // The view's configuration is used only when sortColumn is missing, and then both column
        // and order come from it. A request sortOrder given without a sortColumn is ignored.
        if (sortColumn == null) {
            DataObject tableViewDO = viewCtx.getModel().getViewConfiguration();
            Object configured = tableViewDO.getFirstValue("ACTableViewConfig", "SORTCOLUMN");
            Object order = tableViewDO.getFirstValue("ACTableViewConfig", "SORTORDER");
            sortColumn = configured == null ? null : configured.toString();
            sortOrder = order == null ? null : order.toString();
        }
        if (sortColumn != null && sortColumn.contains(".")) {
            // The value is split at the first dot only: "WorkOrder.TITLE" sorts on
            // WorkOrder.TITLE, and "A.B.C" gives table A and column "B.C". A value with no dot
            // adds no sort. Anything other than DESC in any case, including no order at all, sorts
            // ascending.
            String[] parts = sortColumn.split("\\.", 2);
            query.addSortColumn(new SortColumn(Column.getColumn(parts[0], parts[1]), !"DESC".equalsIgnoreCase(sortOrder)));
        }
    }

    /** The filters of the request: criteria.TABLE.COLUMN parameters with a value, as "TABLE.COLUMN" to value. */
    protected HashMap getCustomCriteria(DataObject tableViewDO, HttpServletRequest request)
    {
        HashMap<String, String> criteria = new HashMap<>();
        // Only the first value of a repeated parameter is seen. For example,
        // criteria.WorkOrder.STATUS=" Open " becomes "WorkOrder.STATUS" mapped to "Open". A blank
        // value, or a name without the prefix, is dropped.
        for (Enumeration<String> names = request.getParameterNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            String value = request.getParameter(name);
            if (name.startsWith("criteria.") && value != null && !value.trim().isEmpty()) {
                criteria.put(name.substring("criteria.".length()), value.trim());
            }
        }
        return criteria;
    }

    private SelectQuery applyCriteria(SelectQuery query, Map criteriaMap)
    {
        // Each filter is ANDed onto the criteria the query already holds, including any added by
        // setCriteria. Keys without a dot are skipped, and the query is changed in place as well
        // as returned.
        Criteria criteria = query.getCriteria();
        for (Object key : criteriaMap.keySet()) {
            String[] parts = key.toString().split("\\.", 2);
            if (parts.length == 2) {
                Criteria columnCriteria = new Criteria(Column.getColumn(parts[0], parts[1]), criteriaMap.get(key), 0);
                criteria = criteria == null ? columnCriteria : criteria.and(columnCriteria);
            }
        }
        query.setCriteria(criteria);
        return query;
    }

    private static int stateInt(ViewContext viewCtx, String name, int defaultValue)
    {
        // A request parameter wins over the stored view state, so a paging link overrides the last
        // page. A missing or non-numeric value, such as _PL=abc, gives the default.
        Object value = viewCtx.getRequest().getParameter(name) != null ? viewCtx.getRequest().getParameter(name) : viewCtx.getStateParameter(name);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.toString());
        }
        catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** The page of rows of the query (filtered by the criteria) as a table model. */
    protected ExportTableModel getViewExportModel(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception
    {
        applyCriteria(query, criteriaMap == null ? new HashMap() : criteriaMap);
        int first = stateInt(viewCtx, "_FI", 1);
        int pageLength = stateInt(viewCtx, "_PL", DEFAULT_PAGE_LENGTH);
        // With no paging state in the request or the view, this is Range(1, 25).
        query.setRange(new Range(first, pageLength));
        List<String> names = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, con);
            // DataSet columns count from 1, so names and values are read at index i + 1 while each
            // row array is filled from 0.
            for (int i = 1; i <= dataSet.getColumnCount(); i++) {
                names.add(dataSet.getColumnName(i));
            }
            while (dataSet.next()) {
                Object[] row = new Object[names.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = dataSet.getValue(i + 1);
                }
                rows.add(row);
            }
            dataSet.close();
        }
        logger.log(Level.FINE, "{0} rows for view {1}", new Object[] { rows.size(), viewCtx.getModel().getViewName() });
        return new ExportTableModel(names, rows);
    }

    /** The page of rows as view data. */
    protected ViewData getViewData(SelectQuery query, ViewContext viewCtx, HashMap criteriaMap) throws Exception
    {
        return new ViewData(getViewExportModel(query, viewCtx, criteriaMap));
    }

    /** Keeps the paging state of the view (first index, page length, rows shown). */
    protected void setStateParameters(ViewContext viewCtx, TableViewModel viewModel)
    {
        // The values are recomputed with the same precedence the query used, so the stored state
        // matches the page just shown. _RC is the row count of the built model and is written only
        // when that model is a Swing TableModel.
        viewCtx.setStateParameter("_FI", String.valueOf(stateInt(viewCtx, "_FI", 1)));
        viewCtx.setStateParameter("_PL", String.valueOf(stateInt(viewCtx, "_PL", DEFAULT_PAGE_LENGTH)));
        Object model = viewModel.getTableModel();
        if (model instanceof javax.swing.table.TableModel) {
            viewCtx.setStateParameter("_RC", String.valueOf(((javax.swing.table.TableModel) model).getRowCount()));
        }
    }

    /** Dynamic column changes of the view (none are kept here). */
    protected void updateDCAIfNecessary(ViewContext viewCtx)
    {
    }

    /** The view's title: its name. */
    public String getTitle(ViewContext viewCtx)
    {
        return viewCtx.getModel().getViewName();
    }
}
