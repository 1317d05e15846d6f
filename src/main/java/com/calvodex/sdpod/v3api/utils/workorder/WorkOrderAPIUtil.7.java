package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.kbase.form.SolutionAssociationForm;
import com.calvodex.servicedesk.kbase.util.SolutionAssociationUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {

    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private HdServiceDeskUtil hdSdUtil = null;



    /**
     * Matches the first join with the same base and referenced tables, comparing only the first
     * column on each side. Returns null if none matches.
     */
    public Join getJoinFromQuery(final SelectQuery sq, final String baseTable, final String baseColumnName, final String referencedTable, final String referencedColumnName) throws Exception {
        Join join = null;
        List joins = sq.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            if (sq_join.getBaseTableName().equals(baseTable) && sq_join.getBaseTableColumn(0).equals(baseColumnName) && sq_join.getReferencedTableName().equals(referencedTable) && sq_join.getReferencedTableColumn(0).equals(referencedColumnName)) {
                return sq_join;
            }
        }
        return join;
    }

    /**
     * Returns the first field mapped to the table and column, or null. If several match, the map's
     * iteration order decides which one is returned.
     */
    public Field getFieldFromRelationalMapping(final Map<String, Field> fieldMap, final String tableName, final String columnName) throws Exception {
        Iterator<String> fieldsIterator = fieldMap.keySet().iterator();
        while (fieldsIterator.hasNext()) {
            String fieldName = fieldsIterator.next();
            Field fieldObj = fieldMap.get(fieldName);
            if (tableName.equals(fieldObj.getTableName()) && columnName.equals(fieldObj.getColumnName())) {
                return fieldObj;
            }
        }
        return null;
    }

    /**
     * When checkBaseTable is true the base table alias is compared, otherwise the referenced
     * alias. The first join whose alias equals tableAlias wins.
     */
    public Join getCustomViewJoin(final SelectQuery sql, final String tableAlias, final Boolean checkBaseTable) throws Exception {
        List joins = sql.getJoins();
        Iterator<Join> iterator = joins.iterator();
        while (iterator.hasNext()) {
            Join sq_join = iterator.next();
            String joinTableAlias = sq_join.getReferencedTableAlias();
            if (checkBaseTable) {
                joinTableAlias = sq_join.getBaseTableAlias();
            }
            if (joinTableAlias.equals(tableAlias)) {
                return sq_join;
            }
        }
        return null;
    }

    /**
     * Builds a new map on every call, so callers may modify the result freely.
     */
    public static HashMap<String, String> getWorkOrderStatesMap() {
        HashMap<String, String> wosMap = new HashMap<String, String>();
        wosMap.put("appStDef", "APPR_STATUSID");
        wosMap.put("cd", "CATEGORYID");
        wosMap.put("scd", "SUBCATEGORYID");
        wosMap.put("icd", "ITEMID");
        wosMap.put("impdef", "IMPACTID");
        wosMap.put("mdd", "MODEID");
        wosMap.put("lvd", "LEVELID");
        wosMap.put("std", "STATUSID");
        wosMap.put("pd", "PRIORITYID");
        wosMap.put("urgdef", "URGENCYID");
        wosMap.put("rtdef", "REQUESTTYPEID");
        wosMap.put("ti", "OWNERID");
        wosMap.put("rcode", "CLOSURECODEID");
        return wosMap;
    }

    public static HashMap<String, String> getWorkOrderMap() {
        HashMap<String, String> woMap = new HashMap<String, String>();
        woMap.put("dpt", "DEPTID");
        woMap.put("serdef", "SERVICEID");
        woMap.put("oboau", "OBOID");
        woMap.put("aau", "REQUESTERID");
        woMap.put("ci", "CIID");
        woMap.put("sdo", "SITEID");
        woMap.put("cri", "CREATEDBYID");
        return woMap;
    }


    /**
     * Copies the resolution text and attachments to each linked request in the list returned by
     * checkUserPermissionForList, then aligns that request's applied solutions with solutionIds.
     * Only requests whose status is pending are updated. Any other request, including one with a
     * null status, is returned as not processed. An exception stops the loop, but the ids
     * collected so far are still returned.
     */
    public ArrayList copyResolutionToLinkedRequests(Long requestId, String content, Long userId, JSONArray solutionIds, JSONArray parentAttaArr) {
        ArrayList notProcessedIds = new ArrayList();
        try {
            ArrayList linkedReqIds = WorkOrderUtil.getInstance().getLinkedRequests(requestId);
            linkedReqIds = WorkOrderUtil.getInstance().checkUserPermissionForList(linkedReqIds);
            for (int i = 0; i < linkedReqIds.size(); i++) {
                Long linkedRequestId = (Long) linkedReqIds.get(i);
                Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", linkedRequestId, "WORKORDERID");
                if (statusId != null && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
                    woBean.setId(linkedRequestId);
                    woBean.setResolutionContent(content);
                    JSONArray newListFromParent = getAllAttaArr(parentAttaArr, requestId, linkedRequestId);
                    woBean.setResolutionAttachments(newListFromParent);
                    APIRequest newRequest = SDPAPIUtil.invokeUpdateAPI("request", woBean.getId(), "/requests/" + woBean.getId(), woBean, userId, true, true, true, false, null, false, false);
                    boolean isSuccess = false;
                    if (newRequest.er.getMessages() != null) {
                        List<EntityMessages> responseMsgs = newRequest.er.getMessages();
                        for (EntityMessages msg : responseMsgs) {
                            // An update counts as successful if any one message reports SUCCESS,
                            // not all of them. A pending request whose update reports no SUCCESS
                            // gets no solution changes and is not listed as not processed.
                            if (MessageType.SUCCESS == msg.getFinalStatus()) {
                                isSuccess = true;
                            }
                        }
                        if (isSuccess) {
                            // The association snapshot is read once, before any rows are added,
                            // and shared by both calls. So the dissociate step only sees
                            // associations that existed before this copy and never removes the
                            // rows just added.
                            DataObject associatedSolutionsDO = getAssociatedSolutionsDO(linkedRequestId);
                            associateSolutionsToRequest(linkedRequestId, solutionIds, userId, associatedSolutionsDO, Boolean.TRUE);
                            dissociateLinkedRequestSolutions(linkedRequestId, solutionIds, associatedSolutionsDO);
                        }
                    }
                } else {
                    notProcessedIds.add(linkedRequestId);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while copying resolution to linked requests: {0}", ex.getMessage());
            ex.printStackTrace();
        }
        logger.log(Level.INFO, "Resolution not copied for the linked requests: {0}", notProcessedIds);
        return notProcessedIds;
    }


    public void dissociateAllSolutions(Long woID) throws Exception {
        SolutionAssociationForm assocForm = new SolutionAssociationForm();
        assocForm.setRequestID(woID);
        assocForm.setAssociationType("applied");
        SolutionAssociationUtil.getInstance().dissociateAllSolutionsFromRequest(null, assocForm);
    }

    /**
     * Null or empty solutionIds does nothing. For linked requests, each solution must pass the
     * approval check, and failures are skipped with a warning. An exception from anything else
     * ends the loop and is only logged, so later ids are not associated.
     */
    public void associateSolutionsToRequest(Long woId, JSONArray solutionIds, Long userId, DataObject solutionToRequestDO, Boolean isLinkedRequest) {
        if (solutionIds == null || solutionIds.length() == 0) {
            return;
        }
        try {
            logger.log(Level.INFO, "Associating solution Ids to workorder and adding respective history");
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.optJSONObject(i);
                Long solnId = solutionJson.optLong("id");
                if (isLinkedRequest) {
                    try {
                        WorkOrderValidationUtil.getInstance().checkIfApprovedSolution(solnId);
                    } catch (SDPAPIException sdpApiEx) {
                        logger.log(Level.WARNING, "Solution id {0} is not authorised/approved.Hence not associating to linked request ", solnId);
                        continue;
                    }
                }
                addSolutionAndHistory(woId, solnId, userId, solutionToRequestDO);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while associating solution Ids to workorder: {0}", ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Adds one applied-solution association plus a history entry. Nothing happens when the caller
     * lacks the ModifyResolution role during the problem-to-incident solution copy event. A null
     * DataObject is fetched from storage. A solution already in the DataObject is a no-op, so
     * repeated calls do not duplicate rows.
     */
    private void addSolutionAndHistory(Long woID, Long solutionID, Long userId, DataObject solutionToRequestDO) throws Exception {
        EntityInternalEvent internalOperation = (EntityInternalEvent) WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(APIContext.getAPIRequest()).entityInternalEvent.orElse(null);
        if (!hdSdUtil.isUserContainsRoleInAPIContext("ModifyResolution") && INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(internalOperation)) {
            return;
        }
        if (solutionToRequestDO == null) {
            solutionToRequestDO = getAssociatedSolutionsDO(woID);
        }
        if (solutionToRequestDO.containsTable("SolutionToRequest")) {
            Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solutionID, 0);
            Row solutionToRequestRow = solutionToRequestDO.getRow("SolutionToRequest", solutionCriteria);
            if (solutionToRequestRow != null) {
                return;
            }
        }
        DataObject solnToReqDO = ResourcesUtil.getInstance().constructDataObject();
        Row solutionToRequestRow = new Row("SolutionToRequest");
        solutionToRequestRow.set("REQUESTID", woID);
        solutionToRequestRow.set("SOLUTIONID", solutionID);
        solutionToRequestRow.set("ASSOCIATIONTYPE", "applied");
        solutionToRequestRow.set("ASSOCIATEDBY", userId);
        solutionToRequestRow.set("ASSOCIATEDTIME", new Long(System.currentTimeMillis()));
        // The association row and the history row go into one DataObject and are stored by a
        // single add call.
        solnToReqDO.addRow(solutionToRequestRow);

        JSONObject historyJson = new JSONObject();
        historyJson.put("solutionID", solutionID);
        historyJson.put("message", "SOLUTIONAPPLIED");
        Row woHistoryRow = new Row("WorkOrderHistory");
        woHistoryRow.set("WORKORDERID", woID);
        woHistoryRow.set("OPERATIONOWNERID", userId);
        woHistoryRow.set("OPERATION", "SOLUTIONASSOCIATION");
        woHistoryRow.set("DESCRIPTION", historyJson.toString());
        woHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        solnToReqDO.addRow(woHistoryRow);
        ResourcesUtil.getInstance().add(solnToReqDO);
    }


    /**
     * solutionIds must be non-null. Every element needs a numeric "id", otherwise getJSONObject or
     * getLong throws before anything is dissociated. Each matching row is dissociated through its
     * MAPPINGID.
     */
    public void dissociateLinkedRequestSolutions(Long woId, JSONArray solutionIds, DataObject associatedSolutionsDO) throws Exception {
        logger.log(Level.FINE, "Inside dissociateLinkedRequestSolutions method");
        if (associatedSolutionsDO == null) {
            associatedSolutionsDO = getAssociatedSolutionsDO(woId);
        }
        // For example, [{"id":5},{"id":7}] becomes {5L, 7L}.
        Long[] solnIds = new Long[solutionIds.length()];
        for (int i = 0; i < solutionIds.length(); i++) {
            JSONObject solutionJson = solutionIds.getJSONObject(i);
            solnIds[i] = solutionJson.getLong("id");
        }
        Criteria solutionCriteria = new Criteria(Column.getColumn("SolutionToRequest", "SOLUTIONID"), solnIds, 9);
        Iterator<Row> solutionToRequestRows = associatedSolutionsDO.getRows("SolutionToRequest", solutionCriteria);
        while (solutionToRequestRows.hasNext()) {
            Row associatedSolutionRow = solutionToRequestRows.next();
            SolutionAssociationForm assocForm = new SolutionAssociationForm();
            assocForm.setRequestID(woId);
            assocForm.setAssociationType("applied");
            assocForm.setMappingID((Long) associatedSolutionRow.get("MAPPINGID"));
            SolutionAssociationUtil.getInstance().dissociateSolutionFromRequest(null, assocForm);
        }
    }

    public DataObject getAssociatedSolutionsDO(Long woId) throws Exception {
        Criteria solutionToRequestCriteria = new Criteria(Column.getColumn("SolutionToRequest", "REQUESTID"), woId, 0);
        return DataAccessUtil.getInstance().get("SolutionToRequest", solutionToRequestCriteria);
    }

    /**
     * Returns true only when the status equals the "Closed" status id. A null status gives false.
     */
    public boolean isRequestClosed(Long woID) throws Exception {
        Long statusID = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        if (hdSdUtil.getStatusID("Closed").equals(statusID)) {
            return true;
        }
        return false;
    }

    /**
     * Any status that is not pending counts as completed.
     */
    public boolean isCompletedRequest(Long woID) throws Exception {
        Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woID, "WORKORDERID");
        return !hdSdUtil.getIsPending(statusId);
    }

    /**
     * @param: assoEntity - the associated entity name written to the history
     * @param: requestid  - the request id
     * @param: assoID     - the entity association id
     * @param: isAssociation - true if the entity is associated to the request else dissociated
     * this method appends the history of entity association/dissociation.
     */
    public void appendWorkorderAssociationHistory(String assoEntity, Long requestid, Long assoID, Boolean isAssociation) throws Exception {
        Long userId = HdServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        WorkOrderUtil woUtil = WorkOrderUtil.getInstance();
        // For example, "Technician" with isAssociation false is recorded as
        // "Dissociated_Technician".
        if (!isAssociation) {
            assoEntity = "Dissociated_" + assoEntity;
        }
        // The history row is created first because its HISTORYID keys the diff entry. assoID must
        // be non-null, since its string form is the stored value.
        DataObject historyWODO = woUtil.addWOHistory(userId, requestid, "UPDATE");
        woUtil.addWOHistoryDiff((Long) historyWODO.getFirstValue("WorkOrderHistory", "HISTORYID"), assoEntity, assoID.toString());
    }

    public static ArrayList<String> getUserFieldsForRequest() {
        ArrayList<String> userFields = new ArrayList<String>();
        userFields.add("submitted_by");
        userFields.add("requester");
        userFields.add("created_by");
        userFields.add("technician");
        userFields.add("editor");
        userFields.add("on_behalf_of");
        userFields.add("deleted_by");
        return userFields;
    }

    /**
     * Strips is_vipuser from every user field present on the bean. Fields that are JSON null or
     * the "Not-Auth" placeholder are skipped.
     */
    public void removeVIPInfo(WorkOrder woBean) throws Exception {
        ArrayList<String> userFields = WorkOrderAPIUtil.getUserFieldsForRequest();
        for (int i = 0; i < userFields.size(); i++) {
            String fieldName = userFields.get(i);
            if (fieldName.equals("submitted_by")) {
                if (woBean.getSubmittedBy() != null) {
                    // submitted_by is nested under the resolution object, not at the top level
                    // like the other user fields.
                    JSONObject resolutionJson = woBean.getJSONObject("resolution");
                    resolutionJson.getJSONObject("submitted_by").remove("is_vipuser");
                }
            } else {
                if (woBean.has(fieldName) && !woBean.get(fieldName).equals(JSONObject.NULL) && !woBean.get(fieldName).equals("Not-Auth")) {
                    woBean.getJSONObject(fieldName).remove("is_vipuser");
                }
            }
        }
    }

    /**
     * Returns the numeric suffix of a user-defined field name, for example "udf_pick_301" gives
     * 301. Null or an unknown prefix gives null. A non-numeric suffix throws
     * NumberFormatException.
     */
    public Long getColumnAliasIdFromFieldName(String fieldName) {
        if (fieldName != null) {
	    if (fieldName.startsWith("udf_sline_")) {
                String id = fieldName.substring("udf_sline_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_mline_")) {
                String id = fieldName.substring("udf_mline_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_pick_")) {
                String id = fieldName.substring("udf_pick_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_multiselect_")) {
                String id = fieldName.substring("udf_multiselect_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_long_")) {
                String id = fieldName.substring("udf_long_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_date_")) {
                String id = fieldName.substring("udf_date_".length(), fieldName.length());
                return Long.valueOf(id);
            }
            if (fieldName.startsWith("udf_decimal_")) {
                String id = fieldName.substring("udf_decimal_".length(), fieldName.length());
                return Long.valueOf(id);
            }
        }
        return null;
    }

    /**
     * Wraps each id as {"id": n}. Null or empty input gives an empty array.
     */
    public JSONArray getJSONArrayFromList(ArrayList<Long> list) throws Exception {
        JSONArray array = new JSONArray();
        if (list == null || list.size() == 0) {
            return array;
        } else {
            for (int i = 0; i < list.size(); i++) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("id", list.get(i));
                array.put(jsonObj);
            }
        }
        return array;
    }

    /**
     * Returns FALSE if any dependency is pending and marked ISPARENT. The loop keeps going after
     * the first such request so that every accessible one is appended to the caller's
     * permissibleRequestsToBeClosed. Null or empty input returns TRUE.
     */
    public Boolean checkDependencyRequestStatus(ArrayList<Long> dependsOnRequests, JSONArray permissibleRequestsToBeClosed) throws Exception {
        Boolean isDependencyRequestsClosed = Boolean.TRUE;
        if (dependsOnRequests == null || dependsOnRequests.size() == 0) {
            return isDependencyRequestsClosed;
        }
        for (int i = 0; i < dependsOnRequests.size(); i++) {
            Long reqId = dependsOnRequests.get(i);

            DataObject woDO = WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId, null, null, null, false);
            Boolean hasPermission = (woDO != null);

            Long statusId = (Long) woDO.getFirstValue("WorkOrderStates", "STATUSID");
            if (HdServiceDeskUtil.getInstance().getIsPending(statusId) && ((Boolean) woDO.getFirstValue("WorkOrder", "ISPARENT"))) {
                isDependencyRequestsClosed = Boolean.FALSE;

                if (hasPermission) {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("id", reqId);
                    permissibleRequestsToBeClosed.put(jsonObj);
                }
            }

        }
        logger.log(Level.INFO, "IsDependencyRequestsClosed: {0}", isDependencyRequestsClosed);
        return isDependencyRequestsClosed;
    }

    /**
     * Appends the solutions from the DataObject to the caller's array in place, skipping ids it
     * already holds. A DataObject without SolutionToRequest rows leaves the array unchanged.
     */
    public void addParentRequestSolutionsToList(DataObject associatedSolutionDO, JSONArray solutionIds) throws Exception {
        if (!associatedSolutionDO.containsTable("SolutionToRequest")) {
            return;
        }
        if (solutionIds == null) {
            solutionIds = new JSONArray();
        }
        Set solutionSet = new HashSet();
        if (solutionIds != null) {
            for (int i = 0; i < solutionIds.length(); i++) {
                JSONObject solutionJson = solutionIds.getJSONObject(i);
                solutionSet.add(solutionJson.getLong("id"));
            }
        }
        Iterator<Row> solutionsIter = associatedSolutionDO.getRows("SolutionToRequest");
        while (solutionsIter.hasNext()) {
            Row associatedSolutionRow = solutionsIter.next();
            Long solutionId = (Long) associatedSolutionRow.get("SOLUTIONID");
            if (!solutionSet.contains(solutionId)) {
                JSONObject idJson = new JSONObject();
                idJson.put("id", solutionId);
                solutionIds.put(idJson);
            }
        }
    }

    /**
     * Keys a requester may send when closing a request. The dotted entry names a key nested under
     * closure_info.
     */
    public static ArrayList<String> getAllowedKeysForRequesterClose() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("closure_info");
        permissibleKeys.add("closure_info.requester_ack_comments");
        permissibleKeys.add("status_change_comments");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        return permissibleKeys;
    }

    public static ArrayList<String> getAllowedKeysForRequesterCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("status");
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("status_change_comments");
        return permissibleKeys;
    }

    /**
     * Requesting cancellation allows no status change, only the cancel fields, id and update
     * reason.
     */
    public static ArrayList<String> getAllowedKeysForRequesterRequestingCancel() {
        ArrayList<String> permissibleKeys = new ArrayList<String>();
        permissibleKeys.add("id");
        permissibleKeys.add("update_reason");
        permissibleKeys.add("reason_for_cancel");
        permissibleKeys.add("cancel_requested");
        return permissibleKeys;
    }

    public JSONArray getJSONArrayFromString(String emailIds) {
        JSONArray emailJSONArray = new JSONArray();
        if ((emailIds != null) && !emailIds.isEmpty()) {
            String emailArray [] = emailIds.split(",");
            // Input made only of commas, such as ",", splits to zero elements and keeps the empty
            // array.
            if (emailArray.length > 0) {
                emailJSONArray = new JSONArray(emailArray);
            }
        }
        return emailJSONArray;
    }


}
