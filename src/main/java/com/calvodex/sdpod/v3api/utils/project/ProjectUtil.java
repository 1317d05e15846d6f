/*
 * Provides project-module helpers for the v3 API: building a project, milestone or task from a
 * template, assembling notification variables and recipients, permission-aware criteria for
 * allowed values and list filters, summary counts, timesheets, closure handling and tag lookup.
 * Template copying runs internal GET calls with authorization skipped, pages through their results
 * and feeds each row back into the calling APIRequest as add sub requests. Many methods read the
 * thread's current request through APIContext, so they must run inside an API call. Some lookups
 * are kept for reuse as request transient values or in the shared SD cache. Instances come from
 * getInstance, which lets a registered class replace the default.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQueryImpl;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingOptions;
import com.calvodex.sdpod.v3api.utils.project.projectsettings.ProjectSettingsUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.comment.mentions.MentionsUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.PermissionUtil;
import com.calvodex.servicedesk.project.config.ProjectConfigUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectUtil {

	/**
	 * Holds the resolved instance; it is set on the first getInstance call and returned from then
	 * on.
	 */
	private static ProjectUtil instance;

	private static final Logger LOGGER = Logger.getLogger(ProjectUtil.class.getName());

	/**
	 * Returns the cached instance when there is one; otherwise asks ServiceDeskUtil for the class
	 * registered under V3_PROJECT_UTIL and falls back to a plain ProjectUtil when that lookup
	 * throws or yields null, caching whichever is chosen.
	 */
	public static ProjectUtil getInstance() {
		if (instance != null) {
			return instance;
		}

		// Get custom instance
		try {
			instance = (ProjectUtil) ServiceDeskUtil.getUtilClassInstance("V3_PROJECT_UTIL", null);
		} catch (Exception e) {
			// We can ignore this exception
		}

		// Fallback
		if (instance == null) {
			instance = new ProjectUtil();
		}
		return instance;
	}

	/**
	 * Fills currentBean with the values of the template templateId, fetched through an internal
	 * GET of entityName. Values the caller supplied win: each tracked key is deleted from the
	 * template copy before merging, except udf_fields.* keys, whose caller values are written into
	 * the template's udf_fields. A null id or a failed fetch raises SDPAPIException 4001 with
	 * "template".
	 */
	public void addFromTemplate(EntityBeanObject currentBean, Long templateId, String entityName,APIRequest apiRequest) throws Exception, SDPAPIException {
		if (templateId == null) {
			throw new SDPAPIException(4001, "template");
		}
		// invokeAPIForGet returns null when the internal GET reports status code 4000, which ends
		// in the same 4001 error as a null id.
		APIRequest templateRequest = invokeAPIForGet(entityName, templateId);
		if (templateRequest == null) {
			throw new SDPAPIException(4001, "template");
		}
		JSONObject projectTempRespObj = templateRequest.er.getResultJSON(EntityOperation.GET).getJSONObject(entityName);
		// Id and name belong to the template record itself and must not be carried into the new
		// record.
		projectTempRespObj.remove("id");
		projectTempRespObj.remove("name");

		if (projectTempRespObj == null) {
			throw new SDPAPIException(4001, "template");
		}

		// remove below fields since these are not writable fields
		if (projectTempRespObj.has("associated_entity")) {
			projectTempRespObj.remove("associated_entity");
		}
		projectTempRespObj.remove("created_by");
		projectTempRespObj.remove("created_time");

		// marked technician of the template becomes the marked owner
		if (projectTempRespObj.has("marked_technician")) {
			// remove returns the removed value, so this renames the key in one step and keeps its
			// value.
			projectTempRespObj.put("marked_owner", projectTempRespObj.remove("marked_technician"));
		}

		// Merge given parent bean with project template bean
		List<String> trackedInputKeys = currentBean.getTrackedJSONKeys();
		// Dropping the bare udf_fields key stops the loop below from deleting the template's whole
		// udf_fields object; the caller's custom fields are tracked as separate dotted keys
		// instead.
		trackedInputKeys.remove("udf_fields");
		Iterator<String> itr = trackedInputKeys.iterator();

		while (itr.hasNext()) {
			String key = itr.next();

			if (key.contains("udf_fields" + ".")) {

				// "udf_fields." is 11 characters, so a tracked key such as udf_fields.udf_sline_1
				// becomes udf_sline_1, which is then copied from the caller's udf_fields into the
				// template's.
				key = key.substring(11);
				projectTempRespObj.getJSONObject("udf_fields").put(key,
						currentBean.getJSONObject("udf_fields").get(key));
			} else {
				// Removing a caller-given key from the template means merge keeps the caller's
				// value for it.
				projectTempRespObj.remove(key);
			}
		}

		// The description may carry inline images whose URLs point at the template; they are
		// rewritten against a path built from the target, e.g. project template 42 gives
		// /projects/template/42.
		if(projectTempRespObj.optString("description")!= ""){
			String reqPath = "";
			if("project_template".equals(entityName)){
				reqPath = "/projects";
			}else{
				// For task templates the current request path is used when present, with /tasks as
				// the default.
				reqPath = "/tasks";
				if(apiRequest != null && apiRequest.reqPath != null){
					reqPath = apiRequest.reqPath;
				}
			}
			projectTempRespObj.put("description" , InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(projectTempRespObj.getString("description"),reqPath + "/"+"template"+"/"+ templateId));
		}

		// Merge runs last, after every removal and rename, so only the remaining template keys
		// reach the bean.
		currentBean.merge(projectTempRespObj);
	}


	/**
	 * Queues sub requests on apiRequest that copy the children of the chosen template: members
	 * (project templates only), milestone templates (project templates) and task templates. Each
	 * child list is read with internal paged GETs, and every row becomes an add sub request under
	 * the parent's members, milestones or tasks field. For project and milestone inputs the input
	 * must contain template.id.
	 */
	public void addSubEntityFromTemplate(APIRequest apiRequest) throws Exception, SDPAPIException {

		EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();
		String grandParentEntityName = null;
		Long projectTemplateID = null;
		Long milestoneTemplateID = null;
		// The entity or relation name gets a _template suffix, so a project input yields
		// project_template and a milestone input yields milestone_template; this name decides
		// which children are copied.
		String parentEntityName = inputJson.getEntityOrRelationName() + "_" + "template";
	
		ArrayList<String> subEntity = new ArrayList<String>();

		if (parentEntityName.equals("project_template")) {
			subEntity.add("member");
		}
		// contains is used, so any name holding "project" takes this branch before the milestone
		// check is reached.
		if (parentEntityName.contains("project")) {
			subEntity.add("milestone_template");
			projectTemplateID = inputJson.getJSONObject("template").getLong("id");
		} else if (parentEntityName.contains("milestone")) {
			grandParentEntityName = "project_template";
			projectTemplateID = inputJson.getJSONObject("template").getLong("id");
		}
		subEntity.add("task_template");

		for (String subEntityName : subEntity) {
			// Paging restarts at index 1 for each child type; the member loop advances it by each
			// page's row_count, the other loop by one per copied row.
			Long startIdx = 1L;
			APIRequest templateRespObj = null;
			JSONObject res = null;
			JSONArray templateRespArray = null;
			boolean hasMoreRows = true;
			if (subEntityName.equals("member")) {

				// Members are read page by page until list_info reports no more rows; with 100
				// rows per page the second request starts at 101.
				do {
					templateRespObj = invokeAPIForGetList(grandParentEntityName, parentEntityName, subEntityName, projectTemplateID,
									milestoneTemplateID, startIdx);

					res = templateRespObj.er.getResultJSON(EntityOperation.GET);
					
					// remove those users are not available anymore.
					templateRespArray = removeProjectTemplateBlockedUsers(res.getJSONArray(subEntityName + "s"));
					// Each page is handed over on its own, so every page becomes a separate
					// members sub request.
					addTemplateMembersToProject(templateRespArray, apiRequest);

					hasMoreRows = res.getJSONObject("list_info").getBoolean("has_more_rows");
					startIdx += res.getJSONObject("list_info").getLong("row_count");
				} while (hasMoreRows);

			} else {

				templateRespObj = invokeAPIForGetList(grandParentEntityName, parentEntityName, subEntityName, projectTemplateID,
						milestoneTemplateID, startIdx);

				res = templateRespObj.er.getResultJSON(EntityOperation.GET);
				templateRespArray = res.getJSONArray(subEntityName + "s");
				JSONObject respObj = null;
				String entityName = null;
				String fieldName = null;
				// The first page is fetched before the loop; each pass copies its rows and fetches
				// the next page only while has_more_rows is true.
				while (hasMoreRows) {
					for (int i = 0; i < templateRespArray.length(); i++) {

						respObj = templateRespArray.getJSONObject(i);
						JSONObject tempObj = new JSONObject();
						if ("task_template".equals(subEntityName)) {
							// Task template rows point to their source through
							// associated_task_template, so that id, not the row's own id, becomes
							// the template reference of the new task.
							tempObj.put("id", respObj.getJSONObject("associated_task_template").getLong("id"));
							respObj.remove("associated_entity");
							respObj.remove("group"); //Since template doesn't store group only marked_group, so to prevent the error
							respObj.remove("marked_group"); //Since both id and name of group will be stored in template only
							
						}else{
							// remove returns the id, so the row drops its own id and keeps it only
							// inside the template reference.
							tempObj.put("id", respObj.remove("id"));	
						}
						respObj.put("template", tempObj);
						// Parent link, creator and creation time are dropped because the new child
						// gets its own.
						respObj.remove(parentEntityName);
						respObj.remove("created_by");
						respObj.remove("created_time");
						if (subEntityName.contains("task")) {
							fieldName = "tasks";
							entityName = "project_task";
							
							// A status whose status entity is flagged deleted is left out, so the
							// new task is not given it.
							if(respObj.has("status")) {
								EntityBeanObject statusBean = APIFrameworkUtil.getRefEntityPartialData(
										Entity.getByName("status"), Long.valueOf(respObj.optJSONObject("status").optLong("id")));
								statusBean = statusBean.clone();
								if(statusBean.optBoolean("deleted")) {
									respObj.remove("status");
								}
							}
						} else if (subEntityName.contains("milestone")) {
							fieldName = "milestones";
							entityName = "milestone";
						}
						// Each row becomes its own add sub request on the field chosen above:
						// tasks with entity project_task, or milestones with entity milestone.
						addSubRequest(apiRequest, entityName, fieldName, respObj);
						// Counting copied rows keeps the next start index right after the last row
						// read, e.g. 100 rows copied give 101.
						startIdx++;
					}

					hasMoreRows = res.getJSONObject("list_info").getBoolean("has_more_rows");
					if (hasMoreRows) {
						templateRespObj = invokeAPIForGetList(grandParentEntityName, parentEntityName, subEntityName, projectTemplateID,
								milestoneTemplateID, startIdx);
								
						res = templateRespObj.er.getResultJSON(EntityOperation.GET);
						templateRespArray = res.getJSONArray(subEntityName + "s");
					}
				}
			}
		}
	}

	/**
	 * Returns the array as given, so every member on the page goes on to
	 * addTemplateMembersToProject.
	 */
	public JSONArray removeProjectTemplateBlockedUsers(JSONArray templateRespArray) throws Exception{
		return templateRespArray;
	}

	/**
	 * Turns one page of template members into a members sub request for the project. The
	 * requesting user's entry is dropped from the array, and the requested owner is queued as an
	 * extra member when the owner is not the requester and is not in this page.
	 */
	private void addTemplateMembersToProject(JSONArray templateRespArray, APIRequest apiRequest) throws Exception {

		boolean isTemplateMember = false;
		JSONObject ownerJSON = apiRequest.inputData.getCurrentBeanObject().optJSONObject("owner");
		// optJSONObject gives null for a missing or null owner, and JSONObject.NULL.equals(null)
		// is true, so both cases leave ownerId null.
		Long ownerId = JSONObject.NULL.equals(ownerJSON) ? null : ownerJSON.getLong("id");
		
		for(int i=0; i < templateRespArray.length() ; i++) {
			JSONObject member = templateRespArray.getJSONObject(i);
			Long userId = member.getJSONObject("user").getLong("id");
			if(ownerId != null && ownerId.equals(userId)) {
				isTemplateMember = true;
			}
			if(userId.equals(apiRequest.userId)) {
				templateRespArray.remove(i);
				// the next member has shifted into this index
				i--;
			}			
		}
		// Example: owner 7, requester 3 and a page without user 7 queue an add for user 7; owner
		// 3, or an owner found on the page, queues nothing.
		if(ownerId != null && (!ownerId.equals(apiRequest.userId)) && !isTemplateMember) {
			JSONObject addMemObj = new JSONObject().put("user", new JSONObject().put("id", ownerId));
			addSubRequest(apiRequest, "project_member", "members", addMemObj);
		}
		// The remaining array, even when empty, is added as one sub request for the members field.
		InputData addInputData = new InputData(templateRespArray, Entity.getByName("project_member"), null);
		apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, "members"), addInputData, true);
		
	}

	/**
	 * Wraps one JSON object as input for entityName and attaches it as a sub request on the parent
	 * field fieldName; the same call serves members, milestones, tasks and settings.
	 */
	private void addSubRequest(APIRequest apiRequest, String entityName, String fieldName, JSONObject respObj)
			throws Exception {
		InputData addInputData = new InputData(respObj, Entity.getByName(entityName), (Long)null, true);
		apiRequest.addSubRequest(EntityFields.getFieldByName(apiRequest.entity, fieldName), addInputData, true);
	}

	/**
	 * Builds navigation from a parent record to a child collection whose field name is
	 * childEntityName plus s, so task_template resolves the field task_templates on the parent
	 * entity.
	 */
	public NavigationInfo getNavigationInfo(String parentEntityName, String childEntityName, Long id,
			NavigationInfo grandParentNavInfo) {

		Entity parentEntity = Entity.getByName(parentEntityName);
		Field childField = EntityFields.getFieldByName(parentEntity, childEntityName + "s");

		NavigationInfo navInfo = new NavigationInfo(parentEntity, id, childField, grandParentNavInfo);

		return navInfo;
	}

	/**
	 * Runs an internal list GET for a template's children from startIdx. Navigation is built from
	 * the caller's child name before that name is mapped to the entity actually queried, so member
	 * navigates through the members field but queries project_template_member. With a milestone
	 * template id the navigation is nested under the project template.
	 */
	private APIRequest invokeAPIForGetList(String grandParentEntityName, String parentEntityName, String entityName,
			Long projectTemplateID, Long milestoneTemplateID, Long startIdx) throws Exception, SDPAPIException {
		NavigationInfo parentNavInfo = null;

		if (milestoneTemplateID != null) {
			NavigationInfo grandParentNavInfo = getNavigationInfo(grandParentEntityName, parentEntityName,
					projectTemplateID, null);
			parentNavInfo = getNavigationInfo(parentEntityName, entityName, milestoneTemplateID, grandParentNavInfo);
		} else {
			parentNavInfo = getNavigationInfo(parentEntityName, entityName, projectTemplateID, null);
		}

		if(entityName.equals("task_template")) {
			entityName = "project_task_template";
		}else if(entityName.equals("member")) {
			entityName = "project_template_member";
		}

		// id is null here, so invokeInternalApi performs a paged list call.
		return invokeInternalApi(null, entityName, parentNavInfo, startIdx);
	}

	/**
	 * Fetches one record of entityName by id with an internal GET and returns the finished
	 * request, or null when the response status code equals the Integer 4000.
	 */
	public APIRequest invokeAPIForGet(String entityName, Long id) throws Exception, SDPAPIException {

		NavigationInfo navigationInfo = null;
		
		// While the ongoing request is for project and a milestone or task template is fetched,
		// navigation under project_template is added with the same id as the parent id.
		if(APIContext.getAPIRequest().getEntityOrRelationshipName().equals("project") && 
		   (entityName.equals("milestone_template") || entityName.equals("task_template"))) {			
			navigationInfo = getNavigationInfo("project_template", entityName, id, null);				
		}
				
		APIRequest responseObj = this.invokeInternalApi(id, entityName, navigationInfo, null);
		JSONObject temp = responseObj.er.getResultJSON(EntityOperation.GET);

		if (temp.getJSONObject("response_status").get("status_code").equals(4000)) {
			return null;
		}

		return responseObj;
	}

	/**
	 * Builds and runs an internal GET through the entity's own handler. A non-null id asks for one
	 * record; otherwise a list with row_count 100 is requested, and when startIdx is given it is
	 * sorted by id ascending from that index so consecutive pages neither overlap nor skip rows.
	 */
	private APIRequest invokeInternalApi(Long id, String entityName, NavigationInfo navInfo, Long startIdx)
			throws Exception, SDPAPIException {

		InputData inputData = null;
		Entity entity = Entity.getByName(entityName);
		if (id != null) {
			inputData = new InputData(null, entity, id);
		} else {
			JSONObject inputJson = new JSONObject().put("row_count", 100);

			if (startIdx != null) {
				inputJson.put("start_index", startIdx).put("sort_order", "asc").put("sort_field", "id");
				
				final APIRequest req = APIContext.getAPIRequest();
				String condition = "neq";
				// The fromProject transient value on the current request switches the
				// milestone_template condition from neq to eq against null.
				if(req.getTransientValue("fromProject")!=null) {
					condition = "eq";
				}
				// Member and milestone template lists get no milestone_template condition.
				if(!"project_template_member".equals(entityName) && !"milestone_template".equals(entityName)) {					
					inputJson.put("search_criteria", new JSONObject().put("condition", condition)
							.put("field", "milestone_template").put("value", JSONObject.NULL));
				}
			}
			inputData = new InputData(entity, inputJson);
		}
		final APIRequest request = APIRequest.getInstance(inputData, navInfo, true, EntityOperation.GET);
		// Template reads skip authorization, so the caller's own permissions do not limit what is
		// read here.
		request.requestPolicy.skipAuthorization = true;
		final APIHandler entityHandler = entity.getHandlerInstance();
		entityHandler.handleAPICall(request);
		// Internal fields are stripped only for plain GETs; convenience operations keep the result
		// as the handler produced it.
		if ((request.convenienceOperationName == null || request.convenienceOperationName.trim().isEmpty())
				&& request.result != null) {
			request.result.removeInternalFields(entity);
		}

		return request;
	}

	/**
	 * Builds, per project id in projectList, a JSON of the requested counts; a null requiredFields
	 * means all four. Task counts come from two TaskSummaryUtils lookups, one per boolean;
	 * milestone counts are fetched only for module project. Example: 3 unclosed and 2 closed tasks
	 * give task_count 5 and task_completed 2. When no task field is requested and milestones do
	 * not apply, the map is empty.
	 */
	public HashMap<Long,JSONObject> getSummaryReport(String module, ArrayList<Long> projectList, List<String> requiredFields)throws Exception{

		HashMap unClosedTaskCount = null;
		HashMap closedTaskCount = null;
		HashMap unClosedMileStoneCount = null;
		HashMap closedMileStoneCount = null;
		boolean addFieldsInResponse = false;

		if(requiredFields == null){
			requiredFields = new ArrayList<String>();
			requiredFields.add("task_count");
			requiredFields.add("task_completed");
			requiredFields.add("milestone_count");
			requiredFields.add("milestone_completed");
		}

		boolean taskFieldRequired = requiredFields.contains("task_count")
		|| requiredFields.contains("task_completed");

		boolean milestoneFieldRequired = requiredFields.contains("milestone_count")
		|| requiredFields.contains("milestone_completed");

		if(taskFieldRequired){
			// The false lookup fills the unclosed counts and the true lookup the closed ones.
			unClosedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList,module,false);
			closedTaskCount = TaskSummaryUtils.getInstance().getTaskDataCount(projectList,module,true);
			addFieldsInResponse = true;
		}

		if (module.equals("project")	&& milestoneFieldRequired){
			// Milestone counts come from the service desk ProjectUtil in another package, once for
			// unclosed and once for closed milestones.
			unClosedMileStoneCount =  com.calvodex.servicedesk.project.util.ProjectUtil.getInstance().getProjectMileCount(projectList,false);
			closedMileStoneCount = com.calvodex.servicedesk.project.util.ProjectUtil.getInstance().getProjectMileCount(projectList,true);
			addFieldsInResponse = true;
		}

		HashMap<Long,JSONObject> returnHashMap = new HashMap();
		if(addFieldsInResponse){

			for(int i = 0; i < projectList.size();i++){
				JSONObject jsonObj = new JSONObject();

				Long projectId = projectList.get(i);
				Long unClosedTaskC = 0L,closedTaskC = 0L;
				Long unClosedMileStoneC = 0L,closedMileStoneC = 0L;

				if(taskFieldRequired){
					// A project missing from a lookup map counts as 0.
					unClosedTaskC = unClosedTaskCount.get(projectId) != null?(Long)unClosedTaskCount.get(projectId):0L ;
					closedTaskC = closedTaskCount.get(projectId) != null?(Long)closedTaskCount.get(projectId):0L ;
				}
				if (module.equals("project") && milestoneFieldRequired){
					unClosedMileStoneC = unClosedMileStoneCount.get(projectId) != null ? (Long) unClosedMileStoneCount.get(projectId) : 0L;
					closedMileStoneC = closedMileStoneCount.get(projectId) != null ? (Long) closedMileStoneCount.get(projectId) : 0L;
				}
				if(requiredFields.contains("task_count")){
					jsonObj.put("task_count",unClosedTaskC+closedTaskC);
				}
				if(requiredFields.contains("task_completed")) {
					jsonObj.put("task_completed",closedTaskC);
				}

				// Milestone keys are written only for module project, whatever requiredFields
				// holds.
				if(module.equals("project")){
					if(requiredFields.contains("milestone_count")){
						jsonObj.put("milestone_count",unClosedMileStoneC+closedMileStoneC);
					}
					if(requiredFields.contains("milestone_completed")){
						jsonObj.put("milestone_completed",closedMileStoneC);
					}
				}

				if(requiredFields != null){
					returnHashMap.put(projectId, jsonObj);
				}
			}
		}
		
		return returnHashMap;
	}



	/**
	 * Builds the placeholder map for project notifications from new_beanobj, or old_beanobj when
	 * the new one is null. Most values pass through getStringValue, so empty values show as "-";
	 * each project custom field is added under its column name. Change details come from the first
	 * initiated_by entry.
	 */
	public HashMap<String, Object> getProjectValuesMapForNotification(EntityBeanObject new_beanobj,
			EntityBeanObject old_beanobj) throws Exception {
		HashMap<String, Object> variables = new HashMap<String, Object>();
		EntityBeanObject projectBean = new_beanobj != null ? new_beanobj : old_beanobj;

		variables.put("ProjectID", projectBean.get("id"));
		variables.put("Title", projectBean.get("title"));
		// Status is read without a null guard, so the bean must carry a status object with a name.
		variables.put("Status", projectBean.getJSONObject("status").get("name"));
		variables.put("ProjectCode", getStringValue("code", projectBean));
		variables.put("Description", getStringValue("description", projectBean));
		variables.put("Owner", getStringValue("owner", projectBean));
		variables.put("Priority", getStringValue("priority", projectBean));
		variables.put("ProjectType", getStringValue("type", projectBean));
		variables.put("ScheduleStart", getStringValue("scheduled_start_time", projectBean));
		variables.put("ScheduleEnd", getStringValue("scheduled_end_time", projectBean));
		variables.put("ProjectEnd", getStringValue("projected_end_time", projectBean));
		variables.put("ActualStart", getStringValue("actual_start_time", projectBean));
		variables.put("ActualEnd", getStringValue("actual_end_time", projectBean));
		variables.put("EstimatedHours", getStringValue("estimated_hours", projectBean));
		variables.put("ActualHours", getStringValue("actual_hours", projectBean));
		variables.put("EstimatedCost", getStringValue("estimated_cost", projectBean));
		variables.put("ActualCost", getStringValue("actual_cost", projectBean));
		variables.put("CreatedBy", getStringValue("created_by", projectBean));
		variables.put("CreatedTime", getStringValue("created_time", projectBean));
		variables.put("Site", getStringValue("site", projectBean));

		// Link and recent comment both use the project id; a missing recent comment shows as "-".
		variables.put("ProjectLink", getProjectLink(projectBean.getLong("id")));
		String recentComment = CommentUtil.getInstance().getRecentComment("project",
				projectBean.getId());
		variables.put("Comment", recentComment != null ? recentComment : "-");

		Map<String, Field> fields = UDFValueHandler
				.getDynamicFields(EntityFields.getFieldByName(Entity.getByName("project"), "udf_fields"));
		// Custom field values are looked up in the bean's udf_fields by field name but stored
		// under the field's column name.
		fields.forEach((name, field) -> variables.put(field.getColumnName(),
				getStringValue(field.getName(), projectBean.getJSONObject("udf_fields"))));

		boolean initiatedByChange = projectBean.has("initiated_by");
		if (initiatedByChange) {
			JSONObject changeDetails = projectBean.
					getJSONArray("initiated_by").getJSONObject(0).
					getJSONObject("change");
			
			Long changeID  = changeDetails.getLong("id");
			// A failure while reading change status, stage or title is printed and swallowed;
			// entries put before the failure stay in the map.
			try {
				variables.put("AssocChangeID",changeID.toString());
				variables.put("AssocChangeStatus",changeDetails.getJSONObject("status").get("name"));
				variables.put("AssocChangeStage",changeDetails.getJSONObject("stage").get("name"));
				variables.put("AssocChangeTitle",changeDetails.get("title"));
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return variables;
	}

	/**
	 * Builds milestone notification placeholders, loading the parent project through
	 * SDPAPIUtil.invokeGetAPI for its code, title and owner. Any exception inside the try is
	 * printed and the map is returned with whatever was filled so far.
	 */
	public HashMap<String, Object> getMilestoneValuesMapForNotification(EntityBeanObject new_beanobj) {
		HashMap<String, Object> variables = new HashMap<String, Object>();
		// The project id is cast to String before the try, so a non-String id is thrown to the
		// caller instead of being swallowed.
		String projectId = (String) new_beanobj.getJSONObject("project").get("id");

		try {
			String projOwner = "-";
			Long projOwnerId = null;
			EntityBeanObject projectJsonObject = (EntityBeanObject) SDPAPIUtil
					.invokeGetAPI("project", Long.parseLong(projectId), null, null, true, true, false, null).er
					.getData();
			JSONObject projOwnObj = projectJsonObject.optJSONObject("owner");
			if (projOwnObj != null) {
				projOwner = projOwnObj.optString("name");
				projOwnerId = projOwnObj.optLong("id");
			}
			// A null project code becomes an empty string rather than "-".
			variables.put("ProjectCode", !projectJsonObject.isNull("code") ? projectJsonObject.get("code") : "");
			variables.put("ProjectTitle", projectJsonObject.get("title"));
			variables.put("ProjectOwner", projOwner);
			// ProjectOwnerID is stored as a String or null; getUsersForMilestoneNotification reads
			// it back from this map and parses it.
			variables.put("ProjectOwnerID", projOwnerId != null ? String.valueOf(projOwnerId) : null);

			variables.put("MileStoneID", new_beanobj.getId().toString());
			variables.put("ProjectID", projectId);
			variables.put("Title", new_beanobj.get("title"));
			variables.put("Status", new_beanobj.getJSONObject("status").get("name"));
			variables.put("Description", getStringValue("description", new_beanobj));
			variables.put("Owner", getStringValue("owner", new_beanobj));
			variables.put("Priority", getStringValue("priority", new_beanobj));
			variables.put("ScheduleStart", getStringValue("scheduled_start_time", new_beanobj));
			variables.put("ScheduleEnd", getStringValue("scheduled_end_time", new_beanobj));
			variables.put("ProjectEnd", getStringValue("projected_end_time", new_beanobj));
			variables.put("ActualStart", getStringValue("actual_start_time", new_beanobj));
			variables.put("ActualEnd", getStringValue("actual_end_time", new_beanobj));
			variables.put("EstimatedHours", getStringValue("estimated_hours", new_beanobj));
			variables.put("ActualHours", getStringValue("actual_hours", new_beanobj));
			variables.put("CreatedBy", getStringValue("created_by", new_beanobj));
			variables.put("CreatedTime", getStringValue("created_time", new_beanobj));
			variables.put("MileStoneLink",
					getMilestoneLink(Long.parseLong(projectId), new_beanobj.getLong("id")));

			variables.put("ProjectLink", getProjectLink(Long.parseLong(projectId)));
			String recentComment = CommentUtil.getInstance().getRecentComment("milestone",
					new_beanobj.getId());
			variables.put("Comment", recentComment != null ? recentComment : "-");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return variables;
	}

	/**
	 * Renders one bean field for notification text: a missing or null value gives "-", or the
	 * no-site text for site; reference fields give their name, times and udf_date fields their
	 * display_value, and single or multi line custom text is HTML-encoded with line breaks turned
	 * into <br>. Any exception, such as an unexpected value shape, gives "-".
	 */
	public Object getStringValue(String variable, JSONObject new_beanobj) {
		try {
			// JSONObject.NULL.equals is true for both null and NULL, so a missing key and an
			// explicit null both take this branch.
			if (JSONObject.NULL.equals(new_beanobj.opt(variable))) {
				if (variable.equals("site")) {
					return SDPAPIUtil.getI18NString("common.site.nosite");
				}
				return "-";
			}
			if (variable.equals("owner") || variable.equals("type") || variable.equals("priority")
					|| variable.equals("status") || variable.equals("created_by")
					|| variable.equals("site")) {

				return new_beanobj.getJSONObject(variable).get("name");

			} else if (variable.endsWith("_time") || variable.startsWith("udf_date")) {
				return new_beanobj.getJSONObject(variable).get("display_value");
			} else if (variable.startsWith("udf_mline") || variable.startsWith("udf_sline")) {
				String value = new_beanobj.optString(variable);
				value = XSSEncoder.getInstance().encodeHTML(value);
				// Example: "a\r\nb" becomes "a<br>b"; encoding runs first so the inserted tags are
				// not escaped.
				return value.replaceAll("\r\n|\n", "<br>");
			}
			return new_beanobj.get(variable);
		} catch (Exception e) {
			e.printStackTrace();

		}
		return "-";
	}

	/**
	 * Picks recipient ids for one project recipient type: Ownerid gives the new owner,
	 * PreviousOwner the old owner, and AssocChangeOwnerID the owner of the linked change. Any
	 * other type, or a missing person, gives an empty list.
	 */
	public List<Long> getUsersForProjectNotification(EntityBeanObject newBean, EntityBeanObject oldBean,
			String formEmailProperty) {

		List<Long> userList = new ArrayList<Long>();
		EntityBeanObject newBeanOwner = null;
		if (newBean != null) {
			newBeanOwner = newBean.getEntityBeanObject("owner");
		}
		EntityBeanObject oldBeanOwner = null;
		if (oldBean != null) {
			Object oldBeanObject = oldBean.opt("owner");
			// An explicit null owner on the old bean leaves oldBeanOwner null.
			if (oldBeanObject != JSONObject.NULL) {
				oldBeanOwner = (EntityBeanObject) oldBeanObject;
			}
		}

		if (formEmailProperty.equals("Ownerid") && newBeanOwner != null && JSONObject.NULL != newBeanOwner) { // ProjectOwner
			userList.add(newBeanOwner.getId());
		} else if (formEmailProperty.equals("PreviousOwner") && oldBeanOwner != null) {
			userList.add(oldBeanOwner.getId());
		}else if(formEmailProperty.equals("AssocChangeOwnerID")) {
			// The change owner is taken from change.change_owner when the bean has change,
			// otherwise from the first initiated_by entry's change.owner.
			EntityBeanObject currentBean = newBean != null ? newBean : oldBean;
			if(currentBean.has("change")) {
				JSONObject associatedChangeOwner = currentBean.
						getJSONObject("change").
						optJSONObject("change_owner");
				if(associatedChangeOwner != null) {
					userList.add(associatedChangeOwner.getLong("id"));
				}
			}else if(currentBean.has("initiated_by")) {
				JSONObject changeDetails = currentBean.getJSONArray("initiated_by").getJSONObject(0).getJSONObject("change");
				if(changeDetails.optJSONObject("owner")!= null) {
					userList.add(changeDetails.getJSONObject("owner").getLong("id")); //associated change_owner
				}
			}
		}

		return userList;

	}

	/**
	 * Picks milestone recipient ids by type; newBean must not be null. ProjectOwnerID is not read
	 * from the beans but from variableToKeyMap, the map getMilestoneValuesMapForNotification fills
	 * with the owner id as a String.
	 */
	public List<Long> getUsersForMilestoneNotification(EntityBeanObject newBean, EntityBeanObject oldBean,
			String formEmailProperty, HashMap variableToKeyMap) {

		List<Long> userList = new ArrayList<Long>();
		EntityBeanObject newBeanOwner = null;
		if (newBean.opt("owner") != JSONObject.NULL) {
			newBeanOwner = (EntityBeanObject) newBean.opt("owner");
		}
		EntityBeanObject oldBeanOwner = null;
		if ((oldBean != null) && (oldBean.opt("owner") != JSONObject.NULL)) {
			oldBeanOwner = (EntityBeanObject) oldBean.opt("owner");
		}

		if (formEmailProperty.equals("Ownerid") && newBeanOwner != null && JSONObject.NULL != newBeanOwner) { // milestone owner
			userList.add(newBeanOwner.getId());
		} else if (formEmailProperty.equals("PreviousOwner") && oldBeanOwner != null && JSONObject.NULL != oldBeanOwner) { // previous milestone owner
			userList.add(oldBeanOwner.getId());
		} else if (formEmailProperty.equals("ProjectOwnerID")) {
			String ownerId = (String) variableToKeyMap.get("ProjectOwnerID"); // ProjectOwnerID
			if (ownerId != null) {
				// A null id is skipped; a non-numeric one makes parseLong throw.
				userList.add(Long.parseLong(ownerId));
			}
		}

		return userList;

	}

	/**
	 * Queues members sub requests for a new project: the requesting user, active, with their
	 * default project role, and the requested owner when the owner differs and no template is
	 * given.
	 */
	public void addProjectMember(APIRequest apiRequest) throws Exception {

		Long userId = apiRequest.userId;
		JSONObject addMemObj = new JSONObject();
		JSONObject temp = new JSONObject();
		temp.put("id", userId);
		JSONObject temp1 = new JSONObject();
		temp1.put("id", HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId));
		addMemObj.put("user", temp);
		addMemObj.put("role", temp1);
		addMemObj.put("is_active", true);

		addSubRequest(apiRequest, "project_member", "members", addMemObj);
		
		EntityBeanObject inputJson = apiRequest.inputData.getCurrentBeanObject();
		JSONObject ownerJSON = inputJson.optJSONObject("owner");
		// optLong gives 0 when the owner object has no id, so ownerId is null only when there is
		// no owner object.
		Long ownerId = ownerJSON!=null ? ownerJSON.optLong("id") : null;
				
		// If project is being created from template, then members should be only the team from template
		// else add the owner as a project member
		if((!inputJson.isUserGivenField("template") || (inputJson.optJSONObject("template") == JSONObject.NULL)) 
				&& ownerId != null && !ownerId.equals(apiRequest.userId)) { 
			JSONObject addOwnerObj = new JSONObject().put("user", new JSONObject().put("id", ownerId));
			addSubRequest(apiRequest, "project_member", "members", addOwnerObj);
		}
	}

	/**
	 * Add default project settings to project.
	 * 
	 * If this is from import, apply default project settings
	 * If normal creation, set default settings from global settings
	 * 
	 * In all cases, sub request is added with the settings for consistency
	 * 
	 * @param apiRequest APIRequest
	 * @throws Exception
	 */
	public void addProjectSettings(APIRequest apiRequest) throws Exception {

		JSONObject projectSettings = new JSONObject();
		JSONObject settings = ProjectSettingsUtil.getGlobalSettings();
		
		// Import, or a desk without global settings, uses the default project settings. Normal
		// creation uses the global settings with ID removed, so that row's key is not carried
		// into the project's settings.
		if(apiRequest.requestPolicy.isImport == true || settings == null) {
			// This is import, or no global settings. Use default project settings to add new records
			settings = ProjectSettingsUtil.getDefaultProjectSettings();
		}else {
			// This is normal addition. Use global settings to add new records
			settings.remove("ID");
		}
		
		// The settings object is wrapped under a settings key, and the wrapper becomes the
		// project_settings sub request on the project's settings field.
		projectSettings.put("settings", settings);

		addSubRequest(apiRequest, "project_settings", "settings", projectSettings);
	}

	/**
	 * Maps an API operation name and entity to a history key. Names containing add, edit or delete
	 * become ADD, UPDATE or DELETE, tested in that order, and project_member is written
	 * projectMember: add with project gives ADD_project, edit with project_member gives
	 * UPDATE_projectMember. An assign on a milestone returns early as UPDATE_ plus assign, pickup
	 * or unassign joined to the entity name with no separator, e.g. UPDATE_pickupmilestone.
	 */
	public String transformOperationNameForHistory(String operation, String entityName) {

		if (operation.contains("add")) {
			operation = "ADD";
		} else if (operation.contains("edit")) {
			operation = "UPDATE";
		} else if (operation.contains("delete")) {
			operation = "DELETE";
		}else if(operation.contains("assign")) {
			if(entityName.equals("milestone")) {
				JSONObject owner = APIContext.getAPIRequest().inputData.getCurrentBeanObject().optJSONObject("owner");
				// unassign applies when the input has no owner, pickup when the owner is the
				// logged-in user, and assign otherwise.
				operation = "unassign";
				if(owner!=null) {
					operation=(APIContext.getLoggedInUserId()).equals(owner.getLong("id")) ? "pickup" : "assign";
				}
				return "UPDATE_"+operation+entityName;
				
			}
		}

		if ("project_member".equals(entityName)) {
			entityName = "projectMember";
		}

		// Operations matching none of the words, or assign on another entity, keep their name,
		// e.g. assign with task gives assign_task.
		return operation + "_" + entityName;
	}

	/**
	 * Returns the owner id stored for the project, or null for a null id or an empty owner value.
	 */
	public Long getProjectOwner(Long projectid) throws Exception
	{
		if(projectid == null) {
			return null;
		}
		Object owner = SDPAPIUtil.getFieldValueFromDB("project",projectid,"owner");
		return owner!=null ? (Long)owner : null;
	}

	/**
	 * Builds the criteria that limit allowed values of a referring field. Owner fields list active
	 * users, limited to project members holding the view permission for the project or milestone,
	 * or to possible owners of a new project. Status, department and tags have their own rules. In
	 * the list_view_filter context, created_by and owner are further limited by what the requester
	 * may view.
	 */
	public Criteria getCriteriaForAllowedValues(Criteria cri, Long referringEntityId, Field referringField,
			Object refEntData, APIRequest apiRequest) throws Exception {
		if (referringField.getName().contains("owner")) {
			String referringEntityName = referringField.getEntity().getName();
			// For owner fields the incoming cri is replaced, not extended; the new criteria starts
			// from PortalUsers.STATUS with ACTIVE.
			cri = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
			if (refEntData != null) {
				// A given id takes precedence over a given name when narrowing to one user.
				if (((EntityBeanObject) refEntData).has("id")) {
					cri = cri.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"),
							((JSONObject) refEntData).getLong("id"), 0));
				} else if (((EntityBeanObject) refEntData).has("name")) {
					cri = cri.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"),
							((JSONObject) refEntData).getString("name"), 0));
				}
			}

			// A project without an id has no members yet, so its owner choices come from
			// getCriteriaForProjectOwner.
			if (referringEntityName.equals("project") && referringEntityId == null) {
				cri = getCriteriaForProjectOwner(cri, apiRequest);
			} else {
				Long projectId = null;
				String permission = null;
				NavigationInfo nv = apiRequest.navigationInfo;
				String originalEntityName = apiRequest.entity.getName();

				// For a milestone reached through the user entity the project id is on the
				// grandparent navigation; for a direct milestone it is the navigation's parent id.
				if (referringEntityName.equals("milestone") && originalEntityName.equals("user")) {
					projectId = nv.getGrandParentInfo().getParentId();
					permission = "ViewMileStone";
				} else if (referringEntityName.equals("project")) {
					projectId = referringEntityId;
					permission = "ViewProject";

				} else if (referringEntityName.equals("milestone")) {
					projectId = nv.getParentId();
					permission = "ViewMileStone";
				}
				// Subquery of active member user ids of the project, limited either to the
				// requester or to members whose project role maps to the needed permission;
				// SDUser.USERID is then tested against it.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
				selectQuery.addSelectColumn(new Column("ProjectMembers", "USERID"));
				selectQuery.addJoin(new Join("Proj_RoleTOPermission", "ProjectMembers", new String[] { "ROLEID" },
						new String[] { "PROJECTROLEID" }, 2));

				Criteria criteria = new Criteria(new Column("ProjectMembers", "PROJECTID"), projectId,
						0);
				criteria = criteria
						.and(new Criteria(new Column("ProjectMembers", "ISACTIVE"), true, 0));

				if (ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAssociatedMilestones", projectId, null, null)) { // check if the logged in user is allowed to view only his milestones or all milestones based on his role in the project
					criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0));
				} else {
					selectQuery.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] { "PERMISSIONID" },
							new String[] { "PERMISSIONID" }, 1));

					criteria = criteria.and(new Criteria(new Column("ProjectPermission", "PERMISSIONNAME"), permission, 0));					
				}
				selectQuery.setCriteria(criteria);

				DerivedColumn dc1 = new DerivedColumn("USERID", selectQuery);
				cri = cri.and(new Criteria(Column.getColumn("SDUser", "USERID"), dc1, 8));
			}
		} else if (referringField.getName().equals("status")) {
			EntityBeanObject inputJSON = apiRequest.inputData.getCurrentBeanObject();
			
			// Use the parent request's input for sub requests
			if (apiRequest.isSubRequest()) {
				// Sub requests take the template flag from the parent request's input.
				inputJSON = ((APIRequest.SubApiRequest)apiRequest).getParentRequest().inputData.getCurrentBeanObject();
			}

			if (inputJSON != null && inputJSON.isUserGivenField("template")) {
				// With a template, the allowed status is tied to the first status in the reference
				// data.
				if (refEntData instanceof JSONArray) {
					EntityBeanObject entityBeanObject = (EntityBeanObject) ((JSONArray) refEntData).getJSONObject(0);
					return new Criteria(Column.getColumn("ProjectStatus", "STATUSID"), entityBeanObject.getId(),
							0);
				}
			}
		} else if (referringField.getName().equals("department")) {
			// Without reference data, department yields no criteria at all.
			if (refEntData == null) {
				return null;
			}
			Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false,
					0);
			if (((EntityBeanObject) refEntData).has("id")) {
				departmentCriteria = departmentCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),
						((JSONObject) refEntData).getLong("id"), 0));
			} else if (((EntityBeanObject) refEntData).has("name")) {
				departmentCriteria = departmentCriteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"),
						((JSONObject) refEntData).getString("name"), 0));
			}
			return departmentCriteria;
		} else if ("tags".equals(referringField.getName())) {
			return ProjectUtil.getInstance().getCriteriaForTags(cri, "project", referringEntityId, apiRequest);
		}
		// Fields that did not return early reach this step, including owner after the block above.
		if("list_view_filter".equals(apiRequest.inputData.getContextParam())) {
			boolean canViewAllProjects = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewAllProjects", null, null, null);
			Criteria loggedInUserCrit = new Criteria(Column.getColumn("SDUser", "USERID"), apiRequest.userId, 0);			
			if("created_by".equals(referringField.getName())) {
				Criteria defaultAddProjCrit = null;
				SelectQuery viewProjCreatedBy = new SelectQueryImpl(Table.getTable("ProjectDetails"));
				viewProjCreatedBy.addSelectColumn(Column.getColumn("ProjectDetails", "CREATEDBY"));
				
				// With ViewAllProjects, created_by choices are project creators under the helpdesk
				// criteria plus users whose default project role grants AddProject; otherwise only
				// creators of projects where the requester is a member with a ViewProject role.
				if(canViewAllProjects) {
					SelectQuery defaultAddProjQuery = new SelectQueryImpl(Table.getTable("SDUserProjectRoles")); // Query to get users with default add project role
					defaultAddProjQuery.addSelectColumn(Column.getColumn("SDUserProjectRoles", "USERID"));
					defaultAddProjQuery.setCriteria(new Criteria(Column.getColumn("SDUserProjectRoles", "PROJECTROLEID"), 
							PermissionUtil.getInstance().getRolesWithPermission("AddProject").toArray(), 8));
					
					defaultAddProjCrit = new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", defaultAddProjQuery), 8);
					
				}else {
					ArrayList viewProjRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
					viewProjCreatedBy.addJoin(new Join("ProjectDetails", "ProjectMembers", new String[]  {"PROJECTID"}, new String[] { "PROJECTID" }, 1));
					viewProjCreatedBy.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"), 
						apiRequest.userId, 0)
						.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"),
						viewProjRoles.toArray(), 8)));
				}
				MDHSettings.getInstance().updateHelpdeskCriteria(viewProjCreatedBy);
				
				// The trailing or keeps the requester among the choices.
				cri = SDPAPIUtil.mergeCriteria(cri, SDPAPIUtil.mergeCriteria(defaultAddProjCrit, 
						new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("CREATEDBY", viewProjCreatedBy), 8), false)
						.or(loggedInUserCrit));
			}else if("owner".equals(referringField.getName())) {
				ArrayList viewProjRoles = PermissionUtil.getInstance().getRolesWithPermission("ViewProject");
				
				SelectQuery projOwnerQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
				projOwnerQuery.addSelectColumn(Column.getColumn("ProjectMembers","USERID"));
				projOwnerQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), 
						viewProjRoles.toArray(), 8));
				
				// With ViewAllProjects, owner choices are users holding a ViewProject role in any
				// project; otherwise only such users in projects where the requester holds one.
				// The requester is added in both cases.
				if(canViewAllProjects) {					
					cri = SDPAPIUtil.mergeCriteria(cri, new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", projOwnerQuery), 8), false)
							.or(loggedInUserCrit);
				}else {
					SelectQuery viewProjQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
					viewProjQuery.addSelectColumn(Column.getColumn("ProjectMembers","PROJECTID"));					
					viewProjQuery.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "USERID"), apiRequest.userId, 0)
							.and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTROLEID"), viewProjRoles.toArray(), 8)));
					
					projOwnerQuery.setCriteria(projOwnerQuery.getCriteria().and(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), 
							new DerivedColumn("PROJECTID",viewProjQuery), 8)));
					cri = new Criteria(Column.getColumn("SDUser", "USERID"), new DerivedColumn("USERID", projOwnerQuery), 8)
							.or(loggedInUserCrit);
				}				
			}
		}
		return cri;
	}

	/**
	 * Checks whether the logged-in user is an active member of the project whose id is the current
	 * request's entityId; any failure gives false.
	 */
	public boolean isActiveMemberInProject() {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			selectQuery.addSelectColumn(Column.getColumn("ProjectMembers", "MEMBERID"));
			Criteria ct = new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), APIContext.getAPIRequest().entityId, 0);
			ct = ct.and(new Criteria(Column.getColumn("ProjectMembers", "ISACTIVE"), true, 0));
			ct = ct.and(new Criteria(Column.getColumn("ProjectMembers", "USERID"), APIContext.getLoggedInUserId(), 0));
			selectQuery.setCriteria(ct);
			DataObject dob = DataAccessUtil.getInstance().get(selectQuery);
			return dob.containsTable("ProjectMembers");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Builds the project view link from the base server URL, tagged with the current helpdesk as
	 * PORTALID; returns null if building it throws.
	 */
	public String getProjectLink(Long projectID){
		try{
			final String url = CommonUtil.getInstance().getBaseServerURL();
			return url + "" + "/ProjectAction.do?submitaction=ViewProject&projectid="+projectID+"&PORTALID="+MDHThreadLocal.getHelpdesk();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same pattern as getProjectLink for a milestone view page, carrying both the project and
	 * milestone ids.
	 */
	public String getMilestoneLink(Long projectID, Long milestoneID){
		try{
			final String url = CommonUtil.getInstance().getBaseServerURL();
			return url + "" + "/MileStoneAction.do?projectid="+projectID+"&submitaction=ViewMileStone&milestoneid="+milestoneID+"&PORTALID="+MDHThreadLocal.getHelpdesk();
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Collects ids from entityIDMap into history columns: project and milestone as PROJECTID and
	 * MILESTONEID, any key ending in task as TASKID. The child entity's own entry is skipped
	 * unless the operation is an update. Example: ADD_task with {project:5, task:9} gives
	 * {PROJECTID:5}; UPDATE_task also adds TASKID:9.
	 */
	public JSONObject fillHistoryMappingIds(String operation, String childEntityName, Map<String, Long> entityIDMap) {

		JSONObject additionalInfo = new JSONObject();

		for (Map.Entry<String, Long> entry : entityIDMap.entrySet()) {
			String key = entry.getKey();

			// The child entity's own id is kept only for updates.
			if (!operation.contains("UPDATE") && key.equals(childEntityName)) {
				continue;
			}

			if (key.equals("project") || key.equals("milestone")) {
				additionalInfo.put(key.toUpperCase() + "ID", entry.getValue());
			}

			if (key.endsWith("task")) {
				additionalInfo.put("TASKID", entry.getValue());
			}
		}
		// During top-to-bottom propagation, every entry except a project update is linked to the
		// parent history id kept on the outermost request.
		if (AutoCalculationUtil.isTopBottomPropagation() && !operation.equals("UPDATE_project")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// Sub requests read the transient from their parent request, where it is stored.
			apiRequest = apiRequest.isSubRequest() ? ((APIRequest.SubApiRequest) apiRequest).getParentRequest() : apiRequest;
			additionalInfo.put("PARENTID", (Long) apiRequest.getTransientValue("parentHistoryId"));
		}
		return additionalInfo;
	}
	
	/**
	 * Checks view permission for a project or milestone; any other entity, or a milestone without
	 * navigation, gives false. For milestones the project id comes from navigation, and
	 * allowed_values calls also require add or edit project task permission, chosen by the current
	 * request's operation.
	 */
	public boolean isPermittedToView(Long entityId, String entityName, Long owner, NavigationInfo navInfo, String convenienceOperationName) throws Exception {

		Boolean permissionCheck = false;

		if (entityName.equals("project")) {
			permissionCheck = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewProject", entityId, null, null);
		} else if (entityName.equals("milestone") && navInfo != null) {
			Long parentId;
			// An exact allowed_values call walks the current request's navigation: the grandparent
			// id, or one level higher when the grandparent is itself a milestone.
			if ("allowed_values".equals(convenienceOperationName)) {
				NavigationInfo grandParentInfo = APIContext.getAPIRequest().navigationInfo.getGrandParentInfo();
				parentId = grandParentInfo.getParentId();
				if(("milestone").equals(grandParentInfo.
								getParentEntity().getName())) {
					parentId = grandParentInfo.getGrandParentInfo().getParentId();
				}
			} else {
				parentId = navInfo.getParentId();
			}
			permissionCheck = ProjectPermissionUtil.getInstance().isUserPermittedTo("ViewMileStone", parentId, owner,
					null);
			if (convenienceOperationName != null
					&& convenienceOperationName.contains("allowed_values")) {
				if (APIContext.getAPIRequest().operation.equals(EntityOperation.ADD)) {
					permissionCheck = permissionCheck && ProjectPermissionUtil.getInstance()
							.isUserPermittedTo("AddProjectTask", parentId, owner, null);
				} else {
					permissionCheck = permissionCheck && ProjectPermissionUtil.getInstance()
							.isUserPermittedTo("EditProjectTask", parentId, owner, null);
				}
			}
		}
		return permissionCheck;
	}

	/**
	 * Returns ids of changes linked to the project with the given INITIATED_BY value. For project,
	 * the criteria also compares ChangeDetails.WFSTATUSID with the Completed and Canceled statuses
	 * of the Close stage.
	 */
	public ArrayList<Long> getParentChildChanges(Long projectId, String initiated_by) throws Exception {
		
		ArrayList<Long> parentOrChildList = new ArrayList<Long>() ;
		
		SelectQueryImpl assocQuery = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
		assocQuery.addJoin(new Join("ChangeToProjects", "ChangeDetails", new String[] {"CHANGEID"}, new String [] {"CHANGEID"}, 1));
		assocQuery.addSelectColumn(Column.getColumn("ChangeToProjects", "*"));
		
		Criteria criteria = new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectId, 0) ;
		criteria = criteria.and(new Criteria(Column.getColumn("ChangeToProjects", "INITIATED_BY"), initiated_by, 0));

		if("project".equals(initiated_by)) {
			ArrayList<String> status = new ArrayList();
			status.add("Completed");
			status.add("Canceled");

			SelectQuery statusQuery = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
			statusQuery.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"));
			statusQuery.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", 
					new String[] { "WFSTAGEID" }, new String[] { "WFSTAGEID" }, 1));
			statusQuery.setCriteria(new Criteria(Column.getColumn("Change_StageDefinition", "NAME"), "Close",
					0));

			statusQuery.setCriteria(statusQuery.getCriteria().and(new Criteria(
					Column.getColumn("Change_StatusDefinition", "STATUSNAME"), status.toArray(), 8)));
			criteria = criteria.and(new Criteria(Column.getColumn("ChangeDetails", "WFSTATUSID"),
					new DerivedColumn("WFSTATUSID", statusQuery), 9));
		}
		
		assocQuery.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(assocQuery);
		// Every matching row adds its change id to the list.
		if(dob.containsTable("ChangeToProjects")) {
			Iterator iter = dob.getRows("ChangeToProjects");
			while(iter.hasNext()) {
				Row row = (Row) iter.next();
				Long changeID = (Long) row.get("CHANGEID");
				if("project".equals((String)row.get("INITIATED_BY"))) {
					parentOrChildList.add(changeID);
				}else {
					parentOrChildList.add(changeID);					
				}
			}
		}
		return parentOrChildList;
	}
	
	/**
	 * Reads one change and returns it as {change:{...}} with id, title, and status, stage,
	 * priority and owner names resolved for display. An unknown id gives {change:{}}.
	 */
	public JSONObject getTrimmedChangeDetails(Long changeid) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(new Table("ChangeDetails"));
		sql.addJoin(new Join("ChangeDetails", "StageDefinition", new String[] {"STAGEID"}, new String[] {"STAGEID"}, 1));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TITLE"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "STAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "PRIORITYID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "TECHNICIANID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails","CHANGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTAGEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "WFSTATUSID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGETYPEID"));
		sql.addSelectColumn(Column.getColumn("ChangeDetails", "SCHEDULEDENDTIME"));
		sql.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), changeid, 0));

		DataObject dob = DataAccessUtil.getInstance().get(sql);
		JSONObject change = new JSONObject();
		JSONObject changeDetails = new JSONObject();
		if (dob.containsTable("ChangeDetails")) {
			Row row = dob.getRow("ChangeDetails");
			Long stageID = (Long)row.get("WFSTAGEID");
			String stageName = ChangeAdminUtil.getInstance().getStageDisplayName(stageID);
			Long statusID = (Long)row.get("WFSTATUSID");
			String statusName = ChangeAdminUtil.getInstance().getStatusDisplayName((Long) row.get("WFSTATUSID"), true);
			Long priorityID = (Long) row.get("PRIORITYID");
			String priorityName = CommonUtil.getInstance().getDispPriorityName(priorityID);
			Long ownerID = (Long)row.get("TECHNICIANID");
			String ownerName = SDUtil.getTechName(ownerID, null);
			Long scheduledEndTime = (Long)row.get("SCHEDULEDENDTIME");
			// The scheduled end is formatted for the current user.
			String displayTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(),scheduledEndTime,null);
			changeDetails.put("status", new JSONObject().put("id", statusID).put("name", statusName));
			changeDetails.put("stage", new JSONObject().put("id", stageID).put("name", stageName));
			// JSONObject.put with null removes the key, so priority is absent when its name is
			// "-", scheduledEnd when there is no display time, and owner when there is no name.
			changeDetails.put("priority", !priorityName.equals("-") ? new JSONObject().put("id", priorityID).put("name", priorityName) : null);
			changeDetails.put("scheduledEnd",  displayTime != null ? new JSONObject().put("display_value", displayTime).put("value",scheduledEndTime)  : null);
			changeDetails.put("owner", ownerName != null ? new JSONObject().put("id", ownerID).put("name", ownerName) : null );
			changeDetails.put("title", row.get("TITLE").toString());
			changeDetails.put("id",changeid);
		}
		change.put("change", changeDetails);
		return change;
	}

	/**
	 * Reacts to a project status change: leaving Closed clears actual_end_time when the
	 * clear-on-reopen setting is on, and entering Closed runs validateClosureRules. Nothing
	 * happens when status is not in diff or moves between two other statuses.
	 */
	public void handleClose(APIRequest apiRequest, Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception{

		// Any pre-close stuff (not limited for restricting close)
		
		Long projectId = ProjectSettingsUtil.getProjectIdForSettings(apiRequest);

		FieldDiff statusFieldDiff = diff.get("status");

		if (statusFieldDiff != null) { // Event occurred only on status modification
			
			Long closeStatusID = ProjectConfigUtil.getInstance().getProjectStatusID("Closed");

			// Old and new values are compared as Long ids with the id of the Closed status.
			if (closeStatusID.equals((Long) statusFieldDiff.getOldValue())
					&& !closeStatusID.equals((Long) statusFieldDiff.getNewValue())) {
				if (ProjectSettingsUtil.isProjectSettingOn(projectId,
						ProjectSettingOptions.CLEAR_ACTUAL_TIME_COST_ON_REOPEN)) {
					List<Field> fieldsToClear = new ArrayList<Field>(
							Arrays.asList(Entity.getByName("project").getFieldByName("actual_end_time")));
					// Only actual_end_time is cleared on reopen.
					AutoCalculationUtil.clearFields(apiRequest, fieldsToClear.toArray(new Field[fieldsToClear.size()]));
				}
			} else if (!closeStatusID.equals((Long) statusFieldDiff.getOldValue())
					&& closeStatusID.equals((Long) statusFieldDiff.getNewValue())) {
				validateClosureRules(apiRequest, projectId, currentBean);
			}
		}
	}
	
	/**
	 * Adds an ascending sort on the entity's identifier column unless the query already sorts on
	 * it, so rows tied on the requested sort come back in a fixed order.
	 */
	public void addSecondLevelSort(Entity entity, SelectQuery query) {

		Field idField = entity.getIdentifierField();
		List<SortColumn> sortColumns = query.getSortColumns();
		boolean hasIdSortColumn = false;
		for (SortColumn sortColumn : sortColumns) {
			if (sortColumn.getTableAlias().equals(idField.getTableName())
					&& sortColumn.getColumnName().equals(idField.getColumnName())) {
				hasIdSortColumn = true;
			}
		}
		if (!hasIdSortColumn) {
			query.addSortColumn(
					new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
		}
	}
	
	/**
	 * Counts tasks owned by userId that are linked to milestoneId; returns -1 when the query
	 * throws.
	 */
	public int getCountOfAssignedTasks(Long milestoneId, Long userId) {
	    	
	    	 try {
	    		     SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
	               query.addSelectColumn(new Column("TaskDetails","TASKID"));
	               query.addJoin(new Join("TaskDetails","TaskToProjects",new String[]{"TASKID"},new String[]{"TASKID"},1));
	               Criteria crit = new Criteria(Column.getColumn("TaskDetails","OWNERID"),userId,0);
	               crit = crit.and(new Criteria(Column.getColumn("TaskToProjects","MILESTONEID"),milestoneId,0));
	               query.setCriteria(crit);
	               DataObject dataObject = DataAccessUtil.getInstance().get(query);
	               return dataObject.size("TaskDetails");	       
	     } catch (Exception e) {
	           e.printStackTrace();
	     }
		 return -1;	    	
	}
	
	/**
	 * True only when deleted goes from false to true; when currentBean's deleted is null the old
	 * value is reused, which gives false.
	 */
	public Boolean isEntityMadeInactive(EntityBeanObject oldBean, EntityBeanObject currentBean) {
		
		Boolean oldDeletedStatus = oldBean.getBoolean("deleted");
		Boolean currentDeletedStatus = currentBean.get("deleted") != null 
				? currentBean.getBoolean("deleted") : oldDeletedStatus;
		return !oldDeletedStatus && currentDeletedStatus;
	}

	/**
	 * Applies the close-time rules for a project: auto-closing children when enabled, warning when
	 * task closure fails, then either propagating actual time and cost from children or stamping
	 * actual_end_time with the end of today.
	 */
	private void validateClosureRules(APIRequest apiRequest,Long projectId,EntityBeanObject currentBean) throws Exception {

		// Rules to be validated before entity is closed

		// Auto close the children when the setting is enabled
		if (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.CHILDREN_AUTO_CLOSE)) {
			JSONObject isAutoCloseObject = AutoCalculationUtil.autoCloseChildren(projectId,apiRequest.entity,projectId);
			if (!isAutoCloseObject.optBoolean("isSuccess")) {
				// The warning is added only when task closing failed; every failure is logged at
				// INFO.
				if (!isAutoCloseObject.isNull("isTaskCloseFailed") && (isAutoCloseObject.optBoolean("isTaskCloseFailed"))) {
					TaskUtil.getInstance().addWarningMessage(SDPAPIUtil.getI18NString("projects.settings.taskclosure"),
							APICodes.CodeEnum.EMPTY_MANDATORY_FIELDS_TASKS_AUTO_CLOSE_RESTRICTION.getCode(), null, null);
				}
				LOGGER.log(Level.INFO, "Some of the child entities cannot be closed while closing the parent");
			}
		}
		
		if (ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)
				|| ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_COST_BOTTOM_UP)) {
			AutoCalculationUtil.propagateActualTimeAndCost(apiRequest, apiRequest.entity, apiRequest.entityId, projectId);

		} else if (!ProjectSettingsUtil.isProjectSettingOn(projectId, ProjectSettingOptions.ACTUAL_TIME_BOTTOM_UP)) {
			JSONObject actualEnd = new JSONObject().put("value", CommonUtil.getInstance().getEndOfCurrentDay());
			currentBean.put("actual_end_time", actualEnd);
		}
	}
	
	/**
	 * Decides whether userID may see content in the given parent context, dispatching on the
	 * parent entity; tasks dispatch again on grandParentEntityName. Any other parent gives false.
	 */
	public boolean validateProfilePicURLForMentions(String parentEntityName, Long userID, Long milestoneID,Long projectID,Long taskID,String grandParentEntityName)throws Exception{

		boolean isValid = false;
		if(parentEntityName.equals("project")){
			isValid = validateProfilePicURLForProjMentions(userID,projectID);
		}else if(parentEntityName.equals("milestone")){
			isValid = validateProfilePicURLForMilestoneMentions(userID,milestoneID, projectID);
		}else if(parentEntityName.contains("task")){
			if(grandParentEntityName.equals("project")){
				isValid = TaskUtil.getInstance().validateProfilePicURLForProjectTaskMentions(userID,projectID,taskID);
			}else if(grandParentEntityName.equals("milestone")){
				isValid = TaskUtil.getInstance().validateProfilePicURLForMilestoneTaskMentions(userID,milestoneID,projectID,taskID);
			}else{
				isValid = TaskUtil.getInstance().validateProfilePicURLForTaskMentions(userID,grandParentEntityName,taskID);
			}
		}
		return isValid;
	}

	/**
	 * True when userID is an active user who is either granted ViewAllProjects through their
	 * default project role or a member of the project whose project role grants ViewProject. Each
	 * condition is its own query and the two are joined by a union; any exception counts as false.
	 */
	public boolean validateProfilePicURLForProjMentions(Long userID, Long projectId) {

		boolean isValid = false;
		try{

			SelectQuery sql1 = getUsersBaseQueryForProjectMentions();
			sql1.addJoin(new Join("AaaUser", "ProjectMembers", new String[] { "USER_ID" }, new String[] { "USERID" }, 1)); //no I18N
			sql1.addJoin(new Join("AaaUser", "SDUserProjectRoles", new String[] { "USER_ID" }, new String[] { "USERID" }, 1)); //no I18N
			sql1.addJoin(new Join("SDUserProjectRoles", "Proj_RoleTOPermission", new String[] { "PROJECTROLEID" }, new String[] { "ROLEID" }, 1)); //no I18N
			sql1.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] { "PERMISSIONID" }, new String[] { "PERMISSIONID" }, 1)); //no I18N
			sql1.setDistinct(true);
			sql1.addSelectColumn(Column.getColumn("AaaUser", "USER_ID")); //no I18N
			sql1.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME")); //no I18N
			
			SelectQuery subsql = new SelectQueryImpl(Table.getTable("ProjectMembers"));
			subsql.addSelectColumn(Column.getColumn("ProjectMembers", "USERID")); //no I18N
			subsql.setCriteria(new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, 0)); //no I18N

			DerivedColumn dercol = new DerivedColumn("USERID", subsql); //no I18N
			Criteria crit1 = sql1.getCriteria().and(new Criteria(Column.getColumn("ProjectPermission","PERMISSIONNAME"), "ViewAllProjects",0)); //no I18N
			// Beyond the permission, the first query compares the user id with the project member
			// id subquery and with userID.
			Criteria crit2 = new Criteria(Column.getColumn("AaaUser", "USER_ID"), dercol, 9); //no I18N
			crit2 = crit2.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0)); //no I18N

			sql1.setCriteria(crit1.and(crit2));
			MDHSettings.getInstance().updateHelpdeskCriteria(sql1);
			
			SelectQuery sql2 = getUsersBaseQueryForProjectMentions();
			sql2.addJoin(new Join("AaaUser", "SDUserProjectRoles", new String[] { "USER_ID" }, new String[] { "USERID" }, 1)); //no I18N
			sql2.addJoin(new Join("AaaUser", "ProjectMembers", new String[] { "USER_ID" }, new String[] { "USERID" }, 1)); //no I18N
			sql2.addJoin(new Join("ProjectMembers", "Proj_RoleTOPermission", new String[] { "PROJECTROLEID" }, new String[] { "ROLEID" }, 1)); //no I18N
			sql2.addJoin(new Join("Proj_RoleTOPermission", "ProjectPermission", new String[] { "PERMISSIONID" }, new String[] { "PERMISSIONID" }, 1)); //no I18N
			Criteria crit = sql2.getCriteria().and(new Criteria(Column.getColumn("ProjectPermission","PERMISSIONNAME"), "ViewProject",0).and(new Criteria(Column.getColumn("ProjectMembers","PROJECTID"), projectId,0))); //no I18N
			crit = crit.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userID, 0)); //no I18N
			sql2.setCriteria(crit);
			sql2.addSelectColumn(Column.getColumn("AaaUser", "USER_ID")); //no I18N
			sql2.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME")); //no I18N
			MDHSettings.getInstance().updateHelpdeskCriteria(sql2);

			// Only whether a row exists matters; the transformer answers from the first row.
			UnionQueryImpl usql = new UnionQueryImpl(sql1, sql2, false);
			usql.setRange(new Range(1, -1));
			usql.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true)); //no I18N

			isValid = (Boolean) SDQueryExecutor.execQuery(usql, new SDQueryExecutor.SDDataSetTransformer() {
				@Override
				public Object transform(DataSet users) throws java.sql.SQLException {
					if(users.next()){
						return true;
					}
					return false;
				}
			});
		}catch(Exception ex){
			isValid = false;
		}
		return isValid;
	}
	
	/**
	 * Base query for users joined to SDUser with status ACTIVE; outside org admin operations the
	 * helpdesk user criteria for SDUser is added.
	 */
	private SelectQuery getUsersBaseQueryForProjectMentions()throws Exception{
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID" }, new String[] { "USERID" }, 2));
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0); //no I18N
		if(!MDHThreadLocal.isOrgAdminOperationEnabled()){
			criteria = criteria.and(MDHSettings.getInstance().getUserCriteria("SDUser"));
		}
		sq.setCriteria(criteria);
		return sq;
	}

	/**
	 * A user passes if they can view the project; failing that, owning the milestone is enough.
	 */
	public boolean validateProfilePicURLForMilestoneMentions(Long userID, Long milestoneID, Long projectID) throws Exception{

		boolean isValid = validateProfilePicURLForProjMentions(userID,projectID);
		if(!isValid){ //if user doesnt have project view permission, check if user is milestone owner.
			isValid = checkIfMilestoneOwner(userID,milestoneID);
		}
		return isValid;
	}

	/**
	 * True when a MileStoneDetails row matches both the milestone id and the owner.
	 */
	private boolean checkIfMilestoneOwner(Long userID, Long milestoneID)throws Exception {

			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MileStoneDetails"));
			sql.addSelectColumn(Column.getColumn("MileStoneDetails", "MILESTONEID"));
			Criteria crit = new Criteria(Column.getColumn("MileStoneDetails","MILESTONEID"),milestoneID,0);
			crit = crit.and(new Criteria(Column.getColumn("MileStoneDetails","OWNERID"),userID,0));
			sql.setCriteria(crit);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			if(dob.isEmpty()){
				return false;
			}
			return true;
	}
	
	/**
	 * Builds the timesheet of a project or milestone: one entry per user from WorklogUtil's
	 * summary query, with time spent, profile picture, image token and, when allowed, costs.
	 * Sorting by members (first name) or timespent is optional, and the query range is set to
	 * Range(1, 200).
	 */
	public EntityOrRelationshipResponse getProjectTimesheet(APIRequest apiRequest) throws Exception {
		SelectQuery sq = WorklogUtil.getInstance().getSelectQueryForSummary(apiRequest.entity.getName(), apiRequest.entityId);

		final JSONObject listinfo = apiRequest.inputData.getListInfoJSON();
		if (listinfo != null && listinfo.has("sort_field") && listinfo.has("sort_order")) {
			// Any sort_order other than asc sorts descending; other sort fields are ignored.
			boolean sortorder = listinfo.getString("sort_order").equals("asc") ? true : false;
			if (listinfo.getString("sort_field").equals("members")) {
				sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), sortorder));
			} else if (listinfo.getString("sort_field").equals("timespent")) {
				sq.addSortColumn(new SortColumn(Column.getColumn("ChargesTable", "TIMESPENT").summation(), sortorder));
			}
		}
		sq.setRange(new Range(1, 200));
		List<Object[]> resultObj = DButilities.getInstance().executeAndGetValueFromDB(sq, false);

		// Milestones use their parent project id, since members and picture URLs are per project.
		Long projectId = "milestone".equals(apiRequest.entity.getName()) ? apiRequest.navigationInfo.getParentId() : apiRequest.entityId;
		
		JSONArray worklogs = new JSONArray();

		Boolean isAllowedToViewCostPerHour = CommonUtil.getInstance().isAllowedToViewCostPerHour();
		// Project members are loaded once and matched per user in memory.
		DataObject dobj = DataAccessUtil.getInstance().get("ProjectMembers", 
				new Criteria(Column.getColumn("ProjectMembers","PROJECTID"), projectId , 0));
		
		for(int i=0, len=resultObj.size(); i<len; i++) {
			// Each row holds time spent in millis at index 0, the user id at 1, and total, owner
			// and other costs at 2 to 4.
			Long id = ((Long)resultObj.get(i)[1]);
			EntityBeanObject owner = UserAPIUtil.getInstance().getUserPartialData(id, "user");
			Criteria membCrit = new Criteria(Column.getColumn("ProjectMembers","USERID"), owner.getId() , 0);
			Row r = dobj.getRow("ProjectMembers",membCrit);
			// The project-scoped picture URL needs the member id, so a user with a picture who is
			// not a member gets the default picture.
			if(owner.get("profile_pic")!=JSONObject.NULL && r != null) {
				owner.getJSONObject("profile_pic").put("content-url", "/api/v3/projects/"+projectId+"/members/"
						+r.getLong("MEMBERID")+"/user/"+owner.getId()
						+"/images/"+owner.getJSONObject("profile_pic").getLong("id"));
			}else {
				owner.put("profile_pic", MentionsUtil.getInstance().getDefaultProfilePicObj());
			}
			owner.put("image_token", InlineImageUtil.getInstance().getImageToken("user", owner.getId(), null));
			owner.put("time_spent", CommonUtil.getInstance().getHrs_MinsAsJsonFromMillis(((Long)resultObj.get(i)[0]), null));
			if(isAllowedToViewCostPerHour){
				// Costs are shown with two decimals, e.g. 12.5 becomes 12.50.
				owner.put("total_cost",String.format("%.2f", resultObj.get(i)[2]));
				owner.put("owner_cost",String.format("%.2f", resultObj.get(i)[3]));
				owner.put("other_cost",String.format("%.2f", resultObj.get(i)[4]));
			}
			worklogs.put(owner);
		}
		
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("timesheet");
		er.setData(new JSONObject().put("members",worklogs));
		return er;
	}
	
	/**
	 * Adds days_diff to the scheduled, projected and actual end times of the bean in place, using
	 * TaskUtil.getDayDiff.
	 */
	public void getDateDiff(EntityBeanObject entityJSON) throws Exception{
		JSONObject days_diff = null;
		// Scheduled end vs actual end, projected end or today's date
		if (entityJSON.optJSONObject("scheduled_end_time") != null) {
			// The scheduled end is compared with the actual end when present, else with a
			// projected end still in the future, else with now.
			Long actualEnd = System.currentTimeMillis();
			if (entityJSON.optJSONObject("actual_end_time") != null) {
				actualEnd = entityJSON.optJSONObject("actual_end_time").getLong("value");
			}else if (entityJSON.optJSONObject("projected_end_time") != null && System.currentTimeMillis() < entityJSON.getJSONObject("projected_end_time").getLong("value")){
				actualEnd = entityJSON.optJSONObject("projected_end_time").getLong("value");
			}
			// The third argument is true whenever an actual or projected end exists, even when now
			// was used.
			days_diff = TaskUtil.getInstance().getDayDiff(entityJSON.optJSONObject("scheduled_end_time").getLong("value"), actualEnd, (entityJSON.optJSONObject("actual_end_time") != null || entityJSON.optJSONObject("projected_end_time") != null));
			entityJSON.getJSONObject("scheduled_end_time").put("days_diff", days_diff);
		}
		
		// Projected end vs today's date - for entities that are not closed
		if(entityJSON.optJSONObject("projected_end_time") != null && entityJSON.optJSONObject("actual_end_time") == null) {
			entityJSON.getJSONObject("projected_end_time").put("days_diff", TaskUtil.getInstance().getDayDiff(entityJSON.optJSONObject("projected_end_time").getLong("value"), System.currentTimeMillis(), false));
		}

		// Actual end vs scheduled end - for entities that are closed
		if(days_diff != null && entityJSON.optJSONObject("actual_end_time") != null) {
			// A closed entity's actual end gets the same difference as its scheduled end.
			entityJSON.getJSONObject("actual_end_time").put("days_diff", days_diff);
		}
	}
	
	/**
	 * To get the query condition for project owner
	 * of project list view filter. Implemented to support
	 * chart filters in project list view
	 * 
	 * @param mainCriteria
	 * @param apiRequest
	 * @return Criteria
	 * @throws Exception
	 */
	public Criteria getCriteriaForProjectOwner(Criteria mainCriteria, APIRequest apiRequest) throws Exception {

		JSONObject inputData = apiRequest.inputData.getInputJSON();
		JSONObject template = null;
		// allowed_values input holds template at its top level; other calls nest it under project,
		// which must then be present.
		if("allowed_values".equals(apiRequest.convenienceOperationName)){
			template = inputData != null ? inputData.optJSONObject("template") : null;
		} else {
			template = inputData != null ? inputData.optJSONObject("project").optJSONObject("template") : null;
		}
		// optLong gives 0 when the template has no id.
		Long projectTemplateId = template != null ? template.optLong("id") : null;
		// Subquery of users whose default project role maps to the ViewProject permission id.
		SelectQuery sdUserQuery = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
		sdUserQuery.addSelectColumn(new Column("SDUserProjectRoles", "USERID"));
		sdUserQuery.addJoin(new Join("Proj_RoleTOPermission", "SDUserProjectRoles", new String[]{"ROLEID"}, new String[]{"PROJECTROLEID"}, 2));
	
		SelectQuery projPermissionQuery = new SelectQueryImpl(Table.getTable("ProjectPermission"));
		projPermissionQuery.addSelectColumn(new Column("ProjectPermission", "PERMISSIONID"));
		projPermissionQuery.setCriteria(new Criteria(new Column("ProjectPermission", "PERMISSIONNAME"), "ViewProject", 0)); // NO I18N
		MDHSettings.getInstance().updateHelpdeskCriteria(projPermissionQuery);
		
		DerivedColumn viewProjectPermissionDC = new DerivedColumn("PERMISSIONID", projPermissionQuery);
		
		if (projectTemplateId != null) { // a template is chosen: consider its members and users outside the template
			Criteria removeLogInUserCrit = new Criteria(new Column("ProjectTemplateMembers", "USERID"), apiRequest.userId, 1);
			SelectQuery projTemplateQuery = new SelectQueryImpl(Table.getTable("Proj_RoleTOPermission"));
			projTemplateQuery.addSelectColumn(new Column("ProjectTemplateMembers", "USERID"));
			projTemplateQuery.addJoin(new Join("Proj_RoleTOPermission", "ProjectTemplateMembers", new String[] { "ROLEID" }, new String[] { "PROJECTROLEID" }, 2));
			Criteria projTemplateCriteria = new Criteria(new Column("ProjectTemplateMembers", "PROJECTTEMPLATEID"), projectTemplateId, 0);
			projTemplateCriteria = projTemplateCriteria.and(new Criteria(new Column("Proj_RoleTOPermission", "PERMISSIONID"), viewProjectPermissionDC, 8));
			projTemplateQuery.setCriteria(removeLogInUserCrit.and(projTemplateCriteria));

			// One source of owner choices is template members whose template role grants
			// ViewProject, under the criterion on the requester's id.
			DerivedColumn projTemplateUserDC = new DerivedColumn("USERID", projTemplateQuery);
			Criteria projTemplateUserCriteria = new Criteria(Column.getColumn("SDUser", "USERID"), projTemplateUserDC, 8);
			
			SelectQuery projTempMembQuery = new SelectQueryImpl(Table.getTable("ProjectTemplateMembers"));
			projTempMembQuery.addSelectColumn(new Column("ProjectTemplateMembers", "USERID"));
			projTempMembQuery.setCriteria(SDPAPIUtil.mergeCriteria(removeLogInUserCrit, new Criteria(new Column("ProjectTemplateMembers", "PROJECTTEMPLATEID"), projectTemplateId, 0)));

			Criteria criteria = new Criteria(new Column("Proj_RoleTOPermission", "PERMISSIONID"), viewProjectPermissionDC, 8);
			// The other source is users whose default role grants ViewProject, tested against the
			// template member subquery that shares the requester criterion.
			criteria = criteria.and(new Criteria(Column.getColumn("SDUserProjectRoles", "USERID"), new DerivedColumn("USERID", projTempMembQuery), 9));
			sdUserQuery.setCriteria(criteria);

			DerivedColumn userDC = new DerivedColumn("USERID", sdUserQuery); 
			projTemplateUserCriteria = projTemplateUserCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), userDC, 8));
	
			mainCriteria = SDPAPIUtil.mergeCriteria(mainCriteria ,projTemplateUserCriteria);
		} else {
			// Without a template, owner choices are users whose default project role grants
			// ViewProject.
			sdUserQuery.setCriteria(new Criteria(new Column("Proj_RoleTOPermission", "PERMISSIONID"), viewProjectPermissionDC, 8));

			DerivedColumn userDC = new DerivedColumn("USERID", sdUserQuery); 

			mainCriteria = SDPAPIUtil.mergeCriteria(mainCriteria
					,new Criteria(Column.getColumn("SDUser", "USERID"), userDC, 8));
		}
		return mainCriteria;
	}

	/**
	 * Builds tag criteria for an entity's module. Without an id only the module criterion is used;
	 * on GET with an id, the ids of the tags on the parent bean form a TAGID criterion. Otherwise
	 * crit2 stays null and is passed to mergeCriteria as is.
	 */
	public Criteria getCriteriaForTags(Criteria criteria, String entityName, Long id, APIRequest apiRequest)
			throws Exception {

		// CustomModuleUtil maps the entity name to the module id stored on tags.
		Criteria crit1 = new Criteria(Column.getColumn("Tags", "MODULEID"), CustomModuleUtil.getEntityID(entityName),
				0);
		if (id == null) {
			return APIFrameworkUtil.mergeCriteria(criteria, crit1);
		}
		Criteria crit2 = null;
		if (EntityOperation.GET.equals(apiRequest.operation)) {

			// Tag ids come from the navigation's parent bean, so the GET must be navigated from
			// the tagged record.
			JSONArray associatedTags = apiRequest.navigationInfo.getParentBean().optJSONArray("tags");


			if (associatedTags != null && !associatedTags.isEmpty()) {
				List<Long> tagIds = new ArrayList<>();
				for (Object tag : associatedTags) {
					tagIds.add(Long.valueOf(((JSONObject) tag).getLong("id")));
				}
				crit2 = new Criteria(new Column("Tags", "TAGID"), tagIds.toArray(), 9);
			}
		}
		return APIFrameworkUtil.mergeCriteria(criteria, APIFrameworkUtil.mergeCriteria(crit1, crit2));
	}
	
	/**
	 * Returns milestone and task summaries for one project or, for list calls, every id from the
	 * input, in input order. Ids with no data get zero counts.
	 */
	public APIResult getProjectSummary(APIRequest apiRequest) throws Exception {
	
		Boolean isGetList = apiRequest.entityId == null;
	    Long[] ids = isGetList
	                 ? apiRequest.inputData.getEntityIDs()
	                 : new Long[] {apiRequest.entityId};

	    JSONObject[] result = new JSONObject[ids.length];

	    // Both maps are fetched once for all ids before the loop.
	    HashMap<Long,JSONObject> mileSummary = getMilestoneCount(ids);

	    HashMap<Long,JSONObject> taskSummary = getTaskCount(ids,"project");

        int index=0;
	    for(Long id: ids) {
	            JSONObject temp = new JSONObject().put("id", id);

		    if(!mileSummary.containsKey(id)) {
		            temp.put("milestone", new JSONObject().put("pending", 0).put("completed", 0).put("total", 0));
		    }
		    else{
		            temp.put("milestone",mileSummary.get(id));
		    }


		    if(!taskSummary.containsKey(id)) {
		            temp.put("task", new JSONObject().put("ontrack", 0).put("overdue", 0).put("ontime", 0).put("delayed", 0).put("total", 0));
		    }
		    else{
		            temp.put("task", taskSummary.get(id));
		    }
	            result[index++] = temp;
	    }


	    EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("summary");

	    er.setData(result);
	    er.addMessages(new EntityMessages());
	    return new APIResult(er);
	}
	

	/**
	 * Counts tasks per parent for the given ids. The first query counts pending tasks by ISOVERDUE
	 * (ontrack, overdue), the second completed ones (ontime, delayed); both group by parent and
	 * flag and are merged into one map. Module milestone groups by MILESTONEID; otherwise by
	 * PROJECTID with the project task scope criteria.
	 */
	public HashMap<Long,JSONObject> getTaskCount(Long[] ids, String module) throws Exception {

		Column parentColumn = Column.getColumn("TaskToProjects","PROJECTID");
		Criteria taskScopeCrit = null;
		if(module.equals("milestone")) {
			parentColumn = Column.getColumn("TaskToProjects","MILESTONEID");
		} else {
			// A single id is passed to the scope criteria; several ids pass null.
			taskScopeCrit = ProjectPermissionUtil.getInstance().getProjectScopeCriteria("tasks", "TaskToProjects", ids.length == 1 ? ids[0]:null, null);
		}
		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskToProjects"));
		sql.addJoin(new Join("TaskToProjects","TaskDetails",new String[]{"TASKID"},new String[]{"TASKID"},1));
		sql.addSelectColumn(parentColumn);
		sql.addSelectColumn(Column.getColumn("TaskDetails","ISOVERDUE"));
		sql.addSelectColumn(Column.getColumn("TaskDetails","TASKID").count());
		sql.setCriteria(new Criteria(parentColumn, ids, 8));
		sql.setCriteria(sql.getCriteria().
				and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, false)));
		sql.setCriteria(sql.getCriteria().and(taskScopeCrit));
		// Sorting by parent then flag keeps each parent's two flag rows adjacent, which
		// constructHash relies on.
		sql.addSortColumn(new SortColumn(parentColumn,true));
		sql.addSortColumn(new SortColumn(Column.getColumn("TaskDetails","ISOVERDUE"),true));
		ArrayList<Column> groupBy = new ArrayList<>();
		groupBy.add(parentColumn);
		groupBy.add(Column.getColumn("TaskDetails","ISOVERDUE"));
		sql.setGroupByClause(new GroupByClause(groupBy));

		List<Object[]> data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false);

		HashMap<Long,JSONObject> summary = constructHash(data, new HashMap<>(), "task", false);

		// The same query is reused with its criteria rebuilt for completed tasks; select, grouping
		// and sort stay as set.
		sql.setCriteria(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(true, false));
		sql.setCriteria(sql.getCriteria().and(new Criteria(parentColumn, ids, 8)));
		sql.setCriteria(sql.getCriteria().and(taskScopeCrit));

		data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false);
		// Passing summary keeps the pending counts and adds the completed ones to each total.
		return constructHash(data, summary, "task", true);
	}

	/**
	 * Counts milestones per project, split by whether their status is marked completed, within the
	 * milestone scope criteria.
	 */
	public HashMap<Long,JSONObject> getMilestoneCount(Long[] ids) throws Exception {

		SelectQuery sql = new SelectQueryImpl(Table.getTable("MileStoneDetails"));

		sql.addJoin(new Join("MileStoneDetails","ProjectStatus",new String[] {"STATUSID"},new String[] {"STATUSID"},1));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","PROJECTID"));
		sql.addSelectColumn(Column.getColumn("ProjectStatus","ISCOMPLETED"));
		sql.addSelectColumn(Column.getColumn("MileStoneDetails","MILESTONEID").count());
		ArrayList<Column> groupBy = new ArrayList<>();
		groupBy.add(Column.getColumn("MileStoneDetails","PROJECTID"));
		groupBy.add(Column.getColumn("ProjectStatus","ISCOMPLETED"));
		sql.setGroupByClause(new GroupByClause(groupBy));
		sql.setCriteria(new Criteria(Column.getColumn("MileStoneDetails","PROJECTID"), ids, 8));
		sql.setCriteria(sql.getCriteria().and(ProjectPermissionUtil.getInstance().getProjectScopeCriteria("milestone", "MileStoneDetails", ids.length == 1 ? ids[0]:null, null)));
		sql.addSortColumn(new SortColumn(Column.getColumn("MileStoneDetails","PROJECTID"),true));
		sql.addSortColumn(new SortColumn(Column.getColumn("ProjectStatus","ISCOMPLETED"),true));

		List<Object[]> data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false);

		return constructHash(data, new HashMap<Long,JSONObject>(), "milestone", true);

	}

	/**
	 * Turns rows of (parent id, flag, count) into per-parent counts. Rows must be sorted by parent
	 * with a parent's false row directly before its true row, and such a pair is consumed in one
	 * step. Example: (5,false,3),(5,true,2),(7,true,4) gives 5 -> 3 and 2, 7 -> 0 and 4.
	 * Milestones store pending, completed and total; tasks fill ontrack and overdue, or ontime and
	 * delayed when isCompleted.
	 */
	private HashMap<Long,JSONObject> constructHash(List<Object[]> data,HashMap<Long,JSONObject> summary,String module,boolean isCompleted){

		int pendingCnt,completedCnt;
		int rowCnt = data.size();
		for(int i=0;i<rowCnt;i++){
			pendingCnt = 0;
			completedCnt = 0;

			Long parentId = (Long)data.get(i)[0];
			Boolean is_completed = (Boolean)data.get(i)[1];

			if(is_completed) {
				// The (int) cast needs the count column to come back as Integer.
				completedCnt = (int)data.get(i)[2];
			}
			else {
				pendingCnt = (int)data.get(i)[2];
				if(i+1 < rowCnt && data.get(i+1)[0].equals(parentId)) {
					completedCnt = (int)data.get(i+1)[2];
					i++;
				}
			}

			if(module.equals("milestone")) {
				summary.put(parentId,new JSONObject().put("pending", pendingCnt).put("completed", completedCnt).put("total", pendingCnt+completedCnt));
			}
			else if(module.equals("task")){
				if(!summary.containsKey(parentId)) {
					summary.put(parentId,new JSONObject().put("ontrack", 0).put("overdue", 0).put("ontime", 0).put("delayed", 0).put("total", 0));
				}

				if(isCompleted) {
					summary.get(parentId).put("ontime", pendingCnt).put("delayed", completedCnt);
				        summary.get(parentId).put("total", summary.get(parentId).getInt("total")+pendingCnt+completedCnt);
				}
				else {
					summary.get(parentId).put("ontrack", pendingCnt).put("overdue", completedCnt);
				        // The pending pass sets total and the completed pass adds to it, e.g. 3+2
				        // then 1+0 gives 6.
				        summary.get(parentId).put("total", pendingCnt+completedCnt);
				}
			}
		}

		return summary;
	}
	
	/**
	 * Counts items linked to the project, only for modules the user can reach: distinct archived
	 * requests as request.archive and changes the project initiated as change. Example result
	 * {"request":{"archive":3},"change":2}; a key is absent when its module check fails.
	 */
	public JSONObject getAssociatedCount(Long projectId) throws Exception {
		
		JSONObject assocCount = new JSONObject();
		
		if(ServiceDeskUtil.getInstance().isModuleEnabled("Requests") &&
				ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")){
		
			SelectQuery sql = new SelectQueryImpl(Table.getTable("Arc_WOToProjects"));
			sql.setCriteria((new Criteria(Column.getColumn("Arc_WOToProjects", "PROJECTID"), projectId, 0)));
			sql.addSelectColumn(Column.getColumn("Arc_WOToProjects","WORKORDERID").distinct().count());
			List<Object[]> data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false);
			// The single aggregate row sits at index 0, and the (int) cast needs its count as
			// Integer.
			assocCount.put("request", new JSONObject().put("archive", (int)(data.get(0)[0])));
			
		}
		
		if(ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule") &&
				AccessTheChange.getInstance().toAccessChangeModule()) {
			
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ChangeToProjects"));
			sql.setCriteria((new Criteria(Column.getColumn("ChangeToProjects", "PROJECTID"), projectId, 0)));
			sql.setCriteria(sql.getCriteria().and(new Criteria(Column.getColumn("ChangeToProjects","INITIATED_BY"),"project",0)));
			sql.addSelectColumn(Column.getColumn("ChangeToProjects","PROJECTID").count());
			List<Object[]> data = DBUtilitiesOP.getInstance().executeAndGetValueFromDB(sql,false);
			assocCount.put("change", (int)(data.get(0)[0]));
		}		
		
		return assocCount;
	}
	
	/**
	 * Returns ids of project statuses marked completed, cached under COMPLETED_PROJECT_STATUSES
	 * and registered against the ProjectStatus table. The list is cached only when rows are found,
	 * so an empty result reruns the query on the next call.
	 */
	public ArrayList<Long> getCompletedProjectStatusIDs() throws Exception{
		
		ArrayList<Long> completedProjectStatusIDs = (ArrayList<Long>) SDCacheUtil.getFromCache("COMPLETED_PROJECT_STATUSES");
		
		if (completedProjectStatusIDs == null) {
	
			List<String> tableNames = new ArrayList<String>(1);
	        tableNames.add("ProjectStatus");
	
			completedProjectStatusIDs = new ArrayList<Long>();
	
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ProjectStatus"));
			sql.addSelectColumn(Column.getColumn("ProjectStatus", "STATUSID"));
	
			Criteria criteria = new Criteria(Column.getColumn("ProjectStatus", "ISCOMPLETED"), true, 0);
	
			sql.setCriteria(criteria);
	
			DataObject dob = DataAccessUtil.getInstance().get(sql);
	
			if (dob.containsTable("ProjectStatus")) {
	
				Iterator<Row> iter = dob.getRows("ProjectStatus");
				while (iter.hasNext()) {
					Row row = iter.next();
					completedProjectStatusIDs.add((Long) row.get("STATUSID"));
				}
	
				SDCacheUtil.addToCache("COMPLETED_PROJECT_STATUSES", completedProjectStatusIDs, tableNames);
			}
		}
		return completedProjectStatusIDs;		
	}
	
	public boolean isCompletedStatus(final Long statusID) throws Exception{
		
		return (getCompletedProjectStatusIDs().contains(statusID));
	}
	
	/**
	 * Marks a ProjectHistory row as having children; null or false changes nothing, and the flag
	 * is never cleared here.
	 */
	public void updateHasChildren(final Long parentId, final Boolean hasChildren) throws Exception {
	
		if (hasChildren != null && hasChildren) {
			UpdateQuery updateParent = new UpdateQueryImpl("ProjectHistory");
			updateParent.setUpdateColumn("HASCHILDREN", true);
			final Criteria updateCriteria = new Criteria(
					Column.getColumn("ProjectHistory", "HISTORYID"), 
					parentId,
					0);
			updateParent.setCriteria(updateCriteria);
			DataAccessUtil.getInstance().update(updateParent);
		}
	}
	
	/**
	 * Returns tags per entity id from the entity's tags table. With apiRequest, the whole
	 * id-to-tags map is built once and kept as transient entityTagMap, and each call returns the
	 * array for id, or null when it has none; later calls reuse the map and ignore entityIds.
	 * Without apiRequest, a one-element array holding the whole map is returned.
	 */
	public JSONArray getTags(final String entityName, final String idColumn, final List<Long> entityIds,
			final Long id, final APIRequest apiRequest) throws Exception {
		JSONObject entityTagMap = null;
		if(apiRequest != null) {
			entityTagMap = (JSONObject) apiRequest.getTransientValue("entityTagMap");
		}
		JSONArray entityTagMapArr = new JSONArray();
		if (entityTagMap == null) {
			final Entity entity = Entity.getByName(entityName);
			final String tableName = EntityFields.getFieldByName(entity, "tags").getTableName();
			final SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(new Column(tableName, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(tableName, idColumn), entityIds.toArray(), 8));
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			entityTagMap = new JSONObject();
			if (dObj != null && !dObj.isEmpty() && dObj.containsTable(tableName)) {
				for (Iterator<Row> itr = dObj.getRows(tableName); itr.hasNext();) {
					final Row row = itr.next();
					// Map keys are id strings, e.g. rows (10, tag 3) and (10, tag 4) give
					// {"10":[{id:3,...},{id:4,...}]}.
					final String entityId = String.valueOf(row.getLong(idColumn));
					final Long tagId = row.getLong("TAGID");
					Entity tag = Entity.getByName("tag");
					// Tag names are looked up per row through the tag entity's partial data.
					JSONObject tagObj = new JSONObject().put("id", tagId)
							.put("name",
									APIFrameworkUtil.getRefEntityPartialData(tag, tagId).get("name"));
					JSONArray tags = entityTagMap.optJSONArray(entityId);
					if (tags == null) {
						tags = new JSONArray();
						entityTagMap.put(entityId, tags);
					}
					tags.put(tagObj);
				}
			}

			if(apiRequest != null) {
				apiRequest.setTransientValue("entityTagMap", entityTagMap);
			}else {
				entityTagMapArr.put(entityTagMap);
			}

		}

		// With a request, the map is read back from the transient, whether built just now or by an
		// earlier call.
		return apiRequest == null ? entityTagMapArr : ((JSONObject) apiRequest.getTransientValue("entityTagMap")).optJSONArray(String.valueOf(id));
	}

}
