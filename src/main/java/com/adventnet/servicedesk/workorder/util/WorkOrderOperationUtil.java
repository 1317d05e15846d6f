/*
 * Gathers request-level database operations behind one shared instance: reading a request with its
 * state row, replacing its marked technician, deleting its links to purchase orders, purchase
 * requests and problems, reading the closure field list from global configuration, and deciding
 * whether a service request may be converted. Each method builds its own equality criteria through
 * eq and calls DataAccess directly, so the calls share no state beyond the instance itself.
 */
package com.adventnet.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Operations on requests: their base rows, marked technicians, taking purchase orders, purchase
 * requests and problems off them, the fields needed to close them, and turning a service request
 * into an incident.
 */
public class WorkOrderOperationUtil {

    private static Logger logger = Logger.getLogger(WorkOrderOperationUtil.class.getName());

    /**
     * Created lazily on the first getInstance call, and the class holds no other instance state.
     */
    private static WorkOrderOperationUtil workOrderOperationUtil = null;

    private WorkOrderOperationUtil() {
    }

    /**
     * Synchronized so that two threads calling at once never create two instances.
     */
    public static synchronized WorkOrderOperationUtil getInstance() {
        if (workOrderOperationUtil == null) {
            workOrderOperationUtil = new WorkOrderOperationUtil();
        }
        return workOrderOperationUtil;
    }

    /**
     * Builds a single column-equals-value condition, which every query and delete below uses.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The request's WorkOrder and WorkOrderStates rows. */
    public DataObject getWorkOrderBaseDO(Long workOrderId) throws Exception {
        DataObject dataObject = DataAccess.get("WorkOrder", eq("WorkOrder", "WORKORDERID", workOrderId));
        // The state rows are fetched separately and merged in, so callers read both tables from
        // one DataObject.
        dataObject.merge(DataAccess.get("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId)));
        return dataObject;
    }

    /** Marks the technician on the request (WO_MarkTechnician). */
    public void markTechnician(Long technicianId, DataObject workOrderDO, String mode) throws Exception {
        Long workOrderId = (Long) workOrderDO.getFirstValue("WorkOrder", "WORKORDERID");
        // When there is no technician, or no WORKORDERID in the given DataObject, nothing is
        // deleted or added.
        if (technicianId == null || workOrderId == null) {
            return;
        }
        // Old marks are removed first, so a successful call leaves only the one row added below.
        deleteMarkedTechnicianForRequest(workOrderId);
        DataObject mark = DataAccess.constructDataObject();
        Row row = new Row("WO_MarkTechnician");
        row.set("WORKORDERID", workOrderId);
        row.set("TECHID", technicianId);
        mark.addRow(row);
        DataAccess.add(mark);
    }

    public void deleteMarkedTechnicianForRequest(Long workOrderId) throws Exception {
        DataAccess.delete(eq("WO_MarkTechnician", "WORKORDERID", workOrderId));
    }

    public void dissociatePurchaseOrder(Long workOrderId) throws Exception {
        DataAccess.delete(eq("WorkOrderToPurchaseOrder", "WORKORDERID", workOrderId));
    }

    public void dissociatePurchaseRequest(Long workOrderId) throws Exception {
        DataAccess.delete(eq("WOToPurchaseRequests", "WORKORDERID", workOrderId));
    }

    public void problemDissociation(Long workOrderId) throws Exception {
        DataAccess.delete(eq("ProblemToIncidentMapping", "WORKORDERID", workOrderId));
    }

    /** The fields needed to close a request (RequestClosure/MandatoryFields, comma separated). */
    public ArrayList getWOCloseMandatoryFields() throws Exception {
        String fields = GlobalConfigUtil.getInstance().getGlobalConfigValue("MandatoryFields", "RequestClosure", "");
        ArrayList list = new ArrayList();
        // With the default empty value the split yields one empty piece, which is skipped, giving
        // an empty list. A value of " A, ,B" gives [A, B].
        for (String f : fields.split(",")) {
            if (!f.trim().isEmpty()) {
                list.add(f.trim());
            }
        }
        return list;
    }

    public Boolean isSRAllowedToConvertAsIncident(Long workOrderId, Object workOrderDO) throws Exception {
        // Uses the user from the current API context.
        return isSRAllowedToConvertAsIncident(workOrderId, workOrderDO, ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
    }

    /** Whether the service request may become an incident: the user may modify requests and it is still open. */
    public Boolean isSRAllowedToConvertAsIncident(Long workOrderId, Object workOrderDO, Long userId) throws Exception {
        // The role check runs first, so a user without ModifyRequests gets false without a status
        // lookup.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests", userId)) {
            return Boolean.FALSE;
        }
        Object status = DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "STATUSID");
        // A request with no status value counts as allowed; otherwise getIsPending decides.
        return status == null || ServiceDeskUtil.getInstance().getIsPending((Long) status);
    }

    /** The endpoint management task changed: logged (the integration is not set up). */
    public void sendDCUpdateNotification(Long taskId) {
        // Only logs the task id; no other work is done.
        logger.log(Level.INFO, "Endpoint management task {0} updated", taskId);
    }
}
