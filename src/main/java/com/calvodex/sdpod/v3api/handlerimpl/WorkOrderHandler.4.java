package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.SpaceUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WOConvenienceOperations;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowTransientObject;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorkOrderToAssetUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Entity handler for work orders. It adjusts the columns fetched for lists, applies role scoping,
 * extends the single-record query for catalog templates, post-processes the JSON bean, and builds
 * the history rows for add and edit.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    private static Logger logger = Logger.getLogger(WorkOrderHandler.class.getName());

    @Override
    protected void addSelectColumnsToSelectQuery(SelectQuery query, ListInfo input) throws Exception {
        List<String> requiredFields = null;
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance()
            .getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(input.getRequiredFields() != null) {
            requiredFields = input.getRequiredFields();
        }
        // Export requests and requests with no field list skip the rewrite and reach the parent
        // unchanged.
        if(!woTransientObj.getIsExport() && requiredFields != null) {
            List<String> modifiedRequiredFields = new ArrayList<>();
            //Handling default fields
            if(requiredFields != null && !requiredFields.isEmpty()) {
                for(String fieldName : requiredFields) {
                    // Custom fields are passed through without an entity lookup.
                    if(fieldName.startsWith("udf_")) {
                        modifiedRequiredFields.add(fieldName);
                    }
                    else {
                        // For dotted names only the first part is checked, so "requester.name" is
                        // kept if a field named "requester" exists. Names with no matching field
                        // are dropped silently.
                        String fNames[] = fieldName.split("\\.");
                        Field field = EntityFields.getFieldByName(entity, fNames[0]);
                        if(field == null)
                        {
                            continue;
                        }
                        modifiedRequiredFields.add(fieldName);
                    }
                }
                // For an explicit non-empty list, status and template are always fetched, even
                // when the caller did not ask for them.
                if(modifiedRequiredFields.contains("status") == false) {
                    modifiedRequiredFields.add("status");
                }
                if(modifiedRequiredFields.contains("template") == false) {
                    modifiedRequiredFields.add("template");
                }
            }
            else if(requiredFields != null && requiredFields.isEmpty()) {
                modifiedRequiredFields = new ArrayList<>();
                List<Field> entityFields = EntityFields.getFields(entity);
                for (Field field : entityFields) {
                    if(field.isDefaultFieldInListView()) {
                        modifiedRequiredFields.add(field.getName());
                    }
                }
            }

            // Derived fields need their source columns. cancel_requested_is_pending needs both
            // status and cancel_requested, and is_editing_completed needs editing_status.
            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending")) {
                if(modifiedRequiredFields.contains("status") == false) {
                    modifiedRequiredFields.add("status");
                }
            }
            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("cancel_requested_is_pending")) {
                if(modifiedRequiredFields.contains("cancel_requested") == false) {
                    modifiedRequiredFields.add("cancel_requested");
                }
            }

            if(modifiedRequiredFields != null && modifiedRequiredFields.contains("is_editing_completed")) {
                if(modifiedRequiredFields.contains("editing_status") == false) {
                    modifiedRequiredFields.add("editing_status");
                }
            }

            input.setFieldsRequired(modifiedRequiredFields);
        }

        super.addSelectColumnsToSelectQuery(query, input);
        // This puts the caller's original list back after the parent has used the modified one.
        input.setFieldsRequired(requiredFields);
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        // Requests routed under the projects path get no role scoping at all.
        if ("projects".equals(apiRequest.firstTokenInPath)) {
            return;
        }

        Boolean applyScopeCriteria = true;
        TreeMap filterMap = WorkOrderUtil.getInstance().getDefaultViews(null, false);
        Set<String> defaultViewKeys = filterMap.keySet();
        String filterName = null;

        String forStr = null;

        InputData inputData = apiRequest.inputData;
        if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")) {
            forStr = inputData.getInputJSON().optString("for");
        }

        // When the filter is given by id only, it is resolved to its name. If both id and name are
        // present, name wins.
        if (apiRequest.inputData.listInfoObj.getFilterBy() != null) {
            JSONObject filterBy = new JSONObject(apiRequest.inputData.listInfoObj.getFilterBy());
            if (filterBy.has("id") && !filterBy.has("name")) {
                filterName = CustomFilterUtil.getInstance().getFilterNameFromID(filterBy.optInt("id"));
            } else if (filterBy.has("name")) {
                filterName = filterBy.getString("name");
            }
        }

        // These filters bypass role scoping entirely. The match is exact and case-sensitive,
        // unlike the default-view check below.
        ArrayList<String> noScopeFilters = new ArrayList<>();
        noScopeFilters.add("Waiting_Update");
        noScopeFilters.add("Updated_By_Me");
        noScopeFilters.add("Share_Pending");
        noScopeFilters.add("Share_All_Requests");
        if(filterName != null && noScopeFilters.contains(filterName)) {
            applyScopeCriteria = false;
        }

        if(applyScopeCriteria) {
            Criteria scopeCriteria = HdSelectQueryUtil.getInstance().getRestrictionRoleCriteria(
                    "WorkOrder", "WorkOrderStates", "WorkOrder_Queue", filterName, true
            );
            // A custom filter (a name not among the default views, compared ignoring case) or an
            // advanced search widens the role scope with OR to include requests shared with the
            // current user.
            if (scopeCriteria != null && ((filterName != null && defaultViewKeys.stream().anyMatch(filterName::equalsIgnoreCase) == false) || (forStr != null && forStr.equalsIgnoreCase("advanced_search_filter"))))
            {
                scopeCriteria=scopeCriteria.or(WorkOrderUtil.getInstance().getShareRequestCriteria(ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), "WorkOrder", false, true));
            }
            if (scopeCriteria != null) {
                Criteria queryCriteria = query.getCriteria();
                // Scope is ANDed onto any criteria already on the query, so it only narrows
                // existing filters.
                queryCriteria = queryCriteria != null ? queryCriteria.and(scopeCriteria) : scopeCriteria;
                query.setCriteria(queryCriteria);
            }
        }
    }

    /**
     * When the request carries no template id, it is read from the stored work order. Only catalog
     * templates pull in the resource and question-answer tables.
     */
    @Override
    public SelectQuery getSelectQueryForEntityGet(Long id) throws Exception {
        SelectQuery sql = super.getSelectQueryForEntityGet(id);
        Long tempId = null;
        WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance()
            .getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        if(woTransObj != null) {
            tempId = woTransObj.getRequestTemplateId();
        }
        if(tempId == null) {
            tempId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrder", "TEMPLATEID", id, "WORKORDERID");
        }
        Row templateRow = ServiceCatalogUtil.getInstance().getTemplateRow(tempId);
        if(templateRow != null) {
            Boolean isCatalogTemplate = (Boolean) templateRow.get("IS_CATALOG_TEMPLATE");
            if(isCatalogTemplate) {

                Join joinResources = new Join("WorkOrder", "WO_Resources", new String[]{"WORKORDERID"}, new String[]{"WOID"}, 1);
                sql.addJoin(joinResources);
                sql.addSelectColumn(Column.getColumn("WO_Resources", "*"));

                Join joinAnswersTable = new Join("WO_Resources", "ResourcesQAMapping", new String[]{"UID"}, new String[]{"MAPPINGID"}, 1);
                sql.addJoin(joinAnswersTable);
                sql.addSelectColumn(Column.getColumn("ResourcesQAMapping", "*"));

            }
        }
        // In preview mode the record is returned only while its approval status equals
        // pending_clarification. Otherwise the query yields no row.
        if(woTransObj != null && woTransObj.isNMIPreview())
        {
            Criteria existingCrit = sql.getCriteria();
            if(existingCrit != null)
            {
                existingCrit = existingCrit.and(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification, 0));
                sql.setCriteria(existingCrit);
            }
            else
            {
                sql.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "APPR_STATUSID"),MultiLevelApprovalUtil.pending_clarification, 0));
            }
        }
        return sql;
    }


    @Override
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        WorkOrder woBean = (WorkOrder) super.convertToJSON(apiRequest, dobj);
        WorkOrderTransientObject woTransientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        // The fetched DataObject is kept on the transient object so later steps in the same
        // request can reuse it.
        woTransientObj.setDataObjectOfEntity(dobj);
        boolean skipTransformForInternalGET = false; 

        // skipTransformForInternalGET used to skip non-required operations in internal calls
        if(EntityOperation.UPDATE.equals(apiRequest.operation)) { 
            skipTransformForInternalGET = apiRequest.isInternalReq; 
        } else { 
            skipTransformForInternalGET = woTransientObj.getSkipTransformForInternalGET();
        } 

        // Resources are attached only for service requests.
        if (woBean.getIsServiceRequest())
        {
            JSONObject resources = WorkOrderAPIUtil.getInstance().getResources(dobj, false);
            woBean.setValue("resources",resources);
        }

        if (dobj.containsTable("WorkOrderStates")) {
            String emailIds = (String) dobj.getFirstValue("WorkOrderStates", "EMAIL_CC");
            woBean.setEmailIdsToNotify(WorkOrderAPIUtil.getInstance().getJSONArrayFromString(emailIds));
        }

        // OLA violation is shown only to technicians or the system user, and only when both a
        // group and an OLA due time are set. The row is matched by QUEUEID equal to the group id.
        if(("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())) || HdServiceDeskUtil.getInstance().isSystemUserInAPI())
                && woBean.getGroupID() != null && woBean.getOLADueTime() != null) {
            Row woGroupOLARow = dobj.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"),  woBean.getGroupID(), 0));
            if(woGroupOLARow != null) {
                woBean.setIsCurrentOLAViolated((Boolean)woGroupOLARow.get("IS_VIOLATED"));
            }
        }

        // Internal calls validate as a technician with no user id, instead of as the requesting
        // user.
        if(!skipTransformForInternalGET) {
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, APIContext.getAPIRequest().userId, "view");
        } else {
            WorkOrderValidationUtil.getInstance().validateTemplateFields(woBean, null, "view", "Technician", null);
        }
        
        // Only on the internal path, an empty or non-object udf_fields is removed from the bean.
        if(skipTransformForInternalGET && woBean.has("udf_fields") && (woBean.optJSONObject("udf_fields") == null || woBean.optJSONObject("udf_fields").length() == 0)) {
            woBean.remove("udf_fields");
        }

        // Internal calls from a real user fill current_user. Any failure here is printed and
        // swallowed so the bean is still returned.
        if(apiRequest.isInternalReq && !HdServiceDeskUtil.getInstance().isSystemUserInAPI() && woBean.isNull("current_user"))
        {
            try {
                Field field = this.entity.getFieldByName("current_user");
                woBean.setReferEntityID("current_user", field.getRefEntity().getName(), SDPAPIUtil.getCurrentUser());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return woBean;
    }

    /**
     * This always returns an empty list. The built history reaches the caller only through
     * setHistoryDO on the transient object.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
                                                     DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        List<FieldDiff> returnTo = new ArrayList<>();
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
            WorkFlowTransientObject workFlowTransObj = WorkFlowRuleUtil.getWorkFlowTransientObjFromAPIRequest(apiRequest);

            // Workflow history is merged first so the add and edit branches below append it with
            // the other operation-specific rows.
            if(workFlowTransObj.workFlowHistory.isPresent())
            {
                woTransObj.mergeToOperationSpecificHistoryDO(((WorkFlowHistory) workFlowTransObj.workFlowHistory.get()).constructHistoryDO(newdo));
            }
            if ("add".equals(operation)) {
                DataObject historyDO = WorkOrderAddAPIUtil.getInstance().handleHistoryForAdd(newdo, woTransObj);

                //assign opertaion specific history if any
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                if(operationSpecificHistoryDO != null && !operationSpecificHistoryDO.isEmpty())
                {
                    //decrement the operation time of work order history by 1
                    Long createdTime = (Long) newdo.getFirstValue("WorkOrder", "CREATEDTIME");

                    // With CREATEDTIME 1000, these rows get 999, so by time they come before the
                    // creation record.
                    operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", createdTime-1);
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }
            if ("edit".equals(operation)) {
                WorkOrder newWOBean = (WorkOrder) newBean;
                WorkOrder oldWOBean = (WorkOrder) oldBean;
                DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
                Row historyRow = new Row("WorkOrderHistory");

                historyRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                historyRow.set("OPERATIONOWNERID", apiRequest.userId);
                historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));

                // Editors always log INTERMEDIATE_UPDATE, whatever changed.
                if (woTransObj.getIsLoggedInUserAnEditor()) {
                    historyRow.set("OPERATION", "INTERMEDIATE_UPDATE");
                } else {
                    WOConvenienceOperations convenienceOperation = woTransObj
                            .getCurrentConvenienceOperation();
                    // Both resolutions null gives UPDATE. An old null gives ADD. Every other case,
                    // including clearing the resolution, gives UPDATE.
                    if (convenienceOperation == WOConvenienceOperations.RESOLUTIONS) {
                        if (oldWOBean.getResolution() == null && newWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "UPDATE");
                        } else if (oldWOBean.getResolution() == null) {
                            historyRow.set("OPERATION", "RESOLUTION ADD");
                        } else {
                            historyRow.set("OPERATION", "RESOLUTION UPDATE");
                        }
                        // A solution copied from a problem is attributed to the system user, not
                        // the requester of the API call.
                        if(workFlowTransObj.entityInternalEvent.isPresent() && WorkOrderAPIUtil.INTERNAL_OPERATIONS.PROBLEM_INCIDENT_COPY_SOLUTION.equals(workFlowTransObj.entityInternalEvent.get()))
                        {
                            historyRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
                        }
                    } else {
                        Long oldStatusID = oldWOBean.getStatusID();
                        Long newStatusID = (Long) newdo.getFirstValue("WorkOrderStates", "STATUSID");

                        boolean cancelRequested = (Boolean) newdo.getFirstValue("WorkOrderStates", "IS_CANCEL_REQUESTED");
                        boolean cancelRequestedOld = oldWOBean.getIsCancelRequested();
                        // Only a move to a non-pending status is logged as a closure-type
                        // operation. Any such status other than Closed, Cancelled or Resolved logs
                        // COMPLETED.
                        if (!oldStatusID.equals(newStatusID)
                                && !HdServiceDeskUtil.getInstance().getIsPending(newStatusID)) {
                            if (HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)) {
                                historyRow.set("OPERATION", "CLOSE");
                            } else if (newStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Cancelled"))) {
                                historyRow.set("OPERATION", "CANCELLED");
                            } else if (HdServiceDeskUtil.getInstance().getStatusID("Resolved").equals(newStatusID)) {
                                historyRow.set("OPERATION", "RESOLVED");
                            } else {
                                historyRow.set("OPERATION", "COMPLETED");
                            }
                        } else if (cancelRequested != cancelRequestedOld) {
                            if (cancelRequested) {
                                historyRow.set("OPERATION", "REQUESTING_CANCEL");
                            } else if (oldStatusID.equals(newStatusID)) {
                                historyRow.set("OPERATION", "REQUESTING_REVOKE_CANCEL");
                            }
                        } else {
                            historyRow.set("OPERATION", "UPDATE");
                        }
                    }

                }

                // Status change comments are prepended to the update reason unless they are equal.
                // For example, "On hold" and "Vendor delay" give "On hold Vendor delay". A blank
                // result is stored as null.
                String description = newWOBean.getUpdateReason();

                if (newWOBean.getStatusChangeComments() != null && !newWOBean.getStatusChangeComments().equals("")
                        && !newWOBean.getStatusChangeComments().equals(description)) {
                    if (description != null) {
                        description = newWOBean.getStatusChangeComments() + " " + description;
                    } else {
                        description = newWOBean.getStatusChangeComments();
                    }
                }
                if (description != null && "".equals(description.trim())) {
                    description = null;
                }
                historyRow.set("DESCRIPTION", description);
                historyDO.addRow(historyRow);

                Map<String, Object> extraDetails = new HashMap<>();
                extraDetails.put("group", oldWOBean.getGroupID());
                extraDetails.put("sla_update_comments", newWOBean.getServiceSlaUpdateComments());

                if (apiRequest.getTransientValue("DESC_HTML_FILE_MISSING") != null) {
                    HashSet<String> fields = (HashSet<String>) apiRequest.getTransientValue("DESC_HTML_FILE_MISSING");
                    extraDetails.put("DESC_HTML_FILE_MISSING", fields);
                }

                WorkOrderUtil.getInstance().getUpdatedData(newdo, historyDO, extraDetails);
                // This diff row is added before the empty-diff check, so auto-assignment alone
                // keeps the history row.
                if (woTransObj.getIsTechAssignedByTAA()) {
                    Row woHistoryDiffRow = new Row("WorkOrderHistoryDiff");
                    woHistoryDiffRow.set("COLUMNNAME", "TECHAUTOASSIGN");
                    woHistoryDiffRow.set("CURRENT_VALUE", "YES");
                    historyDO.addRow(woHistoryDiffRow);
                }

                // Every diff row gets the main row's HISTORYID. If no diff rows exist, the main
                // row is removed, so an edit with no field changes leaves no UPDATE entry.
                historyDO.set("WorkOrderHistory", "HISTORYID", historyRow.get("HISTORYID"));
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID"));
                if (historyDO.containsTable("WorkOrderHistoryDiff") == false) {
                    historyDO.deleteRow(historyRow);
                }

                // Only a String value triggers this row. The HashSet placed above does not match
                // unless getUpdatedData replaced it. This row is added after the empty-diff check,
                // so it survives without diffs.
                if (extraDetails.containsKey("DESC_HTML_FILE_MISSING")
                        && extraDetails.get("DESC_HTML_FILE_MISSING") instanceof String) {
                    Row descHistoryRow = new Row("WorkOrderHistory");

                    descHistoryRow.set("WORKORDERID", newWOBean.getWorkOrderID());
                    descHistoryRow.set("OPERATIONOWNERID", apiRequest.userId);
                    descHistoryRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
                    descHistoryRow.set("OPERATION", "UPDATE_OVER_MISSED_FILE");
                    descHistoryRow.set("DESCRIPTION", extraDetails.get("DESC_HTML_FILE_MISSING"));

                    historyDO.addRow(descHistoryRow);
                }

                // Asset history is compared only when the new bean carries assets. The same rule
                // applies to spaces below.
                if (newWOBean.getAssets() != null) {
                    Long[] newAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(newdo);
                    Long[] oldAssets = WorkOrderToAssetUtil.getInstance().getAssociatedASSETIDs(olddo);
                    WorkOrderToAssetUtil.getInstance().updateHistory4WOToAsset(newAssets, oldAssets,
                            newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }

                if (newWOBean.getSpaces() != null) {
                    Long[] newSpaces = SpaceUtil.getAssociatedSpaceIds(newdo);
                    Long[] oldSpaces = SpaceUtil.getAssociatedSpaceIds(olddo);
                    WorkOrderUtil.getInstance().updateHistory4WOToSpace(newSpaces, oldSpaces,
                            newWOBean.getWorkOrderID(), apiRequest.userId, historyDO);
                }
                logger.log(Level.FINE, "History of Request is going to be logged : {0}", historyDO);

                if (woTransObj.getIsResourcesChanged()) {
                    WorkOrderUtil.getInstance().updateResourceHistory(olddo, newdo, historyDO);
                }

                //if this update is from request/thread and not logged with updated time
                if (woTransObj.getIsFromReqReply())
                {
                    WorkOrderUpdateAPIUtil.getInstance().updateHistoryRowWrtReplyFlow(historyDO,
                            historyRow.getLong("OPERATIONTIME"),
                            (newWOBean.getIsFCR() == false && oldWOBean.getIsFCR() == true),
                            newWOBean.getWorkOrderID());
                }        

                //assign opertaion specific history if any
                DataObject operationSpecificHistoryDO = woTransObj.getOperationSpecificHistoryDO();
                // Unlike add, this is appended even when empty. In the reply flow its rows share
                // the main row's OPERATIONTIME.
                if(operationSpecificHistoryDO != null)
                {
                    //if this update is from request/thread and not logged with updated time
                    if(woTransObj.getIsFromReqReply())
                    {
                        if (operationSpecificHistoryDO.containsTable("WorkOrderHistory")) {
                            operationSpecificHistoryDO.set("WorkOrderHistory", "OPERATIONTIME", historyRow.get("OPERATIONTIME"));
                        }
                    }
                    historyDO.append(operationSpecificHistoryDO);
                }
                woTransObj.setHistoryDO(historyDO);
            }

        } catch (Exception e) {
            // Logged and rethrown, so a failure here aborts the operation instead of skipping
            // history.
            logger.log(Level.SEVERE, "Exception occured while handling {0} history modifications {0}{1}", new Object[]{operation, e});
            throw e;
        }
        return returnTo;
    }

}
