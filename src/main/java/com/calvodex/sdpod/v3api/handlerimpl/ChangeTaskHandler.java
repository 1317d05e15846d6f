/*
 * Controls access, links, list scoping and history for tasks that belong to a change, adding
 * change-stage permissions on top of TaskHandler. Each task carries a stage. getStageJson resolves
 * it from the request body, the old bean, a transient value set by getLinks, the bean itself, a
 * parent task or a fresh load. isAuthorized then checks view or edit rights for that stage in the
 * parent change's per-stage permission map, and falls back to base role, owner and group checks.
 * List queries are limited to stages the user may view, and assign history is renamed and enriched
 * before it is recorded on the parent change.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.admin.ChangeAdminODAPIUtil;
import com.calvodex.servicedesk.changes.handler.CMBaseHandler;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTaskHandler extends TaskHandler {
    private static final Logger LOGGER = Logger.getLogger(ChangeTaskHandler.class.getName());
    /**
     * Singletons set once by the static block; if getting them throws, only the message is logged
     * and they stay null.
     */
    private static ChangeODAPIUtil chgODUtil = null;
    private static HashMap<String, CMBaseHandler> stageHandlerMap = null;
    private static AccessTheChange acChange = null;

    static {
        try {
            chgODUtil = ChangeODAPIUtil.getInstance();
            acChange = AccessTheChange.getInstance();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error getting instance of utils", ex.getMessage());
        }
    }

    public ChangeTaskHandler(Entity entity) throws Exception {
        super(entity);
        // Reassigns the static map on every construction, so all instances share whatever the
        // latest call returned.
        ChangeTaskHandler.stageHandlerMap = chgODUtil.getStageHandlers();
    }

    @Override
    protected JSONArray getLinks(Long eid, APIRequest apiRequest, EntityBeanObject eob, boolean forListView, List<String> includeList) throws Exception {
        JSONArray links = new JSONArray();
        // Detail view takes the standard links unchanged; list view decides from the request's
        // input JSON.
        if (!forListView) {
            links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
        } else {
            JSONObject inputData = apiRequest.inputData.getInputJSON();
            // Enters when the input names a stage, or has content but no operations_required. With
            // no input, empty input, or operations_required without change_stage, only the add
            // link is built below. Input with neither key returns the empty array.
            if (inputData != null && inputData.length() != 0 && (inputData.opt("change_stage") != null || inputData.opt("operations_required") == null)) {
                if (inputData != null && inputData.opt("change_stage") != null) {
                    // Stage ids the user may edit in the parent change. The input id is compared
                    // both as given and as a Long, because org.json can hold a small number as an
                    // Integer.
                    List<Long> editPermittedStageIds = acChange.getEditPermittedStageIds(apiRequest.navigationInfo.getParentId(), apiRequest.userId);
                    JSONObject stage_data = (JSONObject) inputData.get("change_stage");
                    // Users outside those stages still get links when the CrossedStageTaskEdit
                    // config value is "true" and the user may edit the change globally.
                    Boolean canUserEditTask = "true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CrossedStageTaskEdit","AllowSuperUsersToEditCrossedTask")) && acChange.toAllowGlobalEdit(apiRequest.userId, apiRequest.navigationInfo.getParentId(), null, null);
                    if (stage_data == null || editPermittedStageIds.contains(stage_data.get("id")) || editPermittedStageIds.contains(Long.valueOf(stage_data.get("id").toString())) || canUserEditTask) {
                        JSONObject stageJson = ChangeAdminODAPIUtil.getInstance().getStage(stage_data.getLong("id")).getJSONObject("change_stage");
                        // Cached on the request so getStageJson can pick up this stage later in
                        // the same request.
                        apiRequest.setTransientValue("CHANGE_TASK_STAGE", stageJson);
                        links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
                    }
                }
            } else {
                // Replaces the caller's list so only the add link is produced.
                includeList = new LinkedList<>();
                includeList.add("add");
                links = super.getLinks(eid, apiRequest, eob, forListView, includeList);
            }
        }
        return links;
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        if (apiRequest.requestPolicy.skipAuthorization) {
            return true;
        } else if ("metainfo".equals(apiRequest.convenienceOperationName) && super.isAuthorized(authInfo, definedRoles, eob, apiRequest)) {
            return true;
        }
        LOGGER.log(Level.INFO, "ChangeTaskHandler Is Authorized called ");
        EntityOperation operation = apiRequest.operation;

        JSONObject changeBean = null;



        NavigationInfo parentInfo = null;
        // Finds the navigation level whose parent is the change: the direct parent, or the
        // grandparent when this entity sits one level below the task.
        if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change"))
        {
            parentInfo = apiRequest.navigationInfo;
        }
        else if(apiRequest.navigationInfo != null && apiRequest.navigationInfo.getGrandParentInfo().getParentEntity().getName().equals("change"))
        {
            parentInfo = apiRequest.navigationInfo.getGrandParentInfo();
        }

        if(parentInfo != null && !parentInfo.getParentBean().isPartialObject()) {
            changeBean = authInfo.parentInfo.getParentBean();
            chgODUtil.getParentChangeJSON(apiRequest, (EntityBeanObject) changeBean, Boolean.FALSE);
        }
        else {
            // To set parentChangeJson in ru layer If getParentChangeJSON returns a partial bean.
            changeBean = chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
            // Storing the loaded change on the navigation info and clearing the partial flag lets
            // later checks in the same request take the first branch instead of reloading.
            if(parentInfo != null) {
                parentInfo.setParentBean((EntityBeanObject)changeBean);
                parentInfo.getParentBean().setPartialObject(Boolean.FALSE);
            }
        }
        boolean isAuthorized = true;
        // List view filter requests only need access to the change module, and the stage checks
        // are skipped.
        if("true".equals(apiRequest.getTransientValue("fromListViewFilter")))
        {
            return acChange.toAccessChangeModule();
        }
        JSONObject stageJson = getStageJson(authInfo, apiRequest, eob);
        Long stageId;

        if (stageJson == null) {
            // With no stage known, a new change_task defaults to the change's current stage, which
            // is also written into eob. In every other case -1 marks an unknown stage.
            if (EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task") && eob != null) {
                stageJson = changeBean.getJSONObject("stage");
                eob.put("stage", stageJson);
                stageId = stageJson.getLong("id");
            } else {
                stageId = -1l;
            }
        } else {
            stageId = stageJson.getLong("id");
        }

        if (apiRequest.entity.getName().equals("change_task") && (EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation))) {
            // Adding, updating or deleting a change_task with no stage is refused unless the
            // request is a convenience operation or comes from link building.
            if (stageId == -1l && apiRequest.convenienceOperationName == null && !authInfo.isFromLinks()) {
                return false;
            }
        }
        // Permissions come back keyed by stage id as a string, so stage 5 reads key "5". With
        // stage -1 the last argument is TRUE and the entry read is "-1".
        JSONObject stagesPerm = acChange.getmodifiedPermissionForAllStages(changeBean.getLong("id"), apiRequest, Boolean.FALSE, stageId != -1l ? Boolean.FALSE : Boolean.TRUE);
        JSONObject stagePerm = stagesPerm.getJSONObject(String.valueOf(stageId));
        // Comments need only view on the stage; other entities need view for GET and edit for
        // anything else.
        if (apiRequest.entity.getName().equals("comment")) {
            isAuthorized = isAuthorized && stagePerm.getBoolean("view");
        } else {
            isAuthorized = isAuthorized && stagePerm.getBoolean(EntityOperation.GET.equals(operation) ? "view" : "edit");
        }
        // A refused update can still pass for users allowed global edit on the change, when the
        // CrossedStageTaskEdit config value is "true".
        if (!isAuthorized && EntityOperation.UPDATE.equals(operation)) {
            // if user don't have UI permission for task. If UpdateOperation
            if("true".equalsIgnoreCase(ChangeODAPIUtil.getInstance().getChangeConfigParamValue("CrossedStageTaskEdit","AllowSuperUsersToEditCrossedTask"))) {
                isAuthorized = acChange.toAllowGlobalEdit(apiRequest.userId, Long.valueOf(changeBean.getLong("id")), null, (EntityBeanObject) changeBean); // For Allowing Super Users to Edit All Tasks
            }
        }

        // Because && binds tighter than ||, the stage result is returned directly for organize,
        // for deleting a change_task, or for an authorized links request. Everything else also
        // needs the base role check.
        if ("organize".equals(apiRequest.convenienceOperationName) || operation.equals(EntityOperation.DELETE) && apiRequest.entity.getName().equals("change_task") || (isAuthorized && ("_links".equals(apiRequest.convenienceOperationName) || authInfo.isFromLinks()))) {
            return isAuthorized;
        } else {
            isAuthorized = isAuthorized && super.isAuthorized(authInfo, definedRoles, eob, apiRequest);
            if (!isAuthorized) {
                LOGGER.log(Level.INFO, "Basic auth is false, so checking for group and owner for the task ");
                // When role checks fail, the task's owner or group decides: the user must be the
                // owner or a technician in the group's queue.
                HashMap<String, Object> map = TaskUtil.getInstance().setDetailsForAuthorization(apiRequest, authInfo, entity, eob);
                Long taskOwner = map.get("ownerId") != null ? (Long) map.get("ownerId") : null;
                Long taskGroup = map.get("groupId") != null ? (Long) map.get("groupId") : null;
                boolean isTaskAssociated = Boolean.FALSE;
                if (taskOwner != null) {
                    isTaskAssociated = apiRequest.userId.equals(taskOwner);
                }
                if (taskGroup != null && !isTaskAssociated) {
                    isTaskAssociated = HdServiceDeskUtil.getInstance().getQueueTechnicians(taskGroup.toString()).get(apiRequest.userId) != null;
                }
                // Reading needs only that association. Other operations also need a known stage
                // that the change has not yet crossed, so a null stage refuses them.
                if(apiRequest.operation.equals(EntityOperation.GET)) {
                    return isTaskAssociated;
                }
                else {
                    return (isTaskAssociated && stageJson != null && !acChange.isStageCrossed((EntityBeanObject) changeBean, stageJson.getString("internal_name")));
                }
            } else {
                return isAuthorized;
            }
        }
    }

    /**
     * Resolves the task's stage, and the first matching source wins: the request body on a direct
     * add, the stored bean on update or delete, the stage cached by getLinks, a TaskBean, a parent
     * change_task's bean for entities nested under a task, or a fresh load by entity id. Returns
     * null when none applies.
     */
    private JSONObject getStageJson(AuthInfo authInfo, APIRequest apiRequest, EntityBeanObject eob) throws Exception {
        JSONObject stageJson;
        EntityOperation operation = apiRequest.operation;
        apiRequest.entity.getName();
        if (EntityOperation.ADD.equals(operation) && apiRequest.entity.getName().equals("change_task") && !authInfo.isFromLinks() && apiRequest.convenienceOperationName == null) {
            stageJson = eob.optJSONObject("stage");
        } else if (authInfo != null && authInfo.oldBean != null && (EntityOperation.UPDATE.equals(operation) || EntityOperation.DELETE.equals(operation))) {
            stageJson = authInfo.oldBean.getJSONObject("stage");
        } else if (apiRequest.getTransientValue("CHANGE_TASK_STAGE") != null) {
            stageJson = (JSONObject) apiRequest.getTransientValue("CHANGE_TASK_STAGE");
        } else if (eob != null && eob instanceof TaskBean) {
            stageJson = eob.optJSONObject("stage");
        } else if (apiRequest.convenienceOperationName == null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentEntity() != null && apiRequest.navigationInfo.getParentEntity().getName().equals("change_task")) {
            stageJson = apiRequest.navigationInfo.getParentBean().optJSONObject("stage");
        } else if (apiRequest.entityId != null && apiRequest.entity.getName().equals("change_task")) {
            stageJson = SDPAPIUtil.getEntityBeanObject("change_task", apiRequest.entityId).getJSONObject("stage");
        } else {
            stageJson = null;
        }
        return stageJson;
    }

    /**
     * Narrows task lists to stages the user may view in the parent change. Each stage is checked
     * with authorizeUserOperation, and an exception counts as no view. The ids found become an
     * IN-list on ChangeToTaskDetails.STAGEID, ANDed with any existing criteria.
     */
    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        super.applyScopingRulesForSelectQuery(query, apiRequest);
        JSONObject parentChangeJson = chgODUtil.getParentChangeJSON(apiRequest, null, true);
        JSONArray stages = ChangeAdminODAPIUtil.getInstance().getAllStages();
        EntityBeanObject obj = (EntityBeanObject) parentChangeJson;
        obj.merge(parentChangeJson);
        ArrayList<Long> viewableStages = new ArrayList<>();
        for (int i = 0; i < stages.length(); i++) {
            JSONObject stageJSON = stages.getJSONObject(i);
            Boolean viewPermission = false;
            HashMap nonLogin = (HashMap) apiRequest.getTransientValue("nonLogin");
            try {
                viewPermission = acChange.authorizeUserOperation(stageJSON, obj,"view",nonLogin,false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (viewPermission) {
                viewableStages.add(Long.valueOf(stageJSON.getLong("id")));
            }
        }
        // comparator 8: value in list
        Criteria stageCriteria = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), viewableStages.toArray(), 8);
        Criteria criteria = query.getCriteria();
        criteria = criteria != null ? criteria.and(stageCriteria) : stageCriteria;
        query.setCriteria(criteria);
    }

    /**
     * Adds the task's raw stage id under "stage" when the DataObject holds a ChangeToTaskDetails
     * row.
     */
    @Override
    protected EntityBeanObject getPartialFieldsForParentHistory (DataObject newDO) throws Exception{
        EntityBeanObject eob = super.getPartialFieldsForParentHistory(newDO);
        if (newDO.containsTable("ChangeToTaskDetails")) {
            Long changeStageID = (Long) newDO.getFirstRow("ChangeToTaskDetails").get("STAGEID");
            eob.put("stage", changeStageID);
        }
        return eob;
    }

    @Override
    protected Object getNameForReferEntity(Object value, Field field) throws Exception {
        if("tags".equals(field.getName())){
            return super.getNameForReferEntity(value, field);
        }else{
            JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(field.getRefEntity(), Long.parseLong(value.toString()));
            if(partialData.has("name")){
                value = partialData.get("name");
            }
        }
        return value;
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) {
        // Keeps "stage" as the diff column name, matching the key set in
        // getPartialFieldsForParentHistory.
        if(field.getName().equals("stage")){
            return field.getName();
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap,JSONObject additionalInfo) throws Exception {
        super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
        // Only assign events get an extra parent entry, recorded under the entity name followed by
        // "_assign".
        if(operation.equals("assign")) {
            APIHandler handler = info.getParentEntity().getHandlerInstance();
            List<FieldDiff> newHistoryDiffValues = new ArrayList<>();
            for (FieldDiff hisDiffValue : historyDiffValues) {
                String fieldName = hisDiffValue.getFieldOrColName();
                // Child diff column names OwnerID and GroupID are renamed to the API field names
                // task_owner and group; other names pass through.
                if (fieldName.equals("OwnerID")) {
                    fieldName = "task_owner";
                } else if (fieldName.equals("GroupID")) {
                    fieldName = "group";
                }
                newHistoryDiffValues.add(new FieldDiff(fieldName, hisDiffValue.getOldValue(), hisDiffValue.getNewValue()));
            }

            Row row = childDO.getFirstRow("TaskDetails");
            Long Id = (Long) row.get("TASKID");
            String name = (String) row.get("TITLE");
            row = childDO.getFirstRow("ChangeToTaskDetails");
            Long stageId = (Long) row.get("STAGEID");
            // Stage, title and task id are appended as diffs with null old values, so the parent
            // record identifies which task was assigned.
            if(stageId != null){
                newHistoryDiffValues.add(new FieldDiff("STAGEID", null, stageId));
            }
            if(name != null){
                newHistoryDiffValues.add(new FieldDiff("title", null, name));
            }
            if(Id != null){
                newHistoryDiffValues.add(new FieldDiff("TaskID", null, Id));
            }
            ((PreDefaultEntityHandler)handler).addHistoryForChildUpdate(info.getParentId(), entity, entity.getName() + "_" + operation, desc, newHistoryDiffValues, childDO, entityIDMap,null);
        }
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        // When authorization is skipped, the criteria are returned untouched and are not passed to
        // the base class.
        if (apiRequest.requestPolicy.skipAuthorization) {
            return cri;
        }

        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);

        // Stage choices offered for a task are limited to stages the user may edit.
        if (referEnt.getName().equals("change_stage")) {
            Criteria stageCri = chgODUtil.getStageCriteriaForReferedEntityAllowedValues(apiRequest, "edit");
            criteria = criteria == null ? stageCri : criteria.and(stageCri);
        }

        return criteria;
    }
}
