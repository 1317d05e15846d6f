/*
 * Makes a project's dependent settings agree with each other when an update changes them, and
 * checks certain setting transitions. The diff between the old and current bean decides whether
 * anything happens: only an UPDATE whose diff contains "settings" enters the block. There the new
 * settings JSON is adjusted by three rules and written back to the bean. For requests whose path
 * starts with "projects", the strict and bounded-task changes are then validated. Base processing
 * always runs last, so it sees the adjusted settings.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;

import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONObject;

public class ProjectSettingsValidator extends DefaultEntityValidator {

	public ProjectSettingsValidator(Entity entity) {
		super(entity);
	}

	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject currentBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, currentBean);
		//Handle dependent project settings
		if (EntityOperation.UPDATE.equals(apiRequest.operation) && diff.containsKey("settings")) {
			// Both settings are parsed from their string form. The adjusted copy only takes effect
			// because it is put back at the end of the rules.
			JSONObject oldSettingsJSON = new JSONObject(oldBean.optString("settings"));
			JSONObject newSettingsJSON = new JSONObject(currentBean.optString("settings"));
//		  Strict settings with task dependency auto scheduling turn the bounded task option on
			if (!newSettingsJSON.optBoolean(ProjectSettingOptions.BOUNDED_TASKS.getShortKey())
				&& newSettingsJSON.optBoolean(ProjectSettingOptions.TASK_DEPENDENCY_AUTO_SCHEDULING.getShortKey())
			    && newSettingsJSON.optBoolean(ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT.getShortKey())) {
				newSettingsJSON.put(ProjectSettingOptions.BOUNDED_TASKS.getShortKey(), true);
			}
//		  If task dependency auto scheduling is off, the bounded task option is turned off
			if (newSettingsJSON.optBoolean(ProjectSettingOptions.BOUNDED_TASKS.getShortKey())
				&& !newSettingsJSON.optBoolean(ProjectSettingOptions.TASK_DEPENDENCY_AUTO_SCHEDULING.getShortKey())) {
				newSettingsJSON.put(ProjectSettingOptions.BOUNDED_TASKS.getShortKey(), false);
			}
//		  Any children auto close should makes the  allow_closing_parent_if_children_open option on
			if (newSettingsJSON.optBoolean(ProjectSettingOptions.CHILDREN_AUTO_CLOSE.getShortKey())
				&& !newSettingsJSON.optBoolean(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey())) {
				newSettingsJSON.put(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey(), true);
			}
			currentBean.put("settings", newSettingsJSON);
			//Validation on project update 
			try {
				if("projects".equals(apiRequest.firstTokenInPath)) {
				// Every key in the new settings is visited, but only the strict and bounded-task
				// keys are validated. Each compares the old value, which is false when absent,
				// with the new one.
				for (String setting : newSettingsJSON.keySet()) {
					if(ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT.getShortKey().equals(setting)) {
						ProjectSettingsUtil.validateStrictProjectSettingChange(oldSettingsJSON.optBoolean(setting), newSettingsJSON.optBoolean(setting), false);
					} else if(ProjectSettingOptions.BOUNDED_TASKS.getShortKey().equals(setting)) {
						ProjectSettingsUtil.validateBoundedTaskSettingChange(oldSettingsJSON.optBoolean(setting), newSettingsJSON.optBoolean(setting));
					}
				}					
				}
			} catch(NoSuchElementException nse) {
				throw new SDPAPIException("project.settings.invalid.option", 4001, "settings");
			}
		}
		super.validateAndPreProcess(oldBean, currentBean);
	}

}
