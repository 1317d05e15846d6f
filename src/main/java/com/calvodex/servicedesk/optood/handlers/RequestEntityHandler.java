/*
 * Migrates request records and their children by extending the default migration handler.
 * getTotalCount seeds shared state in entityDetails: an offset above the highest existing task id,
 * and an org-roles JSON. getData fetches one request as JSON, and getTransformedEntityData
 * reshapes it in place using that offset. The transform also leaves a template-task map and a
 * cancelled flag for later steps. getSubEntityIdList lists child ids per sub-entity kind,
 * getEntitySelectQuery narrows the request query by a saved filter and an optional time window,
 * and getPreValidationResults reports drafts whose recipients fail an address pattern.
 */
package com.calvodex.servicedesk.optood.handlers;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.WorkOrderHandler;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.optood.form.EntityDetailsForm;
import com.calvodex.servicedesk.optood.util.OPtoODMigrationUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific hooks layered on DefaultEntityMigrationHandler, which supplies entityDetails,
 * entityName, entityTableName, odUrlMap, the time-window fields and convertToODSDPSafeString.
 */
public class RequestEntityHandler extends DefaultEntityMigrationHandler {	
	private static Logger logger = Logger.getLogger(RequestEntityHandler.class.getName());

	public RequestEntityHandler(){
		logger.log(Level.INFO, "RequestEntityHandler instantiated");
	}
	
	@Override
	public Long getTotalCount() throws Exception{
		Long totalCount = super.getTotalCount();
		if(totalCount > 0){
			Long maxID = 0L;
			SelectQuery taskQuery = new SelectQueryImpl(Table.getTable("TaskDetails"));
			taskQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
			taskQuery.addSortColumn(new SortColumn(Column.getColumn("TaskDetails", "TASKID"), false));
			// With the descending sort on TASKID, this range keeps just the first row, which is
			// the highest id.
			Range range = new Range(1, 1);
			taskQuery.setRange(range);

			DataObject dob = DataAccessUtil.getInstance().get(taskQuery);
			if (dob.containsTable("TaskDetails")) {
				Row row = dob.getFirstRow("TaskDetails");
				// offset of 1000 added to the highest existing task id
				maxID = (Long) (row.get("TASKID")) + 1000;
			}
			// Stays 0 when TaskDetails has no rows, so template task ids then receive no offset.
			entityDetails.setTaskTempKeyValue(maxID);
		}
		// Stored on every call, even when the count is zero.
		entityDetails.setTransientValue("orgRolesFromOD",OPtoODMigrationUtil.getInstance().getODOrgRolesJSON(this.odUrlMap));
		return totalCount;
	}

	@Override
	public JSONObject getData(EntityDetailsForm parentEntityDetails) throws Exception{
		JSONObject inputJSON = new JSONObject();
		inputJSON.put("frMigrationAPIcall", "true");
		JSONObject entityData = OPtoODMigrationUtil.getInstance().getResponseJSONViaOD(entityName, entityDetails.getPrimaryKeyValue(), null, null,inputJSON, null,false);
		return getTransformedEntityData(entityData);
	}
	
	/**
	 * Returns a one-element list holding a single map that names the REQUEST module.
	 */
	public List<Map<String,String>> getUdfModuleList() throws Exception{
		List<Map<String,String>> udfModuleMap  = new ArrayList<Map<String,String>>();
		Map<String,String> udfMap = new HashMap<String,String>();
		udfMap.put("module", "REQUEST");
		udfModuleMap.add(udfMap);
		return udfModuleMap;
	}

	
	/**
	 * Builds OR-ed name patterns on ColumnAliases.TABLENAME for the work-order field tables. The
	 * two service-catalog patterns join only when that module is enabled.
	 */
	public Criteria getUDFCriteria() throws Exception{
		Criteria criteria = new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "WorkOrder_Fields*", 2);
		criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "WorkOrder_Multi_Fields*", 2));
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")){
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "ServiceCatalog_Fields*", 2));
			criteria = criteria.or(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "ServiceReq_*", 2));
		}
		return criteria;
	}
	
	@Override
	public JSONObject getTransformedEntityData(JSONObject entityData) throws Exception{
		entityData = super.getTransformedEntityData(entityData);
		JSONObject entityJSON = (JSONObject) entityData.get(entityName);
		// The elapsed-time object is flattened to its bare value.
		if(entityJSON.has("time_elapsed") && !entityJSON.isNull("time_elapsed") ){
			JSONObject tempJSON=(JSONObject)entityJSON.get("time_elapsed");
			entityJSON.put("time_elapsed", tempJSON.get("value"));
		}
		// Attachments and resolution attachments are dropped from the payload rather than migrated
		// here.
		if(entityJSON.has("attachments")){
			entityJSON.remove("attachments");
		}
		if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution")!=null && entityJSON.optJSONObject("resolution").has("resolution_attachments")){
			entityJSON.getJSONObject("resolution").remove("resolution_attachments");
		}
		// Each template task id is replaced by the MAPPINGID of its RequestTaskTemplate row plus
		// the offset set in getTotalCount. Both lookup tables are read once per request and then
		// filtered in memory per task. Example: offset 6200 and mapping id 7 make the task id
		// 6207.
		if(entityJSON.has("request_template_task_ids") && entityJSON.getJSONArray("request_template_task_ids").length()>0){
			Long maxtaskid = entityDetails.getTaskTempKeyValue();
			Long templateid = entityJSON.getJSONObject("template").getLong("id");
			JSONArray taskids = entityJSON.getJSONArray("request_template_task_ids"); 
			SelectQueryImpl requestTaskQuery = new SelectQueryImpl(Table.getTable("RequestTaskTemplate"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "MAPPINGID"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"));
			requestTaskQuery.addSelectColumn(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"));
			// Only mapping rows of this request's template are loaded; the loop then picks the row
			// whose TEMPLATEID equals the task id.
			requestTaskQuery.setCriteria(new Criteria(Column.getColumn("RequestTaskTemplate", "REQTEMPLATEID"), templateid, 0));
			DataObject requestTaskDO =DataAccessUtil.getInstance().get(requestTaskQuery);
			// Loads the existing WO_Template_Tasks rows of this request and template, so real
			// TASKIDs can be linked to the new ids.
			Criteria templateTaskCrit = new Criteria(Column.getColumn("WO_Template_Tasks", "WORKORDERID"), entityDetails.getPrimaryKeyValue(), 0);
			templateTaskCrit = templateTaskCrit.and(new Criteria(Column.getColumn("WO_Template_Tasks", "WO_TEMPLATEID"), templateid, 0));
			DataObject templateTaskDO =DataAccessUtil.getInstance().get("WO_Template_Tasks", templateTaskCrit);
			HashMap<Long,JSONObject> templateTaskMap = new HashMap<Long,JSONObject>();
			for (int taskcount = 0; taskcount < taskids.length(); taskcount++) {
				JSONObject task = taskids.getJSONObject(taskcount);
				@SuppressWarnings("rawtypes")
				Iterator iter = requestTaskDO.getRows("RequestTaskTemplate", new Criteria(Column.getColumn("RequestTaskTemplate", "TEMPLATEID"), Long.valueOf(task.getLong("id")), 0));  
				Row templateTaskRow = templateTaskDO.getRow("WO_Template_Tasks", new Criteria(Column.getColumn("WO_Template_Tasks", "TEMPLATE_TASKID"), Long.valueOf(task.getLong("id")), 0));  
				// A task with no mapping row keeps its original id and gets no entry in the map.
				if(iter.hasNext()) {
					Row row = (Row) iter.next();
					Long mappingId = row.getLong("MAPPINGID");
					mappingId = mappingId + maxtaskid;
					task.put("id",mappingId);
					// The map is keyed by the existing TASKID and holds the rewritten task id and
					// template id as strings.
					if( templateTaskRow != null) {
						JSONObject templateTaskJson = new JSONObject();
						Long taskID = templateTaskRow.getLong("TASKID");
						templateTaskJson.put("task_id",mappingId.toString());
						templateTaskJson.put("template_id",templateid.toString());
						templateTaskMap.put(taskID,templateTaskJson);
					}
				}
			}
			// Set only when the request lists template task ids; requests without them do not
			// write this value here.
			entityDetails.setTransientValue("TemplateTaskMap",templateTaskMap);
		}
		if(entityJSON.has("onhold_scheduler") && !entityJSON.isNull("onhold_scheduler")){
			JSONObject onholdJSON=(JSONObject)entityJSON.get("onhold_scheduler");
			// Both a Java null and JSONObject.NULL are skipped, so only real comment text is
			// passed through convertToODSDPSafeString.
			if(onholdJSON.has("comments") && onholdJSON.get("comments") != null && onholdJSON.get("comments") != JSONObject.NULL){
				onholdJSON.put("comments",convertToODSDPSafeString(onholdJSON.optString("comments")));
			}
		}
		// The acknowledgement and closure comments are encoded independently; either may be absent
		// or null.
		if(entityJSON.has("closure_info") && !entityJSON.isNull("closure_info")){
			JSONObject closureInfoJSON=(JSONObject)entityJSON.get("closure_info");
			if(closureInfoJSON.has("requester_ack_comments") && closureInfoJSON.get("requester_ack_comments") != null && closureInfoJSON.get("requester_ack_comments") != JSONObject.NULL){				
				closureInfoJSON.put("requester_ack_comments",convertToODSDPSafeString(closureInfoJSON.optString("requester_ack_comments")));
			}
			if(closureInfoJSON.has("closure_comments") && closureInfoJSON.get("closure_comments") != null && closureInfoJSON.get("closure_comments") != JSONObject.NULL){				
				closureInfoJSON.put("closure_comments",convertToODSDPSafeString(closureInfoJSON.optString("closure_comments")));
			}   
		}
		// Resource answers are encoded per question type, and each outer key, which ends in
		// _<resourceId>, is re-keyed. The new key is res_<association id>, where the association
		// comes from the resource id and the request template id.
		if(entityJSON.has("resources")){
			JSONObject resObj= entityJSON.getJSONObject("resources");
			JSONObject constructedResObj = new JSONObject();
			Iterator<?> keys = resObj.keys();
			Long templateId = entityJSON.getJSONObject("template").getLong("id");
			while (keys.hasNext()) {
				String key = (String) keys.next();
				JSONObject resValue = resObj.getJSONObject(key);
				@SuppressWarnings("unchecked")
				Iterator<String> resKeys = resValue.keys();

				while(resKeys.hasNext()){
					String currentDynamicKey = resKeys.next();
					// Key checks run in order, so a key containing both "_text_" and another
					// marker is treated as text only. For text answers only the value field is
					// encoded.
					if(currentDynamicKey.contains("_text_")){
						if (resValue.has(currentDynamicKey) && !resValue.isNull(currentDynamicKey)) {
							JSONObject currentDynamicValue = resValue.optJSONObject(currentDynamicKey);
							if(currentDynamicValue.has("value") && !currentDynamicValue.isNull("value")) {
								String val = currentDynamicValue.optString("value");
								val = super.convertToODSDPSafeString(val);
								currentDynamicValue.put("value", val);	
								resValue.put(currentDynamicKey, currentDynamicValue);
							}
						}
					}
					else if(currentDynamicKey.contains("_radio_") || currentDynamicKey.contains("_select_")){
						if (resValue.has(currentDynamicKey) && !resValue.isNull(currentDynamicKey)) {
							JSONObject currentDynamicValue = resValue.optJSONObject(currentDynamicKey);
							String val = currentDynamicValue.optString("name");
							val = super.convertToODSDPSafeString(val);
							currentDynamicValue.put("name", val);	
							resValue.put(currentDynamicKey, currentDynamicValue);
						}
					}

					else if(currentDynamicKey.contains("_check_")){
						JSONArray currentDynamicArray = resValue.optJSONArray(currentDynamicKey);
						JSONArray jsonArray = new JSONArray();
						if (resValue.has(currentDynamicKey) && !resValue.isNull(currentDynamicKey)) {
							for(int i=0; i<currentDynamicArray.length();i++){
								JSONObject currentDynamicValue =currentDynamicArray.optJSONObject(i);
								String val = currentDynamicValue.optString("name"); 
								val = super.convertToODSDPSafeString(val);
								currentDynamicValue.put("name", val);
								jsonArray.put(currentDynamicValue);
							}
							resValue.put(currentDynamicKey, jsonArray);
						}
					}
				} 
				// The id is the text after the last underscore; a non-numeric suffix throws
				// NumberFormatException. Example: "resource_12" with template 5 becomes
				// res_<association of 12 and 5>.
				Long resId = new Long(key.substring(key.lastIndexOf("_")+1));			
				Long resMappingId = ResourceQuestionUtil.getInstance().getAssociationForResource(resId, templateId);
				String resKey="res_"+ resMappingId;
				constructedResObj.put(resKey, resValue);
			}
			// The whole resources object is replaced, so only keys processed above survive.
			entityJSON.put("resources", constructedResObj);
		}
		
		
		// The status is compared by the string form of its id, so a numeric or string id both
		// match the Cancelled status id; if no Cancelled status exists, the flag is false.
		JSONObject statusJson = (JSONObject) entityJSON.get("status");
		Long cancelledStatusID = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
		if(cancelledStatusID != null && cancelledStatusID.equals(Long.valueOf(statusJson.get("id").toString()))) {
			entityDetails.setTransientValue("isCancelledRequest", true);
		}
		else {
			entityDetails.setTransientValue("isCancelledRequest", false);
		}
		
		// Each recipient list is filtered only when present and non-empty.
		if(entityJSON.has("email_to") && entityJSON.optJSONArray("email_to").length()>0){
			entityJSON.put("email_to", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_to")));
		}
		if(entityJSON.has("email_cc") && entityJSON.optJSONArray("email_cc").length()>0){
			entityJSON.put("email_cc", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_cc")));
		}
		if(entityJSON.has("email_ids_to_notify") && entityJSON.optJSONArray("email_ids_to_notify").length()>0){
			entityJSON.put("email_ids_to_notify", OPtoODMigrationUtil.getInstance().removeinvalidmailaddress(entityJSON.optJSONArray("email_ids_to_notify")));
		}
		if(entityJSON.has("resolution") && entityJSON.optJSONObject("resolution")!=null && entityJSON.optJSONObject("resolution").has("content")){
			String resolutionContent = entityJSON.optJSONObject("resolution").optString("content");
			// Resolution text longer than 65535 characters is cut to its first 65535. Example:
			// 70000 characters keep 65535.
			if(resolutionContent.length() > 65535){
				entityJSON.optJSONObject("resolution").put("content", resolutionContent.substring(0, 65535)); 	
			}
		}
		// Collects the CHILD_WOID of every Notify_WorkOrder row for this request; child_woids is
		// set even when empty.
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Notify_WorkOrder"));
		sql.addSelectColumn(new Column("Notify_WorkOrder", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"), entityDetails.getPrimaryKeyValue(), 0));
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		JSONArray child_woids = new JSONArray();
		if (dob.containsTable("Notify_WorkOrder")) {
			Iterator itr = dob.getRows("Notify_WorkOrder");
			while(itr.hasNext()) {
				Row row = (Row) itr.next();
				child_woids.put((Long)row.get("CHILD_WOID"));
			}
		}
		entityJSON.put("child_woids", child_woids);
		if(entityJSON.has("approval_status") && !entityJSON.isNull("approval_status")) {
			if(MultiLevelApprovalUtil.pending_clarification.equals(entityJSON.getJSONObject("approval_status").getLong("id"))){//Converting pending clarification to pending
				entityJSON.put("approval_status", ApprovalUtil.getInstance().getApprovalStatusAsJSON(MultiLevelApprovalUtil.pending,Boolean.valueOf(false)));
			}	
		}
		
		/* Converting special characters sent in tag names. 
		 	i.e., Commas are removed from the tag names and non-ODSDP-safe characters are encoded. Tag names are cut to 50 characters.	 
		*/
		if(entityJSON.opt("tags")!=null){
			JSONArray tagsArray=entityJSON.optJSONArray("tags");
			
			// Encoding comes first, then comma removal, so the 50-character limit is measured on
			// the encoded text.
			for(int i=0; i<tagsArray.length();i++) {
				JSONObject tagJSONObj = tagsArray.optJSONObject(i);
				String tag=convertToODSDPSafeString(tagJSONObj.optString("name"));
				tag = tag.replace(",", "");
				tagJSONObj.put("name", tag);
				if(tagJSONObj.optString("name").length() > 50){
						tagJSONObj.put("name", tagJSONObj.optString("name").substring(0, 50));
				}			
			}
		}
		return entityData;
	}

	@Override
	public Map<String, String> getOPtoODAtrributeMap() throws Exception {
		Map<String,String> renamedAttributes = new HashMap<String,String>();
		renamedAttributes.put("deleted_on","deleted_time");
		renamedAttributes.put("editing_status","editor_status");
		renamedAttributes.put("cancel_requested","cancellation_requested");
		
		return renamedAttributes;
	}
	
	/**
	 * Both definitions must have the form table:column; without a colon, substring(0, -1) throws.
	 * Example: "T1:ID" yields table T1 and column ID. Each branch filters the sub-entity table by
	 * this request's primary key.
	 */
	public ArrayList<Long> getSubEntityIdList(EntityDetailsForm subEntityDetails) throws Exception{
		Long primaryKeyValue = entityDetails.getPrimaryKeyValue();

		ArrayList<Long> subEntityIdList = new ArrayList<Long>();
		String primaryKeyDefinition = subEntityDetails.getPrimaryKeyDefinition();
		String foreignKeyDefinition = subEntityDetails.getForeignKeyDefinition();
		int index = primaryKeyDefinition.indexOf(':');
		String tableName = primaryKeyDefinition.substring(0, index);
		String primaryKeyColumn = primaryKeyDefinition.substring(index+1, primaryKeyDefinition.length());
		int index1 = foreignKeyDefinition.indexOf(':');
		String foreignTable = foreignKeyDefinition.substring(0, index1);
		String foreignKeyColumn = foreignKeyDefinition.substring(index1+1, foreignKeyDefinition.length());
		
		// Task dependencies are reached through the foreign table, filtered on its WORKORDERID.
		// The ids returned are DEPENDENCY_INDEX values, and each maps to a [TASKID, CHILD_TASKID]
		// pair stored on the sub-entity details. A repeated index overwrites its map entry but
		// appears twice in the list.
		if("task_dependency".equals(subEntityDetails.getEntityName())) {
			SelectQueryImpl taskDependencySql = new SelectQueryImpl(Table.getTable(tableName));
			taskDependencySql.addJoin(new Join(tableName,foreignTable,new String[] {primaryKeyColumn}, new String[] {foreignKeyColumn}, 2));
			taskDependencySql.addSelectColumn(Column.getColumn(tableName, "*"));
			taskDependencySql.addSelectColumn(Column.getColumn(foreignTable, foreignKeyColumn));
			taskDependencySql.setCriteria(new Criteria(Column.getColumn(foreignTable,"WORKORDERID"), primaryKeyValue,0));
			
			DataObject taskDepDO = DataAccessUtil.getInstance().get(taskDependencySql);
			if(taskDepDO.containsTable(tableName)) {
				Iterator iter1 = taskDepDO.getRows(tableName); 
				Map<Long,List<Long>> taskDependencyMap=new HashMap<Long,List<Long>>();
				while(iter1.hasNext()) {
					Row depRow = (Row) iter1.next();
					Long dependenyIndex = (Long) depRow.get("DEPENDENCY_INDEX");
					List<Long> taskids=new ArrayList<Long>();
					taskids.add((Long) depRow.get("TASKID"));
					taskids.add((Long) depRow.get("CHILD_TASKID"));
					taskDependencyMap.put(dependenyIndex, taskids);
					subEntityIdList.add(dependenyIndex);
				}	
				subEntityDetails.setTransientValue("TaskDependencyMap",taskDependencyMap);
			}
			return subEntityIdList;
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
		sql.addSelectColumn(Column.getColumn(tableName, primaryKeyColumn));
		// These sub-entities also select the foreign key column alongside the id.
		if("request_task".equals(subEntityDetails.getEntityName()) || "worklog".equals(subEntityDetails.getEntityName()) || "reminder".equals(subEntityDetails.getEntityName())) {
			sql.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
		}
		Criteria criteria = new Criteria(Column.getColumn(tableName, foreignKeyColumn), primaryKeyValue, 0);
		// Notifications and drafts share the Notify_WorkOrder table and are told apart by
		// IS_DRAFT. A missing config value parses as false, so system notifications are then
		// excluded.
		if("notification".equalsIgnoreCase(subEntityDetails.getEntityName()) || "draft".equalsIgnoreCase(subEntityDetails.getEntityName())){
			Join j1 = new Join("Notify_WorkOrder","RequestNotification",new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 1);
			sql.addJoin(j1);
			Boolean isDraft = "draft".equalsIgnoreCase(subEntityDetails.getEntityName());
			criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), isDraft, 0));
			// system notifications are skipped unless "isSystemNotificationsEnabled" is true
			boolean value = Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue("isSystemNotificationsEnabled", "OPtoODMigration"));
			if(!value && "notification".equalsIgnoreCase(subEntityDetails.getEntityName())) {
				criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), Boolean.FALSE, 0));
			}
		}
		// Worklogs are further restricted against a subquery of the CHARGEID values linked to this
		// request's tasks through TaskToCharge.
		if("worklog".equals(subEntityDetails.getEntityName())) {
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("WorkOrderToTaskDetails"));
			subQuery.addJoin(new Join("WorkOrderToTaskDetails", "TaskToCharge", new String[] { "TASKID" }, new String[] { "TASKID" }, 2));
			subQuery.addSelectColumn(Column.getColumn("TaskToCharge", "CHARGEID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderToTaskDetails", "WORKORDERID"), primaryKeyValue, 0));
			DerivedColumn dc = new DerivedColumn("CHARGEID", subQuery);
			criteria = criteria.and(new Criteria(Column.getColumn(tableName, primaryKeyColumn), dc, 9));
		}
		// Approval levels use the base logic, discarding the query built so far.
		if("request_approval_level".equals(subEntityDetails.getEntityName())) {
			return super.getSubEntityIdList(subEntityDetails);
		}
		if("module_checklist".equals(subEntityDetails.getEntityName())){
			sql.addSelectColumn(Column.getColumn(tableName, foreignKeyColumn));
		}
		sql.setCriteria(criteria);
		DataObject dob = DataAccessUtil.getInstance().get(sql);

		// Ids come from the primary key column of each matched row; with no rows the list is
		// empty.
		if (dob.containsTable(tableName)) {
			@SuppressWarnings("rawtypes")
			Iterator itr = dob.getRows(tableName);
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				subEntityIdList.add((Long) row.get(primaryKeyColumn));
			}
		}
		return subEntityIdList;
	}
	
	@Override
	public ArrayList<String> getHTMLFieldNames(){
		ArrayList<String> htmlFieldNames=new ArrayList<String>();
		htmlFieldNames.add("description");
		htmlFieldNames.add("resolution");
		return htmlFieldNames;
	}
	
	@Override
	public ArrayList<String> getODSDPSafeStrFields() throws Exception{
		ArrayList<String> list  = new ArrayList<String>();
		list.add("subject");
		list.add("impact_details");
		list.add("status_change_comments");
		list.add("cancellation_comments");
		list.add("reason_for_cancel");
		return list;
	}
	
	/**
	 * Borrows the criteria and joins that the request list handler builds for a saved filter. It
	 * then adds the ISPARENT condition and, when enabled, a time window. Any criteria already on
	 * sql are replaced by the filter's criteria.
	 */
	public SelectQueryImpl getEntitySelectQuery(SelectQueryImpl sql) throws Exception {

		try {
			String filterID = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequestModuleFilter", "OPtoODMigration");
			
			// A null, literal "null" or empty config value falls back to the All_Requests filter.
			if(null==filterID || "null".equalsIgnoreCase(filterID) || "".equals(filterID) || filterID.isEmpty()) {
				filterID=CustomFilterUtil.getInstance().getFilterIDFromName("request", "All_Requests");
			}
	
			JSONObject listInfo=new JSONObject();
			listInfo.put("filter_by", new JSONObject().put("id", filterID));
			DefaultEntityHandler handler = (WorkOrderHandler) EntityLocator.getEntityHandler(Entity.getByName("request"));
			// An API request with the core user's id is placed in APIContext so the list handler
			// can build its query. It is marked as coming from a report, then removed once the
			// query exists.
			APIRequest apirequest=APIRequest.getInstance(new InputData(Entity.getByName("request"),new ListInfo(listInfo)),null,false,EntityOperation.GET,false,Long.valueOf(EntityMetaDataHandler.getCoreConfig().getUserID()));
			APIContext.setAPIrequest(apirequest);
			apirequest.requestPolicy.fromReport=true;
			SelectQuery query = handler.getSelectQueryForList(new ListInfo(listInfo),apirequest,null);
			APIContext.removeAPIRequest();
			sql.setCriteria(query.getCriteria());
			for(Join join : query.getJoins()) {
				sql.addJoin(join);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"Exception in Request module while getting filter criteria");
			e.printStackTrace();
			// The failure is logged and rethrown, so the caller still sees the error.
			throw e;
		}
		// Only parent records are migrated, whether or not the filter supplied criteria.
		Criteria criteria ;
		if(sql.getCriteria() != null) {
			criteria = sql.getCriteria();
			criteria = criteria.and(new Criteria(Column.getColumn(entityTableName, "ISPARENT"), true, 0));
		}else {
			criteria = new Criteria(Column.getColumn(entityTableName, "ISPARENT"), true, 0);
		}
		
		// A request qualifies if its created time or its LAST_TECH_UPDATE lies within startTime
		// and endTime. The update time is read from WorkOrderStates through the wosaliasname alias
		// joined here.
		if(appendCreatedTimeCriteria()) {
			entityCreatedTimeField = getCreatedTimeColumnField();
			Criteria createdTimeCriteria = new Criteria(Column.getColumn(entityTableName, entityCreatedTimeField), Long.valueOf(startTime), 5);
			createdTimeCriteria = createdTimeCriteria.and(Column.getColumn(entityTableName, entityCreatedTimeField), Long.valueOf(endTime), 6);
			
			entityLastUpdatedTimeField = "LAST_TECH_UPDATE";
			sql.addJoin(new Join("WorkOrder","WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"},"WorkOrder","wosaliasname",1));
			Criteria updatedTimeCriteria = new Criteria(Column.getColumn("wosaliasname", entityLastUpdatedTimeField), Long.valueOf(startTime), 5);
			updatedTimeCriteria = updatedTimeCriteria.and(Column.getColumn("wosaliasname", entityLastUpdatedTimeField),Long.valueOf(endTime), 6);

			criteria = criteria.and(createdTimeCriteria.or(updatedTimeCriteria));
		}
		sql.setCriteria(criteria);
		return sql;
	}
	
	@Override
	public JSONArray getPreValidationResults() throws Exception {
		JSONArray toReturnArray= new JSONArray();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestNotification"));
		sql.addJoin(new Join("RequestNotification","RequestNotification_Recipients", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
		sql.addJoin(new Join("RequestNotification","Notify_WorkOrder", new String[] {"NOTIFICATIONID"}, new String[] {"NOTIFICATIONID"}, 2));
		sql.addJoin(new Join("Notify_WorkOrder","WorkOrder", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, 2));
		sql.addSelectColumn(Column.getColumn("RequestNotification", "*"));
		sql.addSelectColumn(Column.getColumn("RequestNotification_Recipients", "*"));
		sql.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
		sql.setCriteria(new Criteria(Column.getColumn("RequestNotification", "IS_DRAFT"), true, 0));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		ArrayList<Long> wolist=new ArrayList<Long>();
		if(dObj != null && dObj.containsTable("RequestNotification")){
			@SuppressWarnings("rawtypes")
			Iterator itr = dObj.getRows("RequestNotification");
			while(itr.hasNext()){
				Row draftRow =  (Row) itr.next();
				Long draftId = draftRow.getLong("NOTIFICATIONID");
				// Each draft is expected to have a Notify_WorkOrder row and a WorkOrder row in the
				// joined result.
				Row notifyWORow =dObj.getRow("Notify_WorkOrder", new Criteria(Column.getColumn("Notify_WorkOrder", "NOTIFICATIONID"), draftId, 0));
				Long woId=notifyWORow.getLong("WORKORDERID");
				Row woRow= dObj.getRow("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0));
				if(!isvalidmailaddress(dObj,draftId) && !wolist.contains(woId)){
					JSONObject jObj = new JSONObject();
					jObj.put("entity_id", woId);
					jObj.put("entity_title", woRow.getString("TITLE"));
					jObj.put("field_name", "Draft TO/CC/BCC");
					jObj.put("message", "OD accepts only the valid mail address for TO/CC/BCC fields in drafts");
					toReturnArray.put(jObj);
					wolist.add(woId);
				}
			}
		}
		return toReturnArray;
	}
	/**
	 * Returns false at the first recipient whose trimmed address is non-empty and fails the
	 * pattern. Null or blank addresses are ignored, and a draft with no recipients counts as
	 * valid.
	 */
	private Boolean isvalidmailaddress(DataObject dObj,Long draftId) throws Exception{
		String emailPattern = "^[\\w]([\\w\\-\\.\\+\\'\\/]*)@([\\w\\-\\.]*)(\\.[a-zA-Z]{2,22}(\\.[a-zA-Z]{2}){0,2})$";
		
		@SuppressWarnings("rawtypes")
		Iterator itr =dObj.getRows("RequestNotification_Recipients", new Criteria(Column.getColumn("RequestNotification_Recipients", "NOTIFICATIONID"), draftId, 0));
		while(itr.hasNext()){
			Row recipientRow =  (Row) itr.next();
			String mailAddress = recipientRow.getString("RECIPIENT_EMAIL");
			if(mailAddress != null) {
				mailAddress = mailAddress.trim();
			}
			if(mailAddress != null && (!Pattern.compile(emailPattern).matcher(mailAddress).matches() && !mailAddress.equals("") && mailAddress.length() != 0)){
				return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Incident UDF fields are always a dependency; service UDF fields are added only when
	 * ServiceCatalog is enabled.
	 */
	public List<String> getDependentsList() throws Exception {
		List<String> dependentsList = new ArrayList<String>();
		dependentsList.add("incident_udf_field");
		if(HdServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
			dependentsList.add("service_udf_field");
		}
		return dependentsList;
	}
}
