/*
 * Turns an existing project into a reusable project template. It reads the project, removes
 * instance-only fields, and posts the rest as a template under the name given in the input. It
 * then copies the project's active members, milestones, tasks under each milestone, and
 * project-level tasks. Order matters here, because task copying walks the milestone-to-template
 * map that the milestone step fills. Association and dependency marking run last, over the id maps
 * built along the way. Any failed read or template add returns that call's error response at once.
 */
package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.util.TaskTemplateUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectTemplateUtil {
	private static ProjectTemplateUtil projectTemplateUtil = null;

	/**
	 * Prefers the class registered under "PROJECTTEMP_UTIL", which may be a subclass. It falls
	 * back to a plain instance when that lookup yields null or throws.
	 */
	public static synchronized ProjectTemplateUtil getInstance() throws Exception {
		try {
			if (projectTemplateUtil == null) {
				projectTemplateUtil = (ProjectTemplateUtil) ServiceDeskUtil.getUtilClassInstance("PROJECTTEMP_UTIL", null);
				if (projectTemplateUtil == null) {
					projectTemplateUtil = new ProjectTemplateUtil();
				}
			}
		} catch (Exception e) {
			projectTemplateUtil = new ProjectTemplateUtil();
		}
		return projectTemplateUtil;
	}
	/**
	 * Gathers the project's members, filtered to is_active equals true, across every page into one
	 * array, then bulk-adds them to the template in a single call. A failed first page adds
	 * nothing. A failed later page stops paging but still adds the members gathered so far.
	 */
	public void addProjectMembersToTemplate(Long projectTemplateId,Long projectId) throws Exception{
		String reqPath="/projects/" + projectId + "/members";
		Long userId=SDPAPIUtil.getLoggedInUser();
		long startIndex=1l;
		JSONObject list_info = new JSONObject();
		JSONObject searchCriteriaJSON=new JSONObject();
		searchCriteriaJSON.put("field","is_active");
		searchCriteriaJSON.put("condition","eq");
		searchCriteriaJSON.put("value",true);
		list_info.put("start_index", 1);
		list_info.put("row_count", 100);
		list_info.put("search_criteria",searchCriteriaJSON);
		APIRequest response = SDPAPIUtil.invokeListAPICall("project_member", list_info, reqPath, userId, false, false);
		if(SDPAPIUtil.isAPICallSuccessfull(response)) {
			// The first page's array doubles as the accumulator; later pages are appended to it in
			// place.
			JSONArray activeMembersToAdd = (JSONArray) response.er.getResultJSON(EntityOperation.GET).get("members");
			while(response.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")) {
				startIndex=startIndex+response.inputData.listInfoObj.getListInfo().getLong("row_count");
				// Only pages after the first are requested sorted by id ascending.
				list_info.put("start_index",startIndex).put("sort_order","asc").put("sort_field","id");
				response = SDPAPIUtil.invokeListAPICall("project_member", list_info, reqPath, userId, false, false);
				if(SDPAPIUtil.isAPICallSuccessfull(response)) {
					JSONArray membersToAdd=(JSONArray) response.er.getResultJSON(EntityOperation.GET).get("members");
					for(int i=0;i<membersToAdd.length();i++) {
						activeMembersToAdd.put(membersToAdd.get(i));
					}
				}
				else {
					break;
				}
			}
			HashMap transientObj = new HashMap();
			// Passed to the bulk add as a transient flag alongside the member data.
			transientObj.put("fromWebClient", true);
			reqPath="/project_templates/" + projectTemplateId + "/members";
			SDPAPIUtil.invokeBulkAddAPI("project_template_member",reqPath,activeMembersToAdd,userId,false,false,true,true,transientObj,false,false);
		}
	}	
	public EntityOrRelationshipResponse createTemplateFromProject(Long projectId, JSONObject inputData) throws Exception {
		Long userId=ServiceDeskUtil.getInstance().getUserId();
		APIRequest projectResponse = SDPAPIUtil.invokeGetAPI("project", projectId, "/projects/" + projectId, userId, false, true, false, null);
		if(!SDPAPIUtil.isAPICallSuccessfull(projectResponse)) {
			return projectResponse.er;
		}
		EntityBeanObject bean = (EntityBeanObject) projectResponse.result.er.getData();
		// Counts are taken from the database up front so the milestone and task steps can be
		// skipped entirely, e.g. a project with no rows in MileStoneDetails gives 0 and creates no
		// milestone templates.
		Long milestoneCount=getSubEntityCount("MileStoneDetails","MILESTONEID",projectId);
		Long taskCount=getSubEntityCount("TaskToProjects","TASKID",projectId);
		String[] projectFields = new String[] { "template", "code", "attachments", "milestone_completed", "actual_hours",
				"actual_end_time", "id", "actual_start_time", "department", "requester", "owner", "created_time",
				"created_by", "scheduled_end_time", "actual_cost", "task_completed", "projected_end_time",
				"scheduled_start_time" };
		for (String field : projectFields) {
			bean.remove(field);
		}
		// getString throws if "name" is absent from the input, after the project has already been
		// read.
		bean.put("name", inputData.getString("name"));
		// Under an MSP license the site is dropped as well, so the template carries no site.
		if (ServiceDeskUtil.isMSPLicense()) {
			bean.remove("site");
		}
		APIRequest projectTemplate = SDPAPIUtil.invokeAddAPI("project_template",
				"/project_templates", bean, userId, false, false,
				false, false, null, false, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(projectTemplate)) {
			return projectTemplate.er;
		}
		Long projectTemplateId=((EntityBeanObject) projectTemplate.result.er.getData()).getId();
		// Members are copied before milestones; a member copy that fails does not stop template
		// creation.
		addProjectMembersToTemplate(projectTemplateId,projectId);
		HashMap<Long, List<Long>> milestoneAndTaskMapping = new HashMap<Long, List<Long>>();
		HashMap<Long, Long> milestoneAndTemplateMapping = new HashMap<Long, Long>();
		HashMap<Long, Long> taskAndTemplateMapping = new HashMap<Long, Long>();
		List<Long> projectTaskIds=new ArrayList<Long>();
		if(milestoneCount>0) {
			MilestoneTemplateUtil.getInstance().createMilestoneTemplateFromProject(projectId,projectTemplateId,userId,milestoneAndTemplateMapping);
		}
		APIRequest taskResponse=null;
		if(taskCount>0) {
			TaskTemplateUtil taskTemplateUtil=TaskTemplateUtil.getInstance();
			// Keys are project milestone ids whose template add succeeded, so tasks of a milestone
			// that failed to copy are never listed.
			for(Long milestoneId:milestoneAndTemplateMapping.keySet()) {
				Long startIndex=1l;
				JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100)
						.put("sort_order", "asc").put("sort_field", "id");
				// Restricts the returned task fields; "milestone" is requested here but not for
				// project-level tasks below.
				listInfo.put("fields_required", Arrays.asList(new String[] { "title", "description", "owner", "marked_owner",
						"group", "marked_group", "priority", "days", "hours", "minutes", "additional_cost",
						"type","milestone" }));
				taskResponse = SDPAPIUtil.invokeListAPICall("project_task", listInfo,
						"/projects/" + projectId + "/milestones/" + milestoneId + "/tasks", userId, false, false);
				if(!SDPAPIUtil.isAPICallSuccessfull(taskResponse)) {
					return taskResponse.er;
				}
				// Passing milestoneAndTaskMapping here and null for the project task list keeps
				// milestone tasks apart from project-level tasks.
				taskTemplateUtil.createTemplateFromTasks(taskResponse,taskAndTemplateMapping,milestoneAndTaskMapping,null);
				
				while(taskResponse.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")) {
					// Same paging rule as elsewhere: next start is previous start plus the
					// reported row_count.
					startIndex=startIndex+taskResponse.inputData.listInfoObj.getListInfo().getLong("row_count");
					listInfo.put("start_index",startIndex);
					taskResponse=SDPAPIUtil.invokeListAPICall("project_task", listInfo,
							"/projects/" + projectId + "/milestones/" + milestoneId + "/tasks", userId, false, false);
					taskTemplateUtil.createTemplateFromTasks(taskResponse,taskAndTemplateMapping,milestoneAndTaskMapping,null);
				}
			}
			HashMap<Long,Long> association=new HashMap<Long,Long>();
			Long startIndex=1l;
			// Lists tasks whose associated_entity is "project", i.e. tasks attached to the project
			// rather than to a milestone.
			JSONObject listInfo=new JSONObject()
					.put("search_criteria",new JSONObject().put("condition","eq").put("field","associated_entity").put("value","project"))
					.put("start_index", startIndex).put("row_count", 100)
					.put("sort_order", "asc").put("sort_field", "id");
			listInfo.put("fields_required", Arrays.asList(new String[] { "title", "description", "owner", "marked_owner",
					"group", "marked_group", "priority", "days", "hours", "minutes", "additional_cost","type" }));
			taskResponse = SDPAPIUtil.invokeListAPICall("project_task", listInfo,
					"/projects/" + projectId + "/tasks", userId, false, false);
			if(!SDPAPIUtil.isAPICallSuccessfull(taskResponse)) {
				return taskResponse.er;
			}
			// Here the roles swap: the milestone map is null and projectTaskIds receives the
			// project-level task ids.
			taskTemplateUtil.createTemplateFromTasks(taskResponse,taskAndTemplateMapping,null,projectTaskIds);
			while(taskResponse.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")) {
				startIndex=startIndex+taskResponse.inputData.listInfoObj.getListInfo().getLong("row_count");
				listInfo.put("start_index",startIndex);
				taskResponse=SDPAPIUtil.invokeListAPICall("project_task", listInfo,
						"/projects/" + projectId + "/tasks", userId, false, false);
				taskTemplateUtil.createTemplateFromTasks(taskResponse,taskAndTemplateMapping,null,projectTaskIds);
			}				
			// The same association map is passed to both calls, so association runs before
			// dependency marking.
			taskTemplateUtil.associateTaskTemplates(taskAndTemplateMapping,milestoneAndTemplateMapping,milestoneAndTaskMapping,projectTaskIds,projectTemplateId,association);
			TaskDependencyUtil.getInstance().markTaskDependencies(taskAndTemplateMapping,projectId,projectTemplateId,association);
		}
		// On success the project's GET response is returned, not the template add response.
		return projectResponse.er;
	}
	private Long getSubEntityCount(String table, String column,Long Id) throws Exception {
		// Builds SELECT COUNT(column) FROM table WHERE PROJECTID = Id; both tables used here must
		// have a PROJECTID column.
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(new Column(table, column).count());		
		// comparator 0: PROJECTID equals the given id
		sq.setCriteria(new Criteria(Column.getColumn(table,"PROJECTID"), Id, 0));
		List<Object[]> data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sq, false);
		// A COUNT query yields one row even when nothing matches, so the first cell is read
		// directly and cast to Integer.
		return ((Integer)data.get(0)[0]).longValue();
	}
}
