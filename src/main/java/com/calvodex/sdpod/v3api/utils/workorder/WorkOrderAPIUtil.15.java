package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.workflow.lifecycle.RequestLifeCycleExecutor;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	
	private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
	private static WorkOrderUtil woUtil = null;
	private HdServiceDeskUtil hdSdUtil = null; 
	/**
	 * Shared by every caller; it is filled on the first read and handed out as the same map after
	 * that.
	 */
	private static ConcurrentHashMap requestViewClientToAPIKeyMap = new ConcurrentHashMap();
	
	// Lazily fills the mapping of request list view column keys to API field keys
	public static ConcurrentHashMap getRequestViewClientToApiKeyMap() {
		if (requestViewClientToAPIKeyMap.isEmpty()) {
			// Both "WOID" and "PROJECTID" resolve to "id", so this map cannot be inverted
			// one-to-one.
			requestViewClientToAPIKeyMap.put("WOID", "id");
			requestViewClientToAPIKeyMap.put("Title", "subject");			
			requestViewClientToAPIKeyMap.put("PROJECTID", "id");			
			requestViewClientToAPIKeyMap.put("TOTAL_COST", "total_cost");			
			requestViewClientToAPIKeyMap.put("CreatedDate", "created_time");
			requestViewClientToAPIKeyMap.put("DueBy", "due_by_time");			
			requestViewClientToAPIKeyMap.put("LAST_TECH_UPDATE", "last_updated_time");
			requestViewClientToAPIKeyMap.put("CompletedTime", "completed_time");
			requestViewClientToAPIKeyMap.put("FR_DUETIME", "first_response_due_by_time");
			requestViewClientToAPIKeyMap.put("ResolvedTime", "resolved_time");
			requestViewClientToAPIKeyMap.put("Status", "status.name");
			requestViewClientToAPIKeyMap.put("Requester", "requester.name");
			requestViewClientToAPIKeyMap.put("Created By", "created_by.name");
			requestViewClientToAPIKeyMap.put("Group", "group.name");
			requestViewClientToAPIKeyMap.put("Priority", "priority.name");
			requestViewClientToAPIKeyMap.put("RequestType", "request_type.name");			
			requestViewClientToAPIKeyMap.put("Urgency", "urgency.name");
			requestViewClientToAPIKeyMap.put("Impact", "impact.name");
			requestViewClientToAPIKeyMap.put("Level", "level.name");
			requestViewClientToAPIKeyMap.put("Category", "category.name");
			requestViewClientToAPIKeyMap.put("Sub Category", "subcategory.name");			
			requestViewClientToAPIKeyMap.put("Item", "item.name");
			requestViewClientToAPIKeyMap.put("Mode", "mode.name");
			requestViewClientToAPIKeyMap.put("Department", "department.name");
			requestViewClientToAPIKeyMap.put("Service", "service_category.name");
			requestViewClientToAPIKeyMap.put("Site", "site.id");
			requestViewClientToAPIKeyMap.put("Owner", "technician.id");
			requestViewClientToAPIKeyMap.put("OnBehalfOf", "on_behalf_of.id");
		}
		return requestViewClientToAPIKeyMap;
	}
	
	/**
	 * A key containing "UDF_" anywhere is resolved through the template's dynamic field name and
	 * prefixed with "udf_fields.". Any other key not in the map falls back to "id". A null key
	 * throws.
	 */
	public static String getRequestViewClientToApiKey(String clientKey) throws Exception {
		String apiKey = "id";
		if (clientKey.indexOf("UDF_") > -1) {
			apiKey = "udf_fields."+WOTemplateUtil.getInstance().getDynamicFieldNameFromColumnAliasName(clientKey);
		}
		else {
			String apiKeyFromMap = (String) getRequestViewClientToApiKeyMap().get(clientKey);
			if (apiKeyFromMap != null) {
				apiKey = apiKeyFromMap;
			}
		}
		return apiKey;
	}
	
	private JSONObject getSortInfoJson(String sortField, String sortOrder) {
		JSONObject sortInfoJSON = new JSONObject();
		sortInfoJSON.put("sort_field", sortField);
		sortInfoJSON.put("sort_order", sortOrder);
		return sortInfoJSON;
	}
	
	/**
	 * Builds the constraint object for one additional field from its name prefix. A name matching
	 * no prefix returns an empty object. Lengths are put as strings, and maxValues as an int.
	 */
	public JSONObject getUDFConstraints(String fieldName,String tableName,String columnName) throws Exception{
		
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					// FIXED_LENGTH must be present, since it is unboxed to int here. A value of -1
					// means no fixed length.
					int fixed_length =(Integer)udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric =(Boolean) udfRow.get("ONLY_NUMERIC");
					if(fixed_length !=-1){
						constraintObj.put("exact_length",String.valueOf(fixed_length));
					}
					else if( fieldName.startsWith("udf_sline_")){
						constraintObj.put("max_length","3500");
					}
					// ONLY_NUMERIC is read for "udf_long_" fields too, but it is only unboxed and
					// reported for single-line fields.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric)
						constraintObj.put("number_only",onlyNumeric);
							
				}
			}
		}
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length","3500");
		}
		if(fieldName.startsWith("udf_multiselect_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")) {
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName, 0);
				Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
				if(udfRow != null){
					String fieldType =(String)udfRow.get("FIELD_TYPE");
					String globalConfigCategory = "Multi_Select_Additional_Field";
					// Check box fields take their limit from a separate global config category.
					if("CheckBox".equals(fieldType))
						globalConfigCategory="CheckBox_Additional_Field";
					// The config value must parse as an int, or NumberFormatException propagates.
					int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED",globalConfigCategory));
					constraintObj.put("maxValues",maxOptions);	
				}
			}
		}
		return  constraintObj;
	}
	
	/**
	 * Accepts only a single-level criterion with a non-empty "field". It returns a one-element
	 * set. It returns null, not an empty set, when the field is absent, null or empty.
	 */
	public HashSet<String> getFieldsFromSearchCriteria(JSONObject searchCriteria) throws Exception {
		HashSet<String> fieldSet = new HashSet<>();
		if (searchCriteria != null && searchCriteria != JSONObject.NULL && searchCriteria.has("field") && ( !searchCriteria.isNull("field")) && !"".equals(searchCriteria.optString("field"))) {
			fieldSet.add(searchCriteria.optString("field"));
			JSONArray children = searchCriteria.optJSONArray("children");
			// Nested search criteria are not supported here
			if (children != null && children.length() > 0) {
				throw new SDPAPIException(4001, "search_criteria");
			}
			return fieldSet;
		}
		return null;
	}

	/**
	 * Copies every life cycle skip and reset flag from the transient object. If either argument is
	 * null, nothing changes.
	 */
	public void setConfigToRLCExecutor(RequestLifeCycleExecutor rlcExecutor, WorkOrderTransientObject woTransObj) {
		if(rlcExecutor != null && woTransObj != null) {
			rlcExecutor.canResetToDefaultForInvalidTransition = woTransObj.getCanResetRLCForInvalidTransition();
			rlcExecutor.resetLifeCycle = woTransObj.getResetLifeCycle();
			rlcExecutor.skipBeforeRoleValidation = woTransObj.getSkipRLCBeforeRoleValidation();
			rlcExecutor.skipDuringRulesValidation = woTransObj.getSkipRLCDuringRulesValidation();
			rlcExecutor.skipMandatoryValidation = woTransObj.getSkipRLCMandatoryValidation();
			rlcExecutor.skipBeforeRuleValidation = woTransObj.getSkipRLCBeforeRulesValidation();
			rlcExecutor.ignoreNewValueForInvalidTransition = woTransObj.getIgnoreNewValueForInvalidTransition();
			rlcExecutor.skipLifeCycle = woTransObj.getSkipRequestLifeCycle();
			rlcExecutor.returnI18NValuesForException = woTransObj.getReturnI18NValuesForRLCMandatoryException();
		}
	}

	/**
	 * Null and empty arrays both return null. Elements are converted with toString, so a JSON null
	 * becomes the string "null".
	 */
	public String[] getStringArrayFromJson(JSONArray array) throws Exception {
		if (array != null && array.length() != 0) {
			String[] strArray = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				strArray[i] = array.get(i).toString();
			}
			return strArray;
		}
		return null;
	}

	/**
	 * Returns labels in the same order as the input fields, or null if any argument is null.
	 */
	public ArrayList<String> getI18nedListForFields(ArrayList<String> fields, JSONObject templateFields, Long loggedInUserID) throws Exception {		
		if (fields != null && templateFields != null && loggedInUserID != null) {
			ArrayList<String> returnFieldList = new ArrayList<>();
			for (int i = 0; i < fields.size(); i++) {
				String fieldName = fields.get(i);
				if (fieldName.startsWith("udf_fields")) {
					// For example, "udf_fields.udf_sline_5" becomes "udf_sline_5", which is the
					// key form used in templateFields.
					fieldName = fieldName.replaceFirst("udf_fields.","");					
				}
				JSONObject fieldJSON = templateFields.optJSONObject(fieldName);
				String i18NedFieldName = null;
				// These four names have no template label, so each uses a fixed message key.
				if (fieldName.equalsIgnoreCase("tasks")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.admin.request.close.rule.completetasks", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("checklists")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("closingrules.checklists.verified", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("worklog")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("sdp.requests.common.worklog", null, loggedInUserID);
				}
				else if (fieldName.equalsIgnoreCase("depends_on_requests")) {
					i18NedFieldName = LifeCycleUtil.getI18NedMessage("request.mandatory.dependency.notcompleted", null, loggedInUserID);
				}
				else {
					i18NedFieldName = (fieldJSON != null && fieldJSON.has("label")) ? fieldJSON.optString("label") : fieldName;
					// Template labels of additional fields ("udf_") and "res_" fields are shown
					// as-is. All other labels are treated as message keys and localized.
					if (!fieldName.startsWith("udf_") && !fieldName.startsWith("res_")) {
						i18NedFieldName = LifeCycleUtil.getI18NedMessage(i18NedFieldName, null, loggedInUserID);
					}
				}
				returnFieldList.add(i, i18NedFieldName);
			}
			return returnFieldList;
		}
		return null;
	}	

	/**
	 * The result depends only on whether a WorkOrder row came back for the approval key.
	 */
	public boolean canViewApproval(Long woId, String approvalKey) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Request_ApprovalLevel"));
		sql.addJoin(new Join("Request_ApprovalLevel", "ApprovalDetails", new String[] { "LevelID" }, new String[] { "approval_level_id" }, 2));
		sql.addJoin(new Join("Request_ApprovalLevel", "WorkOrder", new String[] { "EntityID" }, new String[] { "WORKORDERID" }, 2));
		sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		Criteria approvalKeyCri = new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_KEY"), approvalKey, 0);
		sql.setCriteria(approvalKeyCri);
		DataObject apprDetDO = DataAccessUtil.getInstance().get(sql);
		boolean validApproval = apprDetDO.containsTable("WorkOrder");
		logger.log(Level.FINE ,"Valid Approval {0}", validApproval);
		return validApproval;
	}

	/**
	 * A zero ID leaves that field unchanged on the request. A null ID throws when it is unboxed.
	 * Failures are logged and not rethrown, so the caller only sees false.
	 */
	public boolean updateSGTViaAPI(Long ownerId, Long siteId, Long groupId, Long woId) throws Exception{
		Boolean isAssignSuccess = false;
		APIRequest assignRequest = null;
		WorkOrder woBean = (WorkOrder) EntityBeanObject.getNewBeanObject(Entity.getByName("request")) ;
		try {
			woBean.setWorkOrderID(woId);
			if(ownerId != 0){
				woBean.setTechnicianID(ownerId);
			}
			if(groupId != 0){
				woBean.setGroupID(groupId);
			}
			if(siteId != 0){
				woBean.setSiteID(siteId);
			}
			HashMap transientMap = new HashMap();
			WorkOrderTransientObject woTransObj = new WorkOrderTransientObject();
			// Skips template mandatory checks so the update can go through with only the owner,
			// group and site set.
			woTransObj.setSkipTemplateMandatoryForListView(Boolean.TRUE);
			transientMap.put("WORKORDER_TRANSIENT_OBJECT", woTransObj);
			assignRequest =	SDPAPIUtil.invokeAPICall("request",woId, EntityOperation.UPDATE, woBean, null, null, false, HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(), true, transientMap);
		}
		catch(Exception e) {
			logger.log(Level.WARNING,"Exception while updating SGT");
			e.printStackTrace();
		}
		finally {
			// assignRequest is non-null only when invokeAPICall returned. Success requires the
			// response status to be exactly "success".
			if (assignRequest != null) {
				JSONObject responseObj = (assignRequest.er.getResultJSON(EntityOperation.GET));
				if(responseObj.has("response_status")){
					JSONObject output = responseObj.getJSONObject("response_status");
					String status = output.getString("status");
					if("success".equals(status)){
						isAssignSuccess = true ;
					}
				}
			}
		}
		return isAssignSuccess;
	}
	
	/**
	 * Returns one entry per request escalation whose SLAEscalation row is found. Unmatched rows
	 * are skipped. The result is an empty array when there are none.
	 */
	public JSONArray getRequestSLAEscalations(Long woId) throws Exception {
		JSONArray slaEscalations = new JSONArray();
		DataObject reqSLAEscDO = woUtil.getRequestSLAEscalationsDO(woId);
		if(reqSLAEscDO != null && reqSLAEscDO.containsTable("RequestSLAEscalations")) {
			Iterator<Row> slaIter = reqSLAEscDO.getRows("RequestSLAEscalations");
			while(slaIter.hasNext()) {
				Row reqSLAEscRow = slaIter.next();
				Long escalationId = (Long) reqSLAEscRow.get("ESCALATIONID");
				Row slaEscRow =  reqSLAEscDO.getRow("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "ESCALATIONID"), escalationId, 0));
				if ( slaEscRow != null){
					JSONObject escJson = new JSONObject();
					String type = (String) slaEscRow.get("ESCALATION_TYPE");
					Long level = (Long) slaEscRow.get("LEVEL");
					Long escTime = (Long) reqSLAEscRow.get("ESCALATIONTIME");
					escJson.put("id", escalationId);
					escJson.put("escalation_time", SDPAPIUtil.getDateTimeObject(escTime));
					escJson.put("sla_type", type);
					escJson.put("sla_level", level);
					slaEscalations.put(escJson);
				}
			}
		}	
		return slaEscalations;
	}

	/**
	 * Any exception is logged and the entries built so far are returned, so the list may be
	 * partial and is never null.
	 */
	public JSONArray getRequestOLADetails(Long woId) throws Exception {
		JSONArray olaDetails = new JSONArray();
		try {
		DataObject olaDO = woUtil.getRequestOLADetailsDO(woId);
			if ( olaDO != null && !olaDO.isEmpty() && olaDO.containsTable("WO_Group_OLA_Info")) {
				Iterator itr = olaDO.getRows("WO_Group_OLA_Info");
				while(itr.hasNext()) {
					Row row =(Row) itr.next();
					JSONObject ola = new JSONObject();
					Row groupRow = olaDO.getRow("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), row.get("QUEUEID"), 0));
					// The group object is added only when the queue row is present in the same
					// data object.
					if ( groupRow != null ) {
						ola.put("group", new JSONObject().put("id", row.get("QUEUEID")).put("name", groupRow.get("QUEUENAME")));
					}
					ola.put("Violated", row.get("IS_VIOLATED"));
					ola.put("is_current_group", row.get("IS_CURRENT_GROUP"));

					Long violationTime = (Long) row.get("VIOLATION_TIME");
					// A zero or missing time is treated as unset and its key is left out. The same
					// rule applies to the three time values below.
					if ( violationTime != null && !violationTime.equals(0L) ) {
						ola.put("violation_time", SDPAPIUtil.getDateTimeObject(violationTime));
					}
					
					Long assignedTime = (Long) row.get("ASSIGNED_TIME");
					if ( assignedTime != null && !assignedTime.equals(0L) ) {
						ola.put("assigned_time", SDPAPIUtil.getDateTimeObject(assignedTime));
					}
					
					Long completionTime = (Long) row.get("COMPLETED_TIME");
					if ( completionTime != null && !completionTime.equals(0L) ) {
						ola.put("completed_time", SDPAPIUtil.getDateTimeObject(completionTime));
					}

					Long timeSpent = (Long) row.get("TIMESPENT");
					if ( timeSpent != null && !timeSpent.equals(0L) ) {
						WorkOrderUtil woUtil = WorkOrderAPIUtil.woUtil;
						ola.put("time_spent", woUtil.getDisplayTime(timeSpent));
					}

					Long allowedTime =(Long) row.get("ALLOWED_TIME");
					if ( allowedTime != null && !allowedTime.equals(0L) ) {
						WorkOrderUtil woUtil = WorkOrderAPIUtil.woUtil;
						ola.put("allowed_time", woUtil.getDisplayTime(allowedTime));
					}
					olaDetails.put(ola);
				}
			} 
		}
		catch(Exception e) {
			logger.log(Level.SEVERE,"Exception occurred while fetching OLA details for workorderId : {0}",woId);
			e.printStackTrace();
		}
		return olaDetails;
	}
	
	/**
	 * Normalises a request bean before it is returned. Placeholder values ("" description, "-"
	 * impact details) are turned into null. When skipTransformForInternalGET is true, date
	 * handling and requester-specific field removal are skipped. That flag must not be null.
	 */
	public void removeInvalidFieldsAndTransformBean(WorkOrder woBean, String userType, Boolean skipTransformForInternalGET) throws Exception {
		logger.log(Level.INFO, "Inside removeInvalidFieldsAndTransformBean method");
		// "is_fcr" is dropped while the request's status is a pending one.
		if (HdServiceDeskUtil.getInstance().getIsPending(woBean.getStatusID())) {
			woBean.remove("is_fcr");
		}
		if (woBean.getStatusColor() == null) {
			woBean.setStatusColor(null);
		}
		if (woBean.getPriorityColor() == null) {
			woBean.setPriorityColor(null);
		}
		if ("".equals(woBean.getDescription())) {
			woBean.setDescription(null);
		}
		if ("-".equals(woBean.getImpactDetails())) {
			woBean.setImpactDetails((String) null);
		}
		if (!skipTransformForInternalGET) {
			handleDateTimeValues(woBean);
			// Requesters lose every field listed by getFieldsNotAllowedForRequesterGET.
			if ("requester".equalsIgnoreCase(userType)) {
				ArrayList<String> fieldStrings = getFieldsNotAllowedForRequesterGET();
				for (String fieldName : fieldStrings) {
					Field f = EntityFields.getFieldByName(Entity.getByName("request"), fieldName);
					woBean.remove(f);
				}
			}
		}
		else if ( woBean.has("linked_to_request") && woBean.optJSONObject("linked_to_request") == null ) {
			woBean.remove("linked_to_request");
		}
		WorkOrderValidationUtil.getInstance().removeCostDetailsIfNotNeeded(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnModule(woBean);
		WorkOrderValidationUtil.getInstance().removeFieldsBasedOnSettings(woBean);
	}

	/**
	 * The list starts from the technician-only extra fields and then adds fields hidden from
	 * requesters.
	 */
	public ArrayList<String> getFieldsNotAllowedForRequesterGET() throws Exception {
		ArrayList<String> fieldStrings = WorkOrderValidationUtil.getInstance().getExtraFieldsAllowedForTechnician();
		fieldStrings.add("closure_comments");
		fieldStrings.add("closure_code");
		fieldStrings.add("add_to_linked_requests");
		fieldStrings.add("submitted_by");
		fieldStrings.add("submitted_on");
		if(!hdSdUtil.showProjAssociationtoRequester()){
			fieldStrings.add("has_project");
		}
		// When the approval tab is hidden, approval_status is still kept for NMI previews and for
		// calls coming from an approval.
		if("false".equals(hdSdUtil.getShowApprovalTab())){
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
			if(woTransObj  == null || (!woTransObj.isNMIPreview() && !woTransObj.getFromApproval())){
				fieldStrings.add("approval_status");
			}		
		}
		String userTypeAllowedToView = GlobalConfigUtil.getInstance().getGlobalConfigValue("UserTypesToView","ServiceCost");
		// Cost fields stay visible only when the configured viewer type is exactly "Requesters".
		if(!"Requesters".equals(userTypeAllowedToView)){
			fieldStrings.add("total_cost");
			fieldStrings.add("service_cost");
		}
		fieldStrings.add("tags");
		return fieldStrings;
	}
}
