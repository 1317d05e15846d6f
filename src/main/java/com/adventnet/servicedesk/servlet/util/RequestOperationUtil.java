/*
 * Holds request checks behind one lazily created shared instance: a reopen decision made from
 * ServiceDeskUtil settings and the WorkOrder completion time, filling in a user id from a name,
 * and setting decimal text to the configured scale. Each method reads the settings again on every
 * call, and none keeps state.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * Checks on operations of requests coming from mail and the old API.
 */
public class RequestOperationUtil {

    private static RequestOperationUtil requestOperationUtil = null;

    private RequestOperationUtil() {
    }

    public static synchronized RequestOperationUtil getInstance() {
        if (requestOperationUtil == null) {
            requestOperationUtil = new RequestOperationUtil();
        }
        return requestOperationUtil;
    }

    /**
     * Whether a requester's reply may reopen the request: reopening is allowed, and the request was
     * completed no more than the reopen period (days) ago.
     */
    public boolean canReopenRequest(String workOrderId, String statusId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Only the text true, in any case, enables reopening; anything else, null included,
        // refuses it.
        if (!"true".equalsIgnoreCase(sdUtil.getReqReOpenOption())) {
            return false;
        }
        // The aging setting must be whole-number text or parseLong throws; zero or less means
        // there is no time limit.
        long days = Long.parseLong(sdUtil.getReOpenAgingConf());
        if (days <= 0) {
            return true;
        }
        Object completed = DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), Long.valueOf(workOrderId), QueryConstants.EQUAL), "COMPLETEDTIME");
        // A missing completion time allows the reopen. For 3 days the limit is 3*24*60*60*1000 =
        // 259,200,000 ms, so a request completed two days ago may reopen and one completed four
        // days ago may not.
        return completed == null || System.currentTimeMillis() - (Long) completed <= days * 24L * 60 * 60 * 1000;
    }

    /** Fills the map's user names ("name" keys of each entry) with their user ids ("id"). */
    public void getUserIDForName(HashMap userMap) throws Exception {
        Object name = userMap.get("name");
        // An id already in the map is kept, and a name that resolves to no id leaves the map
        // unchanged.
        if (name != null && userMap.get("id") == null) {
            Long id = ServiceDeskUtil.getInstance().getUserID(name.toString());
            if (id != null) {
                userMap.put("id", id);
            }
        }
    }

    /** The decimal value with the allowed number of decimal places; null when it is not a number. */
    public String validateDecimalValue(String value) {
        try {
            int places = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
            // Rounds HALF_UP at the allowed number of places: with 2, 3.145 gives 3.15 and 1e3
            // gives 1000.00, and toPlainString keeps exponents out. Null or non-numeric input
            // throws inside the try and yields null.
            return new BigDecimal(value.trim()).setScale(places, java.math.RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return null;
        }
    }
}
