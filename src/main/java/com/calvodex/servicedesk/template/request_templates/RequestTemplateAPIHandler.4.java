package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class RequestTemplateAPIHandler {
    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
    private static Map<String, String> systemFieldToTableMap = null;
    private static ArrayList<String> mandatoryFields = null;
    private static HashMap<String, String> formCustomizerFieldMap = null;

    /**
     * A null approver map means nothing is saved. Duplicate approvers within a stage are collapsed
     * through the set.
     */
    public void saveApproverDetails(DataObject tempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        if (approverDetails != null) {
            Set sets = approverDetails.keySet();
            Iterator itr = sets.iterator();
            while (itr.hasNext()) {
                Integer stageId = (Integer) itr.next();
                ArrayList approvers = (ArrayList) approverDetails.get(stageId);
                Set selApprovers = new HashSet();
                for (int i = 0; i < approvers.size(); i++) {
                    selApprovers.add(approvers.get(i));
                }
                ServiceTemplateUtil.getInstance().addServiceApprovers(selApprovers, tempDO, stageId);
            }
        }

    }

    public void updateApproverDetails(DataObject reqTempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        Set sets = approverDetails.keySet();
        sets.iterator();
        // Every stage from 1 up to the number of default levels is handled. A stage missing from
        // the map is passed as null, and get(stageId) boxes to Integer, so it matches only Integer
        // keys. Unlike saveApproverDetails, a null map is not tolerated here.
        for (int stageId = 1; stageId <= getDefaultLevelNamesMap().size(); stageId++) {
            ArrayList<String> approvers = (ArrayList) approverDetails.get(stageId);
            if (approvers != null) {
                String[] approverArray = approvers.toArray(new String[approvers.size()]);
                ServiceTemplateUtil.getInstance().handleServiceApprovers(approverArray, reqTempDO, "edit", stageId);
            } else {
                ServiceTemplateUtil.getInstance().handleServiceApprovers(null, reqTempDO, "edit", stageId);
            }
        }
    }

    public void saveLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveLayoutDetails");
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        JSONArray layoutConfiguration = addFieldDetails(reqTempForm, tempDO);
        Row layoutRow = new Row("Template_Customization");
        layoutRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
        layoutRow.set("CUSTOM_JSON",layoutConfiguration.toString());
        JSONObject styleProperties = reqTempForm.getStyleProperties();
        // Style properties fall back to an empty object, so STYLE_PROPERTIES is never null.
        if(styleProperties == null) {
        	styleProperties = new JSONObject();
        }
        layoutRow.set("STYLE_PROPERTIES",styleProperties);
        tempDO.addRow(layoutRow);
    }

    public JSONArray addFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        JSONArray trimmed_layout = null;
        JSONArray layoutDetails = reqTempForm.getLayoutDetails();
        JSONArray tech_fields = new JSONArray();
        // Serializing and parsing again builds a separate copy, so the removals and key changes
        // below leave the form's own layout JSON untouched.
        String layoutStr = layoutDetails.toString();
        trimmed_layout = new JSONArray(layoutStr);
        
        for (int i = 0; i < trimmed_layout.length(); i++){
        	JSONObject layout = trimmed_layout.getJSONObject(i);
			String layout_name = layout.get("name").toString();
        	if(layout_name.equals("technician_layout")){
        		JSONArray segmentArray = layout.getJSONArray("sections");
				tech_fields = addFormCustomizerValues(reqTempForm,tempDO,segmentArray);
	   			layout.put("sections", tech_fields);
        	}
        	else if(layout_name.equals("requester_layout")){
				JSONArray segmentArray = layout.getJSONArray("sections");
	   			addReqIndex(tempDO,segmentArray);
        	}
        	else if(layout_name.equals("resource_layout")){
        		// The resource layout is left out of the saved layout configuration.
        		trimmed_layout.remove(i);
        	}
        }
        return trimmed_layout;
    }

    public JSONArray addReqIndex(DataObject tempDO, JSONArray segmentArray )	{
    	try {
			segmentArray = insertOrderinJSON(segmentArray);
    		for(int seg = 0; seg < segmentArray.length(); seg++){
    			JSONObject segment = segmentArray.getJSONObject(seg);
				JSONArray segment_fields = segment.getJSONArray("fields");
				for (int j = 0; j < segment_fields.length(); j++) {
					JSONObject field = segment_fields.getJSONObject(j);
					String field_name = field.get("name").toString();
					field.remove("mandatory");
		   			field.remove("requester_can_view");
		   			field.remove("requester_can_edit");
		   			field.remove("help_text");
					// The layout name is turned into the Form_Customizer field name before the
					// lookup, so the criteria match the stored FIELD_NAME.
					if (formCustomizerFieldMap.containsKey(field_name)) {
						field_name = formCustomizerFieldMap.get(field_name);
					}
					// This only finds Form_Customizer rows already in tempDO, such as those added
					// by addFormCustomizerValues when the technician layout comes earlier in the
					// array. A requester field with no matching row is dropped from the requester
					// layout.
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), field_name, QueryConstants.EQUAL);
					Row r = tempDO.getRow("Form_Customizer",crit);
					if(r != null) {
						r.set("INDEX_REQ",field.getInt("order"));
						tempDO.updateRow(r);
						field.remove("order");
					} else {
						// Stepping j back keeps the next field, which has shifted into slot j,
						// from being skipped.
						segment_fields.remove(j);
						j--;
						if(segment_fields.length() <= 0) {
				    		segmentArray.remove(seg);
				    		seg--;
				    	}
					}
				}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return segmentArray;
    }

    public JSONArray addFormCustomizerValues(RequestTemplateForm reqTempForm, DataObject tempDO, JSONArray segmentArray) throws Exception {
    	Boolean is_mandatory=false, is_req_viewable=false, is_req_editable=false, exceptionFields=false;
		String help_text=null, technician_help_text=null;
		Boolean isServiceCatalog = reqTempForm.getTemplateType();
		ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
		segmentArray = insertOrderinJSON(segmentArray);
		JSONObject udfFields = new JSONObject();
		JSONObject default_values = reqTempForm.getDefaultValues();
		if (default_values.has("udf_fields")){
			udfFields = default_values.getJSONObject("udf_fields");
		}
		for (int seg = 0; seg < segmentArray.length(); seg++) {
	   		JSONObject segment = segmentArray.getJSONObject(seg);
	   		JSONArray segment_fields = segment.getJSONArray("fields");
	   		// An empty segment is dropped before its fields are walked, and seg steps back so the
	   		// shifted next segment is still visited.
	   		if (segment_fields.length() <= 0) {
	   			segmentArray.remove(seg);
	   			seg--;
	   			continue;
	   		}
		   	for (int j = 0; j < segment_fields.length(); j++) {
	   			JSONObject field = segment_fields.getJSONObject(j);
	   			String field_name = field.get("name").toString();
	   			help_text = field.optString("help_text");
	   			is_mandatory = field.optBoolean("mandatory");
	   			is_req_viewable = field.optBoolean("requester_can_view");
	   			is_req_editable = field.optBoolean("requester_can_edit");
	   			// The form name is prefixed, so template "Laptop" becomes "WorkOrder_Laptop".
	   			String tempName = "WorkOrder_" + reqTempForm.getTempName();
				// These fields are kept even though the filter below would otherwise drop them.
				// editor and approvers are kept only for catalog templates, and space only when
				// the Space module is on and the portal short name is "facility".
				if(isServiceCatalog && (field_name.equals("editor") || field_name.equals("approvers"))){
					exceptionFields = true;
				}
				if(field_name.equals("email_ids_to_notify")){
					exceptionFields = true;
				}
	   			if(field_name.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
	   				exceptionFields = true;
	   			}
	   			// When the incident is being converted to a service, the service_category field is
	   			// removed from the layout.
	   			if (field_name.equals("service_category") && reqTempForm.getIncidenttoService()) {
	   				segment_fields.remove(j);
	   				j--;
	   			} else if (!systemFieldToTableMap.containsKey(field_name) && !moduleSpecificUDFFields.contains(field_name) && !mandatoryFields.contains(field_name) && !exceptionFields) {
	   				segment_fields.remove(j);
	   				j--;
	   			} else {
   					if (formCustomizerFieldMap.containsKey(field_name)) {
   						field_name = formCustomizerFieldMap.get(field_name);
   					}
	   				Row form_customizer_row = new Row("Form_Customizer");
	   				form_customizer_row.set("FIELD_NAME", field_name);
	   				form_customizer_row.set("FORM_NAME", tempName);
	   				form_customizer_row.set("MANDATORY", is_mandatory);
	   				form_customizer_row.set("EDIT", is_req_editable);
	   				form_customizer_row.set("VIEWABLE", is_req_viewable);
	   				form_customizer_row.set("HELP_TEXT", help_text);
	   				// The field's position is stored as INDEX_TECH, and "order" is then removed so
	   				// the saved layout does not carry it.
	   				form_customizer_row.set("INDEX_TECH", field.getInt("order"));
   					field.remove("order");
   					if (moduleSpecificUDFFields.contains(field_name) && udfFields.has(field_name)){
   						Object field_default_value = udfFields.get(field_name);
   						// Date UDF defaults arrive as an object whose "value" holds a long, and
   						// only that long is stored. The test is any field name containing "date".
   						if(field_name.contains("date")){
	   						JSONObject date_obj = (JSONObject)field_default_value;
   							if(date_obj.has("value")) {
   								Long date_str = date_obj.getLong("value");
   								if (date_str != null) {
   									form_customizer_row.set("DEFAULT_VALUE",date_str);
   								}
   							}
   						} else {
   							form_customizer_row.set("DEFAULT_VALUE",field_default_value);
   						}
   					}
	   				tempDO.addRow(form_customizer_row);
   					// These attributes now live in the Form_Customizer row, so they are removed
   					// from the layout JSON.
   					field.remove("mandatory");
   					field.remove("requester_can_view");
   					field.remove("requester_can_edit");
   					field.remove("help_text");
   					// The flag is reset only after a kept field, so the next field starts out as
   					// not being an exception.
   					exceptionFields=false;
	   			}
		   	}
		   	// A segment whose fields were all filtered out is dropped too.
		   	if(segment_fields.length() <= 0) {
	    		segmentArray.remove(seg);
	    		seg--;
	    	}
	   	}
		return segmentArray;
    }

    public void saveSupportGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveSupportGroups");
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        JSONArray supportGroups = reqTempForm.getSelectedGroupsId();
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        Long supportGroupID = null;
        if (supportGroups != null) {
            for (int i = 0; i < supportGroups.length(); i++) {

                // Each entry is either a bare Long id or an object with an "id" key.
                if (supportGroups.get(i) instanceof Long) {
                    supportGroupID = (Long) supportGroups.get(i);
                }

                if (supportGroups.get(i) instanceof JSONObject) {
                    JSONObject userGroupObj = supportGroups.getJSONObject(i);
                    supportGroupID = userGroupObj.getLong("id");
                }
                // The stored value is the queue name looked up by id in the full queue table, not
                // the id itself.
                String queuename = (String) groupHash.get(supportGroupID);
                Row supportRow = new Row("TemplateToGroupMapping");
                supportRow.set("QUEUENAME", queuename);
                supportRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
                tempDO.addRow(supportRow);
            }

        }
    }

    public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveUserGroups");
        String tableName = null;
        String temp_id_colName = null;
        Long userGroupID = null;
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        // Catalog templates map user groups in ServiceUserGroupMapping under SERVICETEMPLATEID,
        // but the value stored there is still the TEMPLATEID.
        tableName = reqTempForm.getTemplateType() ? "ServiceUserGroupMapping" : "TemplateUGMapping";
        temp_id_colName = reqTempForm.getTemplateType() ? "SERVICETEMPLATEID" : "TEMPLATEID";

        // User group mappings are written only when the template is shown to requesters.
        if (reqTempForm.getShowToRequester()) {
            JSONArray userGroups = reqTempForm.getSelectedUserGroupsId();
            if (userGroups != null) {
                for (int i = 0; i < userGroups.length(); i++) {
                    if (userGroups.get(i) instanceof Long) {
                        userGroupID = (Long) userGroups.get(i);
                    }
                    if (userGroups.get(i) instanceof JSONObject) {
                        JSONObject userGroupObj = userGroups.getJSONObject(i);
                        userGroupID = userGroupObj.getLong("id");
                    }
                    Row userGroupRow = new Row(tableName);
                    userGroupRow.set("USERGROUPID", userGroupID);
                    userGroupRow.set(temp_id_colName, tempRow.get("TEMPLATEID"));
                    tempDO.addRow(userGroupRow);
                }
            }
        }
    }


    private String checkJSONString(String str) {
        // replaceAll takes a regex. These placeholders have no regex metacharacters, so they match
        // literally.
        str = str.replaceAll("@@hash@@", "#");
        str = str.replaceAll("@@ampersand@@", "&");
        str = str.replaceAll("@@percentage@@", "%");
        str = str.replaceAll("@@question@@", "?");
        str = str.replaceAll("@@rightarrow@@", ">");
        str = str.replaceAll("@@leftarrow@@", "<");
        return str;
    }

    public void saveTemplateDefaultValues(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into savetemplatedefaultvalues");
        Row templateFieldsRow = null;
        Boolean addOperation = true;
        Row reqTempRow = tempDO.getRow("RequestTemplate_List");
        JSONObject default_values = reqTempForm.getDefaultValues();
        // A template saved without a status defaults to the "Open" status id.
        if(!default_values.has("status"))
    		default_values.put("status", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        Iterator field_keys = default_values.keys();
        if (tempDO.containsTable("RequestTemplate_Fields")) {
            templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
            addOperation = false;
            Long tempId = (Long) templateFieldsRow.get("TEMPLATEID");
            // Every column except TEMPLATEID is blanked before the new values are applied, so on
            // edit a field missing from default_values is cleared instead of keeping its old
            // value. The list holds TEMPLATEID plus 21 nulls, with one more null under MSP or SCP.
            List emptyRow = new ArrayList(Arrays.asList(new Long[] { tempId, null, null, null, null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, null, null, null, null }));
            if (ServiceDeskUtil.isMSPOrSCP()) {
                emptyRow.add(null);
            }
            templateFieldsRow.setAll(emptyRow);
        }
        else {
            templateFieldsRow = new Row("RequestTemplate_Fields");
            templateFieldsRow.set("TEMPLATEID", reqTempRow.get("TEMPLATEID"));
        }
        while (field_keys.hasNext()) {
            String fieldName = (String) field_keys.next();

            // The resolution placeholders are decoded before parsing, all img elements are
            // removed, and only the body's inner HTML is stored.
            if (fieldName.equals("resolution")) {
                String resolution_content = default_values.getJSONObject("resolution").optString("content");
                resolution_content = checkJSONString(resolution_content);
                Document resolutionDoc = Jsoup.parse(resolution_content);
                Elements elements = resolutionDoc.select("img");
                elements.remove();
                resolutionDoc = StringUtil.getInstance().getStringBasedOnJSOUPPrettyPrint(resolutionDoc, false);
                resolution_content = resolutionDoc.body().html();
                templateFieldsRow.set("RESOLUTION", resolution_content);
            }
            else if (fieldName.equals("description")) {
            	String desc_content = default_values.getJSONObject("description").optString("content");
            	templateFieldsRow.set("DESCRIPTION", desc_content);
            }
            else {
                // Keys other than resolution and description are saved only when they map to a
                // RequestTemplate_Fields column. Unmapped keys are ignored.
                if (systemFieldToTableMap.containsKey(fieldName)) {
                    String field_value = systemFieldToTableMap.get(fieldName);
                    templateFieldsRow.set(field_value, default_values.get(fieldName));
                    if (fieldName.equals("service_category")) {
                        // The chosen service category also becomes the template's parent service,
                        // which is why reqTempRow is updated below.
                        reqTempRow.set("PARENT_SERVICE", default_values.get(fieldName));
                    }
                }
            }
        }

        if (addOperation) {
            tempDO.addRow(templateFieldsRow);
        }
        else {
            tempDO.updateRow(templateFieldsRow);
        }
        tempDO.updateRow(reqTempRow);
    }

    public Boolean saveorUpdateTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean is_service_template) throws Exception {
        logger.log(Level.FINE, "came into saveOrUpdateTemplateDetails function");
        Boolean addOperation = false;
        Row tempRow = null;
        // Whether this is an add or an edit depends only on whether tempDO already holds a
        // RequestTemplate_List row.
        if (tempDO.containsTable("RequestTemplate_List")) {
            tempRow = tempDO.getRow("RequestTemplate_List");

        }
        else {
            tempRow = new Row("RequestTemplate_List");
            addOperation = true;
        }
        String tempName = reqTempForm.getTempName();
        if (addOperation) {
            tempRow.set("CREATEDTIME", Long.valueOf(System.currentTimeMillis()));
            tempRow.set("CREATEDBY", reqTempForm.getCreatedBy());
            tempRow.set("IS_CATALOG_TEMPLATE", reqTempForm.getTemplateType());
        }
        // The name and comments of the default template are never changed here.
        if (!reqTempForm.getDefaultTemplate()) {
            tempRow.set("TEMPLATENAME", tempName);
            tempRow.set("COMMENTS", reqTempForm.getTempComments());
        }
        tempRow.set("SHOWTOREQUESTER", reqTempForm.getShowToRequester());
        if (reqTempForm.getSelectedGroupsId() != null && reqTempForm.getSelectedGroupsId().length() > 0) {
            tempRow.set("HAS_GROUP", Boolean.TRUE);
        }
        else {
            tempRow.set("HAS_GROUP", Boolean.FALSE);
        }
        if (reqTempForm.getSelectedUserGroupsId() != null && reqTempForm.getSelectedUserGroupsId().length() > 0) {
            tempRow.set("HAS_USER_GROUP", Boolean.TRUE);
        }
        else {
            tempRow.set("HAS_USER_GROUP", Boolean.FALSE);
        }
        tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
        tempRow.set("FIRSTRESPONSE", reqTempForm.getAnyCanApprove());
        if (is_service_template) {
            ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
            tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
            tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
            if (addOperation) {
                // A service template's parent service is set only on add. An incident template's
                // is overwritten on every save.
                tempRow.set("PARENT_SERVICE", reqTempForm.getServiceCategoryId());
            }
            tempRow.set("RESOURCE_VIEW", servTempForm.getResourceView());
            boolean isCostEnabled = servTempForm.getIsCostEnabled();
            tempRow.set("IS_COST_ENABLED", isCostEnabled);
            Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
            if(isCostEnabled){
            	String costInfo = servTempForm.getCostInfo();
            	// Cost info is cut to its first 2000 characters, so 2500 characters are stored as
            	// 2000.
            	if(costInfo != null && costInfo.length() > 2000){
        			costInfo = costInfo.substring(0, 2000);
            	}
            	if(serviceCostRow == null){
            		serviceCostRow = new Row("ServiceTemplate_Cost");
                    serviceCostRow.set("TEMPLATEID",tempRow.get("TEMPLATEID"));
                    serviceCostRow.set("TEMPLATECOST",servTempForm.getTemplateCost());
                    serviceCostRow.set("ADDITIONALCOMMENTS",costInfo);
                    tempDO.addRow(serviceCostRow);
            	} else {
                    serviceCostRow.set("TEMPLATECOST",servTempForm.getTemplateCost());
                    serviceCostRow.set("ADDITIONALCOMMENTS",costInfo);
                    tempDO.updateRow(serviceCostRow);
            	}
            } else if(serviceCostRow != null){
            	tempDO.deleteRow(serviceCostRow);
            }
        }
        else {
            tempRow.set("PARENT_SERVICE", reqTempForm.getServiceCategoryId());
        }
        tempRow.set("TRIGGERTASKONAPPROVE", reqTempForm.getTriggerTaskOnApprove());
        tempRow.set("TRIGGERTASKONCREATE", reqTempForm.getTriggerTaskOnCreate());
        tempRow.set("CREATE_AFTER_APPROVAL", reqTempForm.getCreateTaskOnApprove());
        tempRow.set("CAN_REQUESTER_VIEW_TASKS", reqTempForm.getCanRequesterViewTasks());
        tempRow.set("HELP_TEXT", reqTempForm.getHelpText());
        tempRow.set("TECHNICIAN_HELP_TEXT", reqTempForm.getTechnicianHelpText());
        // A new template is placed last under its parent service; a current maximum of 7 gives
        // SORTINDEX 8. This relies on PARENT_SERVICE being set above.
        if(addOperation && ServiceCatalogUtil.getInstance().isReorderEnabled()){
            Long parentService = (Long) tempRow.get("PARENT_SERVICE");
            Long sortIndex = ServiceCatalogUtil.getInstance().getMaximumSortIndex("RequestTemplate_List",parentService,is_service_template);
            sortIndex++;
            tempRow.set("SORTINDEX", sortIndex);
        }
        String module;
        if(is_service_template)
     	   module = "service";
        else
     	   module = "incident";
        if (addOperation) {
            tempDO.addRow(tempRow);
            tempDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, tempDO, "add", "request_template", "RequestTemplate_List", "TEMPLATEID", module);
            tempDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(tempDO, "add", "RequestTemplate_List", "TEMPLATENAME", false);

        }
        else {
            tempDO.updateRow(tempRow);
            tempDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, tempDO, "edit", "request_template", "RequestTemplate_List", "TEMPLATEID", module);
            tempDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(tempDO, "edit", "RequestTemplate_List", "TEMPLATENAME", false);
        }
        // This always returns true, so failures reach the caller only as exceptions.
        return true;
    }

    public Boolean isOperationSuccess(RequestTemplateForm reqTempForm) {
        StatusMessageForm respObj = reqTempForm.getResponseObj();
        // Any message key on the response object counts as a failure.
        if (respObj.getMessageKey() != null) {
            return false;
        }
        return true;
    }

}
