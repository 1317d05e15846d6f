package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskUtil {

	public Boolean completeRequest(Long requestID, String closeDescription) throws Exception {
		if (requestID != null) {
			// The configured value must parse as a number, otherwise this throws before any update
			// is tried.
			Long requestStatusID = new Long(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLOSEREQUESTSTATUS","Task"));
			Long systemUserID = HdServiceDeskUtil.getInstance().getSystemUser();
			JSONObject invokeAPI_output = null;
			WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request"));
			woBean.setUpdateReason(closeDescription);
			// Any configured status other than Closed, including Resolved itself, makes the
			// request Resolved instead.
			if (requestStatusID.equals(HdServiceDeskUtil.getInstance().getStatusID("Closed"))) {
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Closed"),woBean, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);
			} else {
				invokeAPI_output = WorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestID, systemUserID, HdServiceDeskUtil.getInstance().getStatusID("Resolved"),woBean, true, null,WorkOrderAPIUtil.INTERNAL_OPERATIONS.TASK_REQUEST_CLOSE);
			}
			// A missing status, or one other than SUCCESS or FAILED, returns false without writing
			// a system log entry.
			if (invokeAPI_output.has("operation_status")
					&& invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.SUCCESS.name())) {
				return true;
			} else if (invokeAPI_output.has("operation_status")
					&& invokeAPI_output.getString("operation_status").equalsIgnoreCase(MessageType.FAILED.name())) {
				String message = "Cannot complete request. ";
				// Only these two codes get the mandatory-fields text; other failures append the
				// API message when one is present.
				if(invokeAPI_output.has("status_code") && (invokeAPI_output.get("status_code").equals(4012) || invokeAPI_output.get("status_code").equals(4003))){
					message = message + "Mandatory fields are not filled";
				} else {
					if(invokeAPI_output.has("message")){
						message = message + invokeAPI_output.getString("message");
					}
				}
				message = message + "\nReason to complete : All the associated tasks are closed";
				ServiceDeskUtil.getInstance().populateSystemLog("REQUEST", "-", message, "-", 2, 2);
			}
		}
		// Also reached when requestID is null, or after a failure has been logged.
		return false;
	}

	/**
	 * Returns the SITEID of the task's TaskDetails row.
	 */
	public Long getTaskSiteID(Long taskID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "SITEID"));
		Criteria crit= new Criteria(Column.getColumn("TaskDetails","TASKID"),taskID,0);
		sql.setCriteria(crit);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		Long siteID = (Long) dob.getRow("TaskDetails").getLong("SITEID");
		return siteID;
	}

	/**
	 * Returns true when userID belongs to an ACTIVE portal user mapped to one of the allowed
	 * sites: the task's own site, or a fallback when the task has none.
	 */
	public boolean validateProfilePicURLForTaskMentions(Long userID, String parentModule, Long parentID) throws Exception{
		// parentID is looked up as a task ID, so it must identify a task row.
		Long assocEntitySite = TaskUtil.getInstance().getTaskSiteID(parentID);
		ArrayList siteIds = new ArrayList();
		if(assocEntitySite == null) {
			if("general".equals(parentModule)) {
				siteIds.addAll(SiteUtil.getInstance().getUserSites(MDHThreadLocal.getUserId(), "SDP_REQUEST").keySet());
				// Site 0 among the user's sites also admits users mapped with a null SITEID.
				if(siteIds.contains(0L)) siteIds.add(null);
			}
			else {
				siteIds.add(null);
			}
		}
		else {
			siteIds.add(assocEntitySite);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		sq.addJoin(new Join("AaaUser", "SDUser",new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("SDUser", "PortalUsers",new String[]{"USERID"}, new String[]{"USERID"}, 1));
		sq.addJoin(new Join("PortalUsers", "PortalTechnicians",new String[]{"ID"}, new String[]{"ID"}, 2));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "STATUS"));
		sq.addSelectColumn(Column.getColumn("PortalUsers", "ID"));
		sq.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
		Criteria showingActiveTechniciansCriteria = new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0);
		Criteria mentionsCrit = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID, 0);
		Criteria finalCriteria = showingActiveTechniciansCriteria.and(mentionsCrit);
		// The list is empty only for a general task with no site whose user has no request sites;
		// then no site filter is applied and any active matching user passes.
		if(!siteIds.isEmpty()){
			sq.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
			sq.addJoin(new Join("AaaUser", "UserSiteMapping",new String[]{"USER_ID"}, new String[]{"USERID"}, 1));
			Criteria userSiteMapCrit = new Criteria(Column.getColumn("UserSiteMapping", "SITEID")  , siteIds.toArray() , 8);
			finalCriteria = finalCriteria.and(userSiteMapCrit);
		}
		sq.setCriteria(finalCriteria);
		SortColumn sc = new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"), true);
		sq.addSortColumn(sc);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		if(!dob.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Project membership is checked first; task ownership is the fallback.
	 */
	public boolean validateProfilePicURLForProjectTaskMentions(Long userID, Long projectID, Long taskID) throws Exception{

		boolean isValid=false;
		isValid = com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().validateProfilePicURLForProjMentions(userID, projectID);

		if(!isValid) {
			isValid = TaskUtil.getInstance().checkIfTaskOwner(userID, taskID);
		}
		return isValid;

	}

	/**
	 * True only when the task exists and its OWNERID equals userID.
	 */
	public boolean checkIfTaskOwner(Long userID, Long taskID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		Criteria crit= new Criteria(Column.getColumn("TaskDetails","TASKID"),taskID,0);
		crit = crit.and( new Criteria(Column.getColumn("TaskDetails", "OWNERID"),userID,0));
		sql.setCriteria(crit);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if(dob.isEmpty()){
			return false;
		}
		return true;
	}

	/**
	 * Milestone-level access is checked first; task ownership is the fallback.
	 */
	public boolean validateProfilePicURLForMilestoneTaskMentions(Long userID, Long milestoneID, Long projectID, Long taskID) throws Exception{

		boolean isValid=false;
		isValid = com.calvodex.sdpod.v3api.utils.project.ProjectUtil.getInstance().validateProfilePicURLForMilestoneMentions(userID, milestoneID, projectID);

		if(!isValid) {
			isValid = TaskUtil.getInstance().checkIfTaskOwner(userID, taskID);
		}
		return isValid;
	}

	public JSONObject getTaskOwner(Long taskID, Boolean isGroupNeeded, APIRequest apiRequest, Boolean fromLinks) throws Exception {
		if(fromLinks != null && fromLinks) {
			// The cached owner is stored under one request-wide key, not per task, so every later
			// call in the same request with fromLinks set returns the first owner looked up,
			// whatever taskID or isGroupNeeded is passed.
			Object obj = apiRequest.getTransientValue("ownerForLinks");
			if(obj != null) {
				return (JSONObject)obj;
			}
			else {
				// Passing null for fromLinks makes this inner call query the database instead of
				// recursing into the cache branch.
				JSONObject ownerObj = getTaskOwner(taskID, isGroupNeeded, null, null);
				apiRequest.setTransientValue("ownerForLinks", ownerObj);
				return ownerObj;
			}
		}
		JSONObject obj = new JSONObject();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "OWNERID"));
		// isGroupNeeded is unboxed, so it must not be null.
		if(isGroupNeeded){
			sql.addSelectColumn(Column.getColumn("TaskDetails", "GROUPID"));	
		}
		sql.setCriteria(new Criteria(Column.getColumn("TaskDetails", "TASKID"), taskID, 0));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		// When no task row comes back, the result is an empty object with neither key set.
		if(dob.containsTable("TaskDetails")){
			obj.put("owner", dob.getFirstValue("TaskDetails", "OWNERID"));

			if(isGroupNeeded){
				obj.put("group", dob.getFirstValue("TaskDetails", "GROUPID"));
			}
		}
		return obj;

	}
	// Builds a partial bean holding only the partial fields of the given entity
	public EntityBeanObject getPartialDataFromEntityJSON(Entity entity, EntityBeanObject entityJSON, NavigationInfo navInfo) throws Exception{
		List<Field> partialFields = EntityFields.getPartialFields(entity);

		if(navInfo == null) {
			navInfo = APIContext.getAPIRequest().navigationInfo;
		}
		// navInfo must have a parent entity here, or a project lookup throws.
		if(entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
			entityJSON = navInfo.getGrandParentInfo().getParentBean();	// under a milestone, the project bean is held as the grandparent
		}
		EntityBeanObject beanObj = entity.getNewBeanObject();
		beanObj.setPartialObject(true);
		APIRequest apiRequest = APIContext.getAPIRequest();
		// For a problem with a parent bean on the request, the fields are read from that parent
		// bean, not from the bean passed in.
		if("problem".equals(entity.getName()) && apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null){
			entityJSON = APIContext.getAPIRequest().navigationInfo.getParentBean();
		}

		for (Field field : partialFields)
		{
			// A request's title is both read and stored under the "subject" key.
			String fieldName = ("title".equals(field.getName()) && "request".equals(entity.getName())) ? "subject" : field.getName();
			Object value = entityJSON.opt(fieldName);
			beanObj.put(fieldName, value);
		}

		if(entity.getName().equals("project") && navInfo.getParentEntity().getName().equals("milestone")) {
			entityJSON = navInfo.getParentBean();	// restore the milestone as the parent bean
		}
		// This always overwrites the request's parent bean. For a problem it is the parent bean
		// read above, under a milestone it is the milestone, otherwise it is the bean passed in.
		APIContext.getAPIRequest().navigationInfo.setParentBean(entityJSON);
		return beanObj;
	}

	/**
	 * Returns the INSTANCE_ID_P_REF of the first row in the module's task link table that points
	 * at taskId.
	 */
	public Long getParentIdForCMTask(String module, Long taskId) throws Exception{
		String tableName = EntityFields.getFieldByName(Entity.getByName(module), "tasks").getTableName();
		SelectQuery sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.setCriteria(new Criteria(Column.getColumn(tableName, "TASKID_C_REF"), taskId, 0));
		sql.addSelectColumn(Column.getColumn(tableName, "TASKID_C_REF"));
		sql.addSelectColumn(Column.getColumn(tableName, "INSTANCE_ID_P_REF"));
		Long parentId = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql).getFirstRow(tableName).getLong("INSTANCE_ID_P_REF");
		return parentId;
	}

	/**
	 * Lookup order is a built-in task field, then the close_as_complete pseudo-field, then a task
	 * UDF. Returns null if none match.
	 */
	public String getTaskFieldDispName(String fieldName, boolean transfromEntity) {
		if(Entity.getByName("task").getFieldByName(fieldName) != null) {
			return Entity.getByName("task").getFieldByName(fieldName).getDisplayValue();
		}
		else if(fieldName.equalsIgnoreCase("close_as_complete")) {
			return transfromEntity ? SDPAPIUtil.getI18NString("sdp.selfservice.task.closedstatus") : SDPAPIUtil.getI18NString("sdp.task.closingrules.taskcompletionstatus");
		}
		else {
			Field field = UDFValueHandler.getDynamicField(EntityFields.getFieldByName(Entity.getByName("task"), "udf_fields"), fieldName);
			if(field != null) {
				return field.getDisplayValue();
			}

		}
		return null;
	}

	public Object removeGroupCritInFilter(Object critObj, String associatedModule){
		if(!JSONObject.NULL.equals(critObj)){
			JSONArray arr = (JSONArray)critObj;
			for(int i=0; i<arr.length(); i++){
				JSONObject obj = arr.getJSONObject(i);
				Object field = obj.opt("field");
				// Every element must carry a "field" key: opt returns null otherwise and the
				// equals call throws. The account criterion is dropped only on MSP or SCP setups
				// for cm_task filters.
				if(field.equals("group") || field.equals("marked_group") || (ServiceDeskUtil.isMSPOrSCP() && "cm_task".equals(associatedModule) && field.equals("account")) ){
					// Removing shifts later elements down one index, so i is stepped back to
					// examine the element that moved into slot i.
					arr.remove(i);
					i--;
				}
			}
		}
		return critObj;
	}

	public static Criteria getOwnerCriteriaForCM(APIRequest apiRequest, String customModuleName) throws SDPAPIException {
		Rule rule = CustomPermissionUtil.getPermissionAsRule(CustomModuleUtil.getEntityID(customModuleName), apiRequest);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDAuthorizedRole"));
		selectQuery.addSelectColumn(Column.getColumn("SDAuthorizedRole", "ROLE_ID"));
		Entity userEntity = Entity.getByName("user");
		APIHandler userHandler = userEntity.getHandlerInstance();
		Criteria ruleAsCriteria = null;
		// Returns null when the user handler is not a DefaultEntityHandler.
		if (userHandler instanceof DefaultEntityHandler){
			ruleAsCriteria = ((DefaultEntityHandler)userHandler).getCriteria(rule, selectQuery);				
		}
		return ruleAsCriteria;
	}

	/**
	 * General is always first; project and milestone, change, release, request and problem follow
	 * in that order, each only if the user may view it.
	 */
	public JSONObject[] getAllowedModules() throws Exception{
		ArrayList<JSONObject> moduleList = new ArrayList<JSONObject>();
		JSONObject gen = new JSONObject();
		gen.put("id", "general"); gen.put("name", SDPAPIUtil.getI18NString("sdp.admin.settings.general"));
		moduleList.add(gen);
		if(ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab()) {
			JSONObject proj = new JSONObject();
			proj.put("id", "project"); proj.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.project"));
			JSONObject mile = new JSONObject();
			mile.put("id", "milestone"); mile.put("name", SDPAPIUtil.getI18NString("sdp.project.heading.milestone"));
			moduleList.add(proj);
			moduleList.add(mile);
		}
		if(AccessTheChange.getInstance().toAccessChangeModule()) {
			JSONObject chg = new JSONObject();
			chg.put("id", "change"); chg.put("name", SDPAPIUtil.getI18NString("common.change"));
			moduleList.add(chg);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases")) {
			JSONObject rel = new JSONObject();
			rel.put("id", "release"); rel.put("name", SDPAPIUtil.getI18NString("common.release"));
			moduleList.add(rel);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
			JSONObject req = new JSONObject();
			req.put("id", "request"); req.put("name", SDPAPIUtil.getI18NString("sdp.request.requesttab"));
			moduleList.add(req);
		}
		if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems")) {
			JSONObject prob = new JSONObject();
			prob.put("id", "problem"); prob.put("name", SDPAPIUtil.getI18NString("sdp.problem.problemtab"));
			moduleList.add(prob);
		}
		int i=0;
		JSONObject[] modules = new JSONObject[moduleList.size()];
		for(Object module: moduleList){
			modules[i++] = (JSONObject)module;
		}
		return modules;
	}
}
