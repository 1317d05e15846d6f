/*
 * Moves one change into trash or restores it, along with what hangs off the change. Trashing lists
 * the change's problem, request, release and project links under the system user and bulk-deletes
 * each set. It may cancel projects the change started, clears the change's assets and services,
 * switches its reminder schedules, logs the action, cancels its tasks and notifies a project
 * owner. Restoring only switches the reminder schedules back and logs. Project data gathered
 * before the links are deleted reaches the later notification as a transient value on the
 * APIRequest.
 */
package com.calvodex.servicedesk.changes.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.AdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.project.util.ProjectChangeAssociationUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeTrashDeleteUtil {
	
	private static ChangeTrashDeleteUtil changeTrashDeleteUtil;
	
	private ChangeTrashDeleteUtil() {
		
	}
	
	public static ChangeTrashDeleteUtil getInstance() {
		if(changeTrashDeleteUtil == null) {
			changeTrashDeleteUtil = new ChangeTrashDeleteUtil();
		}
		return changeTrashDeleteUtil;
	}


		/**
		 * moveToTrash picks the direction, input carries the optional project-cancel flag, and
		 * title only feeds the log text. The project notification runs last because it reads the
		 * transient value stored during the project step.
		 */
		public void handleChangeTrashRestore(Long changeId, APIRequest apiRequest,JSONObject input, boolean moveToTrash,String title) throws Exception {
		// Only trashing removes links; restoring does not re-create any of them.
		if(moveToTrash) {
			// A missing input, or an input without the key, leaves projects alone.
			boolean cancelProjects = (input != null && input.optBoolean("cancel_associated_projects") == true) ? true : false;
			ArrayList<Long> projectsToCancel = new ArrayList();
			// System user id, used as the acting user for the list, delete and update calls below.
			Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
			// Each link type is handled only when the license check for that entity passes, so an
			// unlicensed module is neither listed nor touched.
			if(SDPAPIUtil.validateLicenseForEntity("problem")) {
				JSONArray problems = getAssociatedProblemMappingJsons(changeId,systemUser);// Get the associated problems
				dissociateBulkAssociations(changeId,"problems","change_problem_association",problems,systemUser,true);// Disassociate the problems
			}
			if(SDPAPIUtil.validateLicenseForEntity("request")) {
				JSONArray initByReqs = getInitiatedByRequestMappingJsons(changeId,systemUser);// Get initiated by requests
				JSONArray initReqs = getInitiatedRequestMappingJsons(changeId,systemUser);
				dissociateBulkAssociations(changeId,"initiated_by_requests","request_initiated_change",initByReqs,systemUser,true);// Disassociate the initiated by requests
				dissociateBulkAssociations(changeId,"initiated_requests","request_caused_by_change",initReqs,systemUser,true);// Disassociate the initiated requests
			}
			if(SDPAPIUtil.validateLicenseForEntity("release")) {
				JSONArray releases = getAssociatedReleasesMappingJsons(changeId,systemUser);// Get the associated releases
				dissociateBulkAssociations(changeId,"releases","release_change_association",releases,systemUser,true);// Disassociate the releases
			}
			if(SDPAPIUtil.validateLicenseForEntity("project")) {
				JSONArray projects = getAssociatedProjectMappingJsons(changeId,systemUser);// Get the associated projects
				JSONArray projectsInitiatedByChange = new JSONArray();
				// Splits projects by initiated_by. Those with the value change become cancel
				// candidates by id, and every other project object is kept for the owner
				// notification. For example, a project with initiated_by change and id 7 adds only
				// 7 to projectsToCancel.
				for(int i=0;i<projects.length();i++){
					JSONObject project = projects.getJSONObject(i);
					String initiatedBy = project.getString("initiated_by");
					if(initiatedBy.equals("change")){
						projectsToCancel.add(project.getJSONObject("project").getLong("id"));
					} else {
						projectsInitiatedByChange.put(project.getJSONObject("project"));
					}
				}
				// Stored before the disassociation below removes the links, so the notification
				// step after logging can still find these projects.
				apiRequest.setTransientValue("PROJECTS_THAT_INITIATED_CHANGE", projectsInitiatedByChange);
				
				// Cancelling needs both the cancel_associated_projects flag and at least one
				// project the change started. It runs before the links are deleted, and the bulk
				// update sets the status by name to Canceled.
				if(cancelProjects && projectsToCancel.size() != 0){
					JSONObject inputData = new JSONObject().put("status",new JSONObject().put("name","Canceled"));
					SDPAPIUtil.invokeBulkUpdateAPI("project", projectsToCancel.toArray(new Long[0]), null, inputData, ServiceDeskUtil.getInstance().getSystemUser(), false, false, false, false, null, false, false);
				}
				disassociateBulkProject(changeId,projects,systemUser,true);// Disassociate the projects
			}
			// Empty arrays replace the change's asset and service lists, which clears them through
			// a normal update call.
			JSONObject changeBean = new JSONObject();// Disassociate assets and services
			changeBean.put("assets", new JSONArray());
			changeBean.put("services", new JSONArray());
			SDPAPIUtil.invokeUpdateAPI("change", changeId, null, changeBean, systemUser, false, false, true, false, null, false, false);
		}
		// Runs in both directions. Trashing passes false, which moves reminder schedules from
		// status 3 to 4; restoring passes true, which moves them from 4 back to 3.
		handleRemindersOfAChangeForTrash(changeId, !moveToTrash);
		if(moveToTrash)
		{
			ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " moved the Change to trash: ChangeID: "+ changeId + " Title:" + title, "", 2, 3);
		}
		else
		{
			ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "User: " + ServiceDeskUtil.getInstance().getUserName() + " restored the Change from trash: ChangeID: "+ changeId +" Title: "+ title,"", 2, 2);
		}
		// Task cancellation and the owner notification happen only on trash, after the log entry
		// is written.
		if(moveToTrash) {
			ChangeODAPIUtil.getInstance().cancelTasksAssociatedToChange(changeId);
			if(SDPAPIUtil.validateLicenseForEntity("project")) {
				// Reads back the array stored at the project step; both steps sit behind the same
				// project license check, so the value was set earlier in this call.
				JSONArray projectList = (JSONArray)apiRequest.getTransientValue("PROJECTS_THAT_INITIATED_CHANGE");
				// Only the owner of the first stored project is notified, even when several
				// projects are stored.
				if(projectList.length() > 0){
					Long projectID = projectList.getJSONObject(0).getLong("id");
					ProjectChangeAssociationUtil.getInstance().notifyProjectOwner(changeId,ProjectUtil.getInstance().getProjectDetails(projectID),"Notify_Project_onChange_Deletion"); //No I18N
				}
			}
		}
	}

	/**
	 * Gathers schedule instances from the change's own reminders and from its tasks' reminders,
	 * already filtered to those that need switching. It then sets each instance's admin status to
	 * 3 when enableSchedule is true and to 4 when it is false.
	 */
	private void handleRemindersOfAChangeForTrash(Long changeId, boolean enableSchedule) throws Exception {
		//get all the reminder schedule instances associated with the change
		List<Long> scheduleInstances = new ArrayList();
		scheduleInstances.addAll(getAllReminderSchduleInstancesOfAChange(changeId, enableSchedule));
		scheduleInstances.addAll(getAllTaskReminderScheduleInstancesOfAChange(changeId, enableSchedule));
		int scheduleStatusToBeSet = 3;
		if(!enableSchedule) {
			scheduleStatusToBeSet = 4;
		}
		for(Long instanceId : scheduleInstances) {
			AdminUtil.getInstance().getScheduler().setTaskInputAdminStatus(instanceId, scheduleStatusToBeSet);
		}
	}

	private List<Long> getAllReminderSchduleInstancesOfAChange( Long changeId, boolean enableSchedule) throws Exception {
		// schedule instances of the change's own reminders
		List<Long> scheduleInstances = new ArrayList();
		SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
		changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
		// Reaches Task_Input from the change through ChangeDetailsToTaskTable and
		// TaskScheduleReminder, by TASKID and then INSTANCE_ID; TaskTable is joined on the same
		// TASKID.
		Join changeDetailsToReminder = new Join("ChangeDetails","ChangeDetailsToTaskTable",new String[] {"CHANGEID"},new String[] {"CHANGEID"},1);
		Join changeDetailsToReminderSchedule = new Join("ChangeDetailsToTaskTable","TaskScheduleReminder",new String[] {"TASKID"},new String[] {"TASKID"},1);
		Join changeToReminderTable = new Join("ChangeDetailsToTaskTable","TaskTable",new String[] {"TASKID"},new String[] {"TASKID"},1);
		Join reminderToSchedule = new Join("TaskScheduleReminder","Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"},1);
		changeSql.addJoin(changeDetailsToReminder);
		changeSql.addJoin(changeDetailsToReminderSchedule);
		changeSql.addJoin(changeToReminderTable);
		changeSql.addJoin(reminderToSchedule);
		DataObject dO = DataAccessUtil.getInstance().get(changeSql);
		Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
		while (scheduleInstanceRows.hasNext()) {
			Row row = scheduleInstanceRows.next();
			Long instanceId = (Long) row.get("INSTANCE_ID");
			Integer opStatus = (Integer) row.get("ADMIN_STATUS");
			// && binds tighter than ||, so this reads as (disabling and status 3) or (enabling and
			// status 4), and instances already in the target status are left out. For example,
			// enableSchedule false with ADMIN_STATUS 3 adds the instance, while ADMIN_STATUS 4
			// skips it.
			if(!enableSchedule && opStatus == 3 || enableSchedule && opStatus == 4) {
				scheduleInstances.add(instanceId);
			}
		}
		return scheduleInstances;
	}
	
	/**
	 * Applies the same status filter as the method above, but reaches Task_Input through the task
	 * records linked via ChangeToTaskDetails and TaskDetailsReminder.
	 */
	private List<Long> getAllTaskReminderScheduleInstancesOfAChange(Long changeId, boolean enableSchedule) throws Exception {
		// schedule instances of the reminders of the change's tasks
		List<Long> scheduleInstances = new ArrayList();
		SelectQueryImpl changeSql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
		changeSql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeId, 0));
		changeSql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "INSTANCE_ID"));
		changeSql.addSelectColumn(Column.getColumn("Task_Input", "ADMIN_STATUS"));
		Join changeToTaskTableJoin = new Join("ChangeDetails","ChangeToTaskDetails",new String[] {"CHANGEID"},new String[] {"CHANGEID"},1);
		Join changeToTaskInstanceJoin =  new Join("ChangeToTaskDetails", "TaskDetailsReminder", new String[] {"TASKID"}, new String[] {"TASKID"}, 1);
		Join taskToSchedule = new Join("TaskDetailsReminder","Task_Input", new String[] {"INSTANCE_ID"}, new String[] {"INSTANCE_ID"},1);
		changeSql.addJoin(changeToTaskTableJoin);
		changeSql.addJoin(changeToTaskInstanceJoin);
		changeSql.addJoin(taskToSchedule);
		DataObject dO = DataAccessUtil.getInstance().get(changeSql);
		Iterator<Row> scheduleInstanceRows = dO.getRows("Task_Input");
		while (scheduleInstanceRows.hasNext()) {
			Row row = scheduleInstanceRows.next();
			Long instanceId = (Long) row.get("INSTANCE_ID");
			Integer opStatus = (Integer) row.get("ADMIN_STATUS");
			if(!enableSchedule && opStatus == 3 || enableSchedule && opStatus == 4) {
				scheduleInstances.add(instanceId);
			}
		}
		return scheduleInstances;
	}

	/**
	 * Lists the change's project links from changes/{id}/projects with row_count 100. Each
	 * returned object carries initiated_by and a nested project, which the caller splits on.
	 */
	private JSONArray getAssociatedProjectMappingJsons(Long changeID,Long userId) throws Exception{
		String path = "changes"+"/"+changeID+"/"+"project"+"s";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		APIRequest projectListReq = SDPAPIUtil.invokeListAPICall("change_project_association",listInfo,path,userId,true,false);
		JSONArray projectList = projectListReq.result.getResultJSON(EntityOperation.GET).getJSONArray("projects");
		return projectList;
	}
	
	/**
	 * Lists problem links, with skipProblemDetails in the transient map and navigation info parsed
	 * from the path.
	 */
	private JSONArray getAssociatedProblemMappingJsons(Long changeID,Long userId) throws Exception {
		String path = "changes"+"/"+changeID+"/"+"problem"+"s";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();

		transientObj.put("skipProblemDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("change_problem_association",new JSONObject().put("list_info", listInfo),EntityLocator.getURIParseResult(path).navigationInfo,path,null,userId,true,false,null,null,transientObj,true);
		JSONArray probList = new JSONArray();
		// When the response status in apiReq.er reports failed, an empty array is returned, so the
		// later bulk delete gets no problems and apiReq.result is never read.
		if(apiReq.er.getResultJSON(EntityOperation.GET).has("response_status") && apiReq.er.getResultJSON(EntityOperation.GET).getJSONObject("response_status").getString("status").equals("failed"))
			return probList;
		probList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("problems");
		return probList;
	}
		
	/**
	 * Lists initiated_by_requests with skipWorkOrderDetails set in the transient map.
	 */
	private JSONArray getInitiatedByRequestMappingJsons(Long changeID,Long userId) throws Exception {
		String path = "changes"+"/"+changeID+"/"+"initiated_by_requests";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();
		transientObj.put("skipWorkOrderDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_initiated_change",new JSONObject().put("list_info", listInfo),EntityLocator.getURIParseResult(path).navigationInfo,path,null,userId,true,false,null,null,transientObj,true);
		JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_by_requests");
		return reqList;
	}
	
	private JSONArray getInitiatedRequestMappingJsons(Long changeID,Long userId) throws Exception {
		String path = "changes"+"/"+changeID+"/"+"initiated_requests";
		JSONObject listInfo = new JSONObject().put("row_count", 100);
		HashMap transientObj = new HashMap();
		transientObj.put("skipWorkOrderDetails", "true");
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("request_caused_by_change",new JSONObject().put("list_info", listInfo),EntityLocator.getURIParseResult(path).navigationInfo,path,null,userId,true,false,null,null,transientObj,true);
		JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("initiated_requests");
		return reqList;
	}
	
	private JSONArray getAssociatedReleasesMappingJsons(Long changeID,Long userId) throws Exception{
		String path = "changes"+"/"+changeID+"/"+"releases";
		// Unlike the other lookups, this passes null instead of a row_count list info.
		APIRequest apiReq = SDPAPIUtil.invokeListAPICall("release_change_association",null,path,userId,true,false);
		JSONArray reqList = apiReq.result.getResultJSON(EntityOperation.GET).getJSONArray("releases");
		return reqList;
	}
	
	/**
	 * Bulk-deletes the given project links under changes/{id}/projects. It does the same as
	 * dissociateBulkAssociations called with field path projects and entity
	 * change_project_association.
	 */
	private void disassociateBulkProject(Long changeId,JSONArray entityJsons,Long userId, boolean skipAuth)throws Exception{
		String path = "changes"+"/"+changeId+"/"+"project"+"s";
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(path);
		SDPAPIUtil.invokeBulkOperation("change_project_association", null, EntityOperation.DELETE,entityJsons,navInfo,null,null,skipAuth,false,null,null,userId,true,false,null,false,false);
	}
	
	/**
	 * Builds navigation info from changes/{id}/{fieldPathName} and issues one bulk DELETE of
	 * entityJsons on entityName as userId. skipAuth is passed through, and every caller here
	 * passes true.
	 */
	private void dissociateBulkAssociations(Long changeId,String fieldPathName, String entityName,JSONArray entityJsons,Long userId, boolean skipAuth)throws Exception {
		String path = "changes"+"/"+changeId+"/"+fieldPathName;
		NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(path);
		SDPAPIUtil.invokeBulkOperation(entityName, null, EntityOperation.DELETE,entityJsons,navInfo,null,null,skipAuth,false,null,null,userId,true,false,null,false,false);
	}
	

	
}
