/*
 * Manages dependencies between tasks, where each dependency row links a parent task to a child
 * task in either a live table or a template table. Permission checks pick a rule by module from
 * request parameters, and validation rejects self-links, links across different projects, entities
 * or release stages, cycles and certain status pairs. Template dependencies are copied onto newly
 * created tasks, and project dependencies onto a project template, by listing them page by page
 * through the API and remapping ids through lookup maps. addTaskToMapForDependency builds a
 * per-request id map as a transient value, and addDependencyDetails caches a listing's
 * dependencies on the request so each task bean receives its own array.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.bean.TaskTemplateDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stateless apart from the shared instance field, so every method works on the one object returned
 * by getInstance.
 */
public class TaskDependencyUtil {
	private static TaskDependencyUtil instance = null;
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static TaskDependencyUtil getInstance() {
		if(instance != null) {
			return instance;
		}
		instance = new TaskDependencyUtil();
		return instance;
	}
	/**
	 * Chooses the permission rule by module and returns its answer. The entityid parameter is
	 * parsed first, so a missing or non-numeric value throws NumberFormatException whatever the
	 * module.
	 */
	public Boolean isUserPermitted(SDRequestWrapper request) throws Exception {
		
		Long entityid = new Long(request.getParameter("entityid"));
		// In export mode the module name is read from the "entity" parameter instead of "module";
		// the release branch makes the same switch between "stageid" and "stageId".
		String modeParam = "export".equals(request.getParameter("mode")) ? "entity" : "module";
		String module = request.getParameter(modeParam);
		String isEditable = request.getParameter("isEditable");
		Boolean isPermitted;
		// Only a non-editable project view uses the ViewProject permission; an editable project
		// falls through to the final branch.
		if("project".equals(module) && "false".equals(isEditable)) {
			isPermitted = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityid, null, null);
		} else if("milestone".equals(module)) {
			Long projectId = new Long(request.getParameter("grandParentId"));
			String ownerid = request.getParameter("ownerId");
			// An absent or empty ownerId becomes null, so the edit check runs without an owner.
			Long ownerId = ownerid != null ? "".equals(ownerid) ? null:new Long(ownerid): null;
			isPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, entityid, ownerId, null, null, projectId);
		} else if("project_template".equals(module) || "milestone_template".equals(module) || "request_template".equals(module) || "problem_template".equals(module)) {
			isPermitted = ServiceDeskUtil.getInstance().isUserContainsRole("TaskConfig");
		} else if ("request".equals(module) && !WorkOrderUtil.getInstance().checkTrash(entityid)) {
			return false;
		} else if("request".equals(module) && "Requester".equals(ServiceDeskUtil.getInstance().getUserType()) && WorkOrderUtil.getInstance().checkUserAccessPersmission(entityid)) {
			isPermitted = TaskScopeUtils.getInstance().canRequesterViewTasks(entityid);
			request.setAttribute("isRequester", Boolean.TRUE);
		} else if("release".equals(module)) {
			String stageParam = "export".equals(request.getParameter("mode")) ? "stageid" : "stageId";
			Long stageId = new Long(request.getParameter(stageParam));
			// The release bean is loaded so the current user's edit rights are checked against the
			// given stage of that release.
			EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName(module), entityid);
			isPermitted = ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageId, ServiceDeskUtil.getInstance().getUserId());
		} else {
			// Every other module, including a request that reaches here, uses the generic edit
			// check with entityid passed both as the entity and as the last argument.
			isPermitted = TaskScopeUtils.getInstance().isAllowedToEditTask(module, entityid, null, null, entityid);
		}
		return isPermitted;
	}
	
	/**
	 * Records, on the top request, which new task id was created for each incoming project_task
	 * sub-request, keyed by the id given in that sub-request's input. Events for anything else are
	 * ignored.
	 */
	public void addTaskToMapForDependency(EntityEvent event) {
		if(event.request.isSubRequest() && "project_task".equals(event.request.entity.getName())) {
			Long taskTemplateId = event.request.inputData.getInputJSON().getJSONObject("project_task").getLong("id");
			// The map is stored up to two levels up the request chain, so direct and nested
			// sub-requests share one map.
			APIRequest parent = ((APIRequest.SubApiRequest)event.request).getParentRequest();
			if(parent.isSubRequest()) {
				parent=((APIRequest.SubApiRequest)parent).getParentRequest();
			}
			// The first task creates the map and later ones add to it; a repeated input id
			// overwrites the earlier mapping.
			if(parent.getTransientValue("taskMap") != null){
				Map map = (HashMap)parent.getTransientValue("taskMap"); 
				map.put(taskTemplateId, event.new_beanobj.getId());
			} else {
				Map map = new HashMap(); 
				map.put(taskTemplateId, event.new_beanobj.getId());
				parent.setTransientValue("taskMap", map);
			}
			
		}
	}
	
	/**
	 * Copies a template's dependencies onto new tasks: taskMap maps each template task id to the
	 * new task id, every template dependency is rewritten through it, and all are added in one
	 * bulk call.
	 */
	public Boolean replicateTaskDependencies(HashMap taskMap,String module,Long parentTemplateId,Long parentId,Long userId, String dependencyTable) throws Exception{
		JSONArray inputData = new JSONArray();
		if(taskMap != null && !taskMap.isEmpty()){
			// For module "project" and parentTemplateId 7 this lists
			// "project_templates/7/task_template_dependencies".
			String reqPath = module+"_templates/"+parentTemplateId+"/task_template_dependencies";
			long startIndex = 1L;
			JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100L);
			APIRequest req = SDPAPIUtil.invokeListAPICall(module + "_task_template_dependency", listInfo, reqPath, userId, true, false);
			if(SDPAPIUtil.isAPICallSuccessfull(req)){
				JSONObject[] resultArray = (JSONObject[])req.er.getData();
				List<JSONObject> pagedResults = new ArrayList<>();
				if(resultArray != null) {
					Collections.addAll(pagedResults, resultArray);
				}
				// Pages are fetched until the list info stops reporting more rows; each new start
				// index adds the returned row count, so with 100 rows per page the starts go 1,
				// 101, 201.
				while(req.inputData.listInfoObj.getListInfo().optBoolean("has_more_rows")) {
					startIndex += req.inputData.listInfoObj.getListInfo().getLong("row_count");
					listInfo.put("start_index", startIndex);
					req = SDPAPIUtil.invokeListAPICall(module + "_task_template_dependency", listInfo, reqPath, userId, true, false);
					if(!SDPAPIUtil.isAPICallSuccessfull(req)) {
						return false;
					}
					JSONObject[] page = (JSONObject[])req.er.getData();
					if(page != null) {
						Collections.addAll(pagedResults, page);
					}
				}
				// All pages are flattened so that the single bulk add covers every dependency.
				resultArray = pagedResults.toArray(new JSONObject[0]);
				if(resultArray != null && resultArray.length > 0){
					reqPath = module+"s/"+parentId+"/task_dependencies";
					String parentTaskKey = "parent_task";
					String childTaskKey = "child_task";
					String entityName = "task_dependency";
					// Template copies swap the entity name, field keys and path, e.g. module
					// "project" and parentId 9 give
					// "project_templates/9/task_template_dependencies" instead of
					// "projects/9/task_dependencies".
					if("Temp_TaskDependencies".equals(dependencyTable)) {
						entityName = "task_template_dependency";
						parentTaskKey = "parent_task_template";
						childTaskKey = "child_task_template";
						reqPath = module+"_templates/"+parentId+"/task_template_dependencies";
					}
					for(JSONObject depJSON : resultArray) {
						TaskTemplateDependencyBean bean = (TaskTemplateDependencyBean)depJSON;
						// A template task id missing from taskMap yields null, which org.json's
						// put drops, leaving that task object without an id.
						JSONObject parentTask =new JSONObject().put("id",taskMap.get(bean.getParentTaskTemplateId()));
						JSONObject childTask =new JSONObject().put("id",taskMap.get(bean.getChildTaskTemplateId()));
						inputData.put(new JSONObject().put(parentTaskKey,parentTask).put(childTaskKey,childTask));
					}
					APIRequest result = SDPAPIUtil.invokeBulkAddAPI(entityName,reqPath,inputData,userId,true,false,true,false,null,false,false);
					if(!SDPAPIUtil.isAPICallSuccessfull(result)){
						return false;
					}
				}
			}
		}
		// true is also returned when taskMap is empty, the first list call fails or there is nothing to
		// copy. A failed later page or a failed bulk add gives false.
		return true;
	}
	
	/**
	 * Throws when the pair may not be linked as parent and child; returning normally means the
	 * link is allowed. Checks run in order: both tasks present, not the same task, same scope, no
	 * cycle, then statuses.
	 */
	public void validateTaskDependencyMarking(TaskBean parentTask, TaskBean childTask) throws Exception {
		if (parentTask == null || childTask == null) {
			throw new SDPAPIException(4001);
		}
		String invalidMsgKey = "sdp.invalid.dependency.msg";
		String parentEntity = parentTask.getAssociatedEntityName();
		String childEntity = childTask.getAssociatedEntityName();
		Long parentEntityId = parentTask.getAssociatedEntityId();
		Long childEntityId = childTask.getAssociatedEntityId();
		Boolean isSameProject = Boolean.FALSE;
		if(parentTask.getId().equals(childTask.getId())){
			throw new SDPAPIException(invalidMsgKey, null, 4001, (String)null);
		}
		// Project and milestone tasks are compared by their project, so a milestone task may
		// depend on a task of another milestone or of the project itself as long as both share a
		// project id; after this both count as project tasks scoped by that id.
		if((parentEntity.equals("project") || parentEntity.equals("milestone")) && (childEntity.equals("project") || childEntity.equals("milestone"))) {
			parentEntityId = parentTask.getReferEntityID("project");
			childEntityId = childTask.getReferEntityID("project");
			if (!parentEntityId.equals(childEntityId)) {
				throw new SDPAPIException(invalidMsgKey, null, 4001, (String) null);
			}
			childEntity = "project";
			parentEntity = "project";
			isSameProject = Boolean.TRUE;
		}
		// Release tasks must also sit in the same stage; for every other entity this flag is
		// false.
		Boolean isReleaseStageDifferent = parentEntity.equals("release") ? !parentTask.getJSONObject("stage").get("id").equals(childTask.getJSONObject("stage").get("id")) : Boolean.FALSE;
		// Entities must match and, unless the project rule already matched them, both tasks must
		// belong to the same entity id.
		if (!parentEntity.equals(childEntity) || (!isSameProject && !parentEntityId.equals(childEntityId)) || isReleaseStageDifferent) {
			throw new SDPAPIException(invalidMsgKey, null, 4001, (String) null);
		}
		// The cycle search loads all dependencies of the shared scope, so it relies on the entity
		// name and id normalised above.
		if (checkCyclicDependency(parentTask.getId(), childTask.getId(), parentEntity, parentEntityId)) {
			throw new SDPAPIException(invalidMsgKey, null, 4001, (String) null);
		}
		JSONObject parentTaskStatus = SDPAPIUtil.getEntityBeanObject("status", parentTask.getStatusId());
		JSONObject childTaskStatus = SDPAPIUtil.getEntityBeanObject("status", childTask.getStatusId());
		// A parent whose status is in progress cannot take a child whose status is not in
		// progress; every other status pair passes.
		if(parentTaskStatus.get("in_progress").equals(Boolean.TRUE) && childTaskStatus.get("in_progress").equals(Boolean.FALSE)) {
			throw new SDPAPIException("sdp.tasks.parentchild.cannotmark.infomsg",4001);
		}
	}
	
	/**
	 * Returns true when childTaskId is already an ancestor of parentTaskId or already its direct
	 * child. Example: with an existing link where A is parent of B, proposing B as parent of A
	 * collects B's ancestors {A}, so A is found and true is returned.
	 */
	public boolean checkCyclicDependency(Long parentTaskId, Long childTaskId, String module, Long moduleId) throws Exception {
		// Module names containing "template" read the template dependency table.
		String tableName = module.contains("template") ? "Temp_TaskDependencies":"Task_Dependencies";
		// Index 0 is the table, 1 the child column and 2 the parent column, the order
		// getDepndencyHierarchy expects.
		String [] columnDetails = new String[]{tableName, "CHILD_TASKID", "TASKID"};
		DataObject dob = getTaskDependencyDO(module, moduleId);
		ArrayList<Long> taskHierarchy = new ArrayList<>();
		getDepndencyHierarchy(parentTaskId, taskHierarchy, columnDetails, dob);
		// After the ancestors, the direct children of the parent are added so an identical
		// existing link is reported too.
		Criteria crit=new Criteria(Column.getColumn(columnDetails[0], columnDetails[2]),parentTaskId,0);
		Iterator<Row> iterator=dob.getRows(columnDetails[0],crit);
		while(iterator.hasNext()) {
			Row row = iterator.next();
			if(!taskHierarchy.contains(row.getLong(columnDetails[1]))) {
				taskHierarchy.add(row.getLong(columnDetails[1]));
			}
		}
		return taskHierarchy.contains(childTaskId);
	}
	
	/**
	 * Sets the "dependencies" array of one task bean from a map cached on the API request, so a
	 * listing of many tasks fetches dependencies once. Only the ids passed on the first call for a
	 * request are searched; later calls reuse the stored map.
	 */
	public static void addDependencyDetails(APIRequest apiRequest, List<Long> ids, EntityBeanObject entityJSON) throws Exception {
		Map<Long, JSONArray> map = (Map<Long, JSONArray>) apiRequest.getTransientValue("DependencyDetails");
		if(map == null) {
			map = new HashMap<>();
			// The search matches dependencies whose parent task or, through the nested "or" rule,
			// child task is among the given ids.
			JSONObject parentRule = new JSONObject().put("field", "parent_task").put("condition", "in").put("values", ids.toArray());
			JSONObject childRule = new JSONObject().put("field", "child_task").put("condition", "in").put("values", ids.toArray()).put("logical_operator", "or");
			parentRule.put("children",new JSONArray().put(childRule));
			JSONArray search_criteria = new JSONArray().put(parentRule);
			JSONObject list_info = new JSONObject().put("row_count", 100).put("start_index", 1).put("search_criteria", search_criteria);
			boolean hasMoreRows = false;
			// Pages of 100 are read while the response reports more rows, advancing start_index by
			// the returned row count.
			do {
				Long grandParentId = null;
				// Milestone paths need the grandparent id to build the task list URL.
				if(apiRequest.reqPath.contains("milestone")){
					grandParentId = apiRequest.navigationInfo.getGrandParentInfo().getParentId();
				}
				String parentEntity = apiRequest.navigationInfo.getParentEntity().getName();
				// Entity names starting with "cm_" are replaced by the entity's plural name before
				// the path is built.
				if(parentEntity.startsWith("cm_")){
					parentEntity = apiRequest.navigationInfo.getParentEntity().getPluralName();
				}
				String reqPath = TaskUtil.getTaskListUrl(parentEntity,apiRequest.navigationInfo.getParentId(),grandParentId)+"/task_dependencies";
				NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo(reqPath);
				JSONObject inputData = new JSONObject().put("list_info", list_info);
				APIRequest resultRequest = SDPAPIUtil.invokeListAPICall("task_dependency", inputData, navInfo, reqPath, null, apiRequest.userId, true, false, null, null, null, true);

				if(SDPAPIUtil.isAPICallSuccessfull(resultRequest)) {
					JSONObject resultJSON = resultRequest.result.getResultJSON(EntityOperation.GET);
					JSONArray resultArray = resultJSON.optJSONArray("task_dependencies");
					int resultArrayLength = 0;
					if(resultArray != null) {
						resultArrayLength = resultArray.length();
					}
					for(int i=0; i < resultArrayLength; i++) {
						TaskDependencyBean dependencyBean = (TaskDependencyBean)EntityBeanObject.getNewBeanObject(Entity.getByName("task_dependency"), resultArray.getJSONObject(i));

						// Each dependency is filed under both its parent and its child, so either
						// task shows the link.
						if(!map.containsKey(dependencyBean.getParentTaskId())) {
							map.put(dependencyBean.getParentTaskId(), new JSONArray());
						}
						if(!map.containsKey(dependencyBean.getChildTaskId())) {
							map.put(dependencyBean.getChildTaskId(), new JSONArray());
						}
						map.get(dependencyBean.getParentTaskId()).put(dependencyBean);
						map.get(dependencyBean.getChildTaskId()).put(dependencyBean);
					}
					JSONObject listInfo = resultJSON.getJSONObject("list_info");
					hasMoreRows = listInfo.optBoolean("has_more_rows");
					list_info.put("start_index",list_info.getInt("start_index") + listInfo.optInt("row_count"));
				}
			} while(hasMoreRows);
			
			apiRequest.setTransientValue("DependencyDetails", map);
		}
		Long taskId = entityJSON.getId();
		// A task with no dependencies gets an empty array rather than no key.
		entityJSON.put("dependencies", map.getOrDefault(taskId, new JSONArray()));
	}
	
	/**
	 * Removes every template dependency where either side is a task template mapped to one of the
	 * given request templates.
	 */
	public void deleteTaskTemplateDependencies(String entity, Long[] parentTemplateIds) throws Exception {
		List<Long> mappingIds = new ArrayList<Long>();
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
		selectQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
		// MAPPINGID values are collected first because template dependency rows store these ids,
		// as the template join in getTaskDependencyDO also shows.
		selectQuery.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), parentTemplateIds, 8));
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(selectQuery);
		Iterator iter = dObj.getRows("RequestTaskTemplate");
		while(iter.hasNext()) {
			Row r = (Row) iter.next();
			mappingIds.add((Long) r.get("MAPPINGID"));
		}
		Criteria crit1 = new Criteria(Column.getColumn("Temp_TaskDependencies", "CHILD_TASKID"), mappingIds.toArray(), 8);
		Criteria crit2 = new Criteria(Column.getColumn("Temp_TaskDependencies", "TASKID"), mappingIds.toArray(), 8);
		ResourcesUtil.getInstance().delete(crit1.or(crit2));
	}
	
	/**
	 * Returns true when at least one parent of the given task matches the pending-task criteria; a
	 * null id returns false without a query.
	 */
	public Boolean hasUnCompletedParentTask(Long childTaskID, boolean fromTemplate) throws Exception{
		if(childTaskID != null){
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
			Criteria pendingCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false, baseTableName);
			DataObject notClosedParentDOB = getDependencyTasksStatusDOB(childTaskID, "CHILD_TASKID", pendingCriteria, fromTemplate);
			// The base table appears in the result only if some joined parent row passed the
			// status criteria.
			return notClosedParentDOB.containsTable(baseTableName);
		}
		return false;
	}
	
	/**
	 * Queries the dependency table joined to the task on the other side of the link: filtering by
	 * CHILD_TASKID joins parent tasks through TASKID, and filtering by TASKID joins child tasks
	 * through CHILD_TASKID. Template mode uses the template tables and the TEMPLATEID key.
	 */
	private DataObject getDependencyTasksStatusDOB(Long depTaskID,String criteriaColumnName,Criteria taskStatusCriteria, boolean fromTemplate) throws Exception{
		String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
		String depTableName = fromTemplate ? "Temp_TaskDependencies" : "Task_Dependencies";
		String primaryColName = fromTemplate ? "TEMPLATEID" : "TASKID";
		String joinColumnName = "CHILD_TASKID".equals(criteriaColumnName) ? "TASKID" : "CHILD_TASKID";
		SelectQuery taskDependencyQuery = new SelectQueryImpl(Table.getTable(depTableName));
		taskDependencyQuery.addSelectColumn(Column.getColumn(depTableName, "*"));
		taskDependencyQuery.addJoin(new Join(depTableName, baseTableName, new String[] {joinColumnName}, new String[] {primaryColName}, 1));
		taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, primaryColName));
		taskDependencyQuery.addSelectColumn(Column.getColumn(baseTableName, "STATUSID"));
		Criteria dependencyCriteria = new Criteria(Column.getColumn(depTableName, criteriaColumnName), depTaskID, 0);
		// With null status criteria, all linked rows are returned regardless of status.
		if(taskStatusCriteria!=null){
			dependencyCriteria = dependencyCriteria.and(taskStatusCriteria);
		}
		taskDependencyQuery.setCriteria(dependencyCriteria);
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(taskDependencyQuery);
	}
	
	/**
	 * Keeps only entries made of digits, packed to the front while the array keeps its full
	 * length; e.g. {"12","x","7"} becomes [12, 7, null] before the lookup.
	 */
	public JSONObject getTaskDependenciesForFilteredTasks(String[] taskIDArray) throws Exception{
		Long[] taskIDArrayInLong = new Long[taskIDArray.length];
        int idCount= 0;
        for(int i=0, len = taskIDArray.length; i < len; i++) {
            if(taskIDArray[i].matches("\\d+")) {
                taskIDArrayInLong[idCount] = new Long(taskIDArray[i]);
                idCount++;
            }
        }
        return getDependentTasks(taskIDArrayInLong);
	}
	
	/**
	 * Returns a JSON object keyed by parent task id as a string, each holding an array of child
	 * ids, for every dependency touching the given ids on either side. Example: rows (1,2) and
	 * (1,3) give {"1":[2,3]}; append creates the array even for a single child.
	 */
	public JSONObject getDependentTasks(Long[] taskIDArray) throws Exception {
		JSONObject taskIDMapJson = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Task_Dependencies"));
		sql.addSelectColumn(Column.getColumn("Task_Dependencies", "*"));
		Criteria crit = new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), taskIDArray, 8);
		crit = crit.or(new Criteria(Column.getColumn("Task_Dependencies", "CHILD_TASKID"), taskIDArray, 8));
		sql.setCriteria(crit);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		Iterator iter = dob.getRows("Task_Dependencies");
		while(iter.hasNext()){
			Row row = (Row) iter.next();
			taskIDMapJson.append(row.get("TASKID").toString(), (row.get("CHILD_TASKID")));
		}
		return taskIDMapJson;
	}
	
	/**
	 * Mirrors hasUnCompletedParentTask from the parent side: true when at least one child matches
	 * the completed-task criteria, false for a null id.
	 */
	public Boolean hasCompletedChildTask(Long parentTaskID, boolean fromTemplate) throws Exception{
		if(parentTaskID != null){
			String baseTableName = fromTemplate ? "TaskTemplateDetails" : "TaskDetails";
			Criteria completedCriteria = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false, baseTableName);
			DataObject completedChildDOB = getDependencyTasksStatusDOB(parentTaskID, "TASKID", completedCriteria, fromTemplate);
			return completedChildDOB.containsTable(baseTableName);
		}
		return false;
	}
	
	/**
	 * Loads every dependency row linked to the tasks of one module entity. Index 0 of the table
	 * details is the task table and index 1 the column compared with the entity id; only
	 * dependency-table columns are selected.
	 */
	public DataObject getTaskDependencyDO(String module, Long enityid) throws Exception {
		String dependencyTable = module.contains("template") ? "Temp_TaskDependencies":"Task_Dependencies";
		String [] tableDetails = TaskUtil.getInstance().getTaskTableDetailsForModule(module);
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableDetails[0]));
		Join join = null;
		// Template modules join through MAPPINGID, "cm_" modules through TASKID_C_REF and all
		// others through TASKID.
		if(module.equals("project_template") || module.equals("milestone_template") || module.equals("request_template") || module.equals("problem_template")) {
			join = new Join(tableDetails[0], dependencyTable, new String[]{"MAPPINGID"}, new String[]{"TASKID"}, 2);
		} else {
			join = new Join(tableDetails[0], dependencyTable, new String[]{module.startsWith("cm_") ? "TASKID_C_REF" : "TASKID"}, new String[]{"TASKID"}, 2);
		}
		sql.addJoin(join);
		sql.addSelectColumn(Column.getColumn(dependencyTable, "*"));
		Criteria crit = new Criteria(Column.getColumn(tableDetails[0], tableDetails[1]), enityid, 0);
		sql.setCriteria(crit);
		return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Depth-first walk that adds to dependencyList every task reached by going from the child
	 * column value to the parent column value, i.e. all ancestors when called from
	 * checkCyclicDependency. The contains check stops revisits, so a cycle in the data does not
	 * recurse forever, and all lookups run on the preloaded DataObject.
	 */
	public void getDepndencyHierarchy(Long taskid, ArrayList dependencyList,String[] columnDetails,DataObject dob) throws Exception {
		Criteria crit=new Criteria(Column.getColumn(columnDetails[0], columnDetails[1]),taskid,0);
		Iterator<Row> itr=dob.getRows(columnDetails[0],crit);
		while(itr.hasNext()) {
			Row row = itr.next();
			Object temptaskid = row.get(columnDetails[2]);
			if(!dependencyList.contains(temptaskid)) {
				dependencyList.add((Long)temptaskid);
				getDepndencyHierarchy((Long)temptaskid, dependencyList,columnDetails,dob);
			}
		}
	}
	
	/**
	 * Copies a project's task dependencies onto a project template: each task id becomes its
	 * template id through taskAndTemplateMapping, then the new template task id through
	 * association. Pages of 100 are read, advancing start_index by the returned row count, and
	 * each page is handled as soon as it arrives.
	 */
	public void markTaskDependencies(HashMap<Long, Long> taskAndTemplateMapping, Long projectId, Long projectTemplateId, HashMap<Long, Long> association) throws Exception {
		Long startIndex = 1L;
		JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100);
		APIRequest taskDependencyResponse =SDPAPIUtil.invokeListAPICall("task_dependency", listInfo, "/projects/"+projectId+"/task_dependencies", ServiceDeskUtil.getInstance().getUserId(),false,false);
		markDependency(taskDependencyResponse,taskAndTemplateMapping,projectTemplateId,association);
		while(taskDependencyResponse.inputData.listInfoObj.getListInfo().getBoolean("has_more_rows")){
			startIndex += taskDependencyResponse.inputData.listInfoObj.getListInfo().getLong("row_count");
			listInfo.put("start_index",startIndex);
			taskDependencyResponse = SDPAPIUtil.invokeListAPICall("task_dependency", listInfo, "/projects/"+projectId+"/task_dependencies", ServiceDeskUtil.getInstance().getUserId(),false,false);
			markDependency(taskDependencyResponse,taskAndTemplateMapping, projectTemplateId, association);
		}
	}
	
	/**
	 * Adds one template dependency per listed dependency, with one API call each.
	 */
	private void markDependency(APIRequest taskDependencyResponse, HashMap<Long, Long> taskAndTemplateMapping, Long projectTemplateId, HashMap<Long, Long> association) throws Exception {
		for(Object dependency : taskDependencyResponse.er.getResultJSON(EntityOperation.GET).getJSONArray("task_dependencies")){
			Long parentTaskId = ((TaskDependencyBean)dependency).getJSONObject("parent_task").getLong("id");
			Long childTaskId = ((TaskDependencyBean)dependency).getJSONObject("child_task").getLong("id");

			Long parentTaskTemplateId = taskAndTemplateMapping.get(parentTaskId);
			Long childTaskTemplateId = taskAndTemplateMapping.get(childTaskId);

			JSONObject input_data = new JSONObject();
			// An id missing from either map gives null, which drops the id key from the nested
			// object.
			input_data.put("parent_task_template",new JSONObject().put("id", association.get(parentTaskTemplateId)));
			input_data.put("child_task_template",new JSONObject().put("id", association.get(childTaskTemplateId)));

			SDPAPIUtil.invokeAddAPI("project_task_template_dependency", "/project_templates/" + projectTemplateId + "/task_template_dependencies", input_data, ServiceDeskUtil.getInstance().getUserId(), true,true,false,false,null,false,false);
		}
	}
	

}
