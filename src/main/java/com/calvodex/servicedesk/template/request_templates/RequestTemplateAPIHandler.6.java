package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {

	private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());

	/**
	 * These static collections must be filled before the validation and copy methods run, since
	 * they are dereferenced without a null check.
	 */
	private static Map<String, String> systemFieldToTableMap = null; // map which holds all system field names and its table
	private static ArrayList<String> mandatoryFields = null; // list which holds the names of all mandatory fields
	
	private static ArrayList<String> layoutMandatoryAttr = null; // list which holds the mandatory attributes of all layouts
	private static ArrayList<String> fieldMandatoryAttr = null; // list which holds the mandatory attributes of all fields
	
	/**
	 * Method to copy Template.
	 * 
	 * @param reqTempForm Request Template Form Object
	 * @param realPath applications relative path in the server
	 * @param serviceId id of the service category
	 * @param templateId id of the copying template
	 * @param copyCount no of copies to be made for particular template
	 * @param copy_as_inactive status of the copied templates
	 * @param userId userid of request from API
	 * @return JSONObject 
	 */
	public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {

		JSONObject result  = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
		JSONObject reqTemplates = null;
		reqTemplates = result.getJSONObject("request_templates");

		Boolean is_service_template = reqTemplates.getBoolean("is_service_template");
		// Must not be null, since it is unboxed in the conditions below.
		Boolean is_incident_to_service = reqTempForm.getIncidenttoService();
		isOperationSuccess(reqTempForm);

		// At most 5 copies per call; nothing is copied above that.
		if(copyCount > 5) {//No i18ln
			reqTempForm.setResponseObj("sdp.admin.servicecatalog.copyTemplate.maxLimitNote", "error", null, null);
			return null;
		} else if(is_incident_to_service  && !HdServiceDeskUtil.getInstance().isServiceRequestConfig()) {
			reqTempForm.setResponseObj("sdp.common.operation.autherror", "error", null, null);
			return null;
		}
		JSONArray ruleResult = null;
		int resultCount = 0;
		if(reqTemplates.has("request")) {
			JSONObject default_values = reqTemplates.getJSONObject("request");
			Iterator itr = default_values.keys();
			ArrayList<String> textFields = new ArrayList<String>(Arrays.asList("asset", "resolution", "subject", "description", "impact_details"));
			while (itr.hasNext()) {
				String field_key = (String) itr.next();
				// Turns each non-text system field's default value from an object into its id, for
				// example {"id":5,...} into 5. Free-text fields keep their value as is.
				if (systemFieldToTableMap.containsKey(field_key) && !textFields.contains(field_key)) {
					Long id = default_values.getJSONObject(field_key).getLong("id");
					default_values.put(field_key, id);

				}
			}

			if (!is_service_template && !is_incident_to_service) {
				if (default_values.has("service_category")) {
					reqTemplates.put("service_category", (Object) default_values.get("service_category"));
				} else {
					reqTemplates.remove("service_category");
				}
			}
			
		}
		
		// For service copies the given service id replaces the category both on the template and
		// in its default values. This requires the template to have a "request" object.
		if((is_service_template || is_incident_to_service) && serviceId != null)
		{
			reqTemplates.put("service_category", serviceId);
			JSONObject defValues = reqTemplates.getJSONObject("request");
			defValues.put("service_category", serviceId);      
		}

		reqTemplates.put("realPath", realPath);//No i18ln

		//for approvals  

		JSONObject approvalConf = reqTemplates.getJSONObject("approval_configurations");//No i18ln
		logger.log(Level.FINE, "Approval configurations to be copied:{0}", approvalConf);
		JSONArray approval_levels = new JSONArray();
		JSONObject serviceResources = new JSONObject();
		if(is_service_template) {
			approval_levels = reqTemplates.getJSONArray("approval_levels");
			serviceResources = ServiceCatalogUtil.getInstance().getServiceResources(templateId);
		}
		
		if(reqTemplates.optBoolean("is_cost_enabled") && reqTemplates.has("cost_details")){		
			JSONObject costInfoObject = reqTemplates.getJSONObject("cost_details");		
			double serviceCost = costInfoObject.optDouble("service_cost");		
			if(serviceCost == 0){		
				boolean questionsHasCost = false;		
				// Reached only when cost is enabled and the service cost is 0. Cost stays enabled
				// only if at least one question of some resource has isCostEnabled.
				JSONArray resourcesList = serviceResources.getJSONArray("resources");		
				for(int i=0; i<resourcesList.length(); i++) 		
				{		
					JSONObject resourceJSON = resourcesList.getJSONObject(i);		
					JSONArray questionsList = resourceJSON.getJSONArray("questions");		
					for(int j=0; j<questionsList.length(); j++) 		
					{		
						JSONObject questionJSON = questionsList.getJSONObject(j);		
						questionsHasCost = questionJSON.getBoolean("isCostEnabled");		
						if(questionsHasCost) {		
							break;		
						}		
					}		
					if(questionsHasCost) {		
						break;		
					}		
				}		
				if(!questionsHasCost) {		
					reqTemplates.put("is_cost_enabled",false);		
					reqTemplates.put("cost_details", JSONObject.NULL);		
				}		
			}		
		}		

		// Incident-to-service copies start with an empty resolution, no approval levels, the
		// approval flags switched off and no cost.
		if(is_incident_to_service){
			if(reqTemplates.optJSONObject("request").optJSONObject("resolution") != null){//No i18ln
				reqTemplates.getJSONObject("request").getJSONObject("resolution").put("content","");//No i18ln
			}
			
			reqTemplates.put("is_service_template", true);//No i18ln
			reqTemplates.put("approval_levels", new JSONArray());//No i18ln
			approvalConf.put("any_one_can_approve",false);//No i18ln
			approvalConf.put("assign_tech_after_approve",false);//No i18ln
			approvalConf.put("approval_notification_on_create",false);//No i18ln
			//incident to service should not have a cost
			reqTemplates.put("is_cost_enabled", false);
			
		}

		String originalTempName = reqTemplates.get("name").toString();//No i18ln
		String timeStampStr = " [" + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date()) +"]"; // No Internationalization for (Copy) and to denote duplicate template maintaining time stamp
		// All copies share one timestamp and differ only by index, for example the name followed
		// by "- Copy 2" and the bracketed time of the call. A failing copy is logged and the loop
		// goes on, so resultCount counts only the copies that finished every step.
		for(int i = 0; i < copyCount; i++){
			try{
				String copyTempName = originalTempName + "- Copy "+(i+1) + (timeStampStr);//No i18ln
			    // Clears the response before each copy so that a message from an earlier copy does
			    // not carry over.
			    reqTempForm.initResponseObj();
				Long copyTemplateId = addTemplate(reqTempForm, reqTemplates, userId, copyTempName, true);
				if(copyTemplateId == null){
					reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);//No i18ln
				}
				logger.log(Level.FINE, "Template copied successfully>>");//No i18ln
				logger.log(Level.INFO, "Copied TemplateId:{0}", copyTemplateId);//No i18ln

				//For Approval
				if( ! is_service_template && !is_incident_to_service ) {
					updateApprovalConfigurations(reqTempForm, copyTemplateId, approvalConf);
				} else {
					// Under MSP, approvals are copied straight from the source template. Otherwise
					// the levels read from the source are used; these are empty for
					// incident-to-service. The cast assumes the form is a ServiceTemplateForm in
					// this branch.
					if(ServiceDeskUtil.isMSPLicense()) {
						ServiceTemplateUtil.getInstance().copyApprovalDetails(templateId,copyTemplateId,is_incident_to_service);
					} else {
						updateApprovalConfigurations((ServiceTemplateForm)reqTempForm,copyTemplateId, approvalConf, approval_levels);
					}
				}
				TemplateTaskReqUtils.getInstance().copyTemplateTasks(templateId, copyTemplateId);
				ServiceTemplateUtil.getInstance().copySlaAssociations(templateId, copyTemplateId);
                                if(copy_as_inactive){
                                    enableOrdisableTemplate(reqTempForm, copyTemplateId, "INACTIVE");//No i18ln
                                }
				// Incident-to-service is tested first, so its rules are copied as
				// INCIDENTTOSERVICE even though it is now marked as a service template.
				if(is_incident_to_service){
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"INCIDENTTOSERVICE");//No i18ln
					
				}
				else if(is_service_template){
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"SERVICE");//No i18ln
				}
				else {
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"INCIDENT");//No i18ln
				}
				copyAssociatedChecklists(copyTemplateId, getAssociatedChecklists(templateId));
				resultCount++;
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception when creating "+(i+1)+"th copy of template", e);//No i18ln
				String msg = "Exception when creating copy "+(i+1)+" for template - "+originalTempName;
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, e.getMessage(), 1, 1);//No i18ln
			}
			if(resultCount > 0){
				String msg = resultCount+" copies created for template - "+originalTempName;
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, "", 2, 1);//No i18ln
			}
		}
		reqTempForm.setResponseObj("copy.template.success.msg", "success", null, null);
		JSONObject tempresult = new JSONObject();
		tempresult.put("templateName",originalTempName);
		// Holds the rule result of the last copy that reached the rule step only.
		tempresult.put("message",ruleResult);
		JSONObject respJson = new JSONObject();
		respJson.put("successful_copies", resultCount);//No i18ln
		respJson.put("template_rules", tempresult);//No i18ln
		// Set after the success message so that the failure message is the one left when no copy
		// succeeded.
		if(resultCount <= 0){
			reqTempForm.setResponseObj("copy.template.failure.msg", "error", null, null);//No i18ln
		}
		JSONObject outputjson = new JSONObject();
		outputjson.put("request_templates", respJson);//No i18ln
		return outputjson;
	}

	/**
	 * Validates the below field presence 
	 * Field Name : CSI (Category, Subcategory and Item)
	 * Rule : Item cannot exist without Subcategory. Subcategory cannot exist without Category
	 * and returns true if not present
	 *
	 *
	 */

	public Boolean validateCSIFieldCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
		Boolean csi_field_check = true;
		// Both checks run, so a single call can set both errors.
		if (templateFields.contains("subcategory") && !templateFields.contains("category")) {//No i18ln
			csi_field_check = false;
			reqTempForm.setResponseObj("subcategory.cannot.exist.without.category.msg", "error", null, null);//No i18ln
		}
		if (templateFields.contains("item") && !templateFields.contains("subcategory")) {//No i18ln
			csi_field_check = false;
			reqTempForm.setResponseObj("item.cannot.exist.without.subcategory.msg", "error", null, null);//No i18ln
		}
		return csi_field_check;
	}
    /**
     * Rule : impact_details cannot exist without impact
     * and returns true if not present
     * @param reqTempForm
     * @param templateFields
     * @return
     */

    public Boolean validateImpactDetailsCheck(RequestTemplateForm reqTempForm, ArrayList templateFields) {
        Boolean impact_details_check = true;
        if (templateFields.contains("impact_details") && !templateFields.contains("impact")) {//No i18ln
            impact_details_check = false;
            reqTempForm.setResponseObj("Impact.field.missing.msg", "error", null, null);//No i18ln
        }
        return impact_details_check;
    }

	/**
	 * First layout with a matching name wins; an empty array is returned when none matches.
	 */
	public JSONArray getLayoutConf(JSONArray layouts, String layout_name) throws Exception {

		JSONArray sections = new JSONArray();
		for (int i = 0; i < layouts.length(); i++) {
			JSONObject layout = layouts.getJSONObject(i);
			if (layout.get("name").toString().equals(layout_name)) {
				sections = layout.getJSONArray("sections");
				break;
			}
		}
		return sections;
	}

	/**
	 * Method to get the index values of layouts
	 * 
	 * @param layouts
	 * @param layout_name
	 * @return
	 * @throws Exception
	 */
	public int getLayoutIndex(JSONArray layouts, String layout_name) throws Exception {

		// -1 when no layout has the given name.
		int index = -1;
		for (int i = 0; i < layouts.length(); i++) {
			JSONObject layout = layouts.getJSONObject(i);
			if (layout.get("name").toString().equals(layout_name)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Method to convert JSONArray to ArrayList
	 * 
	 * @param reqTempForm
	 * @param json_arr sections/fields JSON Array
	 * @param attr_name name of the attribute whose values are added to array list
	 * @return
	 */
	public ArrayList<String> convertJSONArraytoList(RequestTemplateForm reqTempForm, JSONArray json_arr, String attr_name) {

		ArrayList<String> fieldList = new ArrayList<String>();
		try {
			if (json_arr != null) {
				for (int i = 0; i < json_arr.length(); i++) {
					// Objects that carry "fields" are sections and are flattened into their field
					// names, recursively by "name". Long entries are added as text, and other
					// types are skipped. The attribute is read before the "fields" test, so
					// sections must carry it too.
					Object jsonObj = json_arr.get(i);
					if (jsonObj instanceof JSONObject) {
						JSONObject json_obj = (JSONObject) jsonObj;
						String attr_value = json_obj.get(attr_name).toString();
						if (json_obj.has("fields")) {
							JSONArray segment_fields = json_obj.getJSONArray("fields");
							ArrayList<String> segFieldsList = convertJSONArraytoList(reqTempForm, segment_fields, "name");
							if (!isOperationSuccess(reqTempForm)) {
								return null;
							}
							fieldList.addAll(segFieldsList);
						} else {
							fieldList.add(attr_value);
						}
					} else if (jsonObj instanceof Long) {
						Long field = (Long) jsonObj;
						fieldList.add(field.toString());
					}
				}
			}
			return fieldList;
		} catch (Exception e) {
			e.printStackTrace();
			// On any exception the list built so far is returned.
			return fieldList;
		}
	}

	/**
	 * Method to check whether the field is a valid field for the layout
	 * 
	 * @param reqTempForm
	 * @param field_name
	 * @return true if the field is valid else false
	 */
	public Boolean checkValidField(RequestTemplateForm reqTempForm, String field_name) {
		Boolean isExceptionFields = false;
		ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
   	// editor and approvers are allowed only for this template type, and email_ids_to_notify is
   	// always allowed.
   	if(reqTempForm.getTemplateType() && ( field_name.equals("editor") || field_name.equals("approvers"))){
		isExceptionFields = true;
   }
   if(field_name.equals("email_ids_to_notify")){
	   isExceptionFields = true;
   }
   try {
	// space is allowed only with the Space module on and the facility portal. If the lookup fails,
	// space stays disallowed.
	if( field_name.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility").equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
       isExceptionFields = true;
    }
   } catch (Exception e) {
	   e.printStackTrace();
   }
   // A field is valid if it is a system field, a module-specific UDF, a mandatory field or one of
   // the exceptions above.
   if (!systemFieldToTableMap.containsKey(field_name) && !moduleSpecificUDFFields.contains(field_name)
        && !mandatoryFields.contains(field_name) && !isExceptionFields){
			ArrayList params = new ArrayList();
			params.add(field_name);
			reqTempForm.setResponseObj("invalid.field.present.inside.layout.msg", "error", params, null);
			return false;
		}
		return true;
	}

	/**
	 * Method to check all the mandatory attributes are present in the JSONObject of the corresponding Layout / Field
	 * 
	 * @param reqTemplateForm
	 * @param layoutField
	 * @param is_segment true for Section / Layout, false for Fields
	 * @return
	 */
	public Boolean checkLayoutAttributesPresent(RequestTemplateForm reqTemplateForm, JSONObject layoutField, Boolean is_segment) throws Exception {

		ArrayList<Object> paramList = new ArrayList<Object>(); // holds the arguments for error message
		String segOrField = is_segment ? "Segment" : "Field";
		// get the mandatory attributes for Segment / Field

		Iterator keys = is_segment ? layoutMandatoryAttr.iterator() : fieldMandatoryAttr.iterator();

		// check for the missing keys
		while (keys.hasNext()) {
			String attribute = (String) keys.next();
			// Stops at the first missing mandatory attribute.
			if (!layoutField.has(attribute)) {
				paramList.add(attribute);
				paramList.add(segOrField);
				reqTemplateForm.setResponseObj("attr.missing.in.layout.msg", "error", paramList, null);
				return false;
			}
		}

		Iterator attrKeys = layoutField.keys();
		while (attrKeys.hasNext()) {
			String attribute = (String) attrKeys.next();
			// Every attribute is type-checked against the "SegmentLayout" or "FieldLayout" rules.
			if (!checkFieldType(reqTemplateForm, layoutField.get(attribute), attribute, segOrField + "Layout")) {
				return false;
			}
			if (attribute.equals("position")) {
				JSONObject positionObj = layoutField.getJSONObject("position");
				if (!positionObj.has("row") || !positionObj.has("col")) {
					reqTemplateForm.setResponseObj("row.col.must.be.specified.for.position.obj.msg", "error", null, null);
					return false;
				}
			}
			if (attribute.equals("field_align")) {
				String field_align = layoutField.get("field_align").toString();
				if (!field_align.equals("left-right") && !field_align.equals("top-down")) {
					reqTemplateForm.setResponseObj("invalid.field.layout.value", "error", null, null);//No i18ln
				}
			}
		}
		// Field flags are checked again against the plain "Field" rules.
		if (!is_segment) {
			if (layoutField.has("mandatory")) {
				if (!checkFieldType(reqTemplateForm, layoutField.get("mandatory"), "mandatory", "Field")) {
					return false;
				}
			}
			if (layoutField.has("requester_can_view")) {
				if (!checkFieldType(reqTemplateForm, layoutField.get("requester_can_view"), "requester_can_view", "Field")) {
					return false;
				}
			}
			if (layoutField.has("requester_can_edit")) {
				if (!checkFieldType(reqTemplateForm, layoutField.get("requester_can_edit"), "requester_can_edit", "Field")) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Method to check whether the given template ID is a valid service template or normal template
	 * 
	 * @param reqTempForm
	 * @param tempId
	 * @return
	 */
	public Boolean isServiceTemplate(RequestTemplateForm reqTempForm, Long tempId) throws Exception {

		ArrayList paramList = new ArrayList();
		paramList.add(tempId);

		DataObject reqDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, 0);//No i18ln
		// Reports a missing template differently from a template that exists but is not a catalog
		// template.
		if (!reqDO.isEmpty() && reqDO.getRow("RequestTemplate_List", crit) != null) {
			Row tempRow = reqDO.getRow("RequestTemplate_List", crit);
			Boolean isService = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
			if (!isService) {
				reqTempForm.setResponseObj("api.invalid.service.template.msg", "error", null, null);
				return false;
			}
			return true;
		} else {
			reqTempForm.setResponseObj("template.id.not.exist.msg", "error", null, null);
			return false;
		}
	}

	public ArrayList<String> getRequesterCanEditFields(JSONArray layoutConf) {
		ArrayList<String> fieldList = new ArrayList<String>();
		for (int row = 0; row < layoutConf.length(); row++) {
			JSONObject layoutFields = layoutConf.getJSONObject(row);
			if (layoutFields.has("fields")) {
				JSONArray segment_fields = layoutFields.getJSONArray("fields");
				for (int count = 0; count < segment_fields.length(); count++) {
					JSONObject Fields = segment_fields.getJSONObject(count);
					String fieldName = Fields.get("name").toString();
					// A missing requester_can_edit counts as false. Only fields inside sections
					// are considered.
					boolean reqCanEdit = Fields.optBoolean("requester_can_edit");
					if (reqCanEdit) {
						fieldList.add(fieldName);
					}
				}
			}
		}
		return fieldList;
	}

	public ArrayList<String> getRequesterCanEditFields(Long templateId) throws Exception {
		RequestTemplateForm reqTempForm = null;
		// The form type follows the template kind. Only the technician layout is read, so the
		// result is empty if that layout is absent.
		if (ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)) {
			reqTempForm = new ServiceTemplateForm();
		} else {
			reqTempForm = new RequestTemplateForm();
		}
		JSONObject requestTemplate = getTemplateAPI(reqTempForm, templateId, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(),
				"getTemplate");
		JSONObject templateDetails = requestTemplate.getJSONObject("request_templates");
		JSONArray layouts = templateDetails.getJSONArray("layouts");
		JSONArray techLayout = getLayoutConf(layouts, "technician_layout");
		ArrayList<String> fieldList = getRequesterCanEditFields(techLayout);
		return fieldList;
	}

	/**
	 * Method to validate the layout fields and sections
	 * 
	 * @param reqTemplateForm
	 * @param layoutFieldsList list which holds the field names present in a layout, to check duplicates
	 * @param layoutConf
	 * @param maxRow
	 * @param maxCols
	 * @param is_segment flag to represent if it is a array of segment or fields
	 * @return
	 * @throws Exception
	 */

	public Boolean validateLayoutValues(RequestTemplateForm reqTemplateForm, ArrayList layoutFieldsList, JSONArray layoutConf, int maxRow, int maxCols, Boolean is_segment, String layoutName) throws Exception {
		// layoutGrid - grid which holds the values of rows and cols
		boolean[][] layoutGrid = new boolean[maxRow][maxCols];
		ArrayList fieldsList = new ArrayList();
		ArrayList<Object> paramList = new ArrayList<Object>();
		for (int row = 0; row < layoutConf.length(); row++) {
			try {
				JSONObject layoutFields = layoutConf.getJSONObject(row);
				if (!checkLayoutAttributesPresent(reqTemplateForm, layoutFields, is_segment)) {
					return false;
				}
				String fieldName = layoutFields.get("name").toString();
				// An empty name is rejected before any duplicate check.
				if (fieldName.equals("")) {
					reqTemplateForm.setResponseObj("segment.or.field.name.cannot.be.empty", "error", null, null);
					return false;
				}
				// The section name "-1" is exempt from the duplicate-section check, so several
				// sections may carry it.
				if (is_segment && !fieldName.equals("-1") && fieldsList.contains(fieldName)) {
					paramList.add(fieldName);
					reqTemplateForm.setResponseObj("duplicate.section.name.exists.msg", "error", paramList, null);
					return false;
				}
				// Section names are also checked against the field names collected so far.
				if (layoutFieldsList.contains(fieldName)) {
					paramList.add(fieldName);
					reqTemplateForm.setResponseObj("duplicate.field.name.exists.msg", "error", paramList, null);
					return false;
				}
				if(!is_segment){
					// Field names are recorded before checkValidField runs, so a rejected field is
					// already in the list.
					layoutFieldsList.add(fieldName);
				}
				if (!is_segment && !checkValidField(reqTemplateForm, fieldName)) {
					return false;
				}
				fieldsList.add(fieldName);

				JSONObject positionObj = layoutFields.getJSONObject("position");
				int rowValue = positionObj.getInt("row") - 1;
				int colValue = positionObj.getInt("col") - 1;
				String field_align = positionObj.optString("field_align");
				if (layoutGrid[rowValue][colValue]) {
					paramList.add(rowValue+1);
					paramList.add(colValue+1);
					paramList.add(layoutName);
					if (!is_segment) {
						reqTemplateForm.setResponseObj("Two.fields.cannot.be.placed.in.same.position", "error", paramList, null);
					} else {
						reqTemplateForm.setResponseObj("Two.sections.cannot.be.placed.in.same.position", "error", paramList, null);
					}
					return false;
				}
				layoutGrid[rowValue][colValue] = true;
				if (!checkLayoutOrder(reqTemplateForm, layoutGrid, rowValue, colValue)) {
					return false;
				}

				if (layoutFields.has("fields")) {
					JSONArray segment_fields = layoutFields.getJSONArray("fields");
					int seg_maxCol = layoutFields.getInt("column_count");
					if (segment_fields.length() > 0) {
						// Only column counts 1 to 4 or 12 are accepted.
						if ((seg_maxCol >= 1 && seg_maxCol <= 4) || seg_maxCol == 12) {
							// For fields the grid has one row per field, so 3 fields with
							// column_count 2 give a 3x2 grid and a field at row 4 is out of range.
							// The shared layoutFieldsList makes a field name unique across all
							// sections, not just within one.
							if (!validateLayoutValues(reqTemplateForm, layoutFieldsList, segment_fields, segment_fields.length(), seg_maxCol, false, layoutName)) {
								return false;
							}
						} else {
							reqTemplateForm.setResponseObj("invalid.column.count.msg", "error", null, null);
							return false;
						}
					} else {
						// A section that has "fields" must list at least one; a section without
						// the key is not checked further.
						reqTemplateForm.setResponseObj("no.fields.inside.the.section.msg", "error", null, null);
						return false;
					}
				}

			} catch (ArrayIndexOutOfBoundsException e) {
				reqTemplateForm.setResponseObj("Field.position.out.of.layout.msg", "error", null, null);
				return false;
			}
		}
		return true;
	}

	/**
	 * Method for the validation of layout grid, when a row in the grid is discovered which is false, check if there exists a row which is true after that discovery, if it exists
	 * give an error, because the subsequent row would be segment/field and it cannot be in that position
	 * 
	 * @param reqTempForm
	 * @param grid
	 * @param row
	 * @param col
	 * @return
	 * @throws Exception
	 */

	private Boolean checkLayoutOrder(RequestTemplateForm reqTempForm, boolean[][] grid, int row, int col) throws Exception {

		// Checks that entries arrive in row order with no gaps, after the newest cell has been
		// marked. Every row above the newest entry must already hold something, and no row below
		// it may hold anything yet. Example: rows 1 then 3 fail with missing row 2; rows 2 then 1
		// fail on order. Column order within a row is not checked.
		ArrayList<Integer> paramList = new ArrayList<Integer>();
		int gridLength = grid.length;
		int gridWidth = grid[0].length;
		for (int i = 0; i < gridLength; i++) {
			boolean rowEmpty = true;
			for (int j = 0; j < gridWidth; j++) {
				if (i == row || (i < row && grid[i][j])) {
					rowEmpty = false;
					break;
				} else if (i > row) {
					if (grid[i][j]) {
						paramList.add(row+1);
						paramList.add(col + 1);
						reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.higherordercomesafterlowerorder", "error", paramList, null);
						return false;
					} else {
						rowEmpty = false;
					}
				}
			}
			if (rowEmpty) {
				paramList.add(i+1);
				reqTempForm.setResponseObj("sdp.api.template.index.invalidorder.missingrow", "error", paramList, null);
				return false;
			}
		}
		return true;
	}
}
