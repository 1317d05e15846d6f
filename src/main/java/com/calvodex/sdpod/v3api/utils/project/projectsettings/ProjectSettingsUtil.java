/*
 * Keeps each project's settings as a JSON string in the ProjectSettings table, read through the
 * PROJECT_SETTINGS_DATA LRU cache, and holds the scheduling and status checks for projects,
 * milestones and tasks. Reads go through getSettingsDO, which tags the stored JSON with its row ID
 * under "ID". When a project has no row, or a row holding only that ID, initializeSettingMap
 * copies the global settings (or the built-in defaults) into a new row for it. getSettingValue and
 * isProjectSettingOn are the lookup entry points. The remaining methods check milestone and task
 * scheduled times against their parents, refuse to close a parent with open children, refuse edits
 * to closed items, and report which level of a task, milestone and project chain is closed.
 */
package com.calvodex.sdpod.v3api.utils.project.projectsettings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.project.AutoCalculationUtil;
import com.calvodex.sdpod.v3api.utils.project.ProjectUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSettingsUtil {
	private static final Logger LOGGER = java.util.logging.Logger.getLogger(ProjectSettingsUtil.class.getName());
	
	/**
	 * Returns the project's settings JSON string, and creates its row from the global settings
	 * when the project has none or only the ID key. Existing settings come back with an "ID" key
	 * and newly created ones with "id". A failed insert yields null. Exceptions are logged and
	 * rethrown.
	 */
	public static String initializeSettingMap(Long projectId) throws Exception {
		String result = null;
		try {
			String localSetting = getSettingsDO(null, projectId);
			// A row that holds nothing but the injected ID counts as absent, so it is filled from
			// the global settings.
			if(localSetting == null || isEmptySettings(localSetting)) {
				
				// getGlobalSettings parses a new object on each call, so addSettingsToDB removing
				// ID from it leaves the cached string untouched. A null here makes addSettingsToDB
				// fall back to the defaults.
				JSONObject globalSettings = getGlobalSettings();
				result = addSettingsToDB(projectId, globalSettings);
			} else {
				result = localSetting;
			}
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Initializing Project Settings for the Project {0}", new Object[] {projectId, e});
			throw e;
		}
		return result;
	}
	
	/**
	 * Inserts one ProjectSettings row for the project and returns the stored JSON plus the row ID
	 * under lowercase "id". The passed object is changed in place. A failure is logged without its
	 * exception and returns null, and so does an add that yields no ProjectSettings row.
	 */
	private static String addSettingsToDB(Long projectId, JSONObject settings) {
		if(settings == null) {
			settings = getDefaultProjectSettings();
		}
		try {
			DataObject settingsDO = DataAccessUtil.getInstance().constructDataObject();
			Row settingsRow = new Row("ProjectSettings");
			settingsRow.set("PROJECTID", projectId);
			// ID is a read-time tag added by getSettingsDO, so it is dropped to keep the row ID
			// out of the stored JSON.
			settings.remove("ID");
			
			settingsRow.set("SETTINGS", settings);
			settingsDO.addRow(settingsRow);
			
			settingsDO = DataAccessUtil.getInstance().add(settingsDO);
			if(settingsDO.size("ProjectSettings") > 0) {
				// The ID is read from the DataObject returned by add, not from the one built
				// above.
				Long settingId = (Long) settingsDO.getFirstRow("ProjectSettings").get("ID");
				settings.put("id", settingId.toString());
				return settings.toString();
			}
		}catch(Exception e) {
			String logMessage = "Exception in Adding Global Project Settings";
			if(projectId != null) {
				logMessage = String.format("Exception in Adding %s Project Settings for id %d", (projectId == null ? "Global": "Local"), projectId);
			}
			LOGGER.log(Level.SEVERE, logMessage);
		}
		return null;
	} 

	/**
	 * Parses the string, so malformed JSON throws. It counts as empty when nothing but the
	 * uppercase "ID" tag remains: {"ID":"12"} is empty, while {"ID":"12","x":false} is not. A
	 * lowercase "id" key is not removed and so counts as content.
	 */
	private static boolean isEmptySettings(String settings) {
		JSONObject settingsJSON = new JSONObject(settings);
		settingsJSON.remove("ID");
		return settingsJSON.length() == 0;
	}

	/**
	 * Method to return the Default Project Global Settings
	 */
	public static JSONObject getDefaultProjectSettings() {
		// There are eleven options, keyed by short key, all false except
		// ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN and OPERATIONS_ON_CLOSED_STATUS. A new object is
		// built on each call, so callers may change it.
		JSONObject defaultSettings = new JSONObject();
		defaultSettings.put(ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.BOUNDED_TASKS.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.ALLOW_CLOSING_PARENT_IF_CHILDREN_OPEN.getShortKey(), true);
		defaultSettings.put(ProjectSettingOptions.CHILDREN_AUTO_CLOSE.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.ESTIMATED_EFFORT_BOTTOM_UP.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.OPERATIONS_ON_CLOSED_STATUS.getShortKey(), true);
		defaultSettings.put(ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.TOP_BOTTOM_AUTO_SCHEDULING.getShortKey(), false);
		defaultSettings.put(ProjectSettingOptions.TASK_DEPENDENCY_AUTO_SCHEDULING.getShortKey(), false);

		return defaultSettings;
	}
	
	
	/**
	 * Looks up the settings string in the PROJECT_SETTINGS_DATA cache keyed by project ID, then in
	 * the ProjectSettings table. The query matches by row ID when settingId is given and by
	 * PROJECTID otherwise. Only the first row is used, and its ID is added as a string under "ID"
	 * before the value is cached and returned. Errors are logged without the exception, and
	 * whatever was set so far is returned. A row whose SETTINGS is not valid JSON therefore comes
	 * back as the raw string and is not cached.
	 */
	private static String getSettingsDO(Long settingId, Long projectId) {
		String settingToReturn = null;
		try {
			if(projectId == null){
				settingToReturn = (String) CacheUtil.getFromLRUCache("PROJECT_SETTINGS_DATA", "PROJECT_GLOBAL_SETTINGS");
			} 
			settingToReturn = (String) CacheUtil.getFromLRUCache("PROJECT_SETTINGS_DATA", projectId);
			if(settingToReturn == null) {
				
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProjectSettings"));
				selectQuery.addSelectColumn(Column.getColumn("ProjectSettings", "ID"));
				selectQuery.addSelectColumn(Column.getColumn("ProjectSettings", "SETTINGS"));
				selectQuery.addSelectColumn(Column.getColumn("ProjectSettings", "PROJECTID"));
				
				Criteria criteria = null;
				if(settingId != null) {
					criteria = new Criteria(Column.getColumn("ProjectSettings", "ID"), settingId, QueryConstants.EQUAL);
				}else{
					criteria = new Criteria(Column.getColumn("ProjectSettings", "PROJECTID"), projectId, QueryConstants.EQUAL);
				}
				selectQuery.setCriteria(criteria);
				
				DataObject settingsDO = DataAccessUtil.getInstance().get(selectQuery);
				
				if(settingsDO != null && ! settingsDO.isEmpty()){
					Row settingRow = settingsDO.getFirstRow("ProjectSettings");
					settingToReturn = (String) settingRow.get("SETTINGS");
					JSONObject settingJSON = new JSONObject(settingToReturn);
					settingJSON.put("ID", settingRow.get("ID").toString());
					settingToReturn = settingJSON.toString();
				}
				// Only non-null results are cached, so a project with no row is queried again on
				// every call. The table name list is handed to CacheUtil together with the entry.
				if(settingToReturn != null) {
					List tableNames = new ArrayList();
					tableNames.add("ProjectSettings");
					if(projectId == null) {
						CacheUtil.addToLRUCache("PROJECT_SETTINGS_DATA", "PROJECT_GLOBAL_SETTINGS", settingToReturn, tableNames);
					} 
					CacheUtil.addToLRUCache("PROJECT_SETTINGS_DATA", projectId, settingToReturn, tableNames);
				}
			}
		} catch(Exception e) {
			String logMessage = "Exception in fetching Global Project Settings";
			if(projectId != null) {
				logMessage = String.format("Exception in fetching %s Project Settings for id %d", (projectId == null ? "Global": "Local"), projectId);
			}
			LOGGER.log(Level.SEVERE, logMessage);
		}
		return settingToReturn;
	}
	
	/**
	 * Method to Retrieve the Settings from ProjectSettings Table
	 */
	public static JSONObject getGlobalSettings() {
		String globalSetting = getSettingsDO(null, null);
		// A new JSONObject is parsed from the cached string each time, so callers may change the
		// result freely.
		return globalSetting == null ? null : new JSONObject(globalSetting);
	}

	/**
	 * Method to Retrieve the Local Settings from ProjectSettings Table
	 * Based on ProjectId
	 */
	private static JSONObject getLocalSettings(String projectId) throws Exception {
		// Long.valueOf throws NumberFormatException for a null or non-numeric ID. A missing or
		// empty row is created only when the project still validates as an existing entity;
		// otherwise null is returned and nothing is written.
		JSONObject result = null;
		Long projectIdLong = Long.valueOf(projectId);
		String localSetting = getSettingsDO(null, projectIdLong);
		if(localSetting == null || isEmptySettings(localSetting)) {
			/**
			 * Check if the project is deleted
			 */
			if(! APIFrameworkUtil.validateEntityID(Entity.getByName("project"), Long.valueOf(projectId))) {
				LOGGER.log(Level.INFO, "Project is deleted hence not building settings for project");
				return result;
			}
			// initializeSettingMap repeats the lookup and then copies the global settings into a
			// new row for this project.
			result = new JSONObject(initializeSettingMap(projectIdLong));
		} else {
			result = new JSONObject(localSetting);
		}
		return result;
	}
	
	/**
	 * Reads the option from the project's own settings and creates them if needed. A missing key,
	 * a deleted project or a failed lookup makes getSettingValue return null, and the cast to
	 * boolean then throws NullPointerException. A null projectId throws before any lookup.
	 */
	public static boolean isProjectSettingOn(Long projectId, ProjectSettingOptions option) throws Exception {
		
		return (boolean) getSettingValue(option.getShortKey(), false, projectId.toString());
	
	}
	
	/**
	 * Chooses the global or the project settings by isGlobal; projectId is ignored when isGlobal
	 * is true. Returns the raw value, which is null when the key is absent. Any exception,
	 * including the NullPointerException from a null settings object, is logged and becomes a null
	 * result.
	 */
	public static Object getSettingValue(String settingKey, boolean isGlobal, String projectId){
		Object result = null;
		try {
			JSONObject settings = null;
			if(isGlobal) {
				settings = getGlobalSettings();
			} else {
				settings = getLocalSettings(projectId);
			}
			
			result = settings.opt(settingKey);
			
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Exception in Fetching {0} from Settings {1}", new Object[] {settingKey, e});
		}
		return result;
	}
	
	/**
	 * Prefers the project ID in the request's navigation path. Without navigation info, it returns
	 * the request's own entity ID only when the request targets a project; otherwise it warns and
	 * returns null.
	 */
	public static Long getProjectIdForSettings(APIRequest apiRequest){
		Long projectId = null;
		NavigationInfo navInfo = apiRequest.navigationInfo;
		if(navInfo != null) {
			
			projectId = navInfo.getEntityIdInPath("project");
			
		} else {
			if("project".equals(apiRequest.entity.getName())){
				return apiRequest.entityId;
			}
			LOGGER.log(Level.WARNING, "Navigation Info is Null in getProjectIdForSettings");
		}
		return projectId;
	}

	     /**
	      * Acts only when the option goes from off to on (old false, new true); every other pair
	      * returns true at once. It never returns false. Its effect comes from the isTimeBound and
	      * postProcessScheduledTimes calls, which check each milestone against the project and
	      * each task against its parent milestone or the project. A scheduled time of 0, the
	      * optLong default, means unset.
	      */
	     public static boolean validateStrictProjectSettingChange (boolean oldValue, boolean newValue, boolean isBoundedTaskCheck) throws Exception {

	     	if(oldValue || ! newValue) {
	     		return true;
	     	}
	     	Long projectId = getProjectIdForSettings(APIContext.getAPIRequest());
	     	
	     	//1. Identify all the Milestones and tasks in the project
	     	JSONObject childrenDetails = AutoCalculationUtil.getAllMilestonesAndTasks(projectId);
	     	// Null or empty children details skip every check.
	     	if(childrenDetails != null && childrenDetails.length() > 0){
	     		
	     		//Identify Parent Milestone for all Tasks in the Project
	     		JSONArray taskDetailsArray = childrenDetails.optJSONArray("project_task");
	     		Map<String, Object> taskParentDetails = null;
	     		if(taskDetailsArray != null && taskDetailsArray.length() > 0){
	     			// A task without TASKID gets 0 here through optLong.
	     			Long taskIds[] = new Long[taskDetailsArray.length()];
		     		int i = 0;
		     		for(Object task: taskDetailsArray){
		     			JSONObject taskJson = (JSONObject) task;
		     			taskIds[i++] = taskJson.optLong("TASKID");
		     		}
		     		// The returned map is looked up below with each task ID as a string.
		     		taskParentDetails = AutoCalculationUtil.getTaskParentDetails(taskIds);
	     		}
	     		
	     		//2. Iterate through all milestones and check if time bound
	     		
	     		JSONObject projectDetails = childrenDetails.optJSONArray("project").getJSONObject(0);
	     		// Holds the project window in the startTime/endTime shape passed to isTimeBound. A
	     		// project with both times 0 counts as unscheduled.
	     		JSONObject projectTime = new JSONObject().put("startTime", projectDetails.optLong("SCHEDULEDSTARTTIME")).put("endTime", projectDetails.optLong("SCHEDULEDENDTIME"));
	     		
	     		JSONArray milestoneDetailsArray = childrenDetails.optJSONArray("milestone");
	     		// The bounded-task check skips the milestone-against-project pass. That pass also
	     		// needs at least one project time set; for example, start 0 with a nonzero end
	     		// still runs it.
	     		if(milestoneDetailsArray != null && !isBoundedTaskCheck){
	     			if(projectTime.optLong("startTime") != 0 || projectTime.optLong("endTime") != 0){
	     				for(Object milestone: milestoneDetailsArray){
		     				JSONObject milestoneJSON = (JSONObject) milestone;
		     				JSONObject milestoneTime = new JSONObject().put("startTime", milestoneJSON.optLong("SCHEDULEDSTARTTIME")).put("endTime", milestoneJSON.optLong("SCHEDULEDENDTIME"));
		     				// Each milestone's result is processed straight away; nothing is
		     				// collected or returned.
		     				JSONObject boundaryResult = AutoCalculationUtil.isTimeBound(milestoneTime.put("id", milestoneJSON.optLong("MILESTONEID")), projectTime, Entity.getByName("milestone"));
		     				AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), true, false);
		     			}
	     			}
	     		}
	     		
	     		//3. Iterate through all the task's and check parent milestone if any is set
	     		if(taskParentDetails != null){
	     			// Tasks without a parent entry are skipped entirely, including the
	     			// project-level check.
	     			for(Object task: taskDetailsArray) {
		     			JSONObject taskJSON = (JSONObject) task;
		     			JSONObject taskTime = new JSONObject().put("startTime", taskJSON.optLong("SCHEDULEDSTARTTIME")).put("endTime", taskJSON.optLong("SCHEDULEDENDTIME"));
		     			JSONObject parentObject = (JSONObject) taskParentDetails.getOrDefault(taskJSON.optString("TASKID"), null);
		     			if(parentObject != null){
		     				Long parentId = parentObject.optLong("parentId");
		     				String parentEntity = parentObject.optString("parentEntity");
		     				
		     				JSONObject parentTime = null;
		     				JSONObject boundaryResult = null;
		     				if("milestone".equals(parentEntity)){
		     					// Finds the parent milestone by ID in the milestone list used in
		     					// step 2.
		     					for(Object milestone: milestoneDetailsArray) {
				     				JSONObject milestoneJSON = (JSONObject) milestone;
				     				if(parentId.equals(milestoneJSON.optLong("MILESTONEID"))){
				     					parentTime = new JSONObject().put("startTime", milestoneJSON.optLong("SCHEDULEDSTARTTIME")).put("endTime", milestoneJSON.optLong("SCHEDULEDENDTIME"));
				     					break;
				     				}
				     			}
		     					// A milestone with both times 0 gives no bound, so boundaryResult
		     					// stays null and the task falls through to the project check.
		     					if(parentTime.optLong("startTime") != 0 || parentTime.optLong("endTime") != 0){
		     						boundaryResult = AutoCalculationUtil.isTimeBound(taskTime.put("id", taskJSON.optLong("TASKID")), parentTime, Entity.getByName("task"));
		     						AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), true, false);
		     						
		     					}
		     				}
		     				// After the milestone step, a task is compared with the project only
		     				// when the project has a time set and the milestone step gave nothing.
		     				// A non-empty startTimeObject or endTimeObject means the milestone
		     				// step already produced a result for this task, so it is not checked
		     				// against the project as well.
		     				if(projectTime.optLong("startTime") == 0 && projectTime.optLong("endTime") == 0) {
		     					continue;
		     				}
		     				else if(boundaryResult != null && boundaryResult.length() != 0 && (boundaryResult.optJSONObject("startTimeObject").length() != 0 || boundaryResult.optJSONObject("endTimeObject").length() != 0)) {
			     				continue;
			     			}
		     				// When the milestone step ran, taskTime already holds this id, and put
		     				// replaces it with the same value.
		     				boundaryResult = AutoCalculationUtil.isTimeBound(taskTime.put("id", taskJSON.optLong("TASKID")), projectTime, Entity.getByName("task"));
		     				AutoCalculationUtil.postProcessScheduledTimes(boundaryResult.optJSONObject("startTimeObject"), boundaryResult.optJSONObject("endTimeObject"), true, false);
		     			}
		     		}
	     		}		     		
	     	}
	     	return true;
	     }

	     /**
	      * Skips the check when strict project management is already on for the project. Otherwise
	      * it runs the strict check with isBoundedTaskCheck true, which compares tasks with their
	      * milestone or the project but leaves milestones unchecked against the project. The
	      * off-to-on rule on oldValue and newValue applies as in the strict check.
	      */
	     public static boolean validateBoundedTaskSettingChange (boolean oldValue, boolean newValue) throws Exception {
	     	//Get all tasks
	     	//Get all milestones
	     	//check task in milestone in time bounds
	     	
	     	Long projectId = getProjectIdForSettings(APIContext.getAPIRequest());
	     	if (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.STRICT_PROJECT_MANAGEMENT)) {
	     		return true;
	     	} else {
	     		return validateStrictProjectSettingChange(oldValue, newValue, true);
	     	}
	     	 
	     }

	     /**
	      * Throws DENY_CLOSING_PARENT_IF_CHILDREN_OPEN when a project or milestone still has an
	      * open child. Any other entity name builds no query and passes. Task statuses are tested
	      * against the completed task status IDs, and milestone statuses against the completed
	      * project status IDs.
	      */
	     public static void validateChildrenStatus(Entity invokingEntity, Long invokingEntityId) throws Exception {
	     	SelectQuery baseQuery = null;String baseTableName = null;
	     	ArrayList completedTaskStatusList = CommonUtil.getInstance().getCompletedStatusIDs("tasks");
	     	switch(invokingEntity.getName()) {
	     		case "project":
	     		ArrayList completedProjectStatusList = ProjectUtil.getInstance().getCompletedProjectStatusIDs();
	     		baseTableName = "ProjectDetails";
	     		baseQuery = new SelectQueryImpl(Table.getTable(baseTableName));
	     		baseQuery.addJoin(new Join("ProjectDetails", "MileStoneDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
	     		baseQuery.addJoin(new Join("ProjectDetails", "TaskToProjects", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
	     		baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
	     		Criteria criteria = new Criteria(Column.getColumn("MileStoneDetails", "STATUSID"), completedProjectStatusList.toArray(), QueryConstants.NOT_IN);
	     		criteria = criteria.or(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedTaskStatusList.toArray(), QueryConstants.NOT_IN));
	     		// Calling or() and then and() groups the criteria as (open milestone or open task)
	     		// and this project ID.
	     		criteria = criteria.and(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), invokingEntityId, QueryConstants.EQUAL));
	     		baseQuery.setCriteria(criteria);
	     		baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
	     		baseQuery.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
				baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
	     		break;
	     		case "milestone":
	     		baseTableName = "MileStoneDetails";
	     		baseQuery = new SelectQueryImpl(Table.getTable(baseTableName));
	     		// Tasks reach the milestone through TaskToProjects.MILESTONEID, and only tasks
	     		// outside the completed task statuses match.
	     		baseQuery.addJoin(new Join("MileStoneDetails", "TaskToProjects", new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 1));
	     		baseQuery.addJoin(new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
	     		Criteria criteria1 = new Criteria(Column.getColumn("MileStoneDetails", "MILESTONEID"), invokingEntityId, QueryConstants.EQUAL);
	     		criteria1 = criteria1.and(new Criteria(Column.getColumn("TaskDetails", "STATUSID"), completedTaskStatusList.toArray(), QueryConstants.NOT_IN));
	     		baseQuery.setCriteria(criteria1);
	     		baseQuery.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
	     		baseQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
	     		break;
	     	}

	     	if(baseQuery != null) {
	     		DataObject childrenStatusDO = DataAccessUtil.getInstance().get(baseQuery);
	     		// Any matching row brings in one of these tables, so a non-empty result means an
	     		// open child exists. The error names the invoking entity and points at the status
	     		// field.
	     		if(childrenStatusDO.containsTable("TaskDetails") || childrenStatusDO.containsTable("MileStoneDetails")) {
	     			throw new SDPAPIException("project.validation.close.parent.error", invokingEntity.getName(), 
	     			APICodes.CodeEnum.DENY_CLOSING_PARENT_IF_CHILDREN_OPEN.getCode(), "status");
	     		}
	     	}
	     }

	     /**
	      * Returns false only when the status is completed on both sides, for example closed to
	      * closed. Open to closed, closed to open and open to open are all valid. Tasks use the
	      * task closing rules, projects and milestones use the completed project status IDs, and
	      * any other entity is valid. Both diff values must be Long status IDs.
	      */
	     private static boolean isStatusChangeValid(Entity invokingEntity, FieldDiff statusFieldDiff) throws Exception {
	     	switch(invokingEntity.getName()) {
	     		case "project_task":
	     		Boolean oldValue = TaskClosingRulesUtil.getInstance().isCompletedTask((Long)statusFieldDiff.getOldValue());
	     		Boolean newValue = TaskClosingRulesUtil.getInstance().isCompletedTask((Long)statusFieldDiff.getNewValue());
	     		return ! (oldValue && newValue);
	     		case "project":
	     		case "milestone":
	     			ArrayList completedStatuses = ProjectUtil.getInstance().getCompletedProjectStatusIDs();
	     			return ! (completedStatuses.contains((Long)statusFieldDiff.getOldValue()) && completedStatuses.contains((Long)statusFieldDiff.getNewValue()));
	     		default:
	     		return true;
	     	}
	     }

	     /**
	      * Selects the entity's ID column plus each field's column from the identifier field's
	      * table, so every field must live in that table, and returns the values keyed by field
	      * name. If several rows match, later rows overwrite earlier ones. A null column value
	      * leaves its key out, because org.json put with a null value removes the key. Query
	      * failures are logged and give an empty or partial object.
	      */
	     public static JSONObject getValueForFields(Entity entity, Long entityId, Field... fields) {
        	String idFieldName =   entity.getIdentifierField().getColumnName();
        	String tableName =  entity.getIdentifierField().getTableName();

        	SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
        	Column idColumn = Column.getColumn(tableName, idFieldName);
        	sq.addSelectColumn(idColumn);
        	for(Field field : fields){
                sq.addSelectColumn(Column.getColumn(tableName, field.getColumnName()));
        	}

        	sq.setCriteria(new Criteria(idColumn, entityId, QueryConstants.EQUAL));
        	JSONObject fieldValues = new JSONObject();
        	try {

                DataObject dObj = DataAccessUtil.getInstance().get(sq);
                if(dObj != null && !dObj.isEmpty()){
                        Iterator<?> iter = dObj.getRows(tableName);
                        while(iter.hasNext()) {
                                Row row = (Row)iter.next();
                                for(Field field : fields){
                                        fieldValues.put(field.getName(), row.get(field.getColumnName()));
                                }
                        }
                }
        	} catch(Exception e){
                	LOGGER.log(Level.SEVERE, "Exception is fetching value for fields {0} of Entity {1}", new Object[] {fields, entity.getName()});
        	}
        	return fieldValues;
	     }

	     /**
	      * True only when the stored status is not completed. A missing row, a null status, or an
	      * entity other than project_task, project or milestone returns false, and
	      * validateOperationOnClosedStatus then rejects the change.
	      */
	     public static boolean isEntityStatusValid(Entity invokingEntity, Long invokingEntityId) throws Exception {
	     	JSONObject statusObject = getValueForFields(invokingEntity, invokingEntityId, invokingEntity.getFieldByName("status"));
	     	if(statusObject.length() > 0) {
	     		Long statusId = statusObject.optLong("status");
	     		switch(invokingEntity.getName()) {
	     			case "project_task":
	     			return ! TaskClosingRulesUtil.getInstance().isCompletedTask(statusId);
	     			case "project":
	     			case "milestone":
	     			return ! ProjectUtil.getInstance().isCompletedStatus(statusId);
	     		}
	     	}
	     	return false;
	     }

	     /**
	      * Rejects with OPERATIONS_ON_CLOSED_STATUS in two cases. If the status change keeps the
	      * item closed, any other changed field fails: closed to closed plus one other field
	      * throws, while closed to closed alone passes. If there is no status change, a non-empty
	      * diff fails when the stored status is closed. An empty diff, or a status key mapped to
	      * null, passes.
	      */
	     public static void validateOperationOnClosedStatus(Entity invokingEntity, Long invokingEntityId, Map<String, FieldDiff> diff) throws Exception {
	     	if(diff.containsKey("status")) {
		     	FieldDiff statusFieldDiff = diff.get("status");
		     	if(statusFieldDiff != null && !isStatusChangeValid(invokingEntity,statusFieldDiff)) {

		     		if(diff.size() > 1) {
		     				throw new SDPAPIException("project.validation.onclose.error", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());
		     		}
		     	}
	     	} else {
	     		if(!diff.isEmpty()) {
		     		if(! isEntityStatusValid(invokingEntity,invokingEntityId)) {
		     			throw new SDPAPIException("project.validation.onclose.error", APICodes.CodeEnum.OPERATIONS_ON_CLOSED_STATUS.getCode());
		     		}
		     	}
	     	}

	     }

	     /**
	      * Needs navigation info on the request. The parent entity and ID from it go to
	      * isEntityClosed, which also records which level was closed.
	      */
	     public static boolean isParentEntityClosed(APIRequest apiRequest) throws Exception {
	     	return isEntityClosed(apiRequest.navigationInfo.getParentEntity(),apiRequest.navigationInfo.getParentId());
	     }

	     /**
	      * Builds one status query per entity kind, and each kind reaches ProjectDetails so the
	      * project status and ID columns added after the switch resolve. Tasks start from
	      * TaskToProjects and bring in task, milestone and project rows; milestones bring in their
	      * project; projects read ProjectDetails alone. Any other entity name leaves statusQuery
	      * null, and the call throws NullPointerException.
	      */
	     private static DataObject getStatusDOForSettings(Entity invokingEntity, Long invokingEntityId) throws Exception {
	     	// The aliases keep the three STATUSID columns apart within one select.
	     	Column projectStatusColumn = Column.getColumn("ProjectDetails", "STATUSID", "PROJECTSTATUS");
	     	Column milestoneStatusColumn = Column.getColumn("MileStoneDetails", "STATUSID", "MILESTONESTATUS");
	     	Column taskStatusColumn = Column.getColumn("TaskDetails", "STATUSID", "TASKSTATUS");
	     	Column projectIdColumn = Column.getColumn("ProjectDetails", "PROJECTID");
	     	Column milestoneIdColumn = Column.getColumn("MileStoneDetails", "MILESTONEID");
	     	Column taskIdColumn = Column.getColumn("TaskDetails", "TASKID");
	     	SelectQuery statusQuery = null;
	     	Criteria idCriteria = null;
	     	switch(invokingEntity.getName()) {
	     		case "project_task":
	     		statusQuery = new SelectQueryImpl(Table.getTable("TaskToProjects"));
	     		statusQuery.addSelectColumn(taskStatusColumn);
	     		statusQuery.addSelectColumn(milestoneStatusColumn);
	     		statusQuery.addSelectColumn(taskIdColumn);
	     		statusQuery.addSelectColumn(milestoneIdColumn);
	     		Join taskDetailsJoin = new Join("TaskToProjects", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1);
	     		Join milestoneDetailsJoin = new Join("TaskToProjects", "MileStoneDetails", new String[]{"MILESTONEID"}, new String[]{"MILESTONEID"}, 1);
	     		Join projectDetailsJoin = new Join("TaskToProjects", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1);
	     		statusQuery.addJoin(taskDetailsJoin);
	     		statusQuery.addJoin(milestoneDetailsJoin);
	     		statusQuery.addJoin(projectDetailsJoin);
	     		idCriteria = new Criteria(Column.getColumn("TaskToProjects", "TASKID"), invokingEntityId, QueryConstants.EQUAL);
	     		break;
	     		case "milestone":
	     		statusQuery = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
	     		statusQuery.addSelectColumn(milestoneStatusColumn);
	     		statusQuery.addSelectColumn(milestoneIdColumn);
	     		Join milestoneProjectJoin = new Join("MileStoneDetails", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1);
	     		statusQuery.addJoin(milestoneProjectJoin);
	     		idCriteria = new Criteria(milestoneIdColumn, invokingEntityId, QueryConstants.EQUAL);
	     		break;
	     		case "project":
	     		statusQuery = new SelectQueryImpl(Table.getTable("ProjectDetails"));
	     		idCriteria = new Criteria(projectIdColumn, invokingEntityId, QueryConstants.EQUAL);
	     		break;
	     	}

	     	statusQuery.addSelectColumn(projectStatusColumn);
	     	statusQuery.addSelectColumn(projectIdColumn);
	     	statusQuery.setCriteria(idCriteria);
	     	DataObject statusDO = DataAccessUtil.getInstance().get(statusQuery);
	     	return statusDO;
	     }

	     /**
	      * Checks levels from the most specific: task, then milestone, then project. The first
	      * completed level wins, sets the request's transient parentName to that level and returns
	      * true. For example, an open task under a completed milestone in a completed project
	      * gives parentName "milestone". Returns false when no row is found or no level is
	      * completed. A request must be present in APIContext whenever a level is closed.
	      */
	     public static boolean isEntityClosed(Entity entity, Long entityId) throws Exception {
	     	DataObject statusDO = getStatusDOForSettings(entity, entityId);
	     	APIRequest apiRequest =	APIContext.getAPIRequest();
	     	if(statusDO != null && ! statusDO.isEmpty()) {
	     		// Each level is read only when its table appears in the result.
	     		if(statusDO.containsTable("TaskDetails")) {
	     			Long taskStatusId = (Long) statusDO.getRow("TaskDetails").get("STATUSID");
	     			if(TaskClosingRulesUtil.getInstance().isCompletedTask(taskStatusId)) {
	     				apiRequest.setTransientValue("parentName", "task");
	     				return true;
	     			}
	     		}

	     		if(statusDO.containsTable("MileStoneDetails")) {
	     			Long milestoneStatusId = (Long) statusDO.getRow("MileStoneDetails").get("STATUSID");
	     			if(ProjectUtil.getInstance().isCompletedStatus(milestoneStatusId)) {
	     				apiRequest.setTransientValue("parentName", "milestone");
	     				return true;
	     			}
	     		}
	     		if(statusDO.containsTable("ProjectDetails")) {
	     			Long projectStatusId = (Long) statusDO.getRow("ProjectDetails").get("STATUSID");
	     			if(ProjectUtil.getInstance().isCompletedStatus(projectStatusId)) {
	     				apiRequest.setTransientValue("parentName", "project");
	     				return true;
	     			}
	     		}
	     	}

	     	return false;
	     }
}
