package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The history of a request (WorkOrderHistory): the list shown on its history screen, and the
 * label of a changed field.
 */
public class RequestHistoryUtils {

    private static RequestHistoryUtils requestHistoryUtils = null;

    private RequestHistoryUtils() {
    }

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
        return key.equals(label) ? column : label;
    }

    /** Puts the request's history (requestid parameter) on the request as "historyList"; returns the screen's forward. */
    public String viewRequestHistory(SDRequestWrapper request) throws Exception {
        Long workOrderId = Long.valueOf(request.getParameter("requestid"));
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "OPERATIONTIME"), false));
        List history = new ArrayList();
        Iterator rows = DataAccess.get(query).getRows("WorkOrderHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap entry = new HashMap();
            entry.put("OPERATION", row.get("OPERATION"));
            entry.put("DESCRIPTION", row.get("DESCRIPTION"));
            entry.put("OPERATIONTIME", ServiceDeskUtil.getTimeAsString(null, (Long) row.get("OPERATIONTIME"), "-"));
            entry.put("OPERATIONOWNER", row.get("OPERATIONOWNERID") == null ? null : ServiceDeskUtil.getInstance().getUserName((Long) row.get("OPERATIONOWNERID")));
            history.add(entry);
        }
        request.setAttribute("historyList", history);
        return "ViewRequestHistory";
    }
}
