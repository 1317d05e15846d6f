/*
 * Builds one task-dependency record from a map of dependencies held as a transient value. The map
 * is keyed by primary key, and each list holds the parent task id and then the child task id. For
 * template parents, offsets are added to the task ids and the dependency id. The record is wrapped
 * under a change-specific key or a general key.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.calvodex.servicedesk.optood.form.EntityDetailsForm;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskDependencyMigrationHandler extends DefaultEntityMigrationHandler {

	@Override
	public String getPluralName() throws Exception {
		return "task_dependencies"; // No I18N
	}
	
	@Override
	public String getEntityJsonName() throws Exception {
		// The JSON name is the entity name itself.
		return entityName;
	}
	
	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception {
		
		
		Map<Long, List<Long>> taskDependencyMap = (Map<Long, List<Long>>) entityDetails.getTransientValue("TaskDependencyMap"); // No I18N
		// The list must hold at least two ids: index 0 is the parent task and index 1 is the child
		// task.
		List<Long> taskDependencyList = taskDependencyMap.get(entityDetails.getPrimaryKeyValue());
		Long keyValue = 0L;
		Long taskDepKeyValue =0L;
		// The task offset comes from parentEntityDetails, but it is used only when this entity's
		// parent is one of the three template types.
		if(parentEntityDetails.getTaskTempKeyValue() != null && ("project_template".equals(entityDetails.getParentEntityName()) || "milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName()))) {
            keyValue = parentEntityDetails.getTaskTempKeyValue();
        }
		if("milestone_template".equals(entityDetails.getParentEntityName()) || "request_template".equals(entityDetails.getParentEntityName())) {
            // The dependency id offset is read only for milestone and request templates and stays
            // 0 otherwise.
            taskDepKeyValue = (Long) entityDetails.getTransientValue("TaskDependencyKeyValue");
		}

		JSONObject parentTask = new JSONObject();
		JSONObject childTask = new JSONObject();
		JSONObject dependencyJSON = new JSONObject();
		JSONObject entityData = new JSONObject();
		
		// For example, the list [3, 7] with keyValue 1000 gives parent id 1003 and child id 1007.
		parentTask.put("id", taskDependencyList.get(0) + keyValue);
		childTask.put("id", taskDependencyList.get(1) + keyValue);
		
		dependencyJSON.put("parent_task", parentTask); // No I18N
		dependencyJSON.put("child_task", childTask); // No I18N
		dependencyJSON.put("id", entityDetails.getPrimaryKeyValue()+ taskDepKeyValue);
		
		// A change parent uses the key "change_task_dependency", and every other parent uses
		// "task_dependency".
		if("change".equals(entityDetails.getParentEntityName())) {
			entityData.put("change_task_dependency", dependencyJSON);
		} else {
			entityData.put("task_dependency", dependencyJSON);
		}
		return entityData;
	}
	
}
