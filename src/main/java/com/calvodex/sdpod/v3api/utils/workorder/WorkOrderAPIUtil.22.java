package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AllowedValues;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.sdpapi.v3.util.links.LinksAPIUtil;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.TechnicianAvailabilityUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderAPIUtil {
	
    private static Logger logger = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    
    /**
     * Returns false when tableName's UDF data has no ColumnAliases row for the field. It also
     * returns false when any step throws, since the exception is only printed.
     */
    public boolean getUDFPIIinfo(String field_name, String tableName) {
    	boolean is_pii = false;
    	try {
    		Long columnAliasId =  WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(field_name);
    		DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
    		Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasId, QueryConstants.EQUAL);
    		Row udfRow = udfDO.getRow("ColumnAliases", udfCriteria);
    		if(udfRow != null) {
    			is_pii = (Boolean) udfRow.get("IS_PII");
    		}
    	}
    	catch (Exception e) {
    		e.printStackTrace();
		}
		return is_pii;
    }
    
    /**
     * A new list is built on each call, so a caller may change it without affecting other callers.
     */
    public static ArrayList<String> getAllowedRulesToLoadServiceUDF(){
    	ArrayList<String> allowedRules = new ArrayList<>();
    	allowedRules.add("lifecycle");
    	allowedRules.add("service_request_business_rule.criteria");
    	allowedRules.add("service_request_business_rule.field_update");
    	allowedRules.add("request_custom_trigger.criteria");
    	allowedRules.add("request_timer.criteria");
    	allowedRules.add("request_pre_rule.criteria");
    	allowedRules.add("request_pre_rule.field_update");
    	allowedRules.add("request_post_rule.criteria");
    	allowedRules.add("note_business_rule.criteria");
    	allowedRules.add("note_custom_trigger.criteria");
    	allowedRules.add("notification_business_rule.criteria");
    	allowedRules.add("notification_custom_trigger.criteria");
    	allowedRules.add("approval_custom_trigger.criteria");
    	allowedRules.add("approval_level_custom_trigger.criteria");
    	allowedRules.add("request_timer.initial_delay_configuration");
    	return allowedRules;
    }
    
    // If the rule type is "during" or "before", the responded_time, due_by_time, resolved_time, first_response_due_by_time and completed_time fields are not loaded
    public static JSONObject modifyRLCCriteriaAllowedFields(JSONObject fields,String ruleType) {
    	// Works on a copy made by reparsing the JSON text, so the caller's fields object is left
    	// untouched. Any other ruleType, including null, returns the full copy.
    	JSONObject allowedFields = new JSONObject(fields.toString());
    	if("during".equals(ruleType) || "before".equals(ruleType)) {
    		allowedFields.remove("completed_time");
    		allowedFields.remove("due_by_time");
    		allowedFields.remove("resolved_time");
    		allowedFields.remove("responded_time");
    		allowedFields.remove("first_response_due_by_time");
    	}
		return allowedFields;
    }

    public JSONObject getRequestNewFormJSON(APIRequest apiRequestInput) throws Exception {
        JSONObject responseObj = new JSONObject();
        APIRequest apiRequest = null;
        JSONObject inputData = apiRequestInput.inputData.getInputJSON();
        NavigationInfo navInfo = null;
        JSONArray inputArr = new JSONArray();
        inputArr = inputData.optJSONArray("includes");
        JSONObject templateJSON = inputData.optJSONObject("template");
        String forParam=inputData.optString("for");
        Long templateId = null;
        JSONObject templateInput = new JSONObject();
        Long userId = apiRequestInput.userId;
        Long lifeCycleId = null;
        Long templateStatusId = null;
        if (templateJSON != null) {
            templateId = templateJSON.optLong("id");
            if (templateId != null) {
                templateInput.put("template", templateJSON);
            }
        }
       

        if (templateId != null) {
        	JSONObject maintenanceJson = inputData.optJSONObject("request_maintenance");
        	Long maintenanceId = null;
        	if(maintenanceJson!=null) {
        		maintenanceId = maintenanceJson.optLong("id");
        	}
        	JSONObject input = new JSONObject();
        	input.put("for", forParam);
        	if(maintenanceId!=null) {
        		// With a maintenance id, the template is read through the maintenance path without
        		// the "for" input. Otherwise the request template path gets "for" passed along.
        		navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/"+maintenanceId+"/template/"+templateId);
        		apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, null, navInfo, null, Boolean.FALSE, userId, false, null );
        	}
        	else {
            navInfo = APIFrameworkUtil.getNavigationInfo("/requests/template/" + templateId);
            apiRequest = SDPAPIUtil.invokeAPICall("request_template", templateId, EntityOperation.GET, input, navInfo, null, Boolean.FALSE, userId, false, null );
        	}
            
            JSONObject templateResponseObj = apiRequest.er.getResultJSON(EntityOperation.GET);
            // A failed template lookup returns the template response itself, so no includes are
            // processed and no current_time is added.
            if (templateResponseObj.has("response_status")) {
                JSONObject output = templateResponseObj.getJSONObject("response_status");
                String status = output.getString("status");
                if ("failed".equals(status)) {
                    logger.log(Level.SEVERE, "RequestAPI::getRequestNewFormJSON :Error Occured ", templateResponseObj);
                    return templateResponseObj;
                } else {
                    JSONObject templateDetailsJSON = templateResponseObj.getJSONObject("request_template");
                    responseObj.put("template", templateDetailsJSON);
                    if (templateDetailsJSON.has("lifecycle")) {
                        JSONObject rlcDetailJSON = templateDetailsJSON.optJSONObject("lifecycle");
                        if (rlcDetailJSON.has("id")) {
                            lifeCycleId = rlcDetailJSON.getLong("id");
                        }
                    }

                    if (templateDetailsJSON.has("request")) {
                        JSONObject requestDetailJSON = templateDetailsJSON.optJSONObject("request");
                        if (requestDetailJSON.has("status")) {
                            templateStatusId = requestDetailJSON.getJSONObject("status").getLong("id");
                        }
                        // For maintenance forms, a non-admin user under restricted request access
                        // loses the template's default site when it is not among the sites that
                        // user may see. The form then never preselects a site outside the user's
                        // scope.
                        if( ("maintenance".equals(forParam))) {
                        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST", userId)) {
			                 	if(requestDetailJSON.has("site")){
				                     Long templateSiteId = requestDetailJSON.getJSONObject("site").getLong("id");
				                     Vector<?> sites = ServiceDeskUtil.getInstance().getSites(userId, null, false);
				                     if(!sites.contains(templateSiteId)) {
				                     	requestDetailJSON.remove("site");
				                     }
				                 }
							}
                        }

                    }
                }
            }
        }
        // On an MSP license, the response goes through handleTemplateResponseForMSP, which does
        // nothing in this class.
        if (ServiceDeskUtil.isMSPLicense()) {
            handleTemplateResponseForMSP(responseObj);
        }
        logger.log(Level.INFO, "RequestAPI::getRequestDetails :InputArr {0}", inputArr);
        if (inputArr != null) {
            for (int i = 0; i < inputArr.length(); i++) {
                String key = inputArr.get(i).toString();
                // Each include runs in its own try, so a failing include is printed and skipped
                // while the rest still fill the response.
                try {
                	if ("metainfo".equals(key) && templateJSON.has("id")) {
                    	 apiRequest = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, templateInput, null, "metainfo", Boolean.TRUE, userId, false, null);
                         JSONObject data = (JSONObject) apiRequest.er.getData();
                         if (data.has("fields")) {
                             responseObj.put("metainfo", data.get("fields"));
                         }
                    } else if ("_links".equals(key)) {
                        JSONArray requestLinks = LinksAPIUtil.getInstance().getRequestLinksDetails(userId);
                        responseObj.put("_links", requestLinks);
                    } else if ("priority_matrices".equals(key)) {
                        navInfo = APIFrameworkUtil.getNavigationInfo("/priority_matrices");
                        JSONObject listInfo = new JSONObject();
                        int start_index = 1;
                        JSONArray priorityJsonArr = new JSONArray();
                        Boolean hasMore = false;
                        // Pages of 100 rows are fetched with start_index 1, 101, 201 and so on
                        // until has_more_rows is false, and all pages are merged into one array.
                        do {
                            listInfo.put("list_info", new JSONObject().put("row_count", 100).put("start_index", start_index));
                            APIRequest priorityMatrixJSONReq = SDPAPIUtil.invokeAPICall("priority_matrix", null, EntityOperation.GET, listInfo, navInfo, null, Boolean.TRUE, userId, false, null);
                            JSONObject priorityJSON = priorityMatrixJSONReq.result.getResultJSON(EntityOperation.GET);
                            hasMore = priorityJSON.optJSONObject("list_info").optBoolean("has_more_rows");
                            start_index = start_index + 100;
                            if (priorityJSON.has("priority_matrices")) {
                                priorityJsonArr.putAll(priorityJSON.getJSONArray("priority_matrices"));
                            }
                        } while (hasMore);
                        responseObj.put("priority_matrices", priorityJsonArr);
                    } else if ("csi_model".equals(key)) {
                        APIRequest csiJSONReq = SDPAPIUtil.invokeAPICall("category", null, EntityOperation.GET, null, null, "get_csi_model", Boolean.TRUE, userId, false, null);
                        JSONObject csiJSON = csiJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (csiJSON.has("csi_model")) {
                            responseObj.put("csi_model", csiJSON.getJSONObject("csi_model"));
                        }
                    } else if ("get_connected_nodes".equals(key) && lifeCycleId != null) {
                        JSONObject rlcInput = new JSONObject();
                        rlcInput.put("node_entity_id", "0");
                        JSONObject moduleJson = new JSONObject();
                        moduleJson.put("name", "request");
                        rlcInput.put("module", moduleJson);
                        String reqPath = "request_lifecycles/" + lifeCycleId + "/get_connected_nodes";
                        APIRequest rlcJSONReq = SDPAPIUtil.invokeConvenienceOperation("request_lifecycle", lifeCycleId, reqPath, EntityOperation.GET, rlcInput, userId, "get_connected_nodes", null, false, false, false, false, null,Boolean.FALSE);
                        JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (rlcJSON.has("statuses")) {
                            responseObj.put("get_connected_nodes", rlcJSON.get("statuses"));
                        }
                    } else if ("status_mandatory_fields".equals(key) && lifeCycleId != null) {
                        JSONObject rlcInput = new JSONObject();
                        // templateStatusId stays null when the template request carries no status.
                        rlcInput.put("status_id", templateStatusId);
                        rlcInput.put("template_id", templateId);
                        APIRequest rlcJSONReq = SDPAPIUtil.invokeAPICall("request", null, EntityOperation.GET, rlcInput, null, "status_mandatory_fields", Boolean.TRUE, userId, false, null);
                        JSONObject rlcJSON = rlcJSONReq.result.getResultJSON(EntityOperation.GET);
                        if (rlcJSON.has("status_mandatory_fields")) {
                            responseObj.put("status_mandatory_fields", rlcJSON.getJSONObject("status_mandatory_fields"));
                        }
                    } else if ("self_service_portal".equals(key)) {
                         HashMap parent = new HashMap();
                        parent.put("entity", "self_service_portal_settings");
                        LinkedList inputLinkedList = new LinkedList();
                        inputLinkedList.add(parent);
                        JSONObject output = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("GET_ALL", inputLinkedList, null);
                        if(output.has("self_service_portal_settings")){
                            JSONArray portalArray = output.getJSONArray("self_service_portal_settings");
                          // Only the first settings entry is returned, as an object rather than an
                          // array.
                          responseObj.put("self_service_portal",portalArray.get(0));
                        }
                    }else if ("status".equals(key)) {
                    	if("maintenance".equals(forParam)) {
                          navInfo = APIFrameworkUtil.getNavigationInfo("/request_maintenances/status");
                    	}
                    	else {
                    		navInfo = APIFrameworkUtil.getNavigationInfo("/requests/status");
                    		}
                          responseObj.put("status", getStatusAllowedValues(navInfo, null, forParam));
                    }
                    else if ("techs_on_leave".equals(key) && ServiceDeskUtil.getInstance().isTechnician()) {
                    	responseObj.put("techs_on_leave", getTechniciansOnLeave());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Added to every response that gets this far, whether or not a template was given.
        responseObj.put("current_time", System.currentTimeMillis());
        return responseObj;
    }
    
    /**
     * Returns an object keyed by each technician on leave, turned into a string, with the value
     * "leave". The object is empty when the status holds no techOnLeave entries.
     */
    public JSONObject getTechniciansOnLeave() throws Exception {
    	JSONObject techStatus = TechnicianAvailabilityUtil.getInstance().getAllTechnicianStatus();
    	ArrayList getTechOnLeave = new ArrayList();
    	if(techStatus.opt("techOnLeave") != null) {
    		getTechOnLeave = (ArrayList) ((JSONArray)techStatus.opt("techOnLeave")).toList();
    	}
    	JSONObject techs_on_leave = new JSONObject();
		if (getTechOnLeave != null && getTechOnLeave.size() > 0) {
			for (Object tech : getTechOnLeave) {
				techs_on_leave.put(tech.toString(), "leave");
			}
		}
		return techs_on_leave;
    }
    
    /**
     * Collects allowed status values across all pages of 100 (start_index 1, 101, ...), keeping
     * page order. The "for" key is sent only for request_bulk_edit; other forParam values send no
     * "for". transientMap is passed through as given.
     */
    public JSONArray getStatusAllowedValues(NavigationInfo navInfo, HashMap transientMap, String forParam) throws Exception {
        JSONObject input = new JSONObject();
        JSONObject listInfo = new JSONObject();
        listInfo.put("row_count", 100);
        input.put("list_info", listInfo);

        if("request_bulk_edit".equals(forParam)) {
        	input.put("for", "request_bulk_edit");
        }
        
        JSONArray allowedValues = new JSONArray();
        int startIndex = 1;
        boolean hasMoreRows = false;
        do {
            listInfo.put("start_index", startIndex);
            APIRequest statusAllowedValuesRequest = SDPAPIUtil.invokeListAPICall("status", input, navInfo, null, null, null, Boolean.TRUE, Boolean.TRUE, "allowed_values", null, transientMap, Boolean.TRUE);
            JSONObject resultJSON = statusAllowedValuesRequest.result.getResultJSON(EntityOperation.GET);
            hasMoreRows = resultJSON.optJSONObject("list_info").optBoolean("has_more_rows");
            startIndex = startIndex + 100;
            JSONObject statusAllowedValuesJSON = ((AllowedValues)statusAllowedValuesRequest.result.er).getAllowedValuesAsJSON();
            if (statusAllowedValuesJSON.has("status")) {
                JSONArray status = statusAllowedValuesJSON.getJSONArray("status");
                status.forEach(obj -> allowedValues.put(obj));
            }
        } while (hasMoreRows);
        return allowedValues;
    }

    /**
     * Does nothing in this class. It is called only under an MSP license, after the template part
     * of the response is built.
     */
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {

    }
    
    public boolean getAssignTechIfApprovedValue(Long templateId,Long woID,DataObject woDo)throws Exception{
  		return ServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, null);
    }
    
    /**
     * Builds a NOT IN criteria on SDUser.USERID against a subquery of PortalTechnicians user ids,
     * so it matches users absent from that subquery. The helpdesk criteria is applied to the
     * subquery.
     */
    public Criteria getCritfrReqstrOnly() throws Exception{
    	
	    	 SelectQuery techQuery = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
			 techQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
			 DerivedColumn column = new DerivedColumn("USERID",techQuery);
			 MDHSettings.getInstance().updateHelpdeskCriteria(techQuery);
			 
			 Criteria reqstrCrit = new Criteria(Column.getColumn("SDUser", "USERID"),column,QueryConstants.NOT_IN);
			 return reqstrCrit;
			
    }
    
    /**
     * Image access through a referenced entity is checked only for certain reference fields, and
     * then passes only if the allowed_values lookup on the parent entity ends with SUCCESS.
     * requester needs the ViewRequests or HelpdeskConfig role. submitted_by needs a technician
     * user type, compared case-insensitively. on_behalf_of needs the on-behalf-of global setting
     * to be "true". technician and template need nothing more. Any other field returns false
     * without a lookup.
     */
    public boolean checkReferEntityImageAccess(APIRequest apiRequest,Long woID) throws Exception {
	   	    String userType=ServiceDeskUtil.getInstance().getUserType();
	   	    String refField = apiRequest.navigationInfo.getGrandParentInfo().getRefField().getName();
	        String isOboEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ON_BEHALF_OF_USERFIELD", "RequesterFeatures");
	        if(("requester".equals(refField) && (ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("ViewRequests") || ServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("HelpdeskConfig")))
	        		|| (("submitted_by".equals(refField)) && "technician".equalsIgnoreCase(userType))
	        		|| ("true".equals(isOboEnabled) && ("on_behalf_of".equals(refField)))
	        		|| "technician".equals(refField)
	        		|| "template".equals(refField)) {
	        	NavigationInfo navInfo = new NavigationInfo(apiRequest.navigationInfo.getGrandParentInfo().getParentEntity(), woID, apiRequest.navigationInfo.getGrandParentInfo().getRefField(), null); 
	        	APIRequest apiRequest1 = SDPAPIUtil.invokeAPICall(apiRequest.navigationInfo.getParentEntity().getName(), apiRequest.navigationInfo.getParentId(), EntityOperation.GET, null, navInfo, "allowed_values", String.valueOf(apiRequest.navigationInfo.getParentId()), Boolean.FALSE, Boolean.FALSE,Boolean.FALSE,null, true,null, false);
	        	if(apiRequest1.result.er.getFinalStatus() == MessageType.SUCCESS){
	        		return true;
	            }
	        } 
         return false;
    }
    
    /**
     * isCatalog true selects the service template form, and false selects the plain request
     * template form.
     */
    public JSONObject getTemplateData(Long templateId, Boolean isCatalog) throws Exception {
    	RequestTemplateForm reqTempForm = !isCatalog ? new RequestTemplateForm() : new ServiceTemplateForm();
		RequestTemplateAPIHandler reqTempHandler = RequestTemplateAPIHandler.getInstance();
		JSONObject requestTemplate=reqTempHandler.getTemplateAPI(reqTempForm, templateId,
				APIContext.getLoggedInUserId(), "getTemplate");
		if (requestTemplate != null && requestTemplate.has("request_templates")) {		 
			JSONObject templateDetails = requestTemplate.optJSONObject("request_templates");
			if (templateDetails != null && templateDetails.has("request")) {
				JSONObject reqDefValues = templateDetails.optJSONObject("request");
				// Inline image links in the default description are rewritten against the template
				// path, so images resolve through that template's allowed-values URL. If
				// request_templates or request is absent, the template is returned without this
				// change.
				if (reqDefValues.has("description")) {
					NavigationInfo modifiedNavInfo = new NavigationInfo(Entity.getByName("request"), null,
							EntityFields.getFieldByName(Entity.getByName("request"), "template"), null);
					String reqPath = SDPAPIUtil.constructPath(modifiedNavInfo, Entity.getByName("template"), null,
							templateId.toString(), "", false);
					JSONObject descContent = reqDefValues.getJSONObject("description");
					descContent.putOpt("content",
							InlineImageUtil.getInstance().convertTemplateToAllowedValuesUrl(descContent.optString("content"), reqPath));
				}
			}
        }
		return requestTemplate;
    }


	/**
	 * Returns null for any config other than Site, Department or Approver, which are matched
	 * case-insensitively. The Approver criteria does not depend on loggedInUserId.
	 */
	public Criteria getRequesterCriteriaForConfig(String config, Long loggedInUserId) throws Exception {
		Criteria requesterCrit = null;
		if("Site".equalsIgnoreCase(config)){
			Long reqSiteId = ServiceDeskUtil.getInstance().getRequesterSite(loggedInUserId);
			// A site id of 0 or -1 is replaced by null before the criteria is built, so those two
			// values and a missing site all give the same SITEID-equals-null condition.
			if(reqSiteId != null && (reqSiteId.equals(0L)||reqSiteId.equals(-1L))){
				reqSiteId = null;
			}
			requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "SITEID"), reqSiteId,QueryConstants.EQUAL );
		} else if( "Department".equalsIgnoreCase(config)) {
			Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(loggedInUserId);
			requesterCrit = new Criteria(Column.getColumn("department_DepartmentDefinition", "DEPTID"), deptId,QueryConstants.EQUAL );
		} else if ("Approver".equalsIgnoreCase(config)) {
			requesterCrit = new Criteria(Column.getColumn("SRApproverDetails", "APPROVERSTATUS"), Boolean.TRUE,QueryConstants.EQUAL );
		}
		return requesterCrit;
	}

}
