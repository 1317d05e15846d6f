package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestTemplateAPIHandler {
    private static RequestTemplateAPIHandler tempHandler = null;
    private static Map<String, String> systemFieldToTableMap = null;
    private static HashMap<String, String> layoutFieldTypeMap = null;
    private static final String COST_DETAILS = "cost_details";
    private static final String COST_COMMEMTS = "cost_comments";
    private static final String SERVICE_COST = "service_cost";
    private static final String IS_COST_ENABLED = "is_cost_enabled";
    private static final String ICON ="icon";
    
    public void updateApprovalConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject approvalConf) throws Exception {
        try {
            Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
            SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            reqTempSql.setCriteria(crit);
            DataObject tempDO = DataAccessUtil.getInstance().get(reqTempSql);
            Row tempRow = tempDO.getRow("RequestTemplate_List");
            // A null configuration leaves the template unchanged and sets no response on the form.
            if(approvalConf==null) {
            	return;
            }
            // optBoolean yields false for a missing key, so an absent flag counts as false.
            Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
            Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
            // The request is rejected only when both flags are true. Both false is accepted and
            // stored.
            if(!all_should_approve || !any_can_approve) {
                reqTempForm.setAnyCanApprove(any_can_approve);
                reqTempForm.setAllShouldApprove(all_should_approve);
                // "any one can approve" is kept in the FIRSTRESPONSE column.
                tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
                tempRow.set("FIRSTRESPONSE", reqTempForm.getAnyCanApprove());
                tempDO.updateRow(tempRow);
                // updateRow only marks the row as changed; this call writes it to the database.
                ResourcesUtil.getInstance().update(tempDO);
                // The system log entry is written only after the update succeeds.
                populateSysLogEntryForApprovalConf(tempDO);
            } else {
            	reqTempForm.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg", "error", null, null);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, and no error response is set on the form.
            logger.log(Level.SEVERE, "Exception while updating approval configurations for incident template", e);
        }
    }
    
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject input_json) throws Exception{
        // approval_configurations is required, because getJSONObject throws if it is absent.
        // approval_levels is optional and may be null.
        JSONObject approval_conf = input_json.getJSONObject("approval_configurations");
        JSONArray approval_levels = input_json.optJSONArray("approval_levels");
        updateApprovalConfigurations(servTempForm, templateId, approval_conf, approval_levels);
    }
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject approvalConf, JSONArray approval_levels) throws Exception {
        try {
            Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
            SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            if (isServTemp) {
            	// Levels are validated only for catalog templates. A failed validation returns
            	// before anything is read or written.
            	if(!validateApprovalLevels(servTempForm, approval_levels)) {
            		return;
            	}
                Join approverMap_Join = new Join("RequestTemplate_List", "ServiceApproverMapping", new String[] { "TEMPLATEID" }, new String[] { "SERVICETEMPLATEID" }, 1);
                reqTempSql.addJoin(approverMap_Join);
                reqTempSql.addSelectColumn(Column.getColumn("ServiceApproverMapping", "*"));
            }
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            reqTempSql.setCriteria(crit);
            DataObject tempDO = DataAccessUtil.getInstance().get(reqTempSql);
            Row tempRow = tempDO.getRow("RequestTemplate_List");
            // This must run before the row is filled, because it sets the form values read on the
            // next lines.
            initApprovalConf(servTempForm, isServTemp, approvalConf, approval_levels);
            tempRow.set("ALLSHOULDAPPROVE", servTempForm.getAllShouldApprove());
            tempRow.set("FIRSTRESPONSE", servTempForm.getAnyCanApprove());
            if (isServTemp) {
                tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
                tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
                // These calls run before the single update below, so whatever they place in tempDO
                // is persisted together with the template row.
                updateApproverDetails(tempDO, servTempForm);
                updateApprovalLevelDisplayName(templateId, servTempForm);
            }
            tempDO.updateRow(tempRow);
            ResourcesUtil.getInstance().update(tempDO);
            // The success response and the system log entry depend on isOperationSuccess. A form
            // already marked as failed gets neither.
            if (isOperationSuccess(servTempForm)) {
            	ArrayList paramList = new ArrayList();
				paramList.add("common.approval.configurations");
                servTempForm.setResponseObj("api.updated.success","success", paramList, null);//NO I18N
                populateSysLogEntryForApprovalConf(tempDO);
            }
        } catch (Exception e) {
            // Failures are only logged, and the caller sees no exception.
            logger.log(Level.SEVERE, "Exception while updating approval configurations", e);
        }
    }
    
    public void updateTaskConfigurations(final RequestTemplateForm reqTempForm, Long templateId, JSONObject taskConf) {
        final ArrayList paramList = new ArrayList();
        paramList.add("common.task.configurations");
        try {
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            DataObject tempDO = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
            Row tempRow = tempDO.getRow("RequestTemplate_List");
            // Only keys present in taskConf change their columns; absent keys keep the stored
            // values.
            if (taskConf.has("can_requester_view_tasks")) {
            	 Boolean can_requester_view_tasks = taskConf.getBoolean("can_requester_view_tasks");
                 tempRow.set("CAN_REQUESTER_VIEW_TASKS", can_requester_view_tasks);
			}
            // If any of the three trigger keys is sent, all three must be sent. getBoolean throws
            // for a missing key, and the catch below then reports failure and saves nothing.
            if (taskConf.has("manual_trigger") || taskConf.has("trigger_after_creation") || taskConf.has("trigger_after_approval")) {
                 Boolean trigger_after_creation = taskConf.getBoolean("trigger_after_creation");
                 Boolean trigger_after_approval = taskConf.getBoolean("trigger_after_approval");
                 Boolean manual_trigger = taskConf.getBoolean("manual_trigger");
                 // Exactly one trigger mode may be true. For example, creation=true,
                 // approval=false and manual=false is accepted. Two true or none true is rejected
                 // with the same message.
                 if( (trigger_after_creation && trigger_after_approval) || (trigger_after_creation && manual_trigger) || (trigger_after_approval && manual_trigger)) {
                 	reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
                 	// Returning here skips the update, so a can_requester_view_tasks value set
                 	// above is not saved either.
                 	return;
                 } else if (!trigger_after_creation && !trigger_after_approval && !manual_trigger) {
                 	reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
                 	return;
                 } else {
                     // Manual trigger has no column of its own. It is stored as both trigger
                     // columns false, and getTaskConfigurations derives it back from them.
                     tempRow.set("TRIGGERTASKONCREATE", trigger_after_creation);
                     tempRow.set("TRIGGERTASKONAPPROVE", trigger_after_approval);
                 }
			}
            // This runs after the trigger block, so it sees the trigger just set in the same
            // request. With trigger_after_creation=true and create_after_approval=true, the stored
            // result is trigger on approval.
            if (taskConf.has("create_after_approval")) {
                Boolean create_after_approval = taskConf.getBoolean("create_after_approval");
                Boolean triggerTaskOnCreate = (Boolean) tempRow.get("TRIGGERTASKONCREATE");
                if(create_after_approval && triggerTaskOnCreate) {
                    tempRow.set("TRIGGERTASKONCREATE", false);
                    tempRow.set("TRIGGERTASKONAPPROVE", true);
                }
                tempRow.set("CREATE_AFTER_APPROVAL", create_after_approval);
			}
            tempDO.updateRow(tempRow);
            ResourcesUtil.getInstance().update(tempDO);
            // Success is reported only after every requested change has been saved.
            reqTempForm.setResponseObj("api.updated.success", "success", paramList, null);//NO I18N
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating task configurations", e);
            // The failure response is set only when a form was supplied.
            if (reqTempForm != null) {
                reqTempForm.setResponseObj("api.updated.failure", "failure", paramList, null);//NO I18N
            }
        }
    }
    
    public JSONObject getTaskConfigurations(Long tempId, DataObject reqTempDO) {
        JSONObject task_configurations = new JSONObject();
        try {
            // The caller may pass an already loaded DataObject to avoid a second query. Null loads
            // it by tempId.
            if (reqTempDO==null) {
                reqTempDO = getReqTemplateDO(tempId);
            }
            Row tempRow = reqTempDO.getRow("RequestTemplate_List");
            Boolean trigger_after_approval = (Boolean)tempRow.get("TRIGGERTASKONAPPROVE");
            Boolean trigger_after_creation = (Boolean)tempRow.get("TRIGGERTASKONCREATE");
            Boolean create_after_approval = (Boolean)tempRow.get("CREATE_AFTER_APPROVAL");
            Boolean can_requester_view_tasks = (Boolean)tempRow.get("CAN_REQUESTER_VIEW_TASKS");
            JSONObject configuration = new JSONObject();
            configuration.put("trigger_after_approval", trigger_after_approval);
            configuration.put("trigger_after_creation", trigger_after_creation);
            // This is the inverse of how manual trigger is stored. Creation=false and
            // approval=false read back as manual_trigger=true.
            configuration.put("manual_trigger", (!trigger_after_creation && !trigger_after_approval));
            configuration.put("create_after_approval", create_after_approval);
            configuration.put("can_requester_view_tasks", can_requester_view_tasks);
            task_configurations.put("task_configurations", configuration);
        } catch(Exception e) {
            // On failure the result is an empty object without the task_configurations key.
            e.printStackTrace();
        }
        return task_configurations;
    }
    
    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
    private static APIReferEntityInterface referEntityUtil = null;
    private static Map<String, String> systemFieldToFAFRMap = null;
    private static Map<String, String> tableToSystemFieldMap = null;
    private static ArrayList<String> mandatoryFields = null;
    private static ArrayList<String> layoutMandatoryAttr = null;
    private static ArrayList<String> fieldMandatoryAttr = null;
    private static HashMap<String, String> formCustomizerFieldMap = null;
    private static HashMap<String, String> fieldTypeMap = null;
    
    protected RequestTemplateAPIHandler() {
    }
    
    /**
     * The handler and all the static lookup maps are built once, on the first call.
     * Synchronization keeps concurrent first calls from building them twice.
     */
    public static synchronized RequestTemplateAPIHandler getInstance() throws Exception {
        if (tempHandler == null) {
            ServiceDeskUtil.getInstance();
            // A registered REQUESTTEMPLATEAPI_HANDLER class replaces this one. The plain handler
            // is used only when the lookup gives null.
            tempHandler = (RequestTemplateAPIHandler)ServiceDeskUtil.getUtilClassInstance("REQUESTTEMPLATEAPI_HANDLER", null);
            if (tempHandler == null) {
                tempHandler = new RequestTemplateAPIHandler();
            }
            systemFieldToTableMap = initSystemFieldToTableMapping();
            // This reads systemFieldToTableMap, so it must stay after the line above.
            tableToSystemFieldMap = initTableToFieldMapping();
            mandatoryFields = initMandatoryFields();
            layoutMandatoryAttr = initLayoutMandatoryAttr();
            fieldMandatoryAttr=initFieldMandatoryAttr();
            layoutFieldTypeMap = initLayoutFieldTypeMap();
            formCustomizerFieldMap = init_form_customizer_field_mapping();
            fieldTypeMap = init_form_customizer_field_type_mapping();
            systemFieldToFAFRMap = initSystemFieldToFAFRMapping();
            referEntityUtil = SDPAPIV2Util.getInstance().getReferEntityUtilInstance();
        }
        return tempHandler;
    }
    
    /**
     * Attributes every layout section must carry.
     */
    public static ArrayList<String> initLayoutMandatoryAttr(){
        ArrayList<String> mandatoryFields = new ArrayList<String>();
        mandatoryFields.add("name");
        mandatoryFields.add("position");
        mandatoryFields.add("column_count");
        mandatoryFields.add("fields");
        return mandatoryFields;
    }
    
    /**
     * Attributes every field entry must carry.
     */
    public static ArrayList<String> initFieldMandatoryAttr(){
        ArrayList<String> mandatoryFields = new ArrayList<String>();
        mandatoryFields.add("name");
        mandatoryFields.add("position");
        return mandatoryFields;
    }
    
    /**
     * API field names always treated as mandatory on a request template.
     */
    public static ArrayList<String> initMandatoryFields() {
        ArrayList<String> mandatoryFields = new ArrayList<String>();
        mandatoryFields.add("requester_name");
        mandatoryFields.add("subject");
        mandatoryFields.add("status");
        mandatoryFields.add("site");
        mandatoryFields.add("description");
        return mandatoryFields;
    }
    
    /**
     * Maps layout and field attribute names to the JSON type name expected for each.
     */
    public static HashMap initLayoutFieldTypeMap() {
        HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
        fieldTypeMap.put("name", "String");
        fieldTypeMap.put("column_count", "String");
        fieldTypeMap.put("collapsed_state", "String");
        fieldTypeMap.put("fields", "JSONArray");
        fieldTypeMap.put("position", "JSONObject");
        fieldTypeMap.put("mandatory", "Boolean");
        fieldTypeMap.put("field_align", "String");
        fieldTypeMap.put("requester_can_view", "Boolean");
        fieldTypeMap.put("requester_can_edit", "Boolean");
        fieldTypeMap.put("approvers", "JSONObject");
        fieldTypeMap.put("org_roles", "JSONArray");
        fieldTypeMap.put("users", "JSONArray");
        fieldTypeMap.put("level", "Integer");
        fieldTypeMap.put("display_name", "String");
        fieldTypeMap.put("sections", "JSONArray");
        fieldTypeMap.put("is_expendable", "Boolean");
        fieldTypeMap.put("help_text", "String");
        fieldTypeMap.put("technician_help_text", "String");
        fieldTypeMap.put("height", "Integer");
        fieldTypeMap.put("options_display", "String");
        fieldTypeMap.put("style_properties", "JSONObject");
        fieldTypeMap.put("header", "JSONObject");
        fieldTypeMap.put("default_styles", "JSONObject");
        fieldTypeMap.put("default_header_styles", "JSONObject");
        return fieldTypeMap;
    }
    
    /**
     * Maps API field names to their form customizer names where the two differ.
     */
    public static HashMap init_form_customizer_field_mapping() {
        HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
        fieldTypeMap.put("request_type", "requesttype");
        fieldTypeMap.put("impact_details", "impactdetails");
        fieldTypeMap.put("service_category", "service");
        fieldTypeMap.put("email_ids_to_notify", "emailcc");
        fieldTypeMap.put("subject", "title");
        return fieldTypeMap;
    }
    
    /**
     * Maps API system field names to column names.
     */
    public static Map<String, String> initSystemFieldToTableMapping() {
        HashMap<String, String> systemFieldsTableMap = new HashMap<String, String>();
        systemFieldsTableMap.put("category", "CATEGORYID");
        systemFieldsTableMap.put("subcategory", "SUBCATEGORYID");
        systemFieldsTableMap.put("item", "ITEMID");
        systemFieldsTableMap.put("status", "STATUSID");
        systemFieldsTableMap.put("mode", "MODEID");
        systemFieldsTableMap.put("priority", "PRIORITYID");
        systemFieldsTableMap.put("site", "SITEID");
        systemFieldsTableMap.put("group", "GROUPID");
        systemFieldsTableMap.put("level", "LEVELID");
        systemFieldsTableMap.put("technician", "TECHNICIANID");
        systemFieldsTableMap.put("request_type", "REQUESTTYPEID");
        systemFieldsTableMap.put("impact", "IMPACTID");
        systemFieldsTableMap.put("impact_details", "IMPACTDETAILS");
        systemFieldsTableMap.put("urgency", "URGENCYID");
        systemFieldsTableMap.put("resolution", "RESOLUTION");
        systemFieldsTableMap.put("subject", "TITLE");
        systemFieldsTableMap.put("description", "DESCRIPTION");
        systemFieldsTableMap.put("asset", "ASSET");
        systemFieldsTableMap.put("service_category", "SERVICEID");
        try {
			// "product" is added only when the license check and the Product module check both
			// pass. If either check throws, the map is returned without it.
			if(ServiceDeskUtil.isSCPLicense() && (ServiceDeskUtil.getInstance().isModuleEnabled("Product"))) {
				systemFieldsTableMap.put("product", "PRODUCT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return systemFieldsTableMap;
    }
    
    /**
     * Several form customizer display names map to one API type. For example, "Decimal" and
     * "Decimal Field" both give "decimal".
     */
    public static HashMap init_form_customizer_field_type_mapping() {
        HashMap<String, String> fieldTypeMap = new HashMap<String, String>();
        fieldTypeMap.put("Pick List", "pick_list");
        fieldTypeMap.put("Single Line", "single_line");
        fieldTypeMap.put("Multi Line", "multi_line");
        fieldTypeMap.put("Decimal", "decimal");
        fieldTypeMap.put("Decimal Field", "decimal");
        fieldTypeMap.put("Numeric", "numeric");
        fieldTypeMap.put("Numeric Field", "numeric");
        fieldTypeMap.put("MultiSelect", "multi_select");
        fieldTypeMap.put("CheckBox", "checkbox");
        fieldTypeMap.put("Date/Time", "date/time");
        fieldTypeMap.put("Date/Time Field", "date/time");
        fieldTypeMap.put("Radio", "radio");
        fieldTypeMap.put("Rich Text Area", "rich_text_area");
        return fieldTypeMap;
    }
    
    /**
     * Some fields are keyed in both camel and lower case, so either spelling finds the same value.
     */
    public static Map<String, String> initSystemFieldToFAFRMapping() {
        HashMap<String, String> systemFieldsTableMap = new HashMap<String, String>();
        systemFieldsTableMap.put("category", "CATEGORY");
        systemFieldsTableMap.put("subcategory", "SUBCATEGORY");
        systemFieldsTableMap.put("item", "ITEM");
        systemFieldsTableMap.put("status", "STATUS");
        systemFieldsTableMap.put("mode", "MODE");
        systemFieldsTableMap.put("priority", "PRIORITY");
        try {
			// If this check throws, the remaining entries below are still added.
			if(ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isModuleEnabled("Product")) {
				systemFieldsTableMap.put("product", "PRODUCT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        systemFieldsTableMap.put("site", "SITE");
        systemFieldsTableMap.put("group", "GROUP");
        systemFieldsTableMap.put("level", "LEVEL");
        systemFieldsTableMap.put("technician", "TECHNICIAN");
        systemFieldsTableMap.put("requestType", "REQUESTTYPE");
        systemFieldsTableMap.put("requesttype", "REQUESTTYPE");
        systemFieldsTableMap.put("impact", "IMPACT");
        systemFieldsTableMap.put("impactDetails", "IMPACTDETAILS");
        systemFieldsTableMap.put("impactdetails", "IMPACTDETAILS");
        systemFieldsTableMap.put("urgency", "URGENCY");
        systemFieldsTableMap.put("subject", "SUBJECT");
        systemFieldsTableMap.put("emailcc", "EMAILCC");
        systemFieldsTableMap.put("service", "SERVICECATEGORY");
        return systemFieldsTableMap;
    }
    
    /**
     * This depends on systemFieldToTableMap already being set. It assigns the static field itself
     * as well as returning it, and on an exception the previous value is returned.
     */
    public static Map<String, String> initTableToFieldMapping() {
        try {
            tableToSystemFieldMap = ServiceDeskUtil.getInstance().reverseMap(systemFieldToTableMap);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return tableToSystemFieldMap;
    }
}
