package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
    
    /**
     * Keys whose criteria type is forced to date.
     */
    public static final List<String> DATE_FIELDS = Arrays.asList("created_time","completed_time","resolved_time","due_by_time","first_response_due_by_time",
			"last_updated_time","responded_time");
    
    /**
     * Edits the nested "fields" object in place and returns the same metaInfo. A missing "fields"
     * object or an empty or null forStr leaves it untouched.
     */
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
        if(metaInfoObj != null && (forStr != null && !forStr.equals(""))) {
            Long userId = APIContext.getLoggedInUserId();
            // Display names are localised for the logged-in user.
            SDResourceBundle bnd = new SDResourceBundle(userId);
			// optJSONObject yields null for an absent or non-object value, and
			// JSONObject.NULL.equals(null) is true, so this check skips absent, null and
			// non-object entries alike.
			if(metaInfoObj.has("resolution") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution")))) {
				JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
				resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
			}
			if(metaInfoObj.has("closure_info") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info")))) {
				JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
				closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
			}
			if(metaInfoObj.has("status") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("status")))) {
				JSONObject statusObj = metaInfoObj.optJSONObject("status");
				statusObj.put("mandatory", true);
			}
            if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
                JSONObject templateObj = metaInfoObj.optJSONObject("template");
                templateObj.put("mandatory", true);
                // Only incident business rule field updates exclude the default template from the
                // template lookup. The criteria are serialised as JSON straight into the href
                // query.
                if("incident_request_business_rule.field_update".equals(forStr)){
                	JSONObject searchCriteria = new JSONObject();
                	searchCriteria.put("field", "id");
                	searchCriteria.put("condition", "is not");
                	searchCriteria.put("logical_operator", "and");
                	searchCriteria.put("value", WOTemplateUtil.getInstance().getDefaultTemplateID());
                	String href = templateObj.optString("href");
                	if(href != null && !"".equals(href.trim())) {
                		templateObj.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                	}
                }
            }
            if(("request_pre_rule.field_update".equals(forStr)) && (!metaInfoObj.isNull("group"))){
            	// isNull is true for both absent and null, so only a present group is touched. If
            	// present, it must be a JSON object, or getJSONObject throws.
            	JSONObject groupMeta = metaInfoObj.getJSONObject("group");
            	groupMeta.remove("href");
            }
            if("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr) || "request_pre_rule.field_update".equals(forStr) ) {
            	modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);
            }
			// Incident field updates never get catalog questions. Otherwise the resources entry
			// must be an object, and its fields are replaced wholesale.
			if(!"incident_request_business_rule.field_update".equals(forStr) && (metaInfoObj.has("resources")) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() ) {
				JSONObject resources = metaInfoObj.getJSONObject("resources");
				JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
				resources.put("fields", resourceFields);
                resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
			}
            // Every value under "fields" is expected to be a JSON object at this point.
            // Multi-select fields get the update configuration for how selected values are
            // applied.
            Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
            while (metaInfoIterator.hasNext()) {
                String fieldKey = (String) metaInfoIterator.next();
                JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
                if(metaObject.has("multiple") && metaObject.optBoolean("multiple") == true){
					metaObject.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
				}
            }
            // Runs after the template href has been extended, so any input_data appended above is
            // parsed and kept when "for" is added.
            modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
            return metaInfo;
        }
        return metaInfo;
    }

    public void modifyAllowedValuesHREFInMetaInfoForRules(JSONObject metaInfo, String forStr) throws Exception {
        if(forStr != null && !"".equals(forStr)) {
            String valueForList = null;
        	// The branch order matters. A field-update kind whose udfType is "all" must map to the
        	// service list before the generic "all" case maps to the custom trigger list. A string
        	// that is not a known kind passes through unchanged. A known kind whose udfType
        	// matches none of these leaves valueForList null.
        	RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
        	if(forStrEnum != null) {
        	    if(forStrEnum.udfType.equals("incident")) {
        	        valueForList = "incident_request_business_rule";
        	    } else if(forStrEnum.udfType.equals("service") || (forStrEnum.isFieldUpdateMetaInfo() && forStrEnum.udfType.equals("all"))) {
                    valueForList = "service_request_business_rule";
                } else if(forStrEnum.udfType.equals("all")) {
                    valueForList = "request_custom_trigger";
                }
        	} else{
        	    valueForList = forStr;
        	}
        	ArrayList fieldsList = getFieldsForSeparateAllowedValuesHandling(valueForList);
            if(fieldsList != null && fieldsList.size() > 0) {
            	for(Iterator itr = fieldsList.iterator(); itr.hasNext();) {
            		String key = (String) itr.next();
            		JSONObject fieldObject = metaInfo.optJSONObject(key);
            		if(!JSONObject.NULL.equals(fieldObject)) {
	            		String href = fieldObject.optString("href");
	            		if(href != null && !"".equals(href)) {
		                	// Any existing input_data is kept and only "for" is set. Everything
		                	// else after "?" is lost, because the path is rebuilt from
		                	// getPathInfo. For example, "/groups?input_data={"list_info":{}}"
		                	// becomes
		                	// "/groups?input_data={"list_info":{},"for":"service_request_business_rule"}".
		                	HashMap<String, Object> paramsMap = getParamsMap(href);
		                	JSONObject inputData = null;
		                	if(paramsMap != null && paramsMap.containsKey("input_data")) {
		                		inputData = (JSONObject)paramsMap.get("input_data");
		                	}
		                	if(inputData == null || JSONObject.NULL.equals(inputData)) {
		                		inputData = new JSONObject();
		                	}
		                	inputData.put("for", valueForList);
		                	// For the group field in business rule field updates, "for" is
		                	// overridden again and any incoming list_info is replaced, so the
		                	// lookup asks only for id and name.
		                	if((forStr.equals("incident_request_business_rule.field_update") || forStr.equals("service_request_business_rule.field_update")) && "group".equals(key)){
		                		inputData.put("for", "request_business_rule_unique_group");
		                		inputData.put("list_info", new JSONObject().put("fields_required", new JSONArray().put("id").put("name")));
		                	}
		                	String urlWithoutInputData = getPathInfo(href);
	                		href = urlWithoutInputData+"?input_data="+inputData;
	                		fieldObject.put("href", href);
	            		}
            		}
            	}
				// The group role alias is added only when at least one field was listed for href
				// handling and the kind is a field-update one.
				if(metaInfo.has("technician") && forStrEnum!=null && forStrEnum.isFieldUpdateMetaInfo()){
					JSONObject fieldObject = metaInfo.getJSONObject("technician");
					JSONObject alias_entities = new JSONObject();
					JSONObject groupRole = new JSONObject();
					groupRole.put("href","/group_roles");
					groupRole.put("lookup_entity","group_role");
					groupRole.put("lookup_field","name");
					groupRole.put("type","lookup");
					groupRole.put("display_name","Group Role");
					groupRole.put("display_key","grouprole.si");
					groupRole.put("mandatory", true);
					alias_entities.put("group_role",groupRole);
					fieldObject.put("alias_entities",alias_entities);
				}

            }
            return;
        }
    }

    /**
     * Returns everything before the first "?", or the input itself when there is none, including
     * null.
     */
    public String getPathInfo(String url) throws Exception {
    	if(url != null && url.contains("?")) {
    		return url.substring(0, url.indexOf("?"));
    	}
    	return url;
    }

    /**
     * Parses the query into a map and never returns null. It stops at the first parameter with no
     * "=" after at least one character (for example "flag" or "=x"), so any later parameters are
     * ignored. Unknown names are dropped. "ids" becomes a Long array, and a non-numeric id throws
     * NumberFormatException. "input_data" must be raw, undecoded JSON, and its "list_info" is also
     * stored under its own key.
     */
    public HashMap<String, Object> getParamsMap(String url) throws Exception {
    	HashMap<String, Object> paramsMap = new HashMap<>();
    	if(url != null && url.contains("?")) {
	    	String inputPartOfUrl = url.substring(url.indexOf("?")+1);
	    	String[] params = inputPartOfUrl.split("&");
	    	for(String param:params) {
	    		if(param.indexOf("=") > 0) {
	    			String paramName = param.substring(0,param.indexOf("="));
	    			String paramValue = param.substring(param.indexOf("=")+1);
	    			switch (paramName) {
	                    case "ids":
	                        String[] entityIdArr = paramValue.split(",");
	                        Long entityIds[] = new Long[entityIdArr.length];
	                        for(int i=0;i<entityIdArr.length;i++){
	                            entityIds[i] = Long.valueOf(entityIdArr[i]);
	                        }
	                        paramsMap.put(paramName, entityIds);
	                        break;
	                    case "input_data":
	                        JSONObject inputData = new JSONObject(paramValue);
	                        if(inputData.has("list_info")){
	                            JSONObject listInfo = inputData.getJSONObject("list_info");
	                            paramsMap.put("list_info",listInfo);
	                        }
	                        paramsMap.put("input_data", inputData);
	                        break;
	                }
	    		}
	    		else {
	    			break;
	    		}
	    	}
    	}
    	return paramsMap;
    }
    
    /**
     * Only kinds that carry criteria meta info are changed. Anything else is returned unchanged.
     */
    public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
        if(metaInfoObj != null && (forStr != null && !forStr.equals(""))) {
        	RequestWorkFlowRuleUtil.ForEnum forStrEnum = RequestWorkFlowRuleUtil.ForEnum.getValueForString(forStr);
            if(forStrEnum != null && forStrEnum.isCriteriaMetaInfo()){
                Long userId = APIContext.getLoggedInUserId();
                SDResourceBundle bnd = new SDResourceBundle(userId);
                if(metaInfoObj.has("resolution") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("resolution")))) {
                    JSONObject resolutionObj = metaInfoObj.optJSONObject("resolution");
                    resolutionObj.put("display_name",bnd.getString("sdp.requests.viewrequest.resolution"));
                    JSONObject resolutionFields = resolutionObj.optJSONObject("fields");
                	if(!JSONObject.NULL.equals(resolutionFields) && resolutionFields.has("content") && !JSONObject.NULL.equals(resolutionFields.optJSONObject("content"))) {
                		JSONObject resolutionContent = resolutionFields.optJSONObject("content");
    					resolutionContent.put("type","string");
    					resolutionContent.put("display_type","Multi Line");
                	}
                }
    			if(metaInfoObj.has("closure_info") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("closure_info")))) {
                    JSONObject closureInfo = metaInfoObj.optJSONObject("closure_info");
                    closureInfo.put("display_name", bnd.getString("sdp.request.closure.info"));
                    JSONObject closureInfoFields = closureInfo.optJSONObject("fields");
        			if(!JSONObject.NULL.equals(closureInfoFields) && closureInfoFields.has("requester_ack_resolution") && !JSONObject.NULL.equals(closureInfoFields.optJSONObject("requester_ack_resolution"))) {
        				JSONObject reqAck = closureInfoFields.optJSONObject("requester_ack_resolution");
        				reqAck.put("display_name", bnd.getString("sdp.requests.close.accepted"));
        			}
                }
        		if(metaInfoObj.has("email_cc") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_cc")))) {
        			JSONObject emailCC = metaInfoObj.optJSONObject("email_cc");
        			emailCC.put("display_type", "Single Line");
        		}
                if(metaInfoObj.has("email_to") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("email_to")))) {
                    JSONObject emailTo = metaInfoObj.optJSONObject("email_to");
                    emailTo.put("display_type", "Single Line");
                }
    			if(metaInfoObj.has("is_service_request") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("is_service_request")))) {
    				JSONObject servReqObj = metaInfoObj.optJSONObject("is_service_request");
    				servReqObj.put("display_name",bnd.getString("is.service.request"));
    			}
                if(metaInfoObj.has("status") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("status")))) {
                    JSONObject statusObj = metaInfoObj.optJSONObject("status");
                    statusObj.put("mandatory", true);
                }
                if(metaInfoObj.has("subject") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("subject")))) {
					JSONObject subjectObj = metaInfoObj.optJSONObject("subject");
					subjectObj.put("mandatory", true);
				}
                if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
					JSONObject templateObj = metaInfoObj.optJSONObject("template");
					templateObj.put("mandatory", true);
				}
                if(metaInfoObj.has("description") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("description")))) {
					JSONObject description = metaInfoObj.optJSONObject("description");
					description.put("type","string");
					description.put("display_type","Multi Line");
				}
				if (!metaInfoObj.isNull("site")) {
					JSONObject siteObj = metaInfoObj.optJSONObject("site");
					JSONObject siteFields = siteObj.optJSONObject("fields");
					if (siteFields != null) {
						JSONObject siteCountry = siteFields.optJSONObject("country");
						if (siteCountry != null) {
							siteCountry.put("type","string");
							siteCountry.put("display_type","Multi Line");
						}
					}
				}
        		// The SLA and template lookups are split by kind: incident criteria list only
        		// non-service entries (value false), and service criteria list only service
        		// entries (value true).
        		if("incident_request_business_rule.criteria".equals(forStr) || "service_request_business_rule.criteria".equals(forStr)) {
        			if(metaInfoObj.has("sla") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("sla")))) {
            			JSONObject searchCriteria = new JSONObject();
                    	searchCriteria.put("field", "is_service_sla");
                    	searchCriteria.put("condition", "is");
                    	searchCriteria.put("logical_operator", "and");
                    	searchCriteria.put("value", false);
                    	if("service_request_business_rule.criteria".equals(forStr)){
                    		searchCriteria.put("value", true);
                    	}
                    	JSONObject sla = metaInfoObj.optJSONObject("sla");
                    	String href = sla.optString("href");
                    	if(href != null) {
                    		sla.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                    	}
            		}
                    if(metaInfoObj.has("template") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("template")))) {
                    	JSONObject searchCriteria = new JSONObject();
                    	searchCriteria.put("field", "is_service_template");
                    	searchCriteria.put("condition", "is");
                    	searchCriteria.put("logical_operator", "and");
                    	searchCriteria.put("value", false);
                    	if("service_request_business_rule.criteria".equals(forStr)){
                    		searchCriteria.put("value", true);
                    	}
                    	JSONObject templateObj = metaInfoObj.optJSONObject("template");
                    	String href = templateObj.optString("href");
                    	if(href != null) {
                    		templateObj.put("href",href+"?input_data="+new JSONObject().put("list_info",new JSONObject().put("search_criteria",searchCriteria)));
                    	}
                    }
        		}
        		modifyUdfFieldsBasedOnTypeForWFRulesMetaInfo(forStr, metaInfoObj);
				if(!"incident_request_business_rule.criteria".equals(forStr) && (metaInfoObj.has("resources")) && ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
					JSONObject resources = metaInfoObj.getJSONObject("resources");
					JSONObject resourceFields = ServiceCatalogUtil.getInstance().getQuestionsMetaData();
					resources.put("fields", resourceFields);
					resources.put("display_name", bnd.getString("sdp.admin.service.resourcequestions"));
	    			// These conditions are offered only for the request module, and never for
	    			// timer, pre-rule or post-rule criteria. Fields without a display_type and
	    			// CheckBox fields never receive them.
	    			if(!JSONObject.NULL.equals(resourceFields) && "request".equals(forStrEnum.module) && !"request_timer.criteria".equals(forStr) && !"request_pre_rule.criteria".equals(forStr) && !"request_post_rule.criteria".equals(forStr)) {
	    				Iterator resItr = resourceFields.keySet().iterator();
	    				// One array instance is shared by every resource field that gets it, so
	    				// changing it for one field changes it for all.
	    				JSONArray splCriteriaConditions = new JSONArray();
	    				splCriteriaConditions.put("previous_value");
    					splCriteriaConditions.put("is_changed");
    					splCriteriaConditions.put("is_not_changed");
	    				while (resItr.hasNext()) {
		                    String fieldKey = (String) resItr.next();
		                    JSONObject resObj = resourceFields.optJSONObject(fieldKey);
		                    String displayType = resObj.optString("display_type");
		                    if(displayType != null && !"".equals(displayType) && !"CheckBox".equals(displayType) && !JSONObject.NULL.equals(resObj)) {
		                    	resObj.put("spl_criteria_conditions", splCriteriaConditions);
		                    }
		                }
	    			}
				}
        		Iterator metaInfoIterator = metaInfoObj.keySet().iterator();
	            while (metaInfoIterator.hasNext()) {
	                String fieldKey = (String) metaInfoIterator.next();
	                JSONObject metaObject = metaInfoObj.optJSONObject(fieldKey);
	                // "udf_fields" is skipped because its children are custom fields, not entities
	                // with a "name" sub-field.
	                if(!"udf_fields".equals(fieldKey) && !JSONObject.NULL.equals(metaObject) && metaObject.has("fields") && !JSONObject.NULL.equals(metaObject.optJSONObject("fields"))) {
	                	JSONObject fieldsObject = metaObject.optJSONObject("fields");
	                	if(fieldsObject.has("name") && !JSONObject.NULL.equals(fieldsObject.optJSONObject("name"))) {
	                		JSONObject nameObject = fieldsObject.optJSONObject("name");
	                		nameObject.put("display_name", bnd.getString("sdp.common.name"));
	                	}
	                }
	                // Listed timestamp keys are forced to the date type so criteria offer date
	                // conditions for them.
	                if(DATE_FIELDS.contains(fieldKey)) {
    	                metaObject.putOpt("type", FieldType.DATE.getTypeAsStr());
	                }
	            }
	            // current_user keeps only its basic descriptors. Lookup, search, sort and form
	            // attributes are removed, so it is not offered as a lookup.
	            if(metaInfoObj.has("current_user") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("current_user"))) {
	    			JSONObject currentUserObj = metaInfoObj.optJSONObject("current_user");
	    			currentUserObj.remove("href");
	    			currentUserObj.remove("default_value");
	    			currentUserObj.remove("form_field");
	    			currentUserObj.remove("lookup_field");
	    			currentUserObj.remove("lookup_entity");
	    			currentUserObj.remove("sortable");
	    			currentUserObj.remove("partial_field");
	    			currentUserObj.remove("searchable");
	    		}
                // Hrefs are rewritten before constraints are removed; constraint removal touches
                // no href.
                modifyAllowedValuesHREFInMetaInfoForRules(metaInfoObj, forStr);
                removeConstraintsInMetaInfo(metaInfoObj);
        	}
        }
        return metaInfo;
    }
    
    /**
     * Removes "constraints" from every object-valued entry, descending through each nested
     * "fields" object to any depth. Non-object values are skipped.
     */
    public void removeConstraintsInMetaInfo(JSONObject metainfo) throws Exception {
    	if(JSONObject.NULL.equals(metainfo)) {
    		return;
    	}
    	Iterator metaInfoIterator = metainfo.keySet().iterator();
    	while (metaInfoIterator.hasNext()) {
            String fieldKey = (String) metaInfoIterator.next();
            JSONObject fieldObject = metainfo.optJSONObject(fieldKey);
            if(!JSONObject.NULL.equals(fieldObject)) {
            	fieldObject.remove("constraints");
            	if(fieldObject.has("fields")) {
            		JSONObject childFields = fieldObject.optJSONObject("fields");
            		if(!JSONObject.NULL.equals(childFields)) {
            			removeConstraintsInMetaInfo(childFields);
            		}
            	}
            }
        }
    }
    
}
