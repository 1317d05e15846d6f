/*
 * Validates and enriches task beans for API add and update, with extra rules for project tasks and
 * for tasks that depend on other tasks. validateAndPreProcess resolves the parent module, checks
 * the owner and group keys, and applies task templates. validate checks effort and schedule values
 * and blocks changes under closed parents; when a start time moves on a task with dependents, it
 * shifts the end time to match. preProcess assigns an index, derives estimation and completion,
 * and passes schedule bounds and propagation work to AutoCalculationUtil. The methods share the
 * current APIRequest from APIContext and the stored bean in apiRequest.authInfo.oldBean, and they
 * pass results along through the bean and the diff map.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.tasks.TaskIndexUtils;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TagUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Task-specific validator; most overrides end by calling the DefaultEntityValidator version, so
 * the parent's checks still run after the task rules.
 */
public class TaskValidator extends DefaultEntityValidator {
	public TaskValidator(Entity entity) {
		super(entity);
	}

	/**
	 * Reads the request from APIContext instead of taking it as a parameter; in the dependency
	 * branch the diff parameter is replaced by a fresh old-versus-current diff, and the caller's
	 * map is kept only to tell a user-set end time from a derived one.
	 */
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;
		TaskUtil taskUtil = TaskUtil.getInstance();
		EntityBeanObject oldBean = null;
		// Assumes the bean already carries associated_entity; it decides which branches below
		// apply, and its value is rewritten for milestone moves.
		String associated_entity = currentBean.get("associated_entity").toString();

		if (operation.equals(EntityOperation.ADD)) {
			// On add, an absent, JSON-null or empty comments value is removed so it is not passed
			// on as a field.
			if (!currentBean.has("comments") || currentBean.get("comments").equals(JSONObject.NULL) || currentBean.optJSONArray("comments").length() == 0) {
				currentBean.remove("comments");
			}
			// A new task is placed after the existing tasks of its associated entity by taking the
			// next index from TaskUtil.
			Long maxIndex = taskUtil.getNewTaskIndex(apiRequest, associated_entity);
			currentBean.put("index", maxIndex);
		}
		if (operation.equals(EntityOperation.UPDATE)) {
			TaskUtil.getInstance().setScheduleAndEstimationUpdates(apiRequest, diff);
		}
		// Estimation, completion handling and the overdue check run for every operation, before
		// the dependency branch recomputes the diff, so their edits appear in that diff.
		taskUtil.calculateTaskEstimation(apiRequest, currentBean);
		taskUtil.handleTaskCompletion(apiRequest, currentBean, diff);
		taskUtil.isOverDueTask(currentBean);
		// The global config value must be exactly the string "true"; a missing or any other value
		// leaves dependency scheduling off.
		boolean isTaskDependencyEnabled =  "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "TaskDependencyScheduling"));
		// General tasks are never scheduled; project tasks always enter this branch, and other
		// tasks enter it only when dependency scheduling is on.
		if(!associated_entity.equals("general") && (apiRequest.entity.getName().equals("project_task") || isTaskDependencyEnabled)) {
			Long invokingEntityId = apiRequest.inputData.getCurrentEntityID();
			if(apiRequest.authInfo != null) {
				oldBean = apiRequest.authInfo.oldBean;
			}
			Map<String, FieldDiff> inputDiff = diff;
			// Recomputing the diff from oldBean against currentBean picks up fields changed by the
			// steps above, which the caller's diff does not contain.
			diff = EntityBeanUtil.getDiff(oldBean, currentBean);
			boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
			boolean isScheduleEndChanged = AutoCalculationUtil.isScheduleEndChangedInDiff(diff);
			// For example, if the client changes only estimated effort and the estimation step
			// moves the end time, the new diff shows scheduled_end_time while inputDiff does not,
			// so this flag is true.
			boolean isSchEndChangedByEstEff = isScheduleEndChanged && !AutoCalculationUtil.isScheduleEndChangedInDiff(inputDiff);
			if(apiRequest.entity.getName().equals("project_task")){
				Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
				if(operation.equals(EntityOperation.UPDATE)){
					JSONObject taskIDMapJson;
					// A task that has a milestone becomes milestone-associated; if the milestone
					// is cleared while the task sits under a milestone path, it returns to the
					// project.
					if(!currentBean.isNull("milestone")){
						currentBean.put("associated_entity","milestone");
					}else if(diff!=null && diff.containsKey("milestone") && currentBean.get("associated_entity").equals("milestone") &&  apiRequest.navigationInfo.getParentEntity().getName().equals("milestone")){
						currentBean.put("associated_entity", "project");
					}
					// A milestone change re-indexes the task: -1 when it now belongs to the
					// project, otherwise the next index within the new milestone's id.
					if(diff!= null && diff.containsKey("milestone")){
						Long maxIndex = null;
						if("project".equals(currentBean.get("associated_entity").toString())){
							maxIndex = -1L;
						}else {
							maxIndex = TaskIndexUtils.getInstance().getNewTaskIndex(currentBean.optJSONObject("milestone").optLong("id"), "milestone");
						}
						currentBean.put("index", maxIndex);
					}
					// When the request path has no entity id, the bean's id is used; optLong
					// yields 0 if the bean has no id either.
					Long entityId = apiRequest.entityId != null ? apiRequest.entityId : currentBean.optLong("id");
					boolean isScheduleOrMilestoneChanged = (diff != null && (diff.get("scheduled_end_time") != null || diff.get("scheduled_start_time") != null || diff.containsKey("milestone") || isSchEndChangedByEstEff));
					// Bounds checks run only when the schedule or milestone changed and none of
					// the auto-close, horizontal or top-bottom propagation flags is set.
					if(isScheduleOrMilestoneChanged && !AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isHorizontalPropagation() && !AutoCalculationUtil.isTopBottomPropagation()){
						// handle bounded time cases
						taskIDMapJson = TaskDependencyUtil.getInstance().getDependentTasks(new Long[]{entityId});
						// Strict project management always checks bounds; the bounded-tasks
						// setting checks only tasks with dependents (the map is keyed by the id as
						// a string) whose end was not moved by estimated effort.
						if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) || (taskIDMapJson.has(entityId.toString()) && !isSchEndChangedByEstEff && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.BOUNDED_TASKS))) {
							Entity parentEntity = Entity.getByName((String) currentBean.get("associated_entity"));
							Long parentEntityId;
							if("project".equals(currentBean.get("associated_entity").toString())){
								parentEntityId = currentBean.optJSONObject("project").optLong("id");
							}else{
								parentEntityId = currentBean.optJSONObject("milestone").optLong("id");
							}
							JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(currentBean.opt("scheduled_start_time"), currentBean.opt("scheduled_end_time"));
							// JSONObject.put returns the same object, so the id is also stored in
							// preProcessedTimes and is still present in the project fallback call
							// below.
							JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id",currentBean.getId()), apiRequest.entity, parentEntity, parentEntityId);
							JSONObject startTimeObject = boundaryResult.optJSONObject("startTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("startTimeObject");
							JSONObject endTimeObject = boundaryResult.optJSONObject("endTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("endTimeObject");
							// If checking against the milestone gives neither a start nor an end
							// boundary object, the times are checked again against the whole
							// project.
							if("milestone".equals(parentEntity.getName()) && startTimeObject.length()==0 && endTimeObject.length()==0){
								boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes, apiRequest.entity, Entity.getByName("project"), projectId);
							}
							AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, false);
						}
					}
					// Horizontal propagation needs the auto-scheduling setting and no auto-close
					// or propagation flag; a start change takes priority over an end change when
					// both moved.
					if(!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isHorizontalPropagation() && !AutoCalculationUtil.isPropagation() && !AutoCalculationUtil.isTopBottomPropagation() && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TASK_DEPENDENCY_AUTO_SCHEDULING) && (isScheduleStartChanged || isScheduleEndChanged)){
						Long oldTimeVal;
						Long currentTimeVal;
						if(isScheduleStartChanged){
							oldTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_start_time");
							currentTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_start_time");
						}else{
							oldTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_end_time");
							currentTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
						}
						// For example, a start moved from 1000 to 4000 passes a durationDiff of
						// 3000 to handleHorizontalPropagation.
						Long durationDiff = currentTimeVal - oldTimeVal;
						AutoCalculationUtil.handleHorizontalPropagation(apiRequest, invokingEntityId, durationDiff);
					}
					// Compares completion before and after a status change: reopening clears
					// actual_end_time when that setting is on, and completing propagates actual
					// time and cost when bottom-up actual time is on.
					if (diff != null && diff.containsKey("status")){
						Boolean newValue = TaskClosingRulesUtil.getInstance().isCompletedTask(Long.valueOf(currentBean.getJSONObject("status").getLong("id")));
						Boolean oldValue = TaskClosingRulesUtil.getInstance().isCompletedTask(Long.valueOf(oldBean.getJSONObject("status").getLong("id")));
						if(oldValue && !newValue && projectId != null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN)){
							List<Field> fieldsToClear = new ArrayList<>(Arrays.asList(Entity.getByName("project_task").getFieldByName("actual_end_time")));
							AutoCalculationUtil.clearFields(apiRequest, fieldsToClear.toArray(new Field[fieldsToClear.size()]));
						}else if(!oldValue && newValue && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)){
							AutoCalculationUtil.propagateActualTimeAndCost(apiRequest, apiRequest.entity, invokingEntityId, projectId);
						}
					}
				}
				//Estimated Effort in Task
				boolean isEstimatedEffortBottomUp = ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ESTIMATED_EFFORT_BOTTOM_UP);
				// Runs on both add and update for project tasks whenever the bean has
				// estimated_effort_ms and the bottom-up effort setting is on.
				if(isEstimatedEffortBottomUp && currentBean.has("estimated_effort_ms")){
					AutoCalculationUtil.propagateEstimatedEffort(apiRequest,projectId, currentBean.getLong("estimated_effort_ms"));
				}
			}else if(operation.equals(EntityOperation.UPDATE) && (isScheduleStartChanged||isScheduleEndChanged)){
				Long oldTimeVal;
				Long currentTimeVal;
				if(isScheduleStartChanged){
					oldTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_start_time");
					currentTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_start_time");
				}else{
					oldTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_end_time");
					currentTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
				}
				Long durationDiff = currentTimeVal - oldTimeVal;
				AutoCalculationUtil.handleHorizontalPropagation(apiRequest, invokingEntityId, durationDiff);
			}
		}
		// These keys mirror scheduled_end_time and owner on every path; with org.json, putting a
		// null from optJSONObject removes the key instead of storing null.
		currentBean.put("due_by_time",currentBean.optJSONObject("scheduled_end_time"));
		currentBean.put("technician",currentBean.optJSONObject("owner"));
	}

	/**
	 * Runs task rules, may shift scheduled_end_time and record that in diff, and then returns the
	 * parent validator's result.
	 */
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		JSONObject estimated_effort = currentBean.optJSONObject("estimated_effort");
		// Empty strings are rejected first, because optLong on "" returns 0 and would otherwise
		// pass the negative checks below.
		validateEmptyString(currentBean);
		// Missing effort parts read as 0 and pass; each negative part throws 4001 naming that
		// part, for example hours -2 reports "hours".
		if(estimated_effort!=null) {
			Long days = estimated_effort.optLong("days");
			Long hours = estimated_effort.optLong("hours");
			Long minutes = estimated_effort.optLong("minutes");
			if(days < 0) {
				throw new SDPAPIException(4001,"days");
			}
			if(hours < 0) {
				throw new SDPAPIException(4001,"hours");
			}
			if(minutes < 0) {
				throw new SDPAPIException(4001,"minutes");
			}
		}
		// Only trigger operations compare the schedule here: start 5000 with end 3000 is rejected,
		// and equal values are allowed.
		if("trigger".equals(apiRequest.convenienceOperationName)) {
			JSONObject scheduledStart=currentBean.optJSONObject("scheduled_start_time");
			JSONObject scheduledEnd=currentBean.optJSONObject("scheduled_end_time");
			if(scheduledStart!=null && scheduledEnd!=null && scheduledStart.getLong("value")>scheduledEnd.getLong("value")){
				throw new SDPAPIException("api.validation.scheduledstart.scheduledend",4001,"scheduled_start_time");
			}
		}
		// On add, associated_entity and site are overwritten with transient values held on the
		// request, not taken from the client.
		if (apiRequest.operation.equals(EntityOperation.ADD))
		{
			NavigationInfo nv = apiRequest.navigationInfo;
			currentBean.put("associated_entity",apiRequest.getTransientValue("associated_entity"));
			currentBean.put("site",apiRequest.getTransientValue("site"));
			}
		
			Object firstTokenInPath = apiRequest.firstTokenInPath;
			// Clearing a milestone through a projects path requires view permission on the project
			// whose id the grandparent navigation holds.
			if(apiRequest.operation.equals(EntityOperation.UPDATE) && firstTokenInPath!=null && firstTokenInPath.equals("projects") && currentBean.has("milestone") && currentBean.get("milestone").equals(JSONObject.NULL)) {
				NavigationInfo grandParentInfo = apiRequest.navigationInfo.getGrandParentInfo();
				if(grandParentInfo != null && !ProjectUtil.getInstance().isPermittedToView(grandParentInfo.getParentId(),"project",null,null,null)){
					throw new SDPAPIException(4001,"milestone");
				}
			}
		
        // Closed-status and schedule-shift rules run only when authInfo is present, since they
        // read oldBean from it.
        if(apiRequest!=null && apiRequest.authInfo!=null) {
			JSONObject oldBean = apiRequest.authInfo.oldBean;
			Long entityId = apiRequest.entityId != null ? apiRequest.entityId : currentBean.optLong("id");
			boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
			if (apiRequest.entity.getName().equals("project_task")) {
				Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
				Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
				Long parentEntityId = apiRequest.navigationInfo.getParentId();
				// The status object must be present, because getJSONObject throws otherwise;
				// completion is decided from its id.
				JSONObject statusObj = currentBean.getJSONObject("status");
				Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
				boolean taskCompleted = TaskClosingRulesUtil.getInstance().isCompletedTask(Long.valueOf(statusObj.optLong("id")));
				if (EntityOperation.ADD.equals(apiRequest.operation)) {
					// Adding under a closed parent fails unless the operations-on-closed-status
					// setting is on; parentName comes from a transient value.
					if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS) && ProjectSettingsUtil.isParentEntityClosed(apiRequest)){
						String parentName = (String) apiRequest.getTransientValue("parentName");
						throw new SDPAPIException("project.validation.onclose.parent.error", parentName, APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
					}
					// Unless parents may close with open children, an open task cannot be added to
					// a parent whose status is Closed, though a completed one can.
					if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)){
						if (closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, parentEntityId, parentEntity.getFieldByName("status")).optLong("status")) && !taskCompleted) {
							throw new SDPAPIException("project.validation.close.parent.child.error2", parentEntity.getName(), APICodes.CodeEnum.DENY_OPENING_CHILD_IF_PARENT_CLOSE.getCode(), "status");
						}
					}
					// opt returns null only for absent keys, so an explicit JSON null start or end
					// still counts as a schedule change.
					boolean isScheduleChanged = currentBean.opt("scheduled_start_time") != null || currentBean.opt("scheduled_end_time") != null;
					if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) && isScheduleChanged){
						JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(currentBean.opt("scheduled_start_time"), currentBean.opt("scheduled_end_time"));
						JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id",currentBean.getId()), apiRequest.entity, parentEntity, parentEntityId);
						JSONObject startTimeObject = boundaryResult.optJSONObject("startTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("startTimeObject");
						JSONObject endTimeObject = boundaryResult.optJSONObject("endTimeObject") == null ? new JSONObject() : boundaryResult.getJSONObject("endTimeObject");
						if("milestone".equals(parentEntity.getName()) && startTimeObject.length()==0 && endTimeObject.length()==0){
							boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes, apiRequest.entity, Entity.getByName("project"), projectId);
						}
						AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, false);
					}
				} else if (EntityOperation.UPDATE.equals(apiRequest.operation) & diff != null) {
					// During top-bottom propagation, a completed task is reopened and diff records
					// the new status for later steps; otherwise the closed-status rules and the
					// closed-parent check apply.
					if(!AutoCalculationUtil.isPropagation() && !AutoCalculationUtil.isAutoClose() && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
						if(AutoCalculationUtil.isTopBottomPropagation()){
							if(taskCompleted){
								currentBean.put("status",EntityBeanUtil.getTempObject("status", HdServiceDeskUtil.getInstance().getStatusID("Open")));
								diff.put("status", new FieldDiff("status", oldBean.optJSONObject("status"), currentBean.optJSONObject("status")));
							}
						}else {
							ProjectSettingsUtil.validateOperationOnClosedStatus(apiRequest.entity, entityId, diff);
							if(ProjectSettingsUtil.isParentEntityClosed(apiRequest)){
								String parentName = (String) apiRequest.getTransientValue("parentName");
								throw new SDPAPIException("project.validation.onclose.parent.error", parentName, APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
							}
						}
					}
					// Moving the task into a closed milestone, or back into a closed project when
					// the milestone is cleared, is rejected; the new parent id comes from the
					// diff's new value.
					if(diff.containsKey("milestone") && !ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
						parentEntity = (currentBean.isNull("milestone")) ? Entity.getByName("project") : Entity.getByName("milestone");
						parentEntityId = (currentBean.isNull("milestone")) ? projectId : (Long) diff.get("milestone").getNewValue();
						Boolean isParentStatusClosed = closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, parentEntityId, parentEntity.getFieldByName("status")).optLong("status"));
						if(isParentStatusClosed){
							throw new SDPAPIException("project.validation.onclose.parent.error", parentEntity.getName(), APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
						}
					}
					// Rejects moving an open task under a closed parent, or a status change from
					// completed to open while the parent is closed; for example, a
					// completed-to-open change under a Closed milestone throws.
					if((diff.containsKey("milestone") || diff.containsKey("status")) && !AutoCalculationUtil.isTopBottomPropagation() && !AutoCalculationUtil.isAutoClose() && !ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)){
						Boolean isCurrStatus = TaskClosingRulesUtil.getInstance().isCompletedTask(Long.valueOf((String) statusObj.get("id")));
						Boolean oldValue = false;
						Boolean newValue = false;
						if(diff.containsKey("status")){
							oldValue = TaskClosingRulesUtil.getInstance().isCompletedTask((Long) diff.get("status").getOldValue());
							newValue = TaskClosingRulesUtil.getInstance().isCompletedTask((Long) diff.get("status").getNewValue());
						}
						if(diff.containsKey("milestone")){
							parentEntity = (currentBean.isNull("milestone")) ? Entity.getByName("project") : Entity.getByName("milestone");
							parentEntityId = (currentBean.isNull("milestone")) ? projectId : (Long) diff.get("milestone").getNewValue();
						}
						Boolean isParentStatusClosed = closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, parentEntityId, parentEntity.getFieldByName("status")).optLong("status"));
						if ((diff.containsKey("milestone") && isParentStatusClosed && !isCurrStatus) || (diff.containsKey("status") && isParentStatusClosed && oldValue && !newValue)) {
							throw new SDPAPIException("project.validation.close.parent.child.error", parentEntity.getName(), APICodes.CodeEnum.DENY_OPENING_CHILD_IF_PARENT_CLOSE.getCode(), "status");
						}
					}
					// With auto scheduling on, a start change without an end change on a task with
					// dependents shifts the end by the same amount to keep the duration: start
					// 1000 to 4000 with end 9000 gives end 12000.
					if(!AutoCalculationUtil.isAutoClose() && !AutoCalculationUtil.isTopBottomPropagation() && !AutoCalculationUtil.isHorizontalPropagation() && diff.get("scheduled_end_time") == null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TASK_DEPENDENCY_AUTO_SCHEDULING) && isScheduleStartChanged){
						Long currentEndTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
						// A zero end value skips the shift, so the shift only applies when the
						// task already has an end value.
						if(currentEndTimeVal != 0){
							JSONObject taskIDMapJson = TaskDependencyUtil.getInstance().getDependentTasks(new Long[]{entityId});
							if(taskIDMapJson.has(entityId.toString())){
								Long oldStartTimeVal = oldBean.optJSONObject("scheduled_start_time").optLong("value");
								Long currentStartTimeVal = currentBean.optJSONObject("scheduled_start_time").optLong("value");
								Long durationDiff = currentStartTimeVal - oldStartTimeVal;
								currentBean.put("scheduled_end_time",new JSONObject().put("value",currentEndTimeVal+durationDiff));
								// Recording the new end in diff lets the parent validate and later
								// processing treat it as changed.
								diff.put("scheduled_end_time",new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
							}
						}
					}
				}
			}
			else {
				// Non-project tasks get the same end shift, controlled by the global
				// dependency-scheduling config instead of a project setting and without the
				// general-task check being bypassed.
				boolean isTaskDependencyEnabled =  "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isEnabled", "TaskDependencyScheduling"));
				if(EntityOperation.UPDATE.equals(apiRequest.operation) & diff != null && !currentBean.get("associated_entity").equals("general") && isTaskDependencyEnabled && diff.get("scheduled_end_time")==null && isScheduleStartChanged){
					Long currentEndTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
					if(currentEndTimeVal != 0){
						JSONObject taskIDMapJson = TaskDependencyUtil.getInstance().getDependentTasks(new Long[]{entityId});
						if(taskIDMapJson.has(entityId.toString())){
							Long oldStartTimeVal = oldBean.optJSONObject("scheduled_start_time").optLong("value");
							Long currentStartTimeVal = currentBean.optJSONObject("scheduled_start_time").optLong("value");
							Long durationDiff = currentStartTimeVal - oldStartTimeVal;
							currentBean.put("scheduled_end_time",new JSONObject().put("value",currentEndTimeVal+durationDiff));
							diff.put("scheduled_end_time",new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
						}
					}
				}
			}
        }
		return super.validate(diff, currentBean,apiRequest);
	}

	/**
	 * Runs before the other steps on the new bean: it rejects a client-set associated_entity,
	 * resolves the parent module, handles mark-or-assign keys and templates, then calls the
	 * parent.
	 */
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		TaskUtil taskUtil = TaskUtil.getInstance();
		String parentModule = "general";
		if(newBean.isUserGivenField("associated_entity")){
			throw new SDPAPIException(4014, "associated_entity");
		}
		//Milestone is allowed only for tasks under a project or milestone
		parentModule = taskUtil.setModuleAndSiteID(newBean, apiRequest, parentModule); 
		// parentModule starts as "general" and is replaced by what setModuleAndSiteID returns;
		// only project and milestone parents accept a milestone, and others fail with 4011.
		if (!parentModule.equals("project") && !parentModule.equals("milestone")) {
			if(newBean.has("milestone")){
				throw new SDPAPIException(4011, "milestone");
			}
		}
		String markOrAssign = null, ownerKeyName = null, groupKeyName = null;
		JSONObject taskTemplate = newBean.optJSONObject("template");
		// A template applies only when the client sent it and it is a non-null object.
		boolean isFromTemplate = newBean.isUserGivenField("template") && taskTemplate != null && taskTemplate != JSONObject.NULL;
		Map<String, FieldDiff> diff = new HashMap<String, FieldDiff>();
		// Trigger operations skip owner and group handling; otherwise a result of "marked" selects
		// marked_owner and marked_group, and any other result selects owner and group.
		if(!"trigger".equals(apiRequest.convenienceOperationName)){
			markOrAssign = taskUtil.validateMarkAssignGroupTech(oldBean, newBean, apiRequest, isFromTemplate);
			ownerKeyName= markOrAssign.equals("marked") ? "marked_owner" : "owner";
			groupKeyName = markOrAssign.equals("marked") ? "marked_group" : "group";
			if(oldBean != null) {
				// On update, a key set on either the old or the new bean gets a placeholder entry
				// with a null value in diff, which is later passed to validateAndSetSGT.
				if(!oldBean.isNull(groupKeyName) || !newBean.isNull(groupKeyName)) {
					diff.put(groupKeyName, null);
				}
				if(!oldBean.isNull(ownerKeyName) || !newBean.isNull(ownerKeyName)) {
					diff.put(ownerKeyName, null);
				}
			}
		}

		// Group fields are kept only for request, problem, change and release parents.
		boolean groupFieldNeeded = "request".equals(parentModule) || "problem".equals(parentModule)  || "change".equals(parentModule) || "release".equals(parentModule);
		if (isFromTemplate) {
			// After template fields are copied, group keys the client tracked are rejected with
			// 4014 where groups are not needed, template groups are removed, and mark-or-assign is
			// checked again with the template flag set.
			ProjectUtil.getInstance().addFromTemplate(newBean, ((EntityBeanObject) taskTemplate).getId(), "task_template",apiRequest);
			if(!groupFieldNeeded) {
				List trackedJSONKeys=apiRequest.inputData.getCurrentBeanObject().getTrackedJSONKeys();
				if(trackedJSONKeys.contains("group")) {
					throw new SDPAPIException(4014, "group");
				}else if(trackedJSONKeys.contains("marked_group")) {
					throw new SDPAPIException(4014, "marked_group");
				}
				newBean.remove("group");
				newBean.remove("marked_group");
			}
			markOrAssign = TaskUtil.getInstance().validateMarkAssignGroupTech(oldBean, newBean, apiRequest, true);
		}
		if(!"trigger".equals(apiRequest.convenienceOperationName)){
			if (groupFieldNeeded) {
				// An owner given without an id is resolved by name to a user id; an unknown name
				// fails with the SGT validation code on the owner key.
				JSONObject ownerObject = newBean.optJSONObject(ownerKeyName);
				if (ownerObject != null && ownerObject.opt("id") == null && ownerObject.optString("name") != null) {
					Long ownerId = ServiceDeskUtil.getInstance().getUserID(ownerObject.optString("name"));
					if(ownerId == null){
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), ownerKeyName);
					}
					ownerObject.put("id", ownerId);
				}
				JSONObject groupObject = newBean.optJSONObject(groupKeyName);
				JSONObject siteObj = newBean.optJSONObject("site");
				// The group name is looked up within the bean's site, or with a null site id when
				// the bean has no site.
				Long siteID = siteObj != null ? Long.valueOf(siteObj.optLong("id")) : null;
				if (groupObject != null && groupObject.opt("id") == null && (groupObject.optString("name") != null)) {
					Object groupId = QueueUtil.getInstance().getQueueID(groupObject.optString("name"), siteID);
					if (groupId.equals("null")|| groupId.equals("-1")){
						throw new SDPAPIException("sdp.api.v3.validation.sgt.invalid", APICodes.CodeEnum.SGT_VALIDATION_FAILED.getCode(), groupKeyName);
					}
					groupObject.put("id", groupId);
				}
				//validate SGT
				taskUtil.validateAndSetSGT(diff, newBean, apiRequest, isFromTemplate);
			} else if(isFromTemplate) {
				// For other parents using a template, the owner is kept only if it appears in the
				// parent's task user list; otherwise it is set to JSON null.
				ownerKeyName= markOrAssign.equals("marked") ? "marked_owner" : "owner";
				JSONObject ownerObj = newBean.optJSONObject(ownerKeyName);
				Long techToCheck = newBean.has(ownerKeyName) && ownerObj != null ? Long.valueOf(ownerObj.optLong("id")) :  null;
				Map usersList = CommonUtil.getInstance().getTaskUserList(parentModule,(Long) apiRequest.getTransientValue("associated_entityID"),techToCheck);
				if (techToCheck != null && (usersList == null || usersList.get(techToCheck) == null)) {
					newBean.put(ownerKeyName, JSONObject.NULL);
				}
			}
		}else if(!AutoCalculationUtil.isAutoClose() && TaskDependencyUtil.getInstance().hasUnCompletedParentTask(newBean.getId(), false)){
			throw new SDPAPIException(8001);
		}
		super.validateAndPreProcess(oldBean, newBean);
	}

	/**
	 * Parent reference resolution runs first, then the input tags are checked against the old
	 * bean.
	 */
	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		TagUtil.getInstance().validateInputTags(entity,newBean, oldBean);
	}
	
	/**
	 * Beans created from a template skip the parent's UDF default filling; all other beans get it.
	 */
	@Override
	public void fillUdfDefaultValues(EntityBeanObject bean) throws Exception {
		
		JSONObject taskTemplate = bean.optJSONObject("template");
		boolean isFromTemplate = bean.isUserGivenField("template") && taskTemplate != null && taskTemplate != JSONObject.NULL;
		if (!isFromTemplate) {
			super.fillUdfDefaultValues(bean);
		}
	}

	/**
	 * Rejects empty-string values for the numeric cost, completion and effort fields with 4001,
	 * naming the field; missing keys pass.
	 */
	private void validateEmptyString(EntityBeanObject currentBean) throws Exception {
		if(currentBean.has("additional_cost") && "".equals(currentBean.get("additional_cost"))) {
			throw new SDPAPIException(4001, "additional_cost");
		}
		if(currentBean.has("percentage_completion") && "".equals(currentBean.get("percentage_completion"))) {
			throw new SDPAPIException(4001, "percentage_completion");
		}
		if(currentBean.has("estimated_effort")) {
			JSONObject estimated_effort = currentBean.getJSONObject("estimated_effort");
			if(estimated_effort.has("days") && "".equals(estimated_effort.get("days"))) {
				throw new SDPAPIException(4001, "days");
			}
			if(estimated_effort.has("hours") && "".equals(estimated_effort.get("hours"))) {
				throw new SDPAPIException(4001, "hours");
			}
			if(estimated_effort.has("minutes") && "".equals(estimated_effort.get("minutes"))) {
				throw new SDPAPIException(4001, "minutes");
			}
		}
	}
	
}
