package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskReminderUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class TaskUtil {

    /**
     * Returns false when any task linked to the associated entity matches the pending criteria,
     * which blocks completing the entity.
     */
    public Boolean checkAsscoEntityAllTaskCompletion(JSONObject jsonObject) throws Exception {
        TaskBean taskBean = (TaskBean) jsonObject;
        String module = taskBean.getAssociatedEntityName();
        Long associatedEntityId = taskBean.getAssociatedEntityId();
        // Index 0 is used as the link table and index 1 as its entity id column.
        String[] tableDetails = getTaskTableDetailsForModule(module);
        SelectQueryImpl dcSQL = new SelectQueryImpl(new Table(tableDetails[0]));
        dcSQL.addSelectColumn(Column.getColumn(tableDetails[0], "*"));
        dcSQL.setCriteria(new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), associatedEntityId, 0));
        ArrayList taskIds = new ArrayList();
        DataObject taskTableDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(dcSQL);
        if (taskTableDO != null) {
            Iterator taskRows = taskTableDO.getRows(tableDetails[0]);
            while (taskRows.hasNext()) {
                Row taskRow = (Row) taskRows.next();
                taskIds.add(taskRow.get("TASKID"));
            }
        }
        Criteria crit = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false);
        crit = crit.and(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskIds.toArray(), 8));
        SelectQueryImpl sql = new SelectQueryImpl(new Table("TaskDetails"));
        sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        sql.setCriteria(crit);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (dob.containsTable("TaskDetails")) {
            return false; // Do not proceed with status completion
        }
        return true;
    }
    /**
     * Without an old bean, status falls back to Open, percentage to 0, and actual end time to
     * null.
     */
    public void revertTaskCompletionUpdates(JSONObject oldInputJson, JSONObject inputJson) throws Exception {
	TaskBean oldBean = oldInputJson != null ? (TaskBean) oldInputJson : null;
	inputJson.put("status", oldBean != null ? EntityBeanUtil.getTempObject("status", oldBean.getStatusId()) : EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
	inputJson.put("percentage_completion", oldBean != null ? oldBean.optLong("percentage_completion") : 0L);
	inputJson.put("actual_end_time", oldBean != null ? oldBean.optJSONObject("actual_end_time") : null);
    }

    public void addTaskReminder(JSONObject inputJson) throws Exception {
        TaskBean taskBean = (TaskBean) inputJson;
        // Any existing reminder is removed on non-add operations, so an update replaces it rather
        // than adding a second. It also stays removed if the new values no longer qualify.
        if (APIContext.getAPIRequest().operation != EntityOperation.ADD) {
            TaskReminderUtils.getInstance().deleteTaskReminder(taskBean.getTaskID());
        }
        if (taskBean.getScheduledStartTime() != null && taskBean.getRemindBefore() != 0 && taskBean.getOwner() != null) {
            Long dateDiff = null;
            int hrs = 0, mins = 0;
            // Times are in milliseconds. A start of 10:00 with remindBefore 1,800,000 gives a
            // reminder at 09:30. It is scheduled only if that moment is still in the future.
            dateDiff = new Long(taskBean.getScheduledStartTime()) - taskBean.getRemindBefore();
            if (dateDiff > System.currentTimeMillis()) {
                Date dateObj = new Date(dateDiff);
                Calendar cal = Calendar.getInstance();
                cal.setTime(dateObj);
                // Hour and minute are read in the JVM default time zone.
                hrs = cal.get(Calendar.HOUR_OF_DAY);
                mins = cal.get(Calendar.MINUTE);
                new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskBean.getTaskID(), 0);
                taskReminder(taskBean.getTaskID().toString(), taskBean.getOwnerId().toString(), cal, new Integer(hrs), new Integer(mins));
            }
        }
    }

    public void taskReminder(String taskId, String ownerId, Calendar cal, Integer remHours, Integer remMinutes) throws Exception {
        // One schedule per task and owner, for example "42_7".
        String scheduleName = taskId + "_" + ownerId;
        DataObject schRem = TaskReminderUtils.getInstance().scheduleEventOnce(scheduleName, remHours, remMinutes, cal);
        Row schRow = schRem.getRow("Task_Input");
        String instanceId = schRow.get("INSTANCE_ID").toString();
        // Records the scheduled instance against the task in TaskDetailsReminder.
        Row taskSchRemRow = new Row("TaskDetailsReminder");
        taskSchRemRow.set("TASKID", taskId);
        taskSchRemRow.set("INSTANCE_ID", instanceId);
        DataObject dob = ResourcesUtil.getInstance().constructDataObject();
        dob.addRow(taskSchRemRow);
        ResourcesUtil.getInstance().add(dob);
    }

    public void taskCompletionUpdates(APIRequest apiRequest, EntityBeanObject currentBeanObject, Map<String, FieldDiff> diff) throws Exception {
        EntityOperation operation = apiRequest.operation;
	Long statusId = currentBeanObject.getJSONObject("status").getLong("id");
        // Captured before any change so the ADD path can restore them when completion is refused.
        Long prePercentageCompletion = currentBeanObject.optLong("percentage_completion");
	JSONObject preActualEnd = currentBeanObject.optJSONObject("actual_end_time");
	boolean newStatusisCompleted = !HdServiceDeskUtil.getInstance().getIsPending(statusId);
	String closeAsCompleted = TaskClosingRulesUtil.getInstance().getTaskClosingRulesStatus();
        String associated_entity = currentBeanObject.get("associated_entity").toString();
	// Under closing rules, only the Closed status counts as complete. A non-pending status such as
	// Resolved is then treated as not complete.
	if ("closed".equals(closeAsCompleted)) { // OnClosing Rules
            Long closedStatusID = HdServiceDeskUtil.getInstance().getStatusID("Closed");
            newStatusisCompleted = closedStatusID.equals(statusId);
	}
	if (operation.equals(EntityOperation.UPDATE)) {
	    JSONObject oldBeanObj = apiRequest.authInfo.oldBean;
	    if (oldBeanObj != null) {
		Long oldStatusId = oldBeanObj.getJSONObject("status").getLong("id");
		boolean oldStatusisPending = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                if (diff.containsKey("status")) { // Status Change
		    Long taskID = Long.parseLong((String) currentBeanObject.get("id"));
                    // A completed task moved back to pending is reverted and warned about only if
                    // it has a completed child. Returning here also skips the scheduled_end_time
                    // handling below.
                    if (!AutoCalculationUtil.isTopBottomPropagation() && !newStatusisCompleted && !oldStatusisPending && handleTaskReOpen(oldBeanObj, currentBeanObject, taskID)) {
			return;// return if it has completed child task
		    } else if(!AutoCalculationUtil.isAutoClose() && newStatusisCompleted && hasUnCompletedParentTask(oldBeanObj, currentBeanObject, taskID)) {
			return;// return if it has uncompleted parent task
		    }
		    if (newStatusisCompleted) {
                        // If the task may not be completed, its old status, percentage and actual
                        // end time are restored, so nothing is half-applied.
                        if (!canCompleteTask(currentBeanObject)) {
                            newStatusisCompleted = false;
                            currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", Long.valueOf(oldBeanObj.getJSONObject("status").getLong("id"))));
                            currentBeanObject.put("percentage_completion", oldBeanObj.optLong("percentage_completion"));
                            currentBeanObject.put("actual_end_time", oldBeanObj.optJSONObject("actual_end_time"));
                        } else {
                            currentBeanObject.put("percentage_completion", 100);
                            JSONObject actualEnd = new JSONObject();
                            // Keeps an actual end time sent in this request, then the stored one,
                            // and only falls back to now when both are null.
                            if (!JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                                actualEnd.put("value", currentBeanObject.optJSONObject("actual_end_time").optString("value"));
                            } else if (!JSONObject.NULL.equals(oldBeanObj.opt("actual_end_time"))) {
                                actualEnd.put("value", oldBeanObj.optJSONObject("actual_end_time").optString("value"));
                            } else {
                                actualEnd.put("value", System.currentTimeMillis());
                            }
                            currentBeanObject.put("actual_end_time", actualEnd);
                        }
		    } else if (!oldStatusisPending) {
			currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", Long.valueOf(currentBeanObject.getJSONObject("status").getLong("id"))));
			currentBeanObject.put("percentage_completion", 0);
                        if (!associated_entity.equals("project") && !associated_entity.equals("milestone")) {
                            currentBeanObject.put("actual_end_time", JSONObject.NULL);
                        }
		    }
                } if (diff.containsKey("scheduled_end_time")) {
                    Object oldScheduledEnd = oldBeanObj.opt("scheduled_end_time");
                    Long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
                    // Escalation is cleared only if an old scheduled end existed, the task is not
                    // complete, and the new end is in the future. A missing end reads as 0 and so
                    // never clears it.
                    if (oldScheduledEnd != JSONObject.NULL && !newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                        currentBeanObject.put("is_escalated", false);
                    }
                }
            }
        } else if (operation.equals(EntityOperation.ADD)) {
            // On add there is no old bean, so a refused completion falls back to Open with the
            // submitted percentage and end time.
            if (newStatusisCompleted) {
                if (!canCompleteTask(currentBeanObject)) {
                    newStatusisCompleted = false;
                    currentBeanObject.put("status", EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
                    currentBeanObject.put("percentage_completion", prePercentageCompletion);
                    currentBeanObject.put("actual_end_time", preActualEnd);
                } else {
                    currentBeanObject.put("percentage_completion", 100);
                    if (JSONObject.NULL.equals(currentBeanObject.opt("actual_end_time"))) {
                        currentBeanObject.put("actual_end_time", new JSONObject().put("value", System.currentTimeMillis())); //No I18N
                    }
                }
            }
            long newScheduledEnd = currentBeanObject.optLong("scheduled_end_time");
            if (!newStatusisCompleted && newScheduledEnd > System.currentTimeMillis()) {
                currentBeanObject.put("is_escalated", false);
            }
        }
    }

    private boolean handleTaskReOpen(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
        try {
            // Errors are logged and treated as no completed child, so the status change goes
            // ahead.
            Boolean hasCompletedChild = TaskDependencyUtil.getInstance().hasCompletedChildTask(taskID, false);
	    String msg = "sdp.tasks.reopen.childcompleted.infomsg";
	    if (!hasCompletedChild) {
		return false;
	    }
            addWarningMessage(msg, 0, null, null);
            revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    public boolean hasUnCompletedParentTask(JSONObject oldBeanObject, JSONObject currentBeanObject, Long taskID) {
    	try {
	    Boolean hasUnCompletedTask = TaskDependencyUtil.getInstance().hasUnCompletedParentTask(taskID, false);   
	    if (!hasUnCompletedTask) {
		return false;
	    }
	    addWarningMessage("sdp.tasks.close.parentnotclosed.infomsg", 0, null, null);
	    revertTaskCompletionUpdates(oldBeanObject, currentBeanObject);
	    return true;
	} catch (Exception e) {
	    e.printStackTrace();
	    return false;
	}
    }

    public void addWarningMessage(String msg, int errorcode, String field, Object[] params) {
	APIRequest apiRequest = APIContext.getAPIRequest();
	// True while no warning has been added to this request. Only the first warning is kept, except
	// in bulk operations, where every call adds one.
	boolean addedWarningMessage = apiRequest.getTransientValue("addedWarningMessage") == null;
	if (addedWarningMessage || (!addedWarningMessage && apiRequest.isBulkOperation())) {
	    Message message = null;
	    // Code 0 gives a plain warning. Otherwise params take precedence, and field is attached
	    // only when params is null.
	    if (errorcode == 0) {
		message = new Message(MessageType.WARNING, SDPAPIUtil.getI18NString(msg));
	    } else if (params != null) {
		message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg, params));
	    } else {
		message = new Message(MessageType.WARNING, errorcode, SDPAPIUtil.getI18NString(msg), field);
	    }
		
	    EntityMessages entityMessages = new EntityMessages();
	    entityMessages.addMessageObj(message);
	    apiRequest.er.addMessages(entityMessages);
	    apiRequest.setTransientValue("addedWarningMessage", "yes");
	}
    }

    public String validateMarkAssignGroupTech(EntityBeanObject oldBean, EntityBeanObject currentBean, APIRequest apiRequest, boolean isFromTemplate) throws SDPAPIException {
        String parentModule = (String) apiRequest.getTransientValue("associated_entity");
        // The associated_entity transient value must be set, because startsWith is called on it.
        // Modules prefixed "cm_" follow the project/milestone/general rules.
        boolean modulePMGCheck = "project".equals(parentModule) || "milestone".equals(parentModule) || "general".equals(parentModule) || parentModule.startsWith("cm_"); // No I18N
        if (apiRequest.operation.equals(EntityOperation.ADD)) {
            JSONObject owner = currentBean.optJSONObject("owner");
            JSONObject marked_owner = currentBean.optJSONObject("marked_owner");
            JSONObject group = currentBean.optJSONObject("group");
            JSONObject marked_group = currentBean.optJSONObject("marked_group");
	    boolean templateValidation = false;
	    boolean isOwnerUserGivenField = currentBean.isUserGivenField("owner");
	    boolean isMarkedOwnerUserGivenField = currentBean.isUserGivenField("marked_owner");
            if (modulePMGCheck) {
                if (marked_owner != null && owner != null) {
		    if (!isFromTemplate) {
			throw new SDPAPIException(4001, "owner");
		    }
		    // A template may supply both owner and marked_owner, but the user may override only
		    // one of them. The user-given one wins and the other is dropped.
		    if (isOwnerUserGivenField && isMarkedOwnerUserGivenField) {
			throw new SDPAPIException(4001, "owner");
		    }
		    if (isOwnerUserGivenField) { // user wants to assign from template
			currentBean.remove("marked_owner"); // remove the marked keys
		    }
		    if (isMarkedOwnerUserGivenField) { // user wants to mark from template
			currentBean.remove("owner");
		    }
                }
            }else{
		// True exactly when at least one of owner/group and at least one of
		// marked_owner/marked_group are present. For example, owner with marked_group is true, and
		// owner with group is false. Outside a template, assigning and marking in one request is
		// rejected.
		if ((marked_owner != null || marked_group != null || group != null || owner != null) && (((marked_owner == null && marked_group == null) || owner != null || group != null) && ((owner == null && group == null) || marked_owner != null || marked_group != null))) {
		    templateValidation = true;
		    if (!isFromTemplate) {
			throw new SDPAPIException(4001, "owner/group");
		    }
		} 
		if (templateValidation) { // to differentiate whether template is used or not
		    boolean isGroupUserGivenField = currentBean.isUserGivenField("group");
		    boolean isMarkedGroupUserGivenField = currentBean.isUserGivenField("marked_group");
		    // Rejects a user giving fields on both sides in any combination, owner or group
		    // against marked_owner or marked_group.
		    if ((isOwnerUserGivenField && isMarkedOwnerUserGivenField) || (isGroupUserGivenField && isMarkedGroupUserGivenField) || (isOwnerUserGivenField && isMarkedGroupUserGivenField) || (isMarkedOwnerUserGivenField && isGroupUserGivenField)) {
			throw new SDPAPIException(4001, "owner/group");
		    }
		    if (isOwnerUserGivenField || isGroupUserGivenField) {
			currentBean.remove("marked_owner");
			currentBean.remove("marked_group");
		    }
		    if (isMarkedOwnerUserGivenField || isMarkedGroupUserGivenField) {
			currentBean.remove("owner");
			currentBean.remove("group");
		    }
		}
            }
        }
        
	if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
            List trackedJSONKeys = apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
	    // The old state is taken from non-null values. The new state counts every key sent, even
	    // with a null value.
	    boolean oldBeanOwner = !oldBean.isNull("owner");
	    boolean oldBeanMarkedOwner = !oldBean.isNull("marked_owner");
            boolean newBeanMarkedOwner = trackedJSONKeys.contains("marked_owner");
            boolean newBeanOwner = trackedJSONKeys.contains("owner");
            boolean newBeanMarkedGroup = trackedJSONKeys.contains("marked_group");
            boolean newBeanGroup = trackedJSONKeys.contains("group");
            if (modulePMGCheck) {
		if (newBeanMarkedOwner && newBeanOwner) {
		    throw new SDPAPIException(4001, "owner");
		}
		if (isFromTemplate) {
		    if (newBeanOwner) {
			currentBean.put("marked_owner", JSONObject.NULL);
		    } 
		    if (newBeanMarkedOwner) {
			currentBean.put("owner", JSONObject.NULL);
		    }
		} else if (oldBeanOwner && newBeanMarkedOwner) {
		    if ("mark".equals(apiRequest.convenienceOperationName)) { //No I18N
			throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
		    } else {
			currentBean.remove("marked_owner");
		    }
		} else if (oldBeanMarkedOwner && newBeanOwner) {
		    currentBean.put("marked_owner", JSONObject.NULL);
		}
            } else {
                boolean oldBeanGroup = !oldBean.isNull("group");
                boolean oldBeanMarkedGroup = !oldBean.isNull("marked_group");
		// Same test as on add, applied to the keys sent in the request. It is true only when both
		// an assign key and a mark key are sent, and that is always rejected, template or not.
		if ((newBeanMarkedOwner || newBeanMarkedGroup || newBeanOwner || newBeanGroup) && (((!newBeanMarkedOwner && !newBeanMarkedGroup) || newBeanOwner || newBeanGroup) && ((!newBeanOwner && !newBeanGroup) || newBeanMarkedOwner || newBeanMarkedGroup))) {
		    throw new SDPAPIException(4001, "owner/group");
		}
		if (isFromTemplate) {
		    if (newBeanOwner || newBeanGroup) {
			currentBean.put("marked_owner", JSONObject.NULL);
			currentBean.put("marked_group", JSONObject.NULL);
		    }
		    if (newBeanMarkedOwner || newBeanMarkedGroup) {
			currentBean.put("owner", JSONObject.NULL);
			currentBean.put("group", JSONObject.NULL);
		    }
		} else if ((oldBeanGroup || oldBeanOwner) && (newBeanMarkedGroup || newBeanMarkedOwner)) {
		    if ("mark".equals(apiRequest.convenienceOperationName)) { // No I18N
			throw new SDPAPIException("sdp.api.v3.validation.markassign.invalid", 4001);
		    } else {
			currentBean.remove("marked_owner");
			currentBean.remove("marked_group");
		    }
		} else if ((oldBeanMarkedGroup || oldBeanMarkedOwner) && (newBeanGroup || newBeanOwner)) {
		    currentBean.put("marked_owner", JSONObject.NULL);
		    currentBean.put("marked_group", JSONObject.NULL);
		}
            }
        }
        // The result is "marked" if any mark field is still non-null after the adjustments above.
        // It is stored for later steps of this request.
        String markOrAssign = "assigned"; //No I18N
        if (!currentBean.isNull("marked_owner") || !currentBean.isNull("marked_group")) {
            markOrAssign = "marked"; //No I18N
        }
        apiRequest.setTransientValue("markOrAssign", markOrAssign); //No I18N
        return markOrAssign;
    }

    public Long getNewTaskIndex(APIRequest apiRequest, String parentModule) throws Exception {
        Long maxIndex = null;
        // General and project tasks start from -1. Release and change tasks are indexed within
        // their stage, so the bean must carry a stage.
        if("general".equals(parentModule) || "project".equals(parentModule)){
            maxIndex = -1L;
        }else if("release".equals(parentModule) || "change".equals(parentModule)){
            Long stageID = apiRequest.inputData.getCurrentBeanObject().getEntityBeanObject("stage").getId();
            Rule stageRule = RuleParser.getRule(RuleParser.getCriteriaObject("stage.id", stageID, 0));
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest, stageRule);
        } else {
            maxIndex = EntityOrganizeUtil.getInstance().getMaxIndex("index", apiRequest);
        }
        return maxIndex;
    }
}
