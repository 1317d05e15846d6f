/*
 * Builds the JSON history of one request for the v2 API and turns changed column names into
 * labels. viewRequestHistory reads every WorkOrderHistory row of the request and its
 * WorkOrderHistoryDiff rows in one query. It then walks the history rows and picks each one's diff
 * rows from the same DataObject, so the database is read only once. Each entry gets the owner's
 * name and a formatted time. The finished array and a success message go onto the request for the
 * ViewRequestHistory forward.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The history of a request (WorkOrderHistory with its WorkOrderHistoryDiff rows) as the v2 API
 * gives it, and the label of a changed field.
 */
public class RequestHistoryUtils {

    private static RequestHistoryUtils requestHistoryUtils = null;

    private RequestHistoryUtils() {
    }

    /**
     * Synchronized, so two first callers cannot build two instances; every later call returns the
     * same object.
     */
    public static synchronized RequestHistoryUtils getInstance() {
        if (requestHistoryUtils == null) {
            requestHistoryUtils = new RequestHistoryUtils();
        }
        return requestHistoryUtils;
    }

    /** The label of the column in the bundle ("sdp.requests.history.<column>"), else the column. */
    public String getFieldName(SDResourceBundle bundle, String column, Object udfTable) {
        String key = "sdp.requests.history." + column.toLowerCase();
        String label = bundle.getString(key);
        // A label equal to the key is taken as no entry, so a column such as STATUSID with no
        // bundle text comes back as STATUSID itself.
        return key.equals(label) ? column : label;
    }

    /**
     * Puts the request's history (requestid parameter), newest first, on the request as
     * "HistoryDetails" ([{id, operation, by, time, diff: [{field, prev_value, current_value}]}]) with
     * its "StatusMessage"; returns the screen's forward.
     */
    public String viewRequestHistory(SDRequestWrapper request) throws Exception {
        // A missing or non-numeric requestid parameter throws NumberFormatException before any
        // query runs.
        Long workOrderId = Long.valueOf(request.getParameter("requestid"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff", "*"));
        // The left join keeps history rows that have no diff rows; they come out with an empty
        // diff array.
        query.addJoin(new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        // Passing false sorts OPERATIONTIME descending, which gives the newest-first order of the
        // result.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), false));
        DataObject historyDO = DataAccess.get(query);
        JSONArray history = new JSONArray();
        Iterator rows = historyDO.getRows("WorkOrderHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Long ownerId = (Long) row.get("OPERATIONOWNERID");
            Long time = (Long) row.get("OPERATIONTIME");
            JSONArray diff = new JSONArray();
            // Filters the diff rows already held in the DataObject by this HISTORYID, so no
            // further query is made per history entry.
            Iterator diffRows = historyDO.getRows("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), row.get("HISTORYID"), QueryConstants.EQUAL));
            while (diffRows.hasNext()) {
                Row diffRow = (Row) diffRows.next();
                // Nulls are written as JSONObject.NULL because put with a null value drops the
                // key; this keeps prev_value and current_value present in every diff entry.
                diff.put(new JSONObject().put("field", diffRow.get("COLUMNNAME")).put("prev_value", diffRow.get("PREV_VALUE") == null ? JSONObject.NULL : diffRow.get("PREV_VALUE"))
                        .put("current_value", diffRow.get("CURRENT_VALUE") == null ? JSONObject.NULL : diffRow.get("CURRENT_VALUE")));
            }
            // The by and time fields become JSON null when the owner or time is missing. Otherwise
            // each is an object that pairs the raw value with the user's name or with a time text
            // formatted without a user id.
            history.put(new JSONObject().put("id", row.get("HISTORYID")).put("operation", row.get("OPERATION"))
                    .put("by", ownerId == null ? JSONObject.NULL : new JSONObject().put("id", ownerId).put("name", ServiceDeskUtil.getInstance().getUserName(ownerId)))
                    .put("time", time == null ? JSONObject.NULL : new JSONObject().put("value", time).put("display_value", ServiceDeskUtil.getTimeAsString(null, time, "-")))
                    .put("diff", diff));
        }
        request.setAttribute("HistoryDetails", history);
        request.setAttribute("StatusMessage", MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", Arrays.asList("History")));
        return "ViewRequestHistory";
    }
}
