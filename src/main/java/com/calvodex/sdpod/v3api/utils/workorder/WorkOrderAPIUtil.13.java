package com.calvodex.sdpod.v3api.utils.workorder;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.sdpapi.v3.util.admin.ConfigurationsUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil
{

	/**
	 * Request fields that criteria meta info presents with date type when their field type is
	 * DATETIME.
	 */
	public static final List<String> DATE_FIELDS = Arrays.asList("created_time","completed_time","resolved_time","due_by_time","first_response_due_by_time","last_updated_time","responded_time");


	/**
	 * Filters and adjusts the udf meta info in metaInfoObj in place for the workflow rule type
	 * named by forStr.
	 */
	public void modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(String forStr, JSONObject metaInfoObj) throws Exception 
	{
		Boolean isIncident =false;
		RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
		if(forStrEnum.udfType.equals("incident"))
		{	
			isIncident = true;
		}
		Boolean forFieldUpdate = false;
		if(forStrEnum.isFieldUpdateMetaInfo())
		{	
			forFieldUpdate = true;
		}
		Boolean forCustomTriggerOrTimer = false;
		if(forStrEnum != null && forStrEnum.udfType.equals("all"))
		{
			forCustomTriggerOrTimer = true;
			// For rule types of "all", the udfs are filtered as incident fields only while the
			// service catalog module is off.
			isIncident = !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
		}
		if(metaInfoObj.has("udf_fields") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("udf_fields")))
		{
			JSONObject udfObj = metaInfoObj.optJSONObject("udf_fields");
			Long userId = APIContext.getLoggedInUserId();
			SDResourceBundle bnd = new SDResourceBundle(userId);
			udfObj.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
			if(udfObj.has("fields") && !JSONObject.NULL.equals(udfObj.optJSONObject("fields"))) 
			{
				JSONObject udfFieldsObj = udfObj.getJSONObject("fields");
				JSONObject newUdfJson = new JSONObject();
				
				// Each udf object kept below is the same instance held in udfFieldsObj, so the
				// date, constraint and update_config edits on that object still reach newUdfJson,
				// whether they run before or after its put.
				for(Iterator<String> udfItr = new HashSet<String>(udfFieldsObj.keySet()).iterator();udfItr.hasNext();) //Making a copy of Metafields and iterating on it
				{
					String udf_key = udfItr.next().toString();
					Long columnALiasesId = getColumnAliasIdFromFieldName(udf_key);
					// Date udfs are skipped before any copy, so they never appear in field update
					// meta info.
					if(forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						continue;
					}
					if (udf_key.startsWith("udf_long_")) {
						JSONObject numericObj = udfFieldsObj.optJSONObject(udf_key);
						if (!JSONObject.NULL.equals(numericObj))
						{
							JSONObject constraintsObj = new JSONObject();
							if(numericObj.has("constraints")&& !JSONObject.NULL.equals(numericObj.optJSONObject("constraints"))) {
								constraintsObj = numericObj.optJSONObject("constraints");
								if(!constraintsObj.has("exact_length")) {
									// 19 is the digit count of Long.MAX_VALUE
									// (9223372036854775807). An exact_length the caller already
									// set is left as it is.
									constraintsObj.put("max_length", 19);
								}
							}
							else {
								constraintsObj.put("max_length", 19);
							}
							numericObj.put("constraints", constraintsObj);
						}
						
					}
					
					// With custom trigger or timer rules and the service catalog on, every udf is
					// kept. Otherwise a udf found in either field table is kept for incidents, and
					// for other types only if it also passes the lookup with true. A udf in
					// neither table is kept only when isIncident is false.
					if(forCustomTriggerOrTimer && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) // if service catalog module - all type of udf fields are valid
					{
						newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					}
					else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, false) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, false))
					{
						if(isIncident)
						{ 
							newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
						}
						else if(isUDFAllowedBasedOnType("WorkOrder_Fields", columnALiasesId, true) || isUDFAllowedBasedOnType("WorkOrder_Multi_Fields", columnALiasesId, true))
						{
							newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
						}
					}
					else if(!isIncident)
					{
						newUdfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
					}	
					if(!forFieldUpdate && udf_key.startsWith("udf_date_"))
					{
						JSONObject dateObj=udfFieldsObj.optJSONObject(udf_key);
						dateObj.putOpt("display_type",FieldType.DATE.getTypeAsStr());
						dateObj.putOpt("type",FieldType.DATE.getTypeAsStr());

					}
					if(forFieldUpdate && udf_key.startsWith("udf_multiselect_"))
					{
						JSONObject udfJSON = udfFieldsObj.optJSONObject(udf_key);
						udfJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
					}
				}
				// Replaces the whole field map, so any udf not copied into newUdfJson above drops
				// out of the meta info.
				udfObj.put("fields",newUdfJson);
			}
		}
	}


	/**
	 * Drops closing rule mandatory fields that the template does not show. tasks and worklog are
	 * always kept. The list from ConfigurationsUtil is edited in place. A null or empty list is
	 * returned as it came.
	 */
	public ArrayList getClosingRuleFieldsBasedOnTemplate(Long templateID) throws Exception 
	{		
		ArrayList closingRulesMandFields = ConfigurationsUtil.getInstance().getMandatoryUdfFields();
		if(closingRulesMandFields != null && closingRulesMandFields.size() > 0) 
		{
			JSONObject templateFieldsJSON = WOTemplateUtil.getInstance().getTemplateFieldsJSON(templateID,HdServiceDeskUtil.getInstance().getUserIdFromAPIContext(),"view");		
			Iterator closingRulesIter = closingRulesMandFields.iterator();
			ArrayList fieldsToRemove = new ArrayList();		
			while(closingRulesIter.hasNext()) 
			{
				String closingRuleField = (String)closingRulesIter.next();
				if(!templateFieldsJSON.has(closingRuleField) && !closingRuleField.equals("tasks") && !closingRuleField.equals("worklog")) {
					fieldsToRemove.add(closingRuleField);
				}
			}
			closingRulesMandFields.removeAll(fieldsToRemove);
		}
		return closingRulesMandFields;
	}


	/**
	 * Builds the "before", "during" and "after" lifecycle sections from one request meta info.
	 * "during" also carries mandatory and optional fields plus field update actions.
	 */
	public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields)  throws Exception {
		JSONObject lcMetaInfo = new JSONObject();
		ArrayList criteriaFields = getAllowedFields("lc_criteria");
		JSONObject ruleJson = getModifiedJsonForLC(metaInfo, criteriaFields, true);
        ArrayList fieldUpdateFields = getAllowedFields("lc_field_update_action");
        JSONObject fieldUpdateActioJson = getModifiedJsonForLC(metaInfo, fieldUpdateFields, false);
		// Only display_name, type and fields are kept in the criteria group. The trimming runs
		// before appendExtraFields, so anything that call adds stays.
		if(ruleJson.has("group") && !JSONObject.NULL.equals(ruleJson.getJSONObject("group"))) {
			JSONObject groupMeta = ruleJson.getJSONObject("group");
			JSONArray keys = groupMeta.names();
			for (int i = 0; i < keys.length(); i++) {
				if(!"display_name".equals(keys.get(i))&&!"type".equals(keys.get(i))&&!"fields".equals(keys.get(i))) {
					groupMeta.remove(String.valueOf(keys.get(i)));
				}

			}
		}
		appendExtraFields(ruleJson,"lc_criteria");
        //remove href from fieldupdateaction group
        if(fieldUpdateActioJson.has("group") && !JSONObject.NULL.equals(fieldUpdateActioJson.getJSONObject("group"))) {
            JSONObject groupMeta = fieldUpdateActioJson.getJSONObject("group");
            groupMeta.remove("href");
        }
		JSONArray allowedValues = new JSONArray();
		allowedValues.put("ticket_owner");
		allowedValues.put("group_members");
		JSONArray fieldsRequired = new JSONArray();
		fieldsRequired.put("id");
		fieldsRequired.put("display_name");
		JSONObject beforeJson = new JSONObject();
		beforeJson.put("rule_criteria" , modifyRLCCriteriaAllowedFields(ruleJson,"before"));
		beforeJson.put("placeholders" , getPlaceHolders(allowedValues, fieldsRequired));
		lcMetaInfo.put("before", beforeJson);


		JSONObject duringJson = new JSONObject();
		duringJson.put("mandatory_fields", getMandatoryFields(metaInfo, true));
		duringJson.put("optional_fields", getOptionalFields(metaInfo));
		// The string round trip copies ruleJson, so removing sla and appending the special
		// criteria here do not change the criteria used for "before" and "after".
		JSONObject duringRuleJson = new JSONObject(String.valueOf(ruleJson));
		if(!JSONObject.NULL.equals(duringRuleJson) && duringRuleJson.has("sla")) {
			duringRuleJson.remove("sla");
		}
		// "during" criteria use the service request business rule criteria and have no sla.
		appendSpecialCriteriaInRLC(duringRuleJson, null, Entity.getByName("request"), "service_request_business_rule.criteria");
		duringJson.put("rule_criteria" ,modifyRLCCriteriaAllowedFields(duringRuleJson,"during"));
		JSONObject actionJson = getActionJson("during");
		actionJson.put("field_update", fieldUpdateActioJson);
		duringJson.put("rule_action" , actionJson);
		lcMetaInfo.put("during", duringJson);
		JSONObject afterJson = new JSONObject();
		// Separate copy, so the lifecycle_after_rule criteria stay out of ruleJson and
		// duringRuleJson.
		JSONObject afterRuleJson = new JSONObject(String.valueOf(ruleJson));
		appendSpecialCriteriaInRLC(afterRuleJson, null, Entity.getByName("request"), "lifecycle_after_rule");
		afterJson.put("rule_criteria" , afterRuleJson);
		actionJson = getActionJson("after");
		afterJson.put("rule_action" , actionJson);
		lcMetaInfo.put("after", afterJson);
		return lcMetaInfo;
	}

	/**
	 * Every section gets script and custom_function. "during" adds negate, "after" adds
	 * notification and webhook. A null or other value gets only the first two.
	 */
	public JSONObject getActionJson(String  forStr) throws Exception {
		Long userId = APIContext.getLoggedInUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		JSONObject actionJson = new JSONObject();
		actionJson.put("script", new JSONObject().put("display_name" , bnd.getString("sdp.request.externalaction.executor.script")));
		JSONObject cfMetaInfo = new JSONObject();
		cfMetaInfo.put("display_name" , bnd.getString("dre.execute.function"));
		cfMetaInfo.put("href" , "/custom_functions");
		cfMetaInfo.put("type" , "lookup");
		actionJson.put("custom_function", cfMetaInfo);
		if(forStr != null) {
			if(forStr.equals("during")) {
				actionJson.put("negate", new JSONObject().put("display_name" , bnd.getString("sdp.admin.rule.ruleaction.negate")));
			}else if(forStr.equals("after")) {
				actionJson.put("notification", new JSONObject().put("display_name" , bnd.getString("sdp.admin.leftpanel.helpdesk.notificationrules.home1")));
				actionJson.put("webhook", new JSONObject().put("display_name" , bnd.getString("common.webhook")));
			}

		}
		return actionJson;
	}

	/**
	 * A null allowedFields returns metaInfo itself, unfiltered. Otherwise metaInfo must hold a
	 * "fields" object. Group holders recurse through this method with the same filter.
	 */
	public JSONObject getModifiedJsonForLC(JSONObject metaInfo, ArrayList allowedFields, boolean forCriteria)
            throws Exception {
        if (allowedFields == null) {
            return metaInfo;
        } else {
            JSONObject modifiedJson = new JSONObject();

            Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            JSONObject metaInfoObj = metaInfo.getJSONObject("fields");

            for (Iterator metaItr = new HashSet(metaInfoObj.keySet()).iterator(); metaItr.hasNext(); ) {
                String fieldKey = metaItr.next().toString();
                Entity requestEntity = Entity.getByName("request");
                Field field = EntityFields.getFieldByName(requestEntity, fieldKey);
                if ("udf_fields".equals(fieldKey)) {

                    JSONObject udfFieldsObj = metaInfoObj.getJSONObject("udf_fields").getJSONObject("fields");
                    Iterator udfItr = (new HashSet(udfFieldsObj.keySet())).iterator();
                    JSONObject udfJson = new JSONObject();
                    APIRequest apiReq = APIContext.getAPIRequest();
                    getWOTransientObjFromAPIRequest(apiReq).getTemplateFields();

                    while (udfItr.hasNext()) {
                        String udf_key = udfItr.next().toString();
                        // Criteria udfs are copied, so the date type change leaves the source
                        // untouched. Field update udfs reuse the source objects, so the multi
                        // select update_config is also written into metaInfo.
                        JSONObject udfObj = new JSONObject(String.valueOf(udfFieldsObj.getJSONObject(udf_key)));
                        if (forCriteria) {
							if(udf_key.startsWith("udf_date_"))
							{
								udfObj.putOpt("display_type", FieldType.DATE.getTypeAsStr());
								udfObj.putOpt("type", FieldType.DATE.getTypeAsStr());
							}
                            udfJson.put(udf_key, udfObj);
                        } else {

                            // Date udfs are never offered as field update targets.
                            if (!udf_key.startsWith("udf_date_")) {
								if(udf_key.startsWith("udf_multiselect_"))
								{
									JSONObject multiSelectJSON = udfFieldsObj.getJSONObject(udf_key);
									multiSelectJSON.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
								}
                                udfJson.put(udf_key, udfFieldsObj.getJSONObject(udf_key));
                            }
                        }

                    }
                    JSONObject updatedUdfFields = new JSONObject();
                    updatedUdfFields.put("fields", udfJson);
                    updatedUdfFields.put("type", "udf");
                    updatedUdfFields.put("display_name", bnd.getString("sdp.admin.leftpanel.customfields.home"));
                    modifiedJson.put("udf_fields", updatedUdfFields);
                } else if ("resources".equals(fieldKey)) {
                    //Resource Question start
                    JSONObject resources = metaInfoObj.getJSONObject("resources");
                    JSONObject resourceFields = new JSONObject();
                    APIRequest apiReq = APIContext.getAPIRequest();
                    HashSet templateFields = getWOTransientObjFromAPIRequest(apiReq).getTemplateFields();
                    ArrayList<Long> resourceIds = null;
                    if (templateFields != null) {
                        resourceIds = new ArrayList<>();
                        Iterator tempalteFieldsIter = templateFields.iterator();
                        while (tempalteFieldsIter.hasNext()) {
                            String templateField = (String) tempalteFieldsIter.next();
                            // A template field such as "res_12" gives resource id 12. Only the
                            // second "_" segment is read, and it must be numeric or Long.valueOf
                            // throws.
                            if (templateField.startsWith("res_")) {
                                String[] resQuesKeyStr = templateField.split("_");
                                resourceIds.add(Long.valueOf(resQuesKeyStr[1]));
                            }
                        }
                    }
                    // an empty id list leaves the resource fields empty
                    if (resourceIds == null || !resourceIds.isEmpty()) {
                        resourceFields = ServiceCatalogUtil.getInstance().getResourceQuestionsMetaData(resourceIds);
                    }
                    resources.put("fields", resourceFields);
                    resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
                    modifiedJson.put("resources", resources);
                    //Resource Question end
                } else if (field != null && field.isGroupHolder() && metaInfoObj.optJSONObject(fieldKey)!=null) {
                    JSONObject subJSON = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
                    if ("resolution".equals(fieldKey)) {
                        subJSON.put("display_name", bnd.getString("sdp.requests.viewrequest.resolution"));
                    } else if ("closure_info".equals(fieldKey)) {
                        subJSON.put("display_name", bnd.getString("sdp.request.closure.info"));
                    }
                    if(subJSON.optJSONObject("fields")!=null) {
                        JSONObject subFieldsJSON = getModifiedJsonForLC(subJSON, allowedFields, forCriteria);
                        // A group whose filtered fields come out empty is left out entirely.
                        if ((subFieldsJSON != null) && !subFieldsJSON.toString().equals("{}")) {
                            subJSON.put("fields", subFieldsJSON);
                            modifiedJson.put(fieldKey, subJSON);
                        }
                    }
				}else if("current_user".equals(fieldKey) && forCriteria) {
					JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
					currentUserObj.remove("href");
					currentUserObj.remove("default_value");
					currentUserObj.remove("form_field");
					currentUserObj.remove("lookup_field");
					currentUserObj.remove("lookup_entity");
					currentUserObj.remove("sortable");
					currentUserObj.remove("partial_field");
					currentUserObj.remove("searchable");
					modifiedJson.put(fieldKey, currentUserObj);
                } else if ((allowedFields == null || allowedFields.contains(fieldKey)) && metaInfoObj.optJSONObject(fieldKey)!=null) {
                    JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));

                    if ("impact_details".equals(fieldKey)) {
                        metaInfoField.put("display_type", "Multi Line");
                    }
                    if (!forCriteria) {
                        if ("subcategory".equals(fieldKey)) {
                            metaInfoField.put("depends_on", "category");
                        } else if ("item".equals(fieldKey)) {
                            metaInfoField.put("depends_on", "subcategory");
                        }
						// User and technician references lose their nested fields in field update
						// meta info.
						if(field != null && ("user".equals(field.getRefEntityName())||"technician".equals(field.getRefEntityName()))) {
							metaInfoField.remove("fields");
						}

						if(field != null && field.getName().equals("technician"))
						{
							JSONObject fieldObject = metaInfoObj.getJSONObject("technician");
							JSONObject alias_entities = new JSONObject();
							JSONObject groupRole = new JSONObject();
							groupRole.put("href", "/group_roles");
							groupRole.put("lookup_entity", "group_role");
							groupRole.put("lookup_field", "name");
							groupRole.put("type", "lookup");
							groupRole.put("display_name", "Group Role");
							groupRole.put("display_key","grouprole.si");
							groupRole.put("mandatory", true);
							alias_entities.put("group_role",groupRole);
							fieldObject.put("alias_entities",alias_entities);
							// The technician entry becomes the source object from metaInfo with a
							// group_role alias added, so the depends_on and fields edits made on
							// the copy above are not used.
							metaInfoField = fieldObject;
						}

					}
                    modifiedJson.put(fieldKey, metaInfoField);
                }
				// For criteria, a DATETIME field named in DATE_FIELDS is replaced with a copy
				// typed as date. It is added even when it is not in allowedFields.
				if(forCriteria && DATE_FIELDS.contains(fieldKey) && FieldType.DATETIME == field.getFieldType()){
					JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
					metaInfoField.putOpt("type", FieldType.DATE.getTypeAsStr());
					modifiedJson.put(fieldKey, metaInfoField);
				}
				if(!forCriteria && field != null && field.isCollection())
				{
					JSONObject metaInfoField = new JSONObject(String.valueOf(metaInfoObj.getJSONObject(fieldKey)));
					metaInfoField.put("update_config",WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
				}
				// site country is offered as a multi line string in criteria
				if (forCriteria && ("site".equals(fieldKey))) {
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					if (siteObj != null) {
						JSONObject siteFields = siteObj.optJSONObject("fields");
						if (siteFields != null) {
							JSONObject siteCountry = siteFields.optJSONObject("country");
							if (siteCountry != null) {
								siteCountry.put("type", "string");
								siteCountry.put("display_type", "Multi Line");
							}
						}
						// The source site object is put as is, with or without allowedFields.
						modifiedJson.put(fieldKey, siteObj);
					}
				}
			}
            // Runs after every field is collected. Constraints are removed only from criteria meta
            // info.
            modifyAllowedValuesHREFInMetaInfoForRules(modifiedJson, "rlc");
			if(forCriteria) {
				removeConstraintsInMetaInfo(modifiedJson);
			}
            return modifiedJson;
        }
    }
	
	public JSONArray getPlaceHolders(JSONArray allowedValues, JSONArray fieldsRequired) throws Exception
	{
		JSONArray placeHolders = new JSONArray();
		
		JSONArray searchRule = new JSONArray();
		// With null allowedValues no search criteria are sent, so the list is not filtered by name
		// or module.
		if(allowedValues != null)
		{
			JSONObject searchCrit = new JSONObject();
			searchCrit.put("field","name");
			searchCrit.put("values",allowedValues);
			searchCrit.put("condition","eq");
			searchCrit.put("logical_operator","and");
			searchRule.put(searchCrit);
			searchCrit = new JSONObject();
			searchCrit.put("field","module");
			searchCrit.put("value","request");
			searchCrit.put("condition","eq");
			searchCrit.put("logical_operator","and");
			searchRule.put(searchCrit);
		}
		JSONObject listInfo = new JSONObject();
		listInfo.put("search_criteria",searchRule);
		listInfo.put("fields_required",fieldsRequired);
		
		APIRequest placeHolderReq = SDPAPIUtil.invokeListAPICall("placeholder", listInfo, null, null, true,true);
		// Missing result data gives an empty placeholder array. Each result must be an
		// EntityBeanObject for the cast below.
		JSONObject[] result =(placeHolderReq.er.getData() != null?(JSONObject[])placeHolderReq.er.getData():new JSONObject[0]);
		Long entityIDs[] = new Long[result.length];
		for(int i=0;i<result.length;i++)
		{
			EntityBeanObject bean = (EntityBeanObject)result[i];
			placeHolders.put(bean);
		}
		return placeHolders;
	}
}
