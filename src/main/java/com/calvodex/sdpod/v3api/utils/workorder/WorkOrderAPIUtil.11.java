package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import org.json.JSONObject;

public class WorkOrderAPIUtil{

	/**
	 * Returns the field names one API context may use. A null or unknown type gives an empty list,
	 * not null. Each call builds a new list, so callers may change it freely.
	 */
	public static ArrayList getAllowedFields(String type)
	{
		ArrayList allowedFields = new ArrayList();
		
		if(type != null && type.equals("requestproperties")){			
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("requester");
			allowedFields.add("department");
			allowedFields.add("assets");
			allowedFields.add("description");
			allowedFields.add("status");
			allowedFields.add("attachments");
			allowedFields.add("due_by_time");
		}else if(type != null && type.equals("advanced_search_filter")){
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("technician");
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");


			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("description");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");
			allowedFields.add("closure_comments");
			allowedFields.add("sla");
			allowedFields.add("content");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("fr_sla_violated_group");
			allowedFields.add("fr_sla_violated_technician");
			allowedFields.add("maintenance");
		}else if(type != null && type.equals("list_view_filter")){
			allowedFields.add("service_category");
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("technician");	
			allowedFields.add("subject");
			allowedFields.add("site");
			allowedFields.add("udf_fields");
			allowedFields.add("approval_status");
			allowedFields.add("assets");
			allowedFields.add("completed_time");
			allowedFields.add("created_by");
			allowedFields.add("created_time");
			allowedFields.add("department");
			allowedFields.add("due_by_time");
			allowedFields.add("is_fcr");
			allowedFields.add("is_first_response_overdue");
			allowedFields.add("last_updated_time");
			allowedFields.add("on_behalf_of");
			allowedFields.add("is_overdue");
			allowedFields.add("is_reopened");
			allowedFields.add("id");
			allowedFields.add("status");
			allowedFields.add("requester");	
			allowedFields.add("resolved_time");
			allowedFields.add("responded_time");
			allowedFields.add("first_response_due_by_time");
			allowedFields.add("time_elapsed");
			allowedFields.add("closure_code");	
			allowedFields.add("closure_comments");	
			allowedFields.add("sla");
			allowedFields.add("cancel_requested");
			allowedFields.add("reason_for_cancel");
			allowedFields.add("assigned_time");
			allowedFields.add("total_cost");
			allowedFields.add("template");
			allowedFields.add("is_shared");
			allowedFields.add("onhold_time");
			allowedFields.add("age_after_violation");
			allowedFields.add("impact_details");
			allowedFields.add("total_unassigned_time");
			allowedFields.add("sla_violated_group");
			allowedFields.add("sla_violated_technician");
			allowedFields.add("fr_sla_violated_group");
			allowedFields.add("fr_sla_violated_technician");
			allowedFields.add("maintenance");
		}
		else if(type != null && (type.equals("lc_criteria") || type.equals("lc_field_update_action"))){
			allowedFields.add("priority");
			allowedFields.add("category");
			allowedFields.add("subcategory");
			allowedFields.add("item");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("group");
			allowedFields.add("urgency");
			allowedFields.add("impact");			
			allowedFields.add("request_type");
			allowedFields.add("impact_details");
			allowedFields.add("technician");
			allowedFields.add("site");
			
			allowedFields.add("udf_fields");
			allowedFields.add("resources");
			
			// lc_criteria adds these fields on top of the shared ones above.
			// lc_field_update_action stops at the shared set.
			if(type.equals("lc_criteria")){
				allowedFields.add("service_category");
				allowedFields.add("subject");
				allowedFields.add("requester");
				allowedFields.add("approval_status");
				allowedFields.add("template");
				allowedFields.add("on_behalf_of");
				allowedFields.add("editor");
				allowedFields.add("created_by");
				allowedFields.add("department");
				allowedFields.add("assets");
				allowedFields.add("is_first_response_overdue");
				allowedFields.add("has_dependency");
				allowedFields.add("has_linked_requests");
				allowedFields.add("is_reopened");
				allowedFields.add("is_shared");
				allowedFields.add("is_overdue");
				allowedFields.add("sla");
				allowedFields.add("has_notes");
				allowedFields.add("is_fcr");
				allowedFields.add("current_user");
				allowedFields.add("closure_code");
				allowedFields.add("closure_comments");
				allowedFields.add("space");
				allowedFields.add("maintenance");
				allowedFields.add("created_time");
				allowedFields.add("completed_time");
				allowedFields.add("resolved_time");
				allowedFields.add("due_by_time");
				allowedFields.add("first_response_due_by_time");
				allowedFields.add("responded_time");
			}
		}
		else if ("lifecycle".equals(type)) {
		    // Get criteria fields
		    ArrayList<String> criteriaList = getAllowedFields("lc_criteria");
		    
		    // Get field update action fields
		    ArrayList<String> fieldUpdateActionList = getAllowedFields("lc_field_update_action");
		    
		    // Use HashSet to avoid duplicates
		    HashSet<String> completeSet = new HashSet<>(criteriaList);
		    // Lifecycle is the union of the criteria and field-update lists. Passing it through a
		    // HashSet drops duplicates and also loses the list order.
		    completeSet.addAll(fieldUpdateActionList); // Automatically removes duplicates
		    
		    // Convert back to ArrayList
		    allowedFields = new ArrayList<>(completeSet);
		}
		else if ("association_project".equals(type)) {
			allowedFields.add("id");
			allowedFields.add("subject");
			allowedFields.add("requester");
			allowedFields.add("technician");
			allowedFields.add("due_by_time");
			allowedFields.add("status");
			allowedFields.add("created_time");
			allowedFields.add("group");
			allowedFields.add("category");
			allowedFields.add("priority");
			allowedFields.add("level");
			allowedFields.add("mode");
			allowedFields.add("service_category");
			allowedFields.add("site");
			allowedFields.add("on_behalf_of");
			allowedFields.add("udf_fields");
		}
		// MSP and SCP builds add account fields only for the two filter types, after the base list
		// has been filled.
		if(ServiceDeskUtil.isMSPOrSCP() && type != null && (type.equals("list_view_filter") || type.equals("advanced_search_filter")))
		{
			allowedFields.add("account");
			allowedFields.add("tags");
			// A failed permission check is printed and skipped. The list is still returned, just
			// without the billing fields.
			try
			{
				// billing_status of contract(appliedcontract) 
				if(MSPFactory.getMSPDeskUtil().hasPermissionToViewAssociatedBillingContract()) {
					allowedFields.add("accountcontract");
					allowedFields.add("billing_status");
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			if(ServiceDeskUtil.isSCPLicense())
			{
				allowedFields.add("subaccount");
				try
				{
					if(ServiceDeskUtil.getInstance().isModuleEnabled("Product"))
					{
						allowedFields.add("product");
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// SCP licenses drop total_cost from both filter lists. remove takes out only the
				// first occurrence, and these lists add it only once.
				allowedFields.remove("total_cost");				
			}
		}
		return allowedFields;
	}
	
	/**
	 * Returns null, not an empty set, when the template has no field JSON. Otherwise the set holds
	 * the top-level keys, including "udf_fields" itself, plus the custom field keys flattened into
	 * the same set.
	 */
	public HashSet getAllowedFieldsForRequestTemplate(Long templateId) throws Exception{
		HashSet allowedFields = null;
		JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateId, "view", "Technician");
			
		if (templateFieldsJSON != null) 
		{
			allowedFields = new HashSet(templateFieldsJSON.keySet());	
			if (templateFieldsJSON.has("udf_fields") && !templateFieldsJSON.isNull("udf_fields")) {
				allowedFields.addAll(templateFieldsJSON.getJSONObject("udf_fields").keySet());
			}
		}
		return allowedFields;
	}

	public void appendExtraFields(JSONObject metaInfo, String forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// Only lc_criteria gets the extra boolean cancel_requested field; any other value leaves
		// metaInfo unchanged.
		if("lc_criteria".equals(forStr)) {
			metaInfo.put("cancel_requested", new JSONObject()
				.put("display_name", bnd.getString("sdp.request.requesting.cancel.sucess")).put("type", "boolean" )); 
		}
		
	}
	
	/**
	 * 
	 * @param typeTableName - incident/change/problem/purchase req
	 * @param columnAliasesId - give column aliases id
	 * @param isCommonFieldCriteriaNeeded - enable if want to include common fields(fields shared across incidents, change and problem) 
	 */
	public boolean isUDFAllowedBasedOnType(String typeTableName, Long columnAliasesId, Boolean isCommonFieldCriteriaNeeded) throws Exception{
		// Returns true only when the UDF table for typeTableName has a ColumnAliases row with this
		// id that is also marked common when asked. Returns false when the data object is null or
		// has no ColumnAliases table.
		DataObject inciUdfDO = ServiceDeskUtil.getInstance().getUDFDO(MDHSettings.getInstance().getDynamicTableName(typeTableName));
		if(inciUdfDO != null && inciUdfDO.containsTable("ColumnAliases"))
		{
			Criteria idCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, 0);
			// isCommonFieldCriteriaNeeded must not be null, because it is unboxed here.
			if(isCommonFieldCriteriaNeeded) {
				idCriteria = idCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "IS_COMMON"), Boolean.TRUE, 0));
			}
			Row udfRow = inciUdfDO.getRow("ColumnAliases", idCriteria);
			if(udfRow != null)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the same map without the close-rule operations (tasks, checklists, worklog, notes,
	 * dependencies), since includeMandatoryOperations is false.
	 */
	public JSONObject getOptionalFields(JSONObject metaInfo) throws Exception {
		JSONObject mandatoryFields = getMandatoryFields(metaInfo, false);
		return mandatoryFields;
	}
	/**
	 * Builds a map from field name to display_name out of metaInfo.fields. Fields listed in
	 * onlyCriteriaFields are left out, and custom fields are reduced to their display names under
	 * a single "udf_fields" entry. Resolution is always added, even when metaInfo has none.
	 * includeMandatoryOperations must not be null, because it is unboxed.
	 */
	public JSONObject getMandatoryFields(JSONObject metaInfo, Boolean includeMandatoryOperations) throws Exception {
		ArrayList onlyCriteriaFields = new ArrayList();                    //fields only used in criteria
		onlyCriteriaFields.add("requester");
		onlyCriteriaFields.add("subject");
		onlyCriteriaFields.add("email_cc");
		onlyCriteriaFields.add("email_to");
		onlyCriteriaFields.add("department");			
		onlyCriteriaFields.add("site");
		onlyCriteriaFields.add("approval_status");
		onlyCriteriaFields.add("impact_details");
		onlyCriteriaFields.add("template");
		onlyCriteriaFields.add("closure_info");

		onlyCriteriaFields.add("has_dependency");
		onlyCriteriaFields.add("is_shared");
		onlyCriteriaFields.add("is_reopened");
		onlyCriteriaFields.add("on_behalf_of");
		onlyCriteriaFields.add("sla");
		onlyCriteriaFields.add("is_overdue");
		onlyCriteriaFields.add("created_by");
		onlyCriteriaFields.add("is_fcr");
		onlyCriteriaFields.add("is_first_response_overdue");
		onlyCriteriaFields.add("has_notes");
		onlyCriteriaFields.add("has_linked_requests");
		onlyCriteriaFields.add("current_user");
		onlyCriteriaFields.add("resources");
		onlyCriteriaFields.add("assets");
		onlyCriteriaFields.add("space");
		onlyCriteriaFields.add("maintenance");
		onlyCriteriaFields.add("created_time");
		onlyCriteriaFields.add("due_by_time");
		onlyCriteriaFields.add("resolved_time");
		onlyCriteriaFields.add("completed_time");			
		
		onlyCriteriaFields.add("responded_time");
		onlyCriteriaFields.add("first_response_due_by_time");
		
		JSONObject mandatoryFields = new JSONObject();
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// metaInfo must hold a "fields" object; getJSONObject throws otherwise.
		JSONObject metaInfoObj = metaInfo.getJSONObject("fields");
		Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
		while(metaInfoIterator.hasNext()) {
			String fieldKey = (String) metaInfoIterator.next();
			if("udf_fields".equals(fieldKey)) {
				JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields")
					.getJSONObject("fields");
				/* Getiterator and convert to json obj of key - map("display_name") here for udf fields */
				
				Iterator udfItr = (new HashSet<>(udfFieldsObj.keySet())).iterator();
				JSONObject udfJson = new JSONObject();
				while(udfItr.hasNext()) {
					String udf_key = udfItr.next().toString();
					JSONObject udfObj = udfFieldsObj.getJSONObject(udf_key);
					udfJson.put(udf_key,new JSONObject().put("display_name",udfObj.optString("display_name") ));
				}
				JSONObject updatedUdfFields = new JSONObject();
				updatedUdfFields.put("fields",udfJson);
				updatedUdfFields.put("type","udf");
				updatedUdfFields.put("display_name",bnd.getString("sdp.admin.leftpanel.customfields.home") );
				
				mandatoryFields.put("udf_fields", updatedUdfFields);
				continue;
			}
			else if("resolution".equals(fieldKey)) {
				mandatoryFields.put("resolution", new JSONObject()
					.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
				continue;
			}
			if(!onlyCriteriaFields.contains(fieldKey)) {
				JSONObject fieldObj = metaInfoObj.getJSONObject(fieldKey);
				mandatoryFields.put(fieldKey, new JSONObject().put("display_name",fieldObj.optString("display_name")) );
			}
		}
		mandatoryFields.put("resolution", new JSONObject()
							.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution")));
		if(includeMandatoryOperations) {
			mandatoryFields.put("tasks", new JSONObject().put("display_name",bnd.getString("sdp.admin.common.close.rule.completetasks")));
			mandatoryFields.put("checklists", new JSONObject().put("display_name",bnd.getString("closingrules.checklists.verified")));
			mandatoryFields.put("worklog", new JSONObject().put("display_name", bnd.getString("sdp.admin.common.close.rule.worklognotadded")));
			mandatoryFields.put("note_comments", new JSONObject().put("display_name",bnd.getString("sdp.common.note")));
			mandatoryFields.put("depends_on_requests", 
				new JSONObject().put("display_name", bnd.getString("request.mandatory.dependency.notcompleted")));
		}
		return mandatoryFields;
	}
	
	/**
	 * Returns metaInfo unchanged when there is neither a template field set nor a forStr.
	 * Otherwise the first matching branch wins: lifecycle, then the two filter names, then
	 * criteria, then field-update actions that include all custom fields. A forStr that matches
	 * none of these also gets metaInfo back unchanged.
	 */
	public JSONObject reconstructMetaInfoObj(JSONObject metaInfo, String forStr, HashSet allowedTemplateFields) throws Exception {
		if(allowedTemplateFields == null && (forStr == null || forStr.equals(""))) {
			return metaInfo;
		}
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum != null && forStrEnum.isLifeCycleMetaInfo()) {
			return getLCMetaInfo(metaInfo, allowedTemplateFields);
		}
		else if(forStr != null && (forStr.equals("advanced_search_filter") || forStr.equals("list_view_filter"))) {
			return getLWFMetaInfo(metaInfo, forStr);
		}
		else if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()) {
			return getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		}
		else if(forStrEnum != null && forStrEnum.includeAllUDF() && forStrEnum.isFieldUpdateMetaInfo()) {
			return getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
		}
		return metaInfo;
	}
	
	
	public JSONObject getLWFMetaInfo(JSONObject metaInfo, String module) throws Exception {
	
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		// Reshapes request metadata for the list-view and advanced-search filters. It changes
		// metaInfo in place and returns that same object, so the caller's JSON is altered too.
		// module must not be null. closure_info, time_elapsed, total_unassigned_time,
		// age_after_violation, onhold_time and udf_fields must be present, since getJSONObject
		// throws JSONException on a missing key.
		JSONObject fieldsObj = (JSONObject) metaInfo.get("fields");
		// closure_info is flattened here. Its closure_code and closure_comments become top-level
		// fields and the group is removed, so filters can refer to them by their own names.
		JSONObject closure_info = fieldsObj.getJSONObject("closure_info");
		JSONObject closure_info_fields = closure_info.getJSONObject("fields");
		JSONObject closure_code = closure_info_fields.getJSONObject("closure_code");
		
		fieldsObj.put("closure_code", closure_code);
		JSONObject closure_comments = closure_info_fields.getJSONObject("closure_comments");
		fieldsObj.put("closure_comments", closure_comments);
		
		fieldsObj.remove("closure_info");
		
		if(module.equalsIgnoreCase("advanced_search_filter")) {
			// One constraint object is shared by description and resolution.content, so a later
			// change to it shows up in both fields.
			JSONObject constraintObj = new JSONObject();
			constraintObj.put("max_length", "250");
			
			JSONObject description = fieldsObj.getJSONObject("description");
			if(description != null ) {
				description.put("constraints" , constraintObj);
				fieldsObj.put("description", description);
			}
			
			JSONObject resolution = fieldsObj.optJSONObject("resolution");
			if(resolution != null) {
				JSONObject resolution_fields = resolution.getJSONObject("fields");
				JSONObject content = resolution_fields.getJSONObject("content");
				content.put("type", "string");
				content.put("constraints" , constraintObj);
				// The key itself contains a dot. It replaces the resolution group only for
				// advanced search, so list_view_filter keeps "resolution" as it was.
				fieldsObj.put("resolution.content", content);
				// removing resolution object, as resolution.content is created as field in this advanced filter flow 
				fieldsObj.remove("resolution");
			}
			
		}
		
		
		
		
		// These four durations get type "timediff" in both filter modes. The date fields below get
		// type "date".
		JSONObject time_elapsed = fieldsObj.getJSONObject("time_elapsed");
		time_elapsed.put("type", "timediff");
		fieldsObj.put("time_elapsed", time_elapsed);
		
		JSONObject total_unassigned_time = fieldsObj.getJSONObject("total_unassigned_time");
		total_unassigned_time.put("type", "timediff");
		fieldsObj.put("total_unassigned_time", total_unassigned_time);
		
		JSONObject age_after_violation = fieldsObj.getJSONObject("age_after_violation");
		age_after_violation.put("type", "timediff");
		fieldsObj.put("age_after_violation", age_after_violation);
		
		JSONObject onhold_time = fieldsObj.getJSONObject("onhold_time");
		onhold_time.put("type", "timediff");
		fieldsObj.put("onhold_time", onhold_time);
		
		if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
			JSONObject assigned_time = fieldsObj.getJSONObject("assigned_time");
			assigned_time.put("type", "date");
			assigned_time.put("display_name", bnd.getString("request.assigneddate"));
			fieldsObj.put("assigned_time", assigned_time);
			
			JSONObject created_time = fieldsObj.getJSONObject("created_time");
			created_time.put("type", "date");
			fieldsObj.put("created_time", created_time);
			
			JSONObject resolved_time = fieldsObj.getJSONObject("resolved_time");
			resolved_time.put("type", "date");
			fieldsObj.put("resolved_time", resolved_time);
			
			JSONObject first_response_due_by_time = fieldsObj.getJSONObject("first_response_due_by_time");
			first_response_due_by_time.put("type", "date");
			first_response_due_by_time.put("display_name", bnd.getString("requests.common.reponseduebydate"));
			fieldsObj.put("first_response_due_by_time", first_response_due_by_time);
			
			JSONObject last_updated_time = fieldsObj.getJSONObject("last_updated_time");
			last_updated_time.put("type", "date");
			last_updated_time.put("display_name", bnd.getString("requests.common.lastUpdateDate"));
			fieldsObj.put("last_updated_time", last_updated_time);
			
			JSONObject responded_time = fieldsObj.getJSONObject("responded_time");
			responded_time.put("type", "date");
			fieldsObj.put("responded_time", responded_time);
			
			JSONObject due_by_time = fieldsObj.getJSONObject("due_by_time");
			due_by_time.put("type", "date");
			fieldsObj.put("due_by_time", due_by_time);
			
			JSONObject completed_time = fieldsObj.getJSONObject("completed_time");
			completed_time.put("type", "date");
			fieldsObj.put("completed_time", completed_time);
		}
		
		JSONObject udf_fields = fieldsObj.getJSONObject("udf_fields");
		JSONObject additional_fields = udf_fields.getJSONObject("fields");
		
		JSONObject modifiedUdfObj = new JSONObject(); 
		
		Iterator<String> iterator = additional_fields.keySet().iterator();
		while(iterator.hasNext()) {
			String key = iterator.next();
			JSONObject udf_object = additional_fields.getJSONObject(key);
			
			if(module.equalsIgnoreCase("list_view_filter") || module.equalsIgnoreCase("advanced_search_filter")) {
				// A datetime custom field becomes a date field first, which also sets display_type
				// to "date". Such a field therefore never reaches the Pick List rewrite below.
				String type = udf_object.getString("type");
				if(type != null && "datetime".equalsIgnoreCase(type)) { 
					udf_object.put("type", "date");
					udf_object.put("display_type", "date");
				}
			}
			
			
			// Every custom field must have a string display_type, because getString throws when it
			// is missing. Pick List fields become lookups in every mode.
			String display_type = udf_object.getString("display_type");
			if(display_type != null && "Pick List".equalsIgnoreCase(display_type)) {
				udf_object.put("type", "lookup");
			}
			
			modifiedUdfObj.put(key, udf_object);
		}
		
		udf_fields.put("fields", modifiedUdfObj);
		fieldsObj.put("udf_fields", udf_fields);
		
		metaInfo.put("fields", fieldsObj);
		return metaInfo;
	}

}
