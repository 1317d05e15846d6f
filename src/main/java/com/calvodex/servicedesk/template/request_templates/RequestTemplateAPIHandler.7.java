package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {
	
	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

    /**
     * Copies the approval flags onto the form, then builds the approver lists per level, but only
     * for service templates. Missing flags read as false.
     */
    public void initApprovalConf(ServiceTemplateForm sform, Boolean isServTemp, JSONObject approvalConf, JSONArray approvalLevels) throws Exception {
		if(approvalConf != null) {
			Boolean assign_tech_after_approve =  approvalConf.optBoolean("assign_tech_after_approve");
			Boolean all_should_approve = 	approvalConf.optBoolean("all_should_approve");
			Boolean any_can_approve =  approvalConf.optBoolean("any_one_can_approve");
			Boolean autoApprovalNotification=approvalConf.optBoolean("approval_notification_on_create");
			
			// The two flags exclude each other. On conflict an error response is set and the
			// approval levels are not processed either.
			if (all_should_approve && any_can_approve) {
				sform.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg", "error", null, null);
				return;
			}
			sform.setApprovalNotification(autoApprovalNotification);
			sform.setAssignTechIfApproved(assign_tech_after_approve);
			sform.setAnyCanApprove(any_can_approve);
			sform.setAllShouldApprove(all_should_approve);		
		}
		
		if(isServTemp &&  approvalLevels != null) {
            HashMap approversDetails = new HashMap();	
            HashMap<Integer, String> approvalLevelDisplayNames = new HashMap<Integer, String>();
            HashMap<Integer, String> existingApprovalLevelNames = null;
			for(int j=0;j<approvalLevels.length();j++){
                // Existing level names are loaded lazily, only once and only when there is at
                // least one level.
                if( existingApprovalLevelNames == null ) {
                    existingApprovalLevelNames = getApprovalLevelDisplayName(sform.getTemplateId(), null);
                }
				JSONObject approversObj = (JSONObject) approvalLevels.getJSONObject(j);
				JSONObject approvers = approversObj.getJSONObject("approvers");

				ArrayList<String> approversList = new ArrayList<String>();
				int k;
				JSONArray org_roles = (JSONArray) approvers.getJSONArray("org_roles");
				for(k=0;k<org_roles.length();k++){
					String approverId = (String) org_roles.getJSONObject(k).get("id").toString();
					// Role ids get the "_orgRoleId" suffix so they can share one list with user
					// ids. get_AllowedValues_MetaInfo strips the same suffix.
					approversList.add(approverId+"_orgRoleId");
				}
				JSONArray users = (JSONArray) approvers.getJSONArray("users");
				for(k=0;k<users.length();k++){
					String approverId = (String) users.getJSONObject(k).get("id").toString();
					approversList.add(approverId);
				}
				// Approvers are keyed by array position starting at 1, while display names are
				// keyed by each entry's "level" value. The two maps line up only when the levels
				// arrive in order 1, 2, 3 and so on.
				approversDetails.put((j+1), approversList);
                // The cast needs "level" to be a JSON integer; a string value throws
                // ClassCastException.
                Integer level = (Integer) approversObj.get("level");
                // A missing or empty display_name keeps the name already stored for that level.
                // That name is null if the level is new.
                if( !"".equals( approversObj.optString("display_name"))){    
                    approvalLevelDisplayNames.put(level, approversObj.optString("display_name"));
                }
                else {
                    approvalLevelDisplayNames.put(level, existingApprovalLevelNames.get(level));
                }
			}

	     	sform.setSelectedApproversList(approversDetails);
             sform.setApprovalLevelDisplayNames(approvalLevelDisplayNames);	
		}
    }

    /**
     * Fills empty non-date UDF values with the column's configured default, writing into udfFields
     * in place.
     */
    public JSONObject replaceEmptyUDFValues(JSONObject udfFields){
        JSONObject udfField_withId = new JSONObject();
        try{
            ServiceDeskUtil.getInstance().getUserId();
            DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();

            Iterator keys = udfFields.keys();
        	while(keys.hasNext()) {
                String udf_field = (String)keys.next();
                if(!udf_field.contains("date")){
                    String default_value = (String)udfFields.get(udf_field);
                    if( default_value == null || default_value.equals("")){
                        String[] udfFieldSplitArr= udf_field.split("_");
                        // UDF keys are expected as type_subtype_id. For "udf_pick_2002" the third
                        // part, 2002, is the column alias id that is looked up.
                        Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);
                        Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), (Object)udfFieldId, 0);
                        Row udfRow = udfFieldDO.getRow("ColumnAliases", field_crit);
                        if(udfRow!=null){
                            String udf_default_value = (String) udfRow.get("DEFAULT_VALUE");
                            if(udf_default_value!=null){
                                // A pick-list default is used only if it is still an allowed
                                // value. Otherwise the field is skipped and keeps its empty value.
                                if(udf_field.contains("pick")){
                                    try{
                                        WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(udfFieldId, udf_default_value);
                                    } catch (Exception e){
                                        e.printStackTrace();
                                        continue;
                                    } 
                                }
                                default_value = udf_default_value;
                            }
                            udfFields.put(udf_field, default_value);
                        }
                    } 
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return udfField_withId;
    }
    
    /**
     * Get Template Details
     *
     * Used to Collect Template JSON Information from DB
     *
     * @param       RequestTemplateForm   reqTempForm
     * @param       Long 			  tempId             
     * @param       Long              userId  
     * @param       String            operation (addTemplate, updateTemplate, getTemplate, getTemplate_for_request or getDefaultTemplate)
     * @return      JSONObject        outputJSON
    */

    public JSONObject getTemplateAPI(RequestTemplateForm reqTempForm, Long tempId, Long userId, String operation) throws Exception {
		JSONObject outputJSON = new JSONObject();
        JSONObject udfFields = new JSONObject();
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            // The system user is treated as a technician, so requester trimming never applies to
            // it.
            if ((ServiceDeskUtil.getInstance().getSystemUser()).equals(userId)) {
                userType = "Technician";
            }
            DataObject reqTempDO = getReqTemplateDO(tempId);

            if ( !(reqTempDO.isEmpty())) {

                JSONObject reqTempJSON = getTemplateDetails(reqTempForm, reqTempDO, tempId);
                // This call also fills udfFields as a side effect, which is why udfFields is
                // checked only after it returns.
                JSONArray all_layouts = getFieldIndexPositions(reqTempForm, reqTempDO, tempId, udfFields);                
                JSONObject field_default_val = getSystemDefaultValues(reqTempDO, userId);
                if(udfFields.keys().hasNext()) {
                    field_default_val.put("udf_fields", udfFields);
                }
                
                if("Requester".equals(userType)){
                    removeFieldsForRequester(reqTempJSON);
                    // Requesters never receive the technician layout.
                    int tech_index = getLayoutIndex(all_layouts, "technician_layout");
                    all_layouts.remove(tech_index);
                }
                // Date fields are added to the layout only for the request-creation view.
                if(operation.equals("getTemplate_for_request")){
                    all_layouts = includeDateFieldsLayout(all_layouts);
                }
                
                 // The asset module counts as enabled for every license except "Standard". For MSP
                 // or SCP, the module setting decides instead.
                 boolean isAssetModuleEnabled = !ServiceDeskUtil.getInstance().getLicenseType().equals("Standard");
                 if(ServiceDeskUtil.isMSPOrSCP()) {
					 isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
				 }
                if(isAssetModuleEnabled) {
                    try {
                        for(int i = 0; i < all_layouts.length(); i++) {
                            JSONObject layoutObj = all_layouts.getJSONObject(i);
                            // Adds an "asset" field at row 2, column 1 of the "Requester Details"
                            // section in both layouts when it is absent. Any error is logged and
                            // the layouts are kept as they stand.
                            if("technician_layout".equalsIgnoreCase(layoutObj.getString("name")) || "requester_layout".equalsIgnoreCase(layoutObj.getString("name"))) {
                                JSONArray sectionsArray = layoutObj.getJSONArray("sections");
                                for(int j = 0; j < sectionsArray.length(); j++) {
                                    JSONObject sectionObj = sectionsArray.getJSONObject(j);
                                    if("Requester Details".equalsIgnoreCase(sectionObj.getString("name"))) {
                                        JSONArray fieldsArray = sectionObj.getJSONArray("fields");
                                        Boolean assetFound = false;
                                        for(int k = 0; k < fieldsArray.length(); k++) {
                                            JSONObject fieldObj = fieldsArray.getJSONObject(k);
                                            if("asset".equalsIgnoreCase(fieldObj.getString("name"))) {
                                                assetFound = true;
                                                break;
                                            }
                                        }
                                        if(!assetFound) {
                                            JSONObject assetJson = new JSONObject("{\"name\":\"asset\",\"requester_can_edit\":true,\"requester_can_view\":true,\"position\":{\"col\":\"1\",\"col_size\":\"1\",\"row\":\"2\",\"row_size\":\"1\"},\"mandatory\":false}");
                                            fieldsArray.put(assetJson);
                                            sectionObj.put("fields", fieldsArray);
                                            sectionsArray.put(j, sectionObj);
                                            layoutObj.put("sections", sectionsArray);
                                            all_layouts.put(i, layoutObj);
                                        }
                                    }
                                }
                            }
                        }

                    } 
                    catch(Exception e) {
                        logger.log(Level.SEVERE, "Exception while trying to check and add asset to layout", e);
                    }
                }
                // A true template type means a service template, which the cast depends on.
                if(reqTempForm.getTemplateType()){
					int resourceView = ((ServiceTemplateForm)reqTempForm).getResourceView();
                    JSONObject resLayout = getResourceLayoutDetails(tempId,resourceView,reqTempForm.getInactiveResourcesState());
                    all_layouts.put(resLayout);
					JSONArray reqLayout=getLayoutConf(all_layouts, "requester_layout");
					ArrayList<String> requesterCanSetFields=getRequesterCanEditFields(reqLayout);
					// Approval levels are hidden from requesters unless the requester layout lets
					// them edit "approvers".
					if(!"Requester".equals(userType)||requesterCanSetFields.contains("approvers")) {
						JSONArray approverLevels = getApproverDetails(tempId);
                    	reqTempJSON.put("approval_levels", approverLevels);
					}
                }  
                reqTempJSON.put("layouts", all_layouts);
                reqTempJSON.put("request", field_default_val);
                JSONArray tasks_list = getTemplateTaskList(tempId);
                reqTempJSON.put("task_templates",tasks_list);
                outputJSON.put("request_templates", reqTempJSON);
            }
            else{
                    ArrayList paramList = new ArrayList();
                    paramList.add(tempId);
                    reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null); 
                    // Returning here skips the success message set below.
                    return null; 
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // An operation not listed here leaves msgkey null.
        String msgkey = null;
        if(operation.equals("addTemplate") ) {
            msgkey="api.saved.success"; 
        }
        else if(operation.equals("getTemplate") || operation.equals("getTemplate_for_request") || operation.equals("getDefaultTemplate")){
            msgkey = "api.fetched.success";
        }
        else if(operation.equals("updateTemplate") ) {
            msgkey="api.updated.success"; 
        }

        List paramList = new ArrayList();
        if(operation.equals("getDefaultTemplate")){
        	paramList.add("common.default.template");
        } else {
        	paramList.add("common.request.templates");
        }
        reqTempForm.setResponseObj(msgkey,"success",paramList,null);  
        return outputJSON;   
    }

    /**
     * Strips audit, approval and group settings from what a requester sees; keys that are absent
     * are simply ignored.
     */
    protected void removeFieldsForRequester( JSONObject reqTempJSON ) {
        reqTempJSON.remove("created_by");
        reqTempJSON.remove("created_time");
        reqTempJSON.remove("approval_configurations");
        reqTempJSON.remove("user_groups");
        reqTempJSON.remove("support_groups");
    }

     /**
	 * Gets the allowed values and meta info of the template fields.
	 */
	
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm , Object templateID) throws Exception{
		// A parent service id is looked up only for catalog templates and stays null otherwise.
		boolean isService=WOTemplateUtil.getInstance().isCatalogTemplate(templateID);
		Long serviceId=null;
		if(isService){
			serviceId = WOTemplateUtil.getInstance().getParentService(templateID);
		}
		return get_AllowedValues_MetaInfo(reqTempForm ,isService, templateID,serviceId,"Technician","template_edit" );
	}
	
      
        public JSONObject get_AllowedValues_MetaInfo_for_service(RequestTemplateForm reqTempForm , Long serviceId,Long defaultServiceItemId) throws Exception{
                return get_AllowedValues_MetaInfo(reqTempForm , true, defaultServiceItemId,serviceId,"Technician","template_edit" );
        }

        public JSONObject get_AllowedValues_MetaInfo_for_incident(RequestTemplateForm reqTempForm ,Long defaultTemplateId) throws Exception{
                return get_AllowedValues_MetaInfo(reqTempForm , false, defaultTemplateId,null,"Technician","template_edit" );
        }
	
public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm , boolean isService,Object templateID,Long serviceId,String userType,String mode) throws Exception{
		JSONObject json = new JSONObject();
		try{
		JSONObject allowedValsJSON = new JSONObject();
		JSONObject udf_allowedValsJSON = new JSONObject();
		JSONObject metaInfoJSON = new JSONObject();
		JSONObject udf_metaInfoJSON = new JSONObject();
			
		
		String module="template";
		// A mode such as "template_edit" splits into module "template" and mode "edit". A mode
		// with no underscore after position 1 keeps the module "template".
		if(mode.indexOf("_") > 1){
			String arr[]=mode.split("_");
			module=arr[0];
			mode=arr[1];
		}

		ArrayList fields = null;
		
		if(!isService){
			fields=WOTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null,false);
		}
		else{
			// The service id is handed to the field lookup through the thread local
			HashMap locals = new HashMap();
			if(serviceId != null) {
				locals.put("SERVICEID", serviceId);
				// The service id goes into the thread local only when it is present. It is removed
				// right after the lookup and again in finally, so nothing stays on the thread even
				// if the lookup throws.
				SDPThreadLocal.set(locals);
			}
			
			
			fields=ServiceTemplateUtil.getInstance().getWorkOrderFieldDetails(null, templateID, userType, null, mode, null,false);
			if(serviceId != null)
				SDPThreadLocal.remove();
			// Service category pick list built from the active services
			FieldDetail fd = new FieldDetail("SERVICE", "sdp.request.serviceaffected", "service");
			fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(ServiceCatalogUtil.getInstance().getActiveServiceMap()));
			fd.setType("Pick List");
			fields.add(fd);
		}

		// These fields always get an empty array in allowed_values, whatever options were built
		// for them.
		ArrayList noSelectOptionFields = new ArrayList();
		noSelectOptionFields.add("TECHNICIANID");
		noSelectOptionFields.add("SUBCATEGORYID");
		noSelectOptionFields.add("ITEMID");

		// Names in this map take precedence over tableToSystemFieldMap for the same field.
		HashMap<String,String> extraFieldMap = new HashMap<String,String>();
		extraFieldMap.put("EDITORID", "editor");
		extraFieldMap.put("APPROVERS", "approvers");
		extraFieldMap.put("EMAILCC", "email_ids_to_notify");

		if(HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
			extraFieldMap.put("SPACEID", "space");
		}

		extraFieldMap.put("SERVICE","service_category");

			JSONArray optionsJSONArr = new JSONArray();
			JSONObject optionJSON = new JSONObject();
                        Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
			for (int i = 0; i < fields.size(); i++) {
				optionsJSONArr = new JSONArray();
				FieldDetail fd = (FieldDetail) fields.get(i);
				String fieldName = fd.getName();
				boolean isExtraField = extraFieldMap.containsKey(fieldName);
				String sys_fieldname  = (isExtraField)?extraFieldMap.get(fieldName):tableToSystemFieldMap.get(fieldName); //System Field name. 
				//it would be null if it is a UDF
				String fieldType = fd.getMajorType();
				boolean isUDF = fd.getIsUDF();
				String apiKey = null;
				if (isUDF) { //API key is the field name of udf like udf_pick_2002
					fieldType = fd.getType();
					apiKey = WOTemplateUtil.getInstance().getDynamicFieldName(fieldType,fd.getColumnAliasId());
				}
				else{
					fieldType = fd.getMajorType();
					if(fieldType == null) fieldType = fd.getType();
				}

				boolean read_only = 
				 "Not Editable".equals(fieldType) ;
				
				if("site".equals(sys_fieldname)) {
					fd.setAllowedValues(HdServiceDeskUtil.getAsArrayList(WorkOrderUtil.getInstance().siteDefinition()));
				}

                boolean isStatusField = "status".equals(sys_fieldname);
				                
                // UDF options are plain values used as both id and name. System field options are
                // CommonListForm entries with their own id and name.
                if(fd.getAllowedValues() !=null && fd.getAllowedValues().size()>0){
					optionJSON = new JSONObject();
                    Iterator iter = fd.getAllowedValues().iterator();
                    while(iter.hasNext()){

						String key,val ;
						if (isUDF){ 
								key = val = iter.next().toString();
						}
						else
						{
								CommonListForm f = (CommonListForm)iter.next();
								key = f.getId();
								val = f.getName();
						}
                        // The Cancelled status is never offered as a status option.
                        if( isStatusField && Long.valueOf(key).equals(cancelStatusId) ){
                            continue;
                        }
						optionJSON = new JSONObject();
						optionJSON.put("id", key);
						optionJSON.put("name", val);
						optionsJSONArr.put(optionJSON);
                    }
                }

				// Group options are rebuilt from the group tree, replacing anything collected
				// above.
				if("group".equals(sys_fieldname)){
					TreeMap grp_map = TemplateToGroupUtil.getInstance().getGroupsTreeMap();
					optionsJSONArr = convertTreeMapToJSONArray(grp_map);
				}
				else if("approvers".equals(sys_fieldname)){	

					// Approvers are always a read-only multi-select. The options array holds
					// exactly two objects: first {"users": [...]}, then {"org_roles": [...]}.
					fieldType = "MultiSelect";
					read_only = true;
					
					Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
					Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
					JSONArray roles = new JSONArray();
					JSONArray users = new JSONArray();
					for(Map.Entry<String,HashMap> entry : entrySet){
						optionJSON = new JSONObject();
						String id = entry.getKey();
						// Role keys carry the "_orgRoleId" suffix, which is cut off here, so
						// "12_orgRoleId" is sent as id "12". Keys without the suffix are users.
						int index = id.indexOf("_orgRoleId");
						if(index != -1){
							id = id.substring(0, index);
							optionJSON.put("id", id);
							optionJSON.put("name", entry.getValue().get("NAME"));
							roles.put(optionJSON);
						}
						else{
							optionJSON.put("id", entry.getKey());
							optionJSON.put("name", entry.getValue().get("NAME"));
							String email = (String)entry.getValue().get("EMAIL");
							// For a non-empty value, only the text between the first '[' and the
							// first ']' is kept as the email.
							if( !"".equals(email)){
							    int index1 = email.indexOf("[");
							    int index2 = email.indexOf("]");
						        email = email.substring(index1+1,index2);
                                                      }
                                                        optionJSON.put("email_id", email);
							users.put(optionJSON);
						}
					}
					JSONObject apprs1 = new JSONObject();
					JSONObject apprs2 = new JSONObject();
					apprs1.put("org_roles", roles);
					apprs2.put("users",users);
					optionsJSONArr.put(apprs2);
					optionsJSONArr.put(apprs1);
				}

				// Only choice-type fields get an allowed_values entry. UDFs are keyed by their API
				// key and end up under "udf_fields".
				if (fieldType.equals("Pick List") || fieldType.equals("MultiSelect") || fieldType.equals("CheckBox") || fieldType.equals("Radio")) {
					
					if(isUDF){
						udf_allowedValsJSON.put(apiKey, optionsJSONArr);
					}
					else {
						if(noSelectOptionFields.contains(fieldName)){
							allowedValsJSON.put(sys_fieldname,new JSONArray());
						}
						else {
							allowedValsJSON.put(sys_fieldname,optionsJSONArr);
						}
					}
				}

				// This override comes after the allowed-values step, so it changes only
				// display_type.
				if("email_ids_to_notify".equals(sys_fieldname) || "editor".equals(sys_fieldname)){
					fieldType = "Single Line";
				}

				if("space".equals(sys_fieldname)){
					fieldType = "MultiSelect";
				}
				
				JSONObject field_metainfoJSON = new JSONObject();
				field_metainfoJSON.put("display_type", fieldTypeMap.get(fieldType));
				field_metainfoJSON.put("label", fd.getDisplayName());
				if(read_only){ 
					field_metainfoJSON.put("read_only",read_only);
				}
				if(isUDF){
					String defaultValue = (String) fd.getDefaultValue();
					// A UDF default that is no longer an allowed value is sent as null.
					if ((fieldType.equals( "Pick List" ) || fieldType.equals( "Radio" )) && defaultValue != null){
						Long columnAliasId = WorkOrderAPIUtil.getInstance().getColumnAliasIdFromFieldName(apiKey);
						try{
							WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId, defaultValue);
						} catch (Exception e){
							defaultValue = null;
							e.printStackTrace();
						}
					}
					boolean is_pii = WorkOrderAPIUtil.getInstance().getUDFPIIinfo(apiKey);
					field_metainfoJSON.put("is_pii", is_pii);
					field_metainfoJSON.put("default_value", defaultValue);
					field_metainfoJSON.put("is_common", fd.getIs_common_udf());
					udf_metaInfoJSON.put(apiKey, field_metainfoJSON);
				}
				else{
					// System fields with no name in either map are left out of meta_info.
					if (tableToSystemFieldMap.containsKey(fieldName) || isExtraField) {						
						metaInfoJSON.put(sys_fieldname,field_metainfoJSON);
					}
				}
			}

			if(udf_allowedValsJSON.length()>0) allowedValsJSON.put("udf_fields", udf_allowedValsJSON);
			if(udf_metaInfoJSON.length()>0) metaInfoJSON.put("udf_fields", udf_metaInfoJSON);

			// Service templates must pass a Long id here because of these casts.
			if(isService){
				metaInfoJSON.put("questions",ResourceQuestionUtil.getInstance().getQuestionsMetaInfo((Long) templateID));
				allowedValsJSON.put("questions",ResourceQuestionUtil.getInstance().getQuestionOptions((Long) templateID));				
			}
			
			// User groups are listed only in edit mode.
			if("edit".equals(mode)){
				String temp_module = (!isService)?"RequestTemplate":"ServiceCatalog";
				TreeMap userGroups = UserGroupUtil.getInstance().getUserGroupList(templateID.toString(),temp_module);
				JSONArray usergroupJSON = convertTreeMapToJSONArray(userGroups);
				allowedValsJSON.put("user_groups",usergroupJSON);
			}
		ArrayList<String> selectValuesField = new ArrayList<String>();
		ArrayList<String> intValuesField = new ArrayList<String>();
		
		json.put("allowed_values", allowedValsJSON);
		json.put("meta_info", metaInfoJSON);
		
		String msgkey="api.fetched.success";
		msgkey ="api.fetched.success";
		List paramList=new ArrayList();
		paramList.add("meta_info"); 
		reqTempForm.setResponseObj(msgkey,"success",paramList,null);
		}
		catch (Exception e) {
		
              logger.log(Level.SEVERE, "Exception while processing the operation {0}", e);
              return json;
		}
		finally{
			SDPThreadLocal.remove();
			logger.log(Level.FINE, "IN get meta_info , Removed SDPThreadLocal at finally");
		}
		return json;
	}
    private static Map<String, String> tableToSystemFieldMap = null;
    private static HashMap<String, String> fieldTypeMap = null;
 
}
