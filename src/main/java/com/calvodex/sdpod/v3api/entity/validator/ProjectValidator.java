/*
 * Processes project create and update requests in four hooks. preProcess shifts schedule times,
 * fills in the projected end time and passes site and status changes on to other code.
 * validateAndPreProcess applies a template on add. checkAndFillRefEntityIDs adds tag validation
 * after the base reference checks. validate enforces the closed-status, child-status and strict
 * time-bound rules on update. preProcess and validate both read the old bean from the request's
 * authInfo. Both skip their schedule work while AutoCalculationUtil.isPropagation() is true.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.TagUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.Map;

import org.json.JSONObject;

public class ProjectValidator extends DefaultEntityValidator {

	public ProjectValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operation = apiRequest.operation;
		Long projectId = currentBean.getId();
		// The old bean stays null when the request has no authInfo.
		EntityBeanObject oldBean = null;
		if(apiRequest.authInfo!= null) {
			oldBean = apiRequest.authInfo.oldBean;
		}
		boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
		if (operation.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("site")) {
			// On update, a site change is passed to the project's tasks as the new site id.
			ProjectUtil.getInstance().updateProjectTasksSite(currentBean.getId(), (Long)diff.get("site").getNewValue());
		}
		// Top-down shifting runs only when there is a diff, no propagation is running,
		// TOP_BOTTOM_AUTO_SCHEDULING is on and the start time changed.
		if (diff != null && !AutoCalculationUtil.isPropagation() && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged) {
			Long oldStartTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_start_time");
			Long currentStartTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_start_time");
			Long oldEndTimeVal = AutoCalculationUtil.getValueFromBean(oldBean, "scheduled_end_time");
			Long currentEndTimeVal = AutoCalculationUtil.getValueFromBean(currentBean, "scheduled_end_time");
			// The shift is the new start minus the old start. For example, an old start of 1000
			// and a new start of 1600 give 600, which is propagated down from the project. A shift
			// of 0 propagates nothing.
			Long durationDiff = currentStartTimeVal - oldStartTimeVal;
			if (durationDiff != 0) {		
				AutoCalculationUtil.propagateScheduleTimeTopBottom(entity, projectId, projectId, durationDiff, apiRequest, null);
			}
			if (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {
				// Under strict management, an explicitly changed end time with nonzero start and
				// end is checked against the bounds. If the result's endTimeObject is not empty,
				// its new_value replaces the end time and the diff entry is rebuilt.
				if (diff.get("scheduled_end_time") != null && currentEndTimeVal != 0 && currentStartTimeVal != 0) {
					JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(null, diff.get("scheduled_end_time"), false);
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id",currentBean.getId()), entity, projectId);
					JSONObject endTimeObject = boundaryResult.optJSONObject("endTimeObject");	
					if(endTimeObject.length() != 0) {
						currentBean.put("scheduled_end_time", new JSONObject().put("value", endTimeObject.get("new_value")));
						diff.put("scheduled_end_time", new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
					}
				}
			}
			// When the end time wasn't in the diff and an old end time exists, the end moves by
			// the same shift to keep the duration. For example, an old end of 5000 plus 600 gives
			// 5600.
			if (diff.get("scheduled_end_time") == null && oldEndTimeVal != 0) {
				currentBean.put("scheduled_end_time", new JSONObject().put("value", oldEndTimeVal + durationDiff));
				diff.put("scheduled_end_time", new FieldDiff("scheduled_end_time", oldBean.optJSONObject("scheduled_end_time"), currentBean.optJSONObject("scheduled_end_time")));
			}
		}
		// The projected end time defaults to the scheduled end when the user didn't give it and it
		// is absent. On update the diff records this change with an old value of null.
		if(!currentBean.isUserGivenField("projected_end_time") && currentBean.optJSONObject("projected_end_time") == null && currentBean.optJSONObject("scheduled_end_time") != null) {
			Object end_time = currentBean.optJSONObject("scheduled_end_time");
			currentBean.put("projected_end_time", end_time);
			if(operation.equals(EntityOperation.UPDATE) && diff != null) {
				diff.put("projected_end_time",new FieldDiff("projected_end_time",null, end_time));
			}
		}
		if (operation.equals(EntityOperation.UPDATE) && diff != null && diff.containsKey("status")) {
			// On update, a status change is passed to handleClose together with the diff and the
			// bean.
			com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().handleClose(apiRequest, diff, currentBean);
		}
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		EntityOperation operationName = apiRequest.operation;
		JSONObject projectTemplate = newBean.optJSONObject("template"); 
		// On ADD of the "project" entity with a template, the template's data is applied before
		// base processing. The template is read as an EntityBeanObject to get its id.
		if(entity.getName().equals("project") && operationName.equals(EntityOperation.ADD) && projectTemplate != null && projectTemplate != JSONObject.NULL) {
			com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().addFromTemplate(newBean, ((EntityBeanObject)projectTemplate).getId(), "project_template", apiRequest);
		}
		super.validateAndPreProcess(oldBean, newBean);
	}
	
	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest)
			throws Exception {
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		TagUtil.getInstance().validateInputTags(entity, newBean, oldBean);
	}
	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		// The checks below run only on update outside propagation. Otherwise the request goes
		// straight to base validation.
		if (EntityOperation.UPDATE.equals(apiRequest.operation)&& !AutoCalculationUtil.isPropagation()) {
			Long projectId = currentBean.getId();
			EntityBeanObject oldBean = null;
			if(apiRequest.authInfo!= null) {
				oldBean = apiRequest.authInfo.oldBean;
			}
			boolean isScheduleStartChanged = AutoCalculationUtil.isScheduleStartChangedInDiff(diff);
			// The diff is checked against closed-status rules only when
			// OPERATIONS_ON_CLOSED_STATUS is off.
			if (diff != null && !ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)) {							
				ProjectSettingsUtil.validateOperationOnClosedStatus(apiRequest.entity, projectId, diff);
			}
			if(diff != null && diff.containsKey("status")) {
				FieldDiff statusFieldDiff = diff.get("status");
				Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");	
				// Only a move into Closed triggers the check. For example, any other status
				// changing to Closed is checked, while Closed staying Closed is not. The
				// children's status is checked only when closing a parent with open children isn't
				// allowed.
				if( statusFieldDiff != null && !closeStatusID.equals((Long) statusFieldDiff.getOldValue())  && closeStatusID.equals((Long) statusFieldDiff.getNewValue())) {
					if (!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN)) {
						ProjectSettingsUtil.validateChildrenStatus(apiRequest.entity, projectId);
					}
				}
			}	
			if (diff != null && ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {				
				FieldDiff start_time = diff.get("scheduled_start_time");
				FieldDiff end_time = diff.get("scheduled_end_time");
				// When top-down scheduling is on and the start changed, both changes are cleared
				// and not bound-checked here, because preProcess already shifted the times.
				if(ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING) && isScheduleStartChanged) {
					start_time = null;
					end_time = null;
				}
				// The bound check needs at least one changed start or end time whose value is
				// present on the bean.
				if((start_time != null && currentBean.opt("scheduled_start_time") != null) || (end_time != null && currentBean.opt("scheduled_end_time") != null)) {
					JSONObject preProcessedTimes = AutoCalculationUtil.preProcessTimes(start_time, end_time, false);
					JSONObject boundaryResult = AutoCalculationUtil.isTimeBoundTopDown(preProcessedTimes.put("id",currentBean.getId()), apiRequest.entity, projectId);
					AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), false, true);
				}
			}
		}
		return super.validate(diff, currentBean, apiRequest);
	}
}
