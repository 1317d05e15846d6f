/*
 * Adjusts and checks milestone schedule times, status and actual times during add and update
 * requests, reading the current request from APIContext and switches from ProjectSettingsUtil.
 * preProcess shifts scheduled_end_time and descendant schedules when the start moves under
 * top-down auto scheduling, defaults projected_end_time, and reacts to status moving into or out
 * of Closed, calling validateClosureRules on closing. validate enforces closed-status and
 * parent-boundary rules, then calls the parent class last. Both methods skip parts of their work
 * while AutoCalculationUtil reports a propagation or auto-close in progress, and both write
 * adjustments into the bean and the diff map.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MilestoneValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(MilestoneValidator.class.getName());
	public MilestoneValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		super.preProcess(diff, currentBean);
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
		Long milestoneId = currentBean.getId();
		
		// The old bean comes from authInfo; without authInfo it stays null and the whole schedule
		// shift below is skipped.
		EntityBeanObject oldBean = null;
		if(apiRequest.authInfo != null) {
			oldBean= apiRequest.authInfo.oldBean;
		}
		boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
		// The shift runs only with a diff and an old bean, only while no propagation, top-bottom
		// propagation or auto-close is in progress, and only with TOP_BOTTOM_AUTO_SCHEDULING on.
		if(diff != null && oldBean != null && !AutoCalculationUtil.isTopBottomPropagation() && !AutoCalculationUtil.isPropagation() && !AutoCalculationUtil.isAutoClose() 
				&& ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) ) {
			if(isScheduleStartChanged) {
				Long oldStartTimeVal = AutoCalculationUtil.getValueFromBean(oldBean,"scheduled_start_time");
				Long currentStartTimeVal = AutoCalculationUtil.getValueFromBean(currentBean,"scheduled_start_time");
				
				Long oldEndTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_end_time");
				Long currentEndTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
				
				// The start delta drives everything below. For example, old start 1000 and new
				// start 1500 give 500.
				Long durationDiff = currentStartTimeVal - oldStartTimeVal;
				boolean isScheduleEndChanged = false;
				if(diff.containsKey("scheduled_end_time")) {
					isScheduleEndChanged = AutoCalculationUtil.isScheduleEndChangedInDiff(diff);
				}
				// Only an end not changed in this request is moved, and an old end of 0 is left
				// alone. With the example delta, an old end of 5000 becomes 5500, keeping the same
				// length.
				if(!isScheduleEndChanged && oldEndTimeVal !=0) {
					//Update the scheduled_end_time to preserve duration
					currentBean.put("scheduled_end_time", new JSONObject().put("value", oldEndTimeVal+durationDiff));
					// Rewriting the diff entry makes later steps treat the shifted end as a change
					// with the old value as its origin.
					diff.put("scheduled_end_time", new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
				}
				
				if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)){
					// An end the caller changed explicitly is checked top-down against this
					// milestone's children with the start delta. If the result carries a new
					// value, it replaces the end in both bean and diff.
					if(isScheduleEndChanged && currentEndTimeVal != 0){
						JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(null, diff.get("scheduled_end_time"), false);
						JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id", currentBean.getId()), entity, milestoneId, durationDiff);
						JSONObject endTimeObject = boundaryResult.optJSONObject("endTimeObject");
						if(endTimeObject.length()!=0){
							currentBean.put("scheduled_end_time", new JSONObject().put("value", endTimeObject.get("new_value")));
							diff.put("scheduled_end_time", new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
						}
					}
					
					// The final start and end are then checked against the parent's bounds through
					// parentInfo.
					JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(currentBean.opt("scheduled_start_time"), currentBean.opt("scheduled_end_time"));
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id",currentBean.getId()) , apiRequest.entity, apiRequest.authInfo.parentInfo);
					AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, false);
				}
				
				// Descendant schedules move by the same delta, so a request that leaves the start
				// unchanged propagates nothing.
				if(durationDiff != 0) {
					AutoCalculationUtil.propagateScheduleTimeTopBottom(entity, milestoneId, projectId, durationDiff, apiRequest, null);
				}

			}
		}
		// When the caller gave no projected_end_time and the bean holds none, it copies
		// scheduled_end_time. On UPDATE it is also added to the diff with a null old value so it
		// is treated as a change.
		if(!currentBean.isUserGivenField("projected_end_time")&&(currentBean.optJSONObject("projected_end_time")) == null){
			if(currentBean.optJSONObject("scheduled_end_time") != null){
				Object end_time = currentBean.optJSONObject("scheduled_end_time");
				currentBean.put("projected_end_time", end_time);
				if(apiRequest.operation.equals(EntityOperation.UPDATE)){
					diff.put("projected_end_time", new FieldDiff("projected_end_time", null, end_time));
				}
			}
		}
		if(apiRequest != null && diff != null && diff.containsKey("status")){
			FieldDiff statusFieldDiff = diff.get("status");
			if(statusFieldDiff != null){
				Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
				// Leaving Closed for any other status is a reopen; with
				// CLEAR_ACTUAL_TIME_COST_ON_REOPEN on, the milestone entity's actual_end_time
				// field is cleared.
				if(closeStatusID.equals(statusFieldDiff.getOldValue()) && !closeStatusID.equals(statusFieldDiff.getNewValue())){
					if(projectId != null && ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN) ) {
						List<Field> fieldsToClear = new ArrayList<Field>(Arrays.asList(Entity.getByName("milestone").getFieldByName("actual_end_time")));
						AutoCalculationUtil.clearFields(apiRequest,fieldsToClear.toArray(new Field[fieldsToClear.size()]));
					}
				}else if(!closeStatusID.equals(statusFieldDiff.getOldValue()) && closeStatusID.equals(statusFieldDiff.getNewValue())){
					validateClosureRules(apiRequest,projectId,currentBean);
				}
			}
		}
	}


	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
		Entity parentEntity = apiRequest.navigationInfo.getParentEntity();
		Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");
		// On ADD the parent's status is checked unless OPERATIONS_ON_CLOSED_STATUS allows work
		// under closed items.
		if(EntityOperation.ADD.equals(apiRequest.operation)) {
			if(!ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS) && !ProjectSettingsUtil.isEntityStatusValid(parentEntity,projectId)) {
				throw new SDPAPIException("project.validation.onclose.parent.error", "project", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(),"status");  // No I18N
			}
			// With ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN off and the parent Closed, a new
			// milestone is accepted only if its own status is a completed one.
			if(!ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN) && closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, projectId, parentEntity.getFieldByName("status")).optLong("status")) && !ProjectUtil.getInstance().isCompletedStatus(currentBean.optJSONObject("status").optLong("id"))){
				throw new SDPAPIException("project.validation.close.parent.child.error2", "project", APICodes.CodeEnum.DENY_OPENING_CHILD_IF_PARENT_CLOSE.getCode(),"status");  // No I18N
			}
			// Under strict project management, a new milestone with either scheduled time is
			// fitted to the parent's bounds.
			if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT) && (currentBean.opt("scheduled_start_time") != null || currentBean.opt("scheduled_end_time") != null)){
				JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(currentBean.opt("scheduled_start_time"), currentBean.opt("scheduled_end_time"));
				JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id",currentBean.getId()) , apiRequest.entity, apiRequest.authInfo.parentInfo);
				AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, false);
			}
		}else if(EntityOperation.UPDATE.equals(apiRequest.operation) & diff != null && !AutoCalculationUtil.isPropagation() && !AutoCalculationUtil.isAutoClose() && apiRequest.authInfo != null){
			EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
			boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
			if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
				// During a top-bottom propagation a completed milestone is reopened to Open
				// instead of rejected, with the diff holding the old and new status ids.
				if(AutoCalculationUtil.isTopBottomPropagation()){
					if(ProjectUtil.getInstance().isCompletedStatus(currentBean.optJSONObject("status").optLong("id"))){
						currentBean.put("status", EntityBeanUtil.getTempObject("project_status", ProjectConfigUtil.getInstance().getProjectStatusID("Open")));
						diff.put("status", new FieldDiff("status", Long.valueOf(oldBean.optJSONObject("status").getLong("id")), Long.valueOf(currentBean.optJSONObject("status").getLong("id"))));
					}
				}else{
					// Outside propagation, the update must pass the closed-status rules for this
					// milestone and its parent.
					ProjectSettingsUtil.validateOperationOnClosedStatus(apiRequest.entity, apiRequest.inputData.getCurrentEntityID(), diff);
					if(!ProjectSettingsUtil.isEntityStatusValid(parentEntity,projectId)) {
						throw new SDPAPIException("project.validation.onclose.parent.error", "project", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(),"status");  // No I18N
					}
				}
			}
			if(diff.containsKey("status") && !AutoCalculationUtil.isTopBottomPropagation() && !ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)){
				// Reopening a completed milestone is refused while its parent is Closed.
				if(closeStatusID.equals(ProjectSettingsUtil.getValueForFields(parentEntity, projectId, parentEntity.getFieldByName("status")).optLong("status")) && ProjectUtil.getInstance().isCompletedStatus((Long) diff.get("status").getOldValue()) && !ProjectUtil.getInstance().isCompletedStatus((Long) diff.get("status").getNewValue())){
					throw new SDPAPIException("project.validation.close.parent.child.error", "project", APICodes.CodeEnum.DENY_OPENING_CHILD_IF_PARENT_CLOSE.getCode(),"status");  // No I18N
				}
				FieldDiff statusFieldDiff = diff.get("status");
				if(statusFieldDiff != null) {
					//Close status check
					if(!closeStatusID.equals((Long)statusFieldDiff.getOldValue()) && closeStatusID.equals((Long)statusFieldDiff.getNewValue())){
						ProjectSettingsUtil.validateChildrenStatus(entity, apiRequest.inputData.getCurrentEntityID());
					}
				}
			}
			if(!AutoCalculationUtil.isTopBottomPropagation() && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)){
				FieldDiff start_time = diff.get("scheduled_start_time");
				FieldDiff end_time =diff.get("scheduled_end_time");
				FieldDiff updated_start_time = start_time;
				// With top-down auto scheduling on and a changed start, the start diff is ignored
				// here because preProcess shifts descendants by the start delta in that case.
				if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged){
					updated_start_time = null;
				}
				// Since && binds tighter than ||, this reads as either a changed start with a
				// start in the bean, or a changed end with an end in the bean.
				if(updated_start_time != null && currentBean.opt("scheduled_start_time") != null || end_time != null && currentBean.opt("scheduled_end_time") != null){
					//Starttime propagation to children(top down)
					JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(currentBean.opt("scheduled_start_time"), currentBean.opt("scheduled_end_time"));
					// Top-down: the bean's times are checked against this milestone's own
					// children.
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id",currentBean.getId()) , apiRequest.entity, currentBean.getId());
					AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"),false,true);

				}
				if(start_time != null && currentBean.opt("scheduled_start_time") != null || end_time !=null && currentBean.opt("scheduled_end_time")!=null){
					//Starttime propagation to parent(bottom up)
					JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(start_time, end_time, false);
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(preProcessedTimes.put("id",currentBean.getId()) , apiRequest.entity, apiRequest.authInfo.parentInfo);
					AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"),false, false);
				}
			}
		}
		// The parent validation runs last, after all status and time adjustments made above.
		return super.validate(diff, currentBean, apiRequest);
	}
	
	private void validateClosureRules(APIRequest apiRequest,Long projectId, EntityBeanObject currentBean) throws Exception {
		Long invokingEntityId = apiRequest.inputData.getCurrentEntityID();
		// During an auto-close, actual time and cost are propagated only if at least one bottom-up
		// setting is on; nothing else happens.
		if(AutoCalculationUtil.isAutoClose()){
			if(ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP) || ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP)){
				AutoCalculationUtil.propagateActualTimeAndCost(apiRequest, apiRequest.entity, invokingEntityId, projectId);
			}
		}else{
			// A failed auto-close of children does not stop the closing. If task closing failed, a
			// warning is added to the response, and the failure is logged.
			if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.CHILDREN_AUTO_CLOSE)){
				JSONObject isAutoCloseObject = AutoCalculationUtil.autoCloseChildren(projectId , apiRequest.entity, invokingEntityId);	
				if(!isAutoCloseObject.optBoolean("isSuccess")){
					if(!isAutoCloseObject.isNull("isTaskCloseFailed") && isAutoCloseObject.optBoolean("isTaskCloseFailed")){
						TaskUtil.getInstance().addWarningMessage(SDPAPIUtil.getI18NString("projects.settings.taskclosure"), APICodes.CodeEnum.EMPTY_MANDATORY_FIELDS_TASKS_AUTO_CLOSE_RESTRICTION.getCode(),null, null);
					}
					LOGGER.log(Level.INFO ,"Some of the child entities cannot be closed while closing the parent");
				}
			}
			// With both bottom-up settings off, actual_end_time is stamped with the end of the
			// current day; otherwise actual time and cost are propagated.
			if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP) && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP)){
				//check project settings and auto calculate
				if(!ProjectSettingsUtil.isProjectSettingOn(projectId,ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)){
					JSONObject actualEnd = new JSONObject().put("value", CommonUtil.getInstance().getEndOfCurrentDay());
					currentBean.put("actual_end_time", actualEnd);
				}
			}else{
				AutoCalculationUtil.propagateActualTimeAndCost(apiRequest, apiRequest.entity, invokingEntityId, projectId);
			}
		}
	}
}
