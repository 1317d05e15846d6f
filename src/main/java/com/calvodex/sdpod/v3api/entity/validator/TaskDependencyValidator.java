/*
 * Checks a new dependency between two tasks before it is saved. After the base field checks, it
 * rejects the dependency when the request is under a project whose closed-status operations
 * setting is off and either task is closed. It then loads both task beans and caches them on the
 * request when both are found. Finally it passes both beans to the dependency utility for the
 * marking check.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.Map;

public class TaskDependencyValidator extends DefaultEntityValidator{

	public TaskDependencyValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		// Base field checks run first, so their exceptions come before any dependency-specific
		// error.
		super.doFieldValidation(diff, apiRequest, currentBean);
		
		TaskDependencyBean dependencyBean = (TaskDependencyBean) currentBean;
		NavigationInfo navigationInfo = apiRequest.navigationInfo;
		
		Long parentId = dependencyBean.optJSONObject("parent_task").optLong("id");
		Long childId = dependencyBean.optJSONObject("child_task").optLong("id");
		Entity entity = Entity.getByName("project_task");
		
		// The closed-status check applies only when a project id is in the request path; otherwise
		// closed tasks pass this block.
		if(navigationInfo.getEntityIdInPath("project")!=null) {
			Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);
			if(!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS)){
				if(ProjectSettingsUtil.isEntityClosed(entity, parentId) || ProjectSettingsUtil.isEntityClosed(entity, childId)) {
					String parentName = "project/milestone/task";
					throw new SDPAPIException("project.validation.onclose.parent.error", parentName, APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode(), "status");
				}
			}
		}
		
		// The task entity name comes from the navigation parent. Both ends are loaded with that
		// name and their full paths, using the ids from the bean's getters rather than the JSON
		// read above.
		String taskEntity = TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity()).getName();
		String parentTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getParentTaskId());
		String childTaskPath = TaskUtil.getInstance().getFullPath("task", dependencyBean.getChildTaskId());
		
		TaskBean parentTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getParentTaskId(), parentTaskPath, apiRequest.userId, false);
		TaskBean childTask = TaskUtil.getInstance().getTaskBean(taskEntity, dependencyBean.getChildTaskId(), childTaskPath, apiRequest.userId, false);
		// The transient values are set only when both tasks load, so later readers cannot assume
		// they exist. The marking check below still receives both references even if one is null.
		if(parentTask!= null && childTask!=null) {
			apiRequest.setTransientValue("parent_task", parentTask);
			apiRequest.setTransientValue("child_task", childTask);
		}
		
		TaskDependencyUtil.getInstance().validateTaskDependencyMarking(parentTask, childTask);
		
		return true;
	}
}
