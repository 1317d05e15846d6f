/*
 * Computes the counts and lists behind a request's summary through one lazily created shared
 * instance. Most counts come from count, which fetches the matching rows of one table with
 * DataAccess.get and takes that table's size. The rest go through DBUtilities single-value and
 * vector lookups or through RequestDependencyUtil. validateSummaryAPIForRequests filters a list of
 * request ids by the user found in the API context.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Counts shown in a request's summary: notes, purchase orders and requests, dependencies, linked
 * requests and assets.
 */
public class RequestSummaryUtil {

    private static RequestSummaryUtil requestSummaryUtil = null;

    private RequestSummaryUtil() {
    }

    public static synchronized RequestSummaryUtil getInstance() {
        if (requestSummaryUtil == null) {
            requestSummaryUtil = new RequestSummaryUtil();
        }
        return requestSummaryUtil;
    }

    /**
     * Builds the equality criteria that every lookup here uses.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The number of rows the criteria picks (0 for none: a DataObject gives -1 for a table it lacks). */
    private static int count(String table, Criteria criteria) throws Exception {
        return Math.max(0, DataAccess.get(table, criteria).size(table));
    }

    /** Notes of the request (only public ones for a requester). */
    public int getAssociatedNotesCount(Long workOrderId, Boolean isTechnician) throws Exception {
        Criteria c = eq("WorkOrderNotes", "WORKORDERID", workOrderId);
        // A null flag counts as a requester, so only notes with ISPUBLIC true are counted.
        if (!Boolean.TRUE.equals(isTechnician)) {
            c = c.and(eq("WorkOrderNotes", "ISPUBLIC", Boolean.TRUE));
        }
        return count("WorkOrderNotes", c);
    }

    public int getAssociatedPOCount(Long workOrderId) throws Exception {
        return count("WorkOrderToPurchaseOrder", eq("WorkOrderToPurchaseOrder", "WORKORDERID", workOrderId));
    }

    public int getAssociatedPRCount(Long workOrderId) throws Exception {
        return count("WOToPurchaseRequests", eq("WOToPurchaseRequests", "WORKORDERID", workOrderId));
    }

    public int getDependencyCount(Long workOrderId) throws Exception {
        // The count is the size of the list that RequestDependencyUtil returns for the request.
        return RequestDependencyUtil.getInstance().getDependsOnRequestIds(workOrderId).size();
    }

    /** Requests linked to the request (and the one it is linked to). */
    public int getLinkedRequestCount(Long workOrderId) throws Exception {
        // Counts links in both directions: rows that point at this request, plus one when its own
        // row names a link. Two requests linked to it, plus its own link, give 3.
        int linkedTo = count("WorkOrderStates", eq("WorkOrderStates", "LINKEDWORKORDERID", workOrderId));
        Object own = DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "LINKEDWORKORDERID");
        return linkedTo + (own == null ? 0 : 1);
    }

    /** The assets of the request: {assets: [{id, name}]}. */
    public JSONObject getAssetDetails(HttpServletRequest request, Long workOrderId) throws Exception {
        JSONArray assets = new JSONArray();
        for (Object id : DBUtilities.getInstance().getResultVector("WorkOrderToAsset", eq("WorkOrderToAsset", "WORKORDERID", workOrderId), "ASSETID")) {
            // Each asset needs one more lookup for its name. When that lookup yields null,
            // org.json's put drops the name key and leaves only id. The Object cast selects the
            // put(String, Object) overload.
            assets.put(new JSONObject().put("id", id).put("name", (Object) DBUtilities.getInstance().getResultObject("Resources", eq("Resources", "RESOURCEID", id), "RESOURCENAME")));
        }
        return new JSONObject().put("assets", assets);
    }

    /** The requests of the list that the signed-in user may see. */
    public ArrayList<Long> validateSummaryAPIForRequests(ArrayList<Long> requestIds) throws Exception {
        ArrayList<Long> allowed = new ArrayList<Long>();
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long userId = sdUtil.getUserIdFromAPIContext();
        // The technician check runs once, outside the loop, and holds for the whole list.
        boolean technician = sdUtil.isTechnicianCheck(userId);
        for (Long id : requestIds) {
            Object requester = DBUtilities.getInstance().getResultObject("WorkOrder", eq("WorkOrder", "WORKORDERID", id), "REQUESTERID");
            // A technician passes any id that has a WorkOrder row, and a non-null REQUESTERID
            // saves the row lookup. A requester passes only ids whose REQUESTERID equals their own
            // id. The output keeps the input order and any duplicates.
            if (technician ? requester != null || DBUtilities.getInstance().getTheFirstRow("WorkOrder", eq("WorkOrder", "WORKORDERID", id)) != null : userId.equals(requester)) {
                allowed.add(id);
            }
        }
        return allowed;
    }
}
