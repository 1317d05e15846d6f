package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Task helpers for the v3 API: reordering, triggering, effort display, record paths, and history
 * decisions for assign and mark.
 */
public class TaskUtil {
    /**
     * Fixed once, when the class loads. This label is the history column name used when a marked
     * technician is cleared.
     */
    public static String marked_technician = ServiceDeskUtil.isSCPLicense() ? "Marked SupportRep" : "Marked" +
            " Technician";
    private Map<String, String> closingRulesMandatoryFieldsMapping = new HashMap<>();

    /**
     * Maps API field names to the keys used by closing rules. The map stays empty until this runs.
     * Running it again only rewrites the same entries.
     */
    private void initializeClosingRulesFieldsMap() {
        closingRulesMandatoryFieldsMapping.put("group", "Group");
        closingRulesMandatoryFieldsMapping.put("owner", "Owner");
        closingRulesMandatoryFieldsMapping.put("scheduled_start_time", "ScheduledStartTime");
        closingRulesMandatoryFieldsMapping.put("scheduled_end_time", "ScheduledEndTime");
        closingRulesMandatoryFieldsMapping.put("actual_start_time", "ActualStartTime");
        closingRulesMandatoryFieldsMapping.put("actual_end_time", "ActualEndTime");
        closingRulesMandatoryFieldsMapping.put("priority", "PriorityId");
        closingRulesMandatoryFieldsMapping.put("type", "TaskTypeId");
        closingRulesMandatoryFieldsMapping.put("additional_cost", "AdditionalCost");
        closingRulesMandatoryFieldsMapping.put("estimated_effort", "EstimatedEffortValue");
        closingRulesMandatoryFieldsMapping.put("comments", "HasComment");
        closingRulesMandatoryFieldsMapping.put("worklogs", "HasWorklog");
        closingRulesMandatoryFieldsMapping.put("description", "Description");
    }

    public APIResult organizeTask(APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo = apiRequest.navigationInfo;
        String[] assoTableDetails = getInstance().getAssoEntityDetailsForIndexing(navInfo.getParentEntity().getName
                ());
        Criteria baseCrit = new Criteria(Column.getColumn(assoTableDetails[0], assoTableDetails[1]), navInfo
                .getParentId(), 0);
        // Custom-module parents ("cm_") link to tasks through the column in assoTableDetails[2].
        // All other parents link through TASKID.
        Join join = new Join("TaskDetails", assoTableDetails[0], new String[]{"TASKID"}, new String[]{navInfo
                .getParentEntity().getName().startsWith("cm_") ? assoTableDetails[2] : "TASKID"}, 2);
        // Tasks being reordered under a release or change must all belong to one stage. The
        // listing is grouped by stage and must return exactly one entry, or 4001 is raised. The
        // stage id then limits the reorder to that stage.
        if ("release".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by",
                    Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("release_task", listInfo, "releases/" + navInfo.getParentId() +
                    "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), Long.valueOf(result
                    .getJSONObject(0).getJSONObject("stage").getLong("id")), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        if ("change".equalsIgnoreCase(navInfo.getParentEntity().getName())) {
            JSONObject crit = RuleParser.getCriteriaObject("id", apiRequest.inputData.getEntityIDs(), 0);
            JSONObject listInfo = new JSONObject().put("search_criteria", crit).put("row_count", 100).put("group_by",
                    Collections.singletonList("stage"));
            APIRequest tasksRequest = SDPAPIUtil.invokeListAPICall("change_task", listInfo, "changes/" + navInfo.getParentId
                    () + "/tasks", null, true, false);
            JSONArray result = tasksRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("tasks");
            if (result.length() != 1) {
                throw new SDPAPIException("sdp.admin.common.organize.enterallids", 4001);
            }
            Criteria stageCrit = new Criteria(Column.getColumn("ChangeToTaskDetails", "STAGEID"), Long.valueOf
                    (result.getJSONObject(0).getJSONObject("stage").getLong("id")), 0);
            baseCrit = baseCrit.and(stageCrit);
        }
        // Only tasks matching baseCrit are renumbered: this parent, plus the stage for a release
        // or change.
        EntityOrganizeUtil.getInstance().reorderIndexInDB("task", apiRequest.inputData.getEntityIDs(), baseCrit,
                new ArrayList<>(Arrays.asList(join)));
        EntityMessages mgs = new EntityMessages();
        mgs.addLocalizedMesasge(MessageType.SUCCESS, "sdp.admin.common.organize.success", new String[]{ApiInterfaceUtil
                .getApiInterfaceImpl().getI18nMsg("project.tasks")});
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.getEntityOrRelationshipName(),
                false);
        er.addMessages(mgs);
        return new APIResult(er);
    }

    /**
     * Replaces the request input with one object per id, in the order of ids, all built from a
     * single fetch of the task rows.
     */
    public void triggerTask(APIRequest apiRequest, Long[] ids) throws Exception {
        JSONArray arr = new JSONArray();
        DataObject dob = getInstance().getTaskDetailsDO(ids);
        for (Long id : ids) {
            Criteria crit = new Criteria(Column.getColumn("TaskDetails", "TASKID"), id, 0);
            JSONObject obj = new JSONObject();
            setTriggerDetails(obj, dob.getRow("TaskDetails", crit));
            arr.put(obj);
        }
        apiRequest.inputData = new InputData(arr, apiRequest.entity,ids,false);
    }

    /**
     * Uses stored values, not pending edits. A missing scheduled start becomes now. The marked
     * technician or group is promoted to owner or group, and the marked value is cleared, only
     * when no owner or group is set yet. An existing owner or group is never replaced.
     */
    private void setTriggerDetails(JSONObject obj, Row row) throws Exception {
        if (row.getOriginalValue("SCHEDULEDSTARTTIME") == null) {
            obj.put("scheduled_start_time", SDPAPIUtil.getDateObject(Long.valueOf(System.currentTimeMillis())));
        }
        if (row.getOriginalValue("OWNERID") == null && row.getOriginalValue("MARKEDTECHNICIAN") != null) {
            obj.put("owner", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) row
                    .getOriginalValue("MARKEDTECHNICIAN")));
            obj.put("marked_owner", JSONObject.NULL);
        }
        if (row.getOriginalValue("GROUPID") == null && row.getOriginalValue("MARKEDGROUP") != null) {
            obj.put("group", APIFrameworkUtil.getRefEntityPartialData(Entity.getByName("support_group"), (Long) row
                    .getOriginalValue("MARKEDGROUP")));
            obj.put("marked_group", JSONObject.NULL);
        }
    }

    /**
     * Parts that are null or not positive are left out. For example, 2 days, 0 hours and 30
     * minutes give "2 <days> 30 <minutes>" with localized labels. If every part is empty the
     * result is "-". The final trim drops the trailing space.
     */
    public String getEstimatedEffortDisplayValue(Long estimated_days, Long estimated_hours, Long estimated_minutes) {
        StringBuilder displayValue = new StringBuilder();
        if (estimated_days != null && estimated_days > 0l) {
            displayValue.append(estimated_days).append(" ").append(SDPAPIUtil.getI18NString("common.days")).append(" ");
        }
        if (estimated_hours != null && estimated_hours > 0l) {
            displayValue.append(estimated_hours).append(" ").append(SDPAPIUtil.getI18NString("sdp.projects.daydiff" +
                    ".hour")).append(" ");
        }
        if (estimated_minutes != null && estimated_minutes > 0l) {
            displayValue.append(estimated_minutes).append(" ").append(SDPAPIUtil.getI18NString("sdp.projects.daydiff" +
                    ".minute")).append(" ");
        }
        if (displayValue.length() == 0) {
            displayValue.append("-");
        }
        return displayValue.toString().trim();
    }

    /**
     * Compares the rendered strings, so a change between null and 0 gives no diff, since both
     * render as "-". A null DataObject counts as no effort. Returns null when there is nothing to
     * record.
     */
    public FieldDiff getEstimatedEffortDiff(DataObject olddo, DataObject newdo) throws DataAccessException {
        Long old_estimated_days = null;
        Long old_estimated_hours = null;
        Long old_estimated_minutes = null;
        Long new_estimated_days = null;
        Long new_estimated_hours = null;
        Long new_estimated_minutes = null;
        if (olddo != null) {
            old_estimated_days = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            old_estimated_hours = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            old_estimated_minutes = (Long) olddo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        if (newdo != null) {
            new_estimated_days = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTDAYS");
            new_estimated_hours = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTHOURS");
            new_estimated_minutes = (Long) newdo.getFirstValue("TaskDetails", "ESTIMATEDEFFORTMINUTES");
        }

        String oldDisplayValue = getEstimatedEffortDisplayValue(old_estimated_days, old_estimated_hours,
                old_estimated_minutes);
        String newDisplayValue = getEstimatedEffortDisplayValue(new_estimated_days, new_estimated_hours,
                new_estimated_minutes);

        if (oldDisplayValue.equals(newDisplayValue)) {
            return null;
        }
        return new FieldDiff("EstimatedEffort", oldDisplayValue, newDisplayValue);
    }

    /**
     * Builds the API path of a record, nested under its parent. For example, a task under a
     * milestone gives "/projects/<projectId>" + milestone path + "/<milestoneId>" + task path +
     * "/<taskId>". Tasks whose module is "general" get only their own path.
     */
    public String getFullPath(String module, Long moduleId) throws Exception {
        String path = "";
        Entity entity = Entity.getByName(module.toLowerCase());
        String entityName = entity.getName();
        if (entityName.equals("task")) {
            SelectQuery modulequery = new SelectQueryImpl(Table.getTable("TaskDetails"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
            modulequery.addSelectColumn(Column.getColumn("TaskDetails", "MODULE"));
            modulequery.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), moduleId, 0));
            DataObject taskdobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(modulequery);
            String parentModule = (String) taskdobj.getFirstValue("TaskDetails", "MODULE");
            if (parentModule.startsWith("cm_")) {
                path = "/" + CustomModuleUtil.getModuleDetails(parentModule).getApiPluralName() + "/"
                        + getParentIdForCMTask(parentModule, moduleId);
            } else if (!"general".equals(parentModule)) {
                Field parentField = EntityFields.getFieldByName(entity, parentModule);
                DataObject moduledobj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(parentField.getTableName(), new
                        Criteria(Column.getColumn(parentField.getTableName(), "TASKID"), moduleId, 0));
                path = parentField.getRefEntity().getPath() + "/" + moduledobj.getFirstValue(parentField
                        .getTableName(), parentField.getColumnName());
                if ("milestone".equals(parentModule)) {
                    path = "/projects/" + moduledobj.getFirstValue(parentField.getTableName(), "PROJECTID") + path;
                }
            }
        } else if (entityName.equals("milestone")) {
            // A milestone returns early, so the entity path appended at the end is not added a
            // second time.
            path = "/projects/" + MileStoneUtil.getInstance().getParentProjectID(moduleId);
            return path + "/milestones/" + moduleId;
        }
        return path + entity.getPath() + "/" + moduleId;
    }

    /**
     * Returns true, meaning skip, for every operation that is not a PUT. For a PUT, history is
     * skipped only when the fields that operation targets did not change. PUT operations other
     * than assign, mark, close and trigger are never skipped.
     */
    public boolean isHistoryTobeSkipped(Entity entity, String operation, DataObject olddo, DataObject newdo) throws DataAccessException {
        if ("put".equals(SDPAPIUtil.getEntityOperation(entity, operation).getMethod())) {
            Boolean isOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "OWNERID"), newdo
                    .getFirstValue("TaskDetails", "OWNERID")) && Objects.equals(olddo.getFirstValue("TaskDetails", "GROUPID"), newdo
                    .getFirstValue("TaskDetails", "GROUPID"));
            Boolean isMarkedOwnerAndGroupUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDTECHNICIAN"), newdo
                    .getFirstValue("TaskDetails", "MARKEDTECHNICIAN")) && Objects.equals(olddo.getFirstValue("TaskDetails", "MARKEDGROUP"), newdo
                    .getFirstValue("TaskDetails", "MARKEDGROUP"));
            Boolean isStatusUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "STATUSID"), newdo
                    .getFirstValue("TaskDetails", "STATUSID"));
            Boolean isScheduledStartUnchanged = Objects.equals(olddo.getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"), newdo
                    .getFirstValue("TaskDetails", "SCHEDULEDSTARTTIME"));
            // Trigger is skipped only if the scheduled start and the owner/group are all
            // unchanged, because setTriggerDetails may fill any of them.
            if (("assign".equals(operation) && isOwnerAndGroupUnchanged) || ("mark".equals(operation) &&
                    isMarkedOwnerAndGroupUnchanged) || ("close".equals(operation) && isStatusUnchanged) || ("trigger"
                    .equals(operation) && isScheduledStartUnchanged && isOwnerAndGroupUnchanged)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns a generic "assign" or "mark" into the operation name used for history. Assigning to
     * the logged-in user becomes "pickup" or "markown". For custom-module parents, clearing both
     * owner and group leaves the operation unchanged, so there is never "unassign" or "unmark"
     * there. Every other operation is returned as given.
     */
    public String checkAssignOrPickup(String operation, EntityBeanObject newBean, EntityBeanObject oldBean, DataObject newdo) throws DataAccessException {
        if ("assign".equals(operation) || "mark".equals(operation)) {
            String parent = (String) newdo.getFirstValue("TaskDetails", "MODULE");
            Boolean isAssign = "assign".equals(operation);
            String ownerField = isAssign.booleanValue() ? "owner" : "marked_owner";
            String groupField = isAssign.booleanValue() ? "group" : "marked_group";
            EntityBeanObject newOwner = newBean.getEntityBeanObject(ownerField);
            EntityBeanObject newGroup = newBean.getEntityBeanObject(groupField);
            EntityBeanObject oldOwner = oldBean.getEntityBeanObject(ownerField);
            EntityBeanObject oldGroup = oldBean.getEntityBeanObject(groupField);
            if (parent.startsWith("cm_")) {
                if (newOwner != null) {
                    operation = Objects.equals(APIContext.getLoggedInUserId(), Long.valueOf(newOwner.getLong("id")))
                            ? (isAssign.booleanValue() ? "pickup" : "markown")
                            : (isAssign.booleanValue() ? "assign" : "mark");
                } else if (newGroup != null) {
                    operation = isAssign.booleanValue() ? "assign" : "mark";
                }
            } else {
                if (newOwner == null && newGroup == null) {
                    operation = isAssign.booleanValue() ? "unassign" : "unmark";
                } else if (newOwner != null) {
                    operation = Objects.equals(APIContext.getLoggedInUserId(), Long.valueOf(newOwner.getLong("id")))
                            ? (isAssign.booleanValue() ? "pickup" : "markown")
                            : (isAssign.booleanValue() ? "assign" : "mark");
                } else {
                    operation = isAssign.booleanValue() ? "assign" : "mark";
                }
                if (!operation.startsWith("un")) {
                    if ("request".equals(parent) || "problem".equals(parent) || "change".equals(parent)) {
                        Long oldGroupId = oldGroup != null ? oldGroup.getId() : null;
                        Long newGroupId = newGroup != null ? newGroup.getId() : null;
                        Long oldOwnerId = oldOwner != null ? oldOwner.getId() : null;
                        Long newOwnerId = newOwner != null ? newOwner.getId() : null;
                        // Only one of owner/group was cleared while the other stayed the same: treat as a plain edit
                        if ((oldGroupId != null && Objects.equals(oldGroupId, newGroupId) && !Objects.equals(oldOwnerId, newOwnerId) && newOwnerId == null)
                                || (oldOwnerId != null && Objects.equals(oldOwnerId, newOwnerId) && !Objects.equals(oldGroupId, newGroupId) && newGroupId == null)) {
                            operation = "edit";

                        } else if (oldOwnerId != null && newOwnerId == null && newGroupId != null) {
                            splitAssignAndUpdateForHistory("owner", oldOwner.get("name").toString(), newdo, isAssign, parent);
                        } else if (oldGroupId != null && newGroupId == null && newOwnerId != null) {
                            splitAssignAndUpdateForHistory("group", oldGroup.get("name").toString(), newdo, isAssign, parent);
                        }
                    }

                }
            }
        }
        return operation;
    }

    /**
     * Writes a separate update history entry for a cleared owner or group. OPERATION becomes
     * "UPDATE_" plus the parent plus "task", for example "UPDATE_requesttask". The diff row stores
     * the old display name as PREV_VALUE and null as CURRENT_VALUE.
     */
    private void splitAssignAndUpdateForHistory(String nullField, String prevValue, DataObject newdo, Boolean isAssign, String parent) throws DataAccessException {
        String colName, fieldName;
        if ("owner".equals(nullField)) {
            colName = isAssign.booleanValue() ? "Owner" : marked_technician;
            fieldName = isAssign.booleanValue() ? "OWNERID" : "MARKEDTECHNICIAN";
        } else {
            colName = isAssign.booleanValue() ? "Group" : "Marked Group";
            fieldName = isAssign.booleanValue() ? "GROUPID" : "MARKEDGROUP";
        }

        // Stores the key of the cleared field on the current request as
        // "removeFieldForAssignMark", so the rest of the request's history handling can tell which
        // field was split out here.
        APIContext.getAPIRequest().setTransientValue("removeFieldForAssignMark", getTaskAttributeToKey(fieldName));
        Row historyRow = new Row("TaskDetailsHistory");
        historyRow.set("TASKID", newdo.getFirstValue("TaskDetails", "TASKID"));
        historyRow.set("OPERATIONOWNERID", APIContext.getLoggedInUserId());
        historyRow.set("OPERATION", "UPDATE_" + parent + "task");
        historyRow.set("OPERATIONTIME", new Long(System.currentTimeMillis()));
        newdo.addRow(historyRow);
        Row historyDiffRow0 = new Row("TaskDetailsHistoryDiff");
        // Read only after the history row is added to newdo, so the diff row refers to the id that
        // row carries in this DataObject.
        historyDiffRow0.set("HISTORYID", historyRow.get("HISTORYID"));
        historyDiffRow0.set("COLUMNNAME", colName);
        historyDiffRow0.set("CURRENT_VALUE", null);
        historyDiffRow0.set("PREV_VALUE", prevValue);
        newdo.addRow(historyDiffRow0);
    }


}
