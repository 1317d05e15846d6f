/*
 * Builds, validates, stores and reads request and service templates for the API layer, keeping
 * each template's core row, per-field Form_Customizer rows, stored layout JSON, default field
 * values, groups, approvers, resources and costs in step. On the write side, payload JSON passes
 * through setFormValues onto a RequestTemplateForm and then through the save and update helpers
 * into one DataObject, which addTemplate and updateTemplate persist inside a user transaction. On
 * the read side, getTemplateAPI rebuilds layouts, permissions, defaults, approval levels and
 * resources from a cached DataObject. Failures are reported by putting a message key on the form's
 * response object, and isOperationSuccess treats any key as failure, so a form that is reused
 * needs its response object cleared before the next operation. getInstance must run before the
 * rest because it fills the static lookup maps that validation, saving and reading all depend on.
 */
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
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.tasks.TemplateTaskReqUtils;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.TupleProperty;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskDependencyUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.util.lifecycle.LifeCycleUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.v2.executor.resources.ResourceQuestionUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.utils.RequestTemplateCacheUtil;
import com.calvodex.servicedesk.utils.SDPThreadLocal;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;
import com.calvodex.servicedesk.utils.TemplateToGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

/**
 * Apart from the singleton, holds only static lookup maps and stateless methods. The maps are
 * filled by getInstance and then only read, so every caller sees the same field whitelists and
 * name mappings.
 */
public class RequestTemplateAPIHandler {
    /**
     * Lazily created singleton returned by getInstance. It may be a subclass supplied through
     * ServiceDeskUtil, so hooks such as fieldNotAllowedCheck can behave differently at run time.
     */
    private static RequestTemplateAPIHandler tempHandler = null;
    /**
     * Keys are API field names and values are RequestTemplate_Fields column names, e.g. "subject"
     * maps to "TITLE". The key set also serves as the list of system fields allowed in a layout,
     * and initTableToFieldMapping builds the reverse map from it.
     */
    private static Map<String, String> systemFieldToTableMap = null; // map which holds all system field names and its table
    /**
     * Expected JSON value type for each layout attribute, read by checkFieldType. Because that
     * check fails on any name it cannot find, the key set also limits which attributes a section
     * or a field may carry.
     */
    private static HashMap<String, String> layoutFieldTypeMap = null;
    private static final String COST_DETAILS = "cost_details";
    private static final String COST_COMMEMTS = "cost_comments";
    private static final String SERVICE_COST = "service_cost";
    private static final String IS_COST_ENABLED = "is_cost_enabled";
    private static final String ICON ="icon";
    
    /**
     * Writes only the "all should approve" and "any one can approve" flags of a template row; the
     * latter is stored in FIRSTRESPONSE. Any exception is logged and swallowed, so callers learn
     * of problems only through the form's response object.
     */
    public void updateApprovalConfigurations(RequestTemplateForm reqTempForm, Long templateId, JSONObject approvalConf) throws Exception {
        try {
            Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
            SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            reqTempSql.setCriteria(crit);
            DataObject tempDO = DataAccessUtil.getInstance().get(reqTempSql);
            Row tempRow = tempDO.getRow("RequestTemplate_List");
            // A null configuration returns after the lookup, leaving the row and the form
            // unchanged.
            if(approvalConf==null) {
            	return;
            }
            // optBoolean yields false for an absent key, so a flag left out of the payload is
            // written as false rather than kept.
            Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
            Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
            // Both flags true is the only rejected combination. For example, all_should_approve
            // true with any_one_can_approve false passes and stores ALLSHOULDAPPROVE true and
            // FIRSTRESPONSE false.
            if(!all_should_approve || !any_can_approve) {
                reqTempForm.setAnyCanApprove(any_can_approve);
                reqTempForm.setAllShouldApprove(all_should_approve);
                // Values go onto the form first and are read back from it, so the row and the form
                // agree afterwards.
                tempRow.set("ALLSHOULDAPPROVE", reqTempForm.getAllShouldApprove());
                tempRow.set("FIRSTRESPONSE", reqTempForm.getAnyCanApprove());
                tempDO.updateRow(tempRow);
                ResourcesUtil.getInstance().update(tempDO);
                // Called after the update, so the log text is built from the values just stored.
                populateSysLogEntryForApprovalConf(tempDO);
            } else {
            	reqTempForm.setResponseObj("Cannot.set.all.can.approve.and.any.can.approve.msg", "error", null, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating approval configurations for incident template", e);
        }
    }
    
    /**
     * approval_configurations is required here, since getJSONObject throws without it, while
     * approval_levels is optional. A null level list leaves the stored approvers and level names
     * as they are.
     */
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject input_json) throws Exception{
        JSONObject approval_conf = input_json.getJSONObject("approval_configurations");
        JSONArray approval_levels = input_json.optJSONArray("approval_levels");
        updateApprovalConfigurations(servTempForm, templateId, approval_conf, approval_levels);
    }
    /**
     * Updates approval flags and, for service templates, approver mappings and level display
     * names. Service templates join their ServiceApproverMapping rows into the same DataObject, so
     * updateApproverDetails edits them there and one update call saves flags and approvers
     * together. Exceptions are logged, not rethrown.
     */
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject approvalConf, JSONArray approval_levels) throws Exception {
        try {
            Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
            SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
            reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
            if (isServTemp) {
            	// Levels are validated before any query runs; an invalid set leaves its error on
            	// the form and nothing is written.
            	if(approval_levels != null && !validateApprovalLevels(servTempForm, approval_levels)) {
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
            // initApprovalConf copies the flags, approver lists and display names onto the form.
            // If both flags are true it only sets an error, so the row below receives the form's
            // earlier flag values and the success branch at the end is skipped.
            initApprovalConf(servTempForm, isServTemp, approvalConf, approval_levels);
            tempRow.set("ALLSHOULDAPPROVE", servTempForm.getAllShouldApprove());
            tempRow.set("FIRSTRESPONSE", servTempForm.getAnyCanApprove());
            if (isServTemp) {
                tempRow.set("ASSIGNTECHIFAPPROVED", servTempForm.getAssignTechIfApproved());
                tempRow.set("AUTOAPPROVAL", servTempForm.getApprovalNotification());
                // Approvers and level names are touched only when levels were sent, so a payload
                // with only flags keeps the existing approver setup.
                if (approval_levels != null) {
                    updateApproverDetails(tempDO, servTempForm);
                    // Display names are saved through their own DataObject, not through tempDO.
                    updateApprovalLevelDisplayName(templateId, servTempForm);
                }
            }
            tempDO.updateRow(tempRow);
            ResourcesUtil.getInstance().update(tempDO);
            // Success is reported only when no step has set a message key; otherwise the message
            // already set stays on the form.
            if (isOperationSuccess(servTempForm)) {
            	ArrayList paramList = new ArrayList();
				paramList.add("common.approval.configurations");
                servTempForm.setResponseObj("api.updated.success","success", paramList, null);//NO I18N
                populateSysLogEntryForApprovalConf(tempDO);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating approval configurations", e);
        }
    }
    
    /**
     * Applies a partial task configuration: each group of keys is processed only when present, so
     * omitted settings keep their stored values. On any exception, including a key missing inside
     * a group that is present, the form gets a failure message.
     */
    public void updateTaskConfigurations(final RequestTemplateForm reqTempForm, Long templateId, JSONObject taskConf) {
        final ArrayList paramList = new ArrayList();
        paramList.add("common.task.configurations");
        try {
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            DataObject tempDO = DataAccessUtil.getInstance().get("RequestTemplate_List", crit);
            Row tempRow = tempDO.getRow("RequestTemplate_List");
            if (taskConf.has("can_requester_view_tasks")) {
            	 Boolean can_requester_view_tasks = taskConf.getBoolean("can_requester_view_tasks");
                 tempRow.set("CAN_REQUESTER_VIEW_TASKS", can_requester_view_tasks);
			}
            // Once any trigger key is present, all three must be, because getBoolean throws on a
            // missing key and the catch below reports failure.
            if (taskConf.has("manual_trigger") || taskConf.has("trigger_after_creation") || taskConf.has("trigger_after_approval")) {
                 Boolean trigger_after_creation = taskConf.getBoolean("trigger_after_creation");
                 Boolean trigger_after_approval = taskConf.getBoolean("trigger_after_approval");
                 Boolean manual_trigger = taskConf.getBoolean("manual_trigger");
                 // Exactly one of the three flags must be true. For example, creation true,
                 // approval false and manual false stores TRIGGERTASKONCREATE true and
                 // TRIGGERTASKONAPPROVE false. manual_trigger itself is not stored: it is implied
                 // when both stored flags are false, as getTaskConfigurations shows.
                 if( (trigger_after_creation && trigger_after_approval) || (trigger_after_creation && manual_trigger) || (trigger_after_approval && manual_trigger)) {
                 	reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
                 	return;
                 } else if (!trigger_after_creation && !trigger_after_approval && !manual_trigger) {
                 	reqTempForm.setResponseObj("trigger.task.after.creation.or.approval.msg", "error", null, null);
                 	return;
                 } else {
                     tempRow.set("TRIGGERTASKONCREATE", trigger_after_creation);
                     tempRow.set("TRIGGERTASKONAPPROVE", trigger_after_approval);
                 }
			}
            // Reads TRIGGERTASKONCREATE after the trigger block above, so a trigger_after_creation
            // sent in the same payload is also switched to trigger-on-approval when
            // create_after_approval is true.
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
            reqTempForm.setResponseObj("api.updated.success", "success", paramList, null);//NO I18N
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while updating task configurations", e);
            if (reqTempForm != null) {
                reqTempForm.setResponseObj("api.updated.failure", "failure", paramList, null);//NO I18N
            }
        }
    }
    
    /**
     * Reads task settings from the given DataObject, loading the template when none is passed.
     * Errors are printed and whatever was built so far is returned, which may be an empty object.
     */
    public JSONObject getTaskConfigurations(Long tempId, DataObject reqTempDO) {
        JSONObject task_configurations = new JSONObject();
        try {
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
            // Derived, not stored: true only when neither trigger flag is set, e.g. both false
            // gives manual_trigger true.
            configuration.put("manual_trigger", (!trigger_after_creation && !trigger_after_approval));
            configuration.put("create_after_approval", create_after_approval);
            configuration.put("can_requester_view_tasks", can_requester_view_tasks);
            task_configurations.put("task_configurations", configuration);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return task_configurations;
    }
    
    private static Logger logger = Logger.getLogger(RequestTemplateAPIHandler.class.getName());
    /**
     * Resolves approver references during validation in validReferEntityObject; assigned in
     * getInstance.
     */
    private static APIReferEntityInterface referEntityUtil = null;
    /**
     * Maps an API or form-customizer field name to the name used by rule tables. Read by
     * modifySystemFields when rules tied to removed fields are deleted.
     */
    private static Map<String, String> systemFieldToFAFRMap = null;
    /**
     * Reverse of systemFieldToTableMap, from column name to API field name, e.g. "PRIORITYID" to
     * "priority". Used when default values and meta info are turned back into API keys.
     */
    private static Map<String, String> tableToSystemFieldMap = null;
    /**
     * Used by setFormValues to require these fields in the layouts, and by checkValidField and
     * addFormCustomizerValues to accept them even when they are not system fields.
     */
    private static ArrayList<String> mandatoryFields = null; // list which holds the names of all mandatory fields
    private static ArrayList<String> layoutMandatoryAttr = null; // list which holds the mandatory attributes of all layouts
    private static ArrayList<String> fieldMandatoryAttr = null; // list which holds the mandatory attributes of all fields
    /**
     * API field names whose Form_Customizer FIELD_NAME differs, e.g. "subject" is stored as
     * "title". Applied before every Form_Customizer lookup or insert.
     */
    private static HashMap<String, String> formCustomizerFieldMap = null;
    /**
     * Maps field type labels from the field details to the display_type strings sent in meta info,
     * e.g. both "Decimal" and "Decimal Field" become "decimal".
     */
    private static HashMap<String, String> fieldTypeMap = null;
    
    /**
     * Protected, so instances come from getInstance or from a subclass.
     */
    protected RequestTemplateAPIHandler() {
    }
    
    /**
     * Synchronized, so the instance and all static maps are built once and later calls return the
     * same object. Map setup runs only on the first call. initTableToFieldMapping must follow
     * initSystemFieldToTableMapping because it reverses that map.
     */
    public static synchronized RequestTemplateAPIHandler getInstance() throws Exception {
        if (tempHandler == null) {
            ServiceDeskUtil.getInstance();
            // The handler can be replaced through the utility class registry under this key; when
            // nothing is registered, a plain instance of this class is used.
            tempHandler = (RequestTemplateAPIHandler)ServiceDeskUtil.getUtilClassInstance("REQUESTTEMPLATEAPI_HANDLER", null);
            if (tempHandler == null) {
                tempHandler = new RequestTemplateAPIHandler();
            }
            systemFieldToTableMap = initSystemFieldToTableMapping();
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
     * Keys every section must carry. checkLayoutAttributesPresent reads this list when is_segment
     * is true and reports the first one missing.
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
     * Keys every field must carry, read by checkLayoutAttributesPresent for fields. Further keys
     * are allowed only if layoutFieldTypeMap knows them.
     */
    public static ArrayList<String> initFieldMandatoryAttr(){
        ArrayList<String> mandatoryFields = new ArrayList<String>();
        mandatoryFields.add("name");
        mandatoryFields.add("position");
        return mandatoryFields;
    }
    
    /**
     * Fields the technician layout must always contain. setFormValues also demands them in the
     * requester layout when the template is shown to requesters, after adding status and
     * description there itself.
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
     * Used only for type checks. column_count is listed as a String here, while
     * validateLayoutValues reads it with getInt, which in org.json also accepts a numeric string
     * such as "2".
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
     * Applied whenever a layout field name is turned into a Form_Customizer FIELD_NAME: in
     * addFormCustomizerValues, addReqIndex and getFieldPermissions.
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
     * Besides giving the default-value column for each field, the key set is the whitelist of
     * system fields checked by checkValidField and addFormCustomizerValues. "product" is added
     * only when isSCPLicense holds and the Product module is enabled; if that check throws, the
     * map is returned without it.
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
			if(ServiceDeskUtil.isSCPLicense() && (ServiceDeskUtil.getInstance().isModuleEnabled("Product"))) {
				systemFieldsTableMap.put("product", "PRODUCT");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return systemFieldsTableMap;
    }
    
    /**
     * Both the short labels and the ones ending in "Field" are listed, so either form yields the
     * same display_type. Labels not listed give no display_type in meta info.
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
     * Lists both camel-case and lower-case spellings where they exist, e.g. "requestType" and
     * "requesttype" both give "REQUESTTYPE". It also includes form-customizer names such as
     * "emailcc" and "service", so modifySystemFields finds the stored Form_Customizer names too.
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
     * Writes the static field itself and also returns it. If reverseMap throws, the previous value
     * is returned, which is null on the first call.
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

    /**
     * Deletes each listed template except the default one, which is skipped without any message.
     * For every template found it reorders siblings, removes task dependencies, deletes the row,
     * marks its images deleted, removes its Form_Customizer rows and rules, and records logs and
     * audit history. A DataAccessException while deleting turns the template into a soft delete
     * instead. Ids not found produce an error that takes precedence over the soft-delete message.
     */
    public void deleteTemplate(RequestTemplateForm reqTempForm, List templateIds) throws Exception {
        ArrayList<String> paramList = new ArrayList<String>();
        ArrayList failedList = new ArrayList();
        ArrayList tempIdsUsedInOtherModule = new ArrayList();
        DataObject rtDO = null;
        String templateName = null;
        Boolean isService = false;
        String module = null;
        // The cached list only guards against an empty store; when it is empty nothing is deleted
        // and the success message is still set.
        DataObject tempDO = RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
        if (!tempDO.isEmpty()) {
            for (int i = 0; i < templateIds.size(); i++)
            {
                Long delTempId = (Long) templateIds.get(i);
                if (!(WOTemplateUtil.getInstance().getDefaultTemplateID()).equals(delTempId)) {
                    try {
                        Criteria tempCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), delTempId, 0);
                        //fetch the template along with its images
                        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
                        selectQuery.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
                        selectQuery.addSelectColumn(Column.getColumn("RequestTemplateImages", "*"));
                        selectQuery.setCriteria(tempCriteria);

                        // Image rows come back with the template, so their MEDIAIDs are still
                        // known after the template row is gone.
                        Join tempJoin = new Join("RequestTemplate_List", "RequestTemplateImages",
                                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, 1);

                        selectQuery.addJoin(tempJoin);
                        rtDO = DataAccessUtil.getInstance().get(selectQuery);

                        if (!rtDO.isEmpty()) {
                            templateName = (String) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATENAME");
                            isService = (Boolean) rtDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE");
                            module = isService ? "SERVICE" : "INCIDENT";

                            // Form_Customizer rows of a template are stored under FORM_NAME
                            // "WorkOrder_" plus its name, the same prefix addFormCustomizerValues
                            // uses.
                            templateName = "WorkOrder_" + templateName;
                            Criteria delRTCustomizations = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), templateName, 0);

                            // The template is moved to the end of its parent service's ordering
                            // while its row still exists.
                            if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                                Long parentService = (Long) rtDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");
                                ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(delTempId, parentService, null, isService, false);
                            }

                            // Task dependencies are removed before the template row. A
                            // DataAccessException from either call takes the soft-delete path in
                            // the catch.
                            TaskDependencyUtil.getInstance().deleteTaskTemplateDependencies("request_template", new Long[]{delTempId});
                            ResourcesUtil.getInstance().delete(tempCriteria);
                            //mark the template images as deleted
                            if (rtDO.containsTable("RequestTemplateImages")) {
                                ArrayList<Long> mediaIds = new ArrayList<Long>();
                                Iterator it = rtDO.getRows("RequestTemplateImages");
                                while (it.hasNext()) {
                                    Row r = (Row) it.next();
                                    mediaIds.add(r.getLong("MEDIAID"));
                                }

                                // Criteria for updating ISDELETED column
                                Criteria markImagesAsDeleted = new Criteria(Column.getColumn("MediaDetails", "MEDIAID"),
                                        mediaIds.toArray(),
                                        8);

                                // Update query for setting ISDELETED as true
                                UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
                                updateQuery.setUpdateColumn("ISDELETED", true);
                                updateQuery.setCriteria(markImagesAsDeleted);

                                // Updating ISDELETED as true
                                ResourcesUtil.getInstance().update(updateQuery);
                            }
                            ResourcesUtil.getInstance().delete(delRTCustomizations);
                            // Rules are deleted for the module derived from IS_CATALOG_TEMPLATE,
                            // either SERVICE or INCIDENT.
                            WOTemplateUtil.getInstance().deleteTemplateRules(templateIds.get(i).toString(), module);
                            logger.log(Level.FINE, "Template rules are deleted successfully for template Id::::{0}", templateIds.get(i));
                            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", "Id: \"" + templateIds.get(i) + "\" has deleted.", "", 2, 3);

                            // Audit rows are built from the row fetched before the delete. That
                            // row is then removed from rtDO before add saves the DataObject.
                            rtDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, rtDO, "delete", "request_template", "RequestTemplate_List", "TEMPLATEID", module.toLowerCase());
                            rtDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(rtDO, "delete", "RequestTemplate_List", "TEMPLATENAME", false);
                            rtDO.deleteRow(rtDO.getRow("RequestTemplate_List"));
                            ResourcesUtil.getInstance().add(rtDO);
                        } else {
                            // No row for the id means it did not exist; it is reported in the
                            // not-found message.
                            failedList.add(templateIds.get(i));
                        }
                    } catch (DataAccessException dae) {
                        // Soft delete: ISDELETED is set, the change is audited as an edit, and the
                        // id is collected for the message about templates kept for further use.
                        logger.log(java.util.logging.Level.INFO, "DAE while deleting template {0}. Setting it to DELETED state", templateName);
                        Row rtlRow = rtDO.getRow("RequestTemplate_List");
                        if (rtlRow != null) {
                            rtlRow.set("ISDELETED", true);
                            rtDO.updateRow(rtlRow);
                            rtDO = CommonUtil.getInstance().addDetailsToAdminAuditHistory(null, rtDO, "edit", "request_template", "RequestTemplate_List", "TEMPLATEID", module.toLowerCase());
                            rtDO = CommonUtil.getInstance().addDiffToAdminAuditHistoryDiff(rtDO, "edit", "RequestTemplate_List", "TEMPLATENAME", false);
                            ResourcesUtil.getInstance().update(rtDO);
                            tempIdsUsedInOtherModule.add(delTempId);
                        } else {
                            logger.log(java.util.logging.Level.SEVERE, "No REQUESTTEMPLATE_LIST row found for template {0}{1} \n Exception while deleting and setting ISDELETED status", new Object[]{templateName, delTempId});
                        }
                    }
                }
            }
        }

        // Ids are listed without brackets, e.g. [12, 15] becomes "12, 15".
        if (failedList.size() > 0) {
            String failedTempID = failedList.toString();
            failedTempID = failedTempID.replaceAll("[\\[\\]]", "");
            paramList.add(failedTempID);
            reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);

        } else if (tempIdsUsedInOtherModule.size() > 0) { //at least one catalog template used in other modules
            String tempIDs = tempIdsUsedInOtherModule.toString();
            tempIDs = tempIDs.replaceAll("[\\[\\]]", "");
            paramList.add(tempIDs);
            reqTempForm.setResponseObj("marked.for.further.use.deleted.templateIds", "error", paramList, null);

        } else {
            paramList.add("common.request.templates");
            reqTempForm.setResponseObj("api.deleted.success", "success", paramList, null);
        }

    }

    /**
     * Returns true when the name is free for this template: either no template has it, or the one
     * that has it is tempId itself. For example, updating template 7 without renaming gives true;
     * adding a template under a name already in use gives false.
     */
    public Boolean checkTemplateNameExists(Long tempId, String tempName) throws Exception {

        Long fromdb_tempId = WOTemplateUtil.getInstance().getTemplateId(tempName);
        if (fromdb_tempId == null) {
            return true;
        } else if (tempId != null && fromdb_tempId.longValue() == tempId.longValue()) {
            return true;
        }
        return false;
    }

    /**
     * Sets STATUS to statusValue as given. Only "ACTIVE" counts as enabling, so any other value,
     * such as "INACTIVE" from copyTemplate, reports the disabled message. The default template is
     * refused. Exceptions are only logged and leave no response message.
     */
    public void enableOrdisableTemplate(RequestTemplateForm reqTempForm, Long templateId, String statusValue) {

        try {
            ArrayList paramList = new ArrayList();
            if ((WOTemplateUtil.getInstance().getDefaultTemplateID()).equals(templateId)) {
                logger.log(java.util.logging.Level.INFO, "Default template cannot be disabled. ");
                reqTempForm.setResponseObj("Default template cannot be disabled.", "error", null, null);
                return;
            }
            String msg = statusValue.equals("ACTIVE") ? "common.enabled.success.msg" : "common.disabled.success.msg";
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "STATUS", statusValue, crit);
            paramList.add("common.templates");
            reqTempForm.setResponseObj(msg, "success", paramList, null);
            // The template name is looked up after the update, for the system log text.
            String msg2 = statusValue.equals("ACTIVE") ? "Activated the template : " + WOTemplateUtil.getInstance().getTemplateName(templateId) : "Deactivated the template : " + WOTemplateUtil.getInstance().getTemplateName(templateId);
            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg2, " ", 2, 2);

        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while enabling template Id" + templateId, e);
        }

    }

    /**
     * Clears ISDELETED, reversing the soft delete done by deleteTemplate, after checking that the
     * id exists in the cached template list.
     */
    public void makeTemplateActive(RequestTemplateForm reqTempForm, Long templateId) {
        try {
            ArrayList paramList = new ArrayList();
            DataObject reqTempDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
            Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, 0);
            Row row = null;
            if (!reqTempDO.isEmpty()) {
                row = reqTempDO.getRow("RequestTemplate_List", crit);
            }
            if (reqTempDO.isEmpty() || row == null) {
                paramList.add(templateId);
                reqTempForm.setResponseObj("template.id.not.exist.msg", "error", paramList, null);
                return;
            }
            DBUtilities.getInstance().updateColumnStatus("RequestTemplate_List", "ISDELETED", Boolean.FALSE, crit);
            reqTempForm.setResponseObj("template.activate.success.msg", "success", null, null);
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Exception while enabling template for further Use" + templateId, e);
        }
    }

    /**
     * Seeds the form with the stored task and approval flags. setFormValues overrides the task
     * flags only when the payload has task_configurations, so without it these stored values are
     * what saveorUpdateTemplateDetails writes back. The form must be a ServiceTemplateForm when
     * isServTemplate is true.
     */
    public void setOldDO(DataObject oldDO, RequestTemplateForm reqTempForm, Boolean isServTemplate) throws Exception {
        Row reqTempRow = oldDO.getRow("RequestTemplate_List");

        Boolean triggerTaskOnApprove = (Boolean) reqTempRow.get("TRIGGERTASKONAPPROVE");
        Boolean triggerTaskOnCreate = (Boolean) reqTempRow.get("TRIGGERTASKONCREATE");
        Boolean allApprove = (Boolean) reqTempRow.get("ALLSHOULDAPPROVE");
        Boolean anyCanApprove = (Boolean) reqTempRow.get("FIRSTRESPONSE");
        Boolean canRequesterViewTasks = (Boolean) reqTempRow.get("CAN_REQUESTER_VIEW_TASKS");
        Boolean createTaskOnApprove = (Boolean) reqTempRow.get("CREATE_AFTER_APPROVAL");

        reqTempForm.setTriggerTaskOnCreate(triggerTaskOnCreate);
        reqTempForm.setTriggerTaskOnApprove(triggerTaskOnApprove);
        reqTempForm.setCreateTaskOnApprove(createTaskOnApprove);
        reqTempForm.setCanRequesterViewTasks(canRequesterViewTasks);
        reqTempForm.setAllShouldApprove(allApprove);
        reqTempForm.setAnyCanApprove(anyCanApprove);
        if (isServTemplate) {
            ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
            Boolean apprNotification = (Boolean) reqTempRow.get("AUTOAPPROVAL");
            Boolean assignTech = (Boolean) reqTempRow.get("ASSIGNTECHIFAPPROVED");
            servTempForm.setApprovalNotification(apprNotification);
            servTempForm.setAssignTechIfApproved(assignTech);
        }
    }

    /**
     * Reports questions that appear in more than one resource section of a service template. Each
     * section name ends in the resource id, e.g. "res_42" gives 42. The resource's question rows
     * are filtered by column, order and deletion flag, and any question id already seen in an
     * earlier section adds its title to the error. Exceptions are printed and leave no message.
     */
    public void checkForUniqueQuestions(JSONArray resLayout, RequestTemplateForm reqTempForm) {
        try {
            ApiInterface apiImpl = ApiInterfaceUtil.getApiInterfaceImpl();
            String duplicateQnsList = null;
            ArrayList<Long> resQnsList = new ArrayList<Long>();
            for (int i = 0; i < resLayout.length(); i++) {
                JSONObject resSec = resLayout.getJSONObject(i);
                String resKey = resSec.getString("name");
                Long resId = new Long(resKey.substring(resKey.lastIndexOf("_") + 1));
                DataObject resQuesDO = ServiceCatalogUtil.getInstance().getResourceQuestionsDO(resId);
                Criteria cri = new Criteria(Column.getColumn("Resource_Question", "QUESTION_COLUMN"), Long.valueOf(-1L), 1, false);
                cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "QUESTION_ORDER"), Long.valueOf(-1L), 1, false));
                cri = cri.and(new Criteria(Column.getColumn("Resource_Question", "IS_DELETED"), Boolean.valueOf(false), 0, false));
                Iterator iter = resQuesDO.getRows("Resource_Question", cri);
                while (iter.hasNext()) {
                    Row row = (Row) iter.next();
                    Long qnId = row.getLong("QUESTIONID");
                    JSONObject qnDetails = ResourceQuestionUtil.getInstance().getQuestionDetails(qnId);
                    String qnTitle = qnDetails.getString("question");
                    if (!resQnsList.contains(qnId)) {
                        resQnsList.add(qnId);
                    } else {
                        // Titles are joined with commas, e.g. "Q1,Q2"; a question in three
                        // sections is listed twice.
                        duplicateQnsList = duplicateQnsList == null ? qnTitle : duplicateQnsList + "," + qnTitle;
                    }
                }
            }
            if (duplicateQnsList != null && duplicateQnsList.length() > 0) {
                String msg = apiImpl.getI18nMsg("res.questions.added.multiple.times.in.template");
                msg = msg + "</br>" + duplicateQnsList;

                ArrayList<String> params = new ArrayList<String>();
                params.add(duplicateQnsList);
                reqTempForm.setResponseObj("res.questions.added.multiple.times.in.template", "error", params, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates an existing template from inputData. Name checks and form filling run first. Then,
     * in one user transaction, it saves the core row, layouts and Form_Customizer rows, support
     * and user groups, resources, default values, description images, icon and sort order. Rules
     * tied to removed fields are deleted after commit. Any error rolls back and sets a failure
     * message.
     */
    public void updateTemplate(RequestTemplateForm reqTempForm, JSONObject inputData, Long templateId, Long userId) {
        try {
            JSONObject reqTemplates = inputData.getJSONObject("request_templates");
            String templateName = reqTemplates.get("name").toString();
            String realPath = inputData.get("realPath").toString();

            if (!checkTemplateNameExists(templateId, templateName)) {
                reqTempForm.setResponseObj("temp.name.already.exists.msg", "error", null, null);
                return;
            }
            // Names made only of digits, dots and spaces are refused, e.g. "1.2 3"; "Form 2"
            // passes.
            if (templateName.matches("[\\d. ]+")) { //No I18N
                reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric", "error", null, null);
                return;
            }

            DataObject tempDO = getReqTemplateDO(templateId);
            if (!tempDO.isEmpty()) {
                Row tempRow = tempDO.getRow("RequestTemplate_List");
                String tempName = (String) tempRow.get("TEMPLATENAME");
                Boolean is_service_template = (Boolean) tempRow.get("IS_CATALOG_TEMPLATE");
                Long old_parent_service = (Long) tempRow.get("PARENT_SERVICE");
                Long new_parent_service = null;
                // The default template keeps its name; setDefaultTemplate makes
                // saveorUpdateTemplateDetails skip TEMPLATENAME and COMMENTS.
                if (tempName.equals("Default Request")) {
                    reqTempForm.setDefaultTemplate(true);    // Mark template type as default
                    reqTempForm.setTempName(tempName);
                }
                if (tempName.equals("Default Service Item")) {
                    reqTempForm.setResponseObj("sdp.admin.service.template.default.update.error", "error", null, null);
                    return;
                }
                if (tempName.equals("Default Request") && !templateName.equals("Default Request")) {
                    reqTempForm.setResponseObj("sdp.admin.request.template.save.default.error", "error", null, null);
                    return;
                }
                // updateFieldDetails needs the old name to find the existing Form_Customizer rows
                // stored under "WorkOrder_" plus that name.
                reqTempForm.setOldTempName(tempName); //Set old as we need to update same instead of creating
                reqTempForm.setTemplateId(templateId);
                reqTempForm.setTemplateType(is_service_template);
                reqTempForm.setUserId(userId);
                reqTempForm.setRealPath(realPath);
                if (is_service_template) {
                    ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
                    // A cost-enabled service template with a cost of zero or less is allowed only
                    // when resource cost is enabled for it.
                    if (servTempForm.getIsCostEnabled() && servTempForm.getTemplateCost() <= 0.0 && !ServiceCatalogUtil.getInstance().isResourceCostEnabled(templateId)) {
                        reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error", "error", null, null);
                        return;
                    }
                }
                // Must run before setFormValues so that payload task settings override the stored
                // ones, not the reverse.
                setOldDO(tempDO, reqTempForm, is_service_template);
                setFormValues(false, reqTemplates, reqTempForm, templateName);
                if (isOperationSuccess(reqTempForm)) {
                    //Find the service view and check for the unique questions added inside the service template
                    if (is_service_template) {
                        // A duplicate-question error set here is acted on only at the
                        // isOperationSuccess check after saveTemplateDefaultValues, which rolls
                        // the transaction back.
                        JSONArray layoutObj = reqTempForm.getLayoutDetails();
                        int resIndex = getLayoutIndex(layoutObj, "resource_layout");
                        if (resIndex != -1) {
                            JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                            Integer res_view = resLayout.getInt("resource_view");
                            ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
                            checkForUniqueQuestions(resLayout.getJSONArray("sections"), reqTempForm);
                        }
                    }
                    try {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        if (saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template)) {
                            // updateLayoutDetails deletes the old Form_Customizer rows
                            // immediately, inside the transaction begun above, and adds the new
                            // ones to tempDO.
                            updateLayoutDetails(reqTempForm, tempDO);
                            // Technician support groups are handled first, then requester user
                            // groups; the second call gets an empty list when the template is
                            // hidden from requesters.
                            updateGroups(reqTempForm, tempDO, true);
                            updateGroups(reqTempForm, tempDO, false);

                            if (is_service_template) {
                                // updateResources changes tempDO itself and returns it, so this
                                // update saves tempDO's pending rows early. CatalogResource rows
                                // were already saved one by one in setResourceRow.
                                DataObject resDO = updateResources(reqTempForm, tempDO);
                                if (resDO != null) {
                                    ResourcesUtil.getInstance().update(resDO);
                                }
                            }
                            // Can replace PARENT_SERVICE with the service_category default, which
                            // is why the new parent is read only after this call.
                            saveTemplateDefaultValues(reqTempForm, tempDO);
                            if (!isOperationSuccess(reqTempForm)) {
                                ResourcesUtil.getInstance().getUserTransaction().rollback();
                                return;
                            }
                            saveDescriptionVal(reqTempForm, tempDO);
                            logger.log(java.util.logging.Level.FINE, "UpdateRequestTemplate >> Updated DO {0}", tempDO);
                            Object oldImage = tempRow.get("IMAGE_MEDIAID");
                            Long newImage = reqTempForm.getTemplateIconID();
                            // The icon is processed when no image was stored or the id differs.
                            // handleTemplateImages stores the id of a copy, so resending that
                            // stored id later compares equal and skips this step.
                            if (oldImage == null || !oldImage.equals(newImage)) {
                                handleTemplateImages(reqTempForm, tempRow, true);
                            }
                            new_parent_service = (Long) tempDO.getFirstValue("RequestTemplate_List", "PARENT_SERVICE");

                            // Only incident templates are re-sorted here, and only when their
                            // parent service changed.
                            if (!is_service_template && ServiceCatalogUtil.getInstance().isReorderEnabled()) {
                                updateTemplateSortOrder(old_parent_service, new_parent_service, templateId);
                            }

                            DataObject updated_DO = ResourcesUtil.getInstance().update(tempDO);
                            updated_DO.getRow("RequestTemplate_List");
                            // The old image id is passed so the log can say whether the icon was
                            // added, removed or changed.
                            String templateInfo = this.getTemplateInfoForErrorLogEntry(reqTempForm, updated_DO, oldImage);
                            HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", templateInfo, "", 2, 2);
                        }
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ResourcesUtil.getInstance().getUserTransaction().rollback();
                        reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
                    }
                }
            }
            // Runs after commit, outside the transaction, and only when no message is set. It
            // compares the Form_Customizer rows saved by updateFieldDetails with the new ones in
            // tempDO.
            if (isOperationSuccess(reqTempForm)) {
                //delete rule details
                removeRulesForRemovedFields(reqTempForm.getTemplateType(), reqTempForm.getTemplateId(), reqTempForm.getOldFormDO(), tempDO);
                if (reqTempForm.getTemplateType()) {
                    // Service templates also drop rules for resource questions that were collected
                    // on the form for removal.
                    WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(templateId.toString(), "SERVICE", reqTempForm.getResQnIdForRuleRemoval(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reqTempForm.setResponseObj("req.templates.updation.failure.msg", "error", null, null);
        }
    }

    /**
     * For each section of the resource layout, adds a ResourceTemplateMapping row and one
     * Resource_Question row per field to templateDao. setResourceRow saves each CatalogResource
     * row at once, while the mapping and question rows wait until templateDao is saved.
     */
    public void createResources(RequestTemplateForm templateBean, DataObject templateDao)
            throws Exception {
        Object templateId = templateDao.getFirstValue("RequestTemplate_List", "TEMPLATEID");
        JSONArray layouts = templateBean.getLayoutDetails();
        int resLayoutIndex = getLayoutIndex(layouts, "resource_layout");
        if (resLayoutIndex != -1) {
            JSONObject resLayout = layouts.getJSONObject(resLayoutIndex);
            JSONArray sections = resLayout.optJSONArray("sections");
            int resource_view = ((ServiceTemplateForm) templateBean).getResourceView();
            // resource_view 1 makes setResourceRow place sections by list index instead of by
            // their position objects.
            Boolean relative_view = resource_view == 1 ? true : false;
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject resSection = sections.getJSONObject(i);
                Row templateMapRow = new Row("ResourceTemplateMapping");
                Long resId = setResourceRow(resSection, templateMapRow, templateId, relative_view, i);
                templateDao.addRow(templateMapRow);

                JSONArray fields = resSection.getJSONArray("fields");
                for (int j = 0; j < fields.length(); j++) {
                    JSONObject qnField = fields.getJSONObject(j);
                    Row resQnRow = new Row("Resource_Question");
                    setResourceQuestionRow(qnField, resQnRow, resId);
                    templateDao.addRow(resQnRow);
                }
            }
        }
    }

    
    /**
     * Reconciles a service template's resource mappings with the submitted resource layout and
     * returns the DataObject holding them, or null when there is no resource layout. Existing
     * resource ids start as delete candidates. Each section naming a known resource is removed
     * from that list and its mapping updated or added. Leftover mappings are either deleted or
     * kept as soft-deleted.
     */
    public DataObject updateResources(RequestTemplateForm templateBean, DataObject tempDO) throws Exception
    {	
		DataObject tempResourceDao = null;
		DataObject resDao = null;
		String resKey = null;
    	JSONArray layouts = templateBean.getLayoutDetails();
    	int resLayoutIndex = getLayoutIndex(layouts, "resource_layout");
    	if(resLayoutIndex != -1)
    	{
    		Long resId = null;
    		List<Long> deleteResIds = new ArrayList<Long>();
    		Object templateId;
    		// Without a DataObject, the template's resource rows are loaded by the form's template
    		// id.
    		if(tempDO == null)
    		{
        		templateId = templateBean.getTemplateId();
        		tempResourceDao = DataAccessUtil.getInstance().get(ServiceTemplateUtil.getInstance().getResourceDetailsSQL((Long) templateId));
    		}
    		else
    		{
    			Row tempRow = tempDO.getRow("RequestTemplate_List");
    			tempResourceDao = tempDO;
    			templateId = tempRow.get("TEMPLATEID");
    		}
    		// All service resources, used to recognise which section names refer to existing
    		// resources.
    		resDao =  ResourceQuestionUtil.getInstance().getServiceResourcesDO();
    		Iterator<Row> resItr = tempResourceDao.getRows("ResourceTemplateMapping");
    		//Use deleteResIds list and adding existing itemIds since we have to validate before deleting the resource
    		while(resItr.hasNext())
    		{
    			Row resRow = resItr.next();
    			deleteResIds.add((Long)resRow.get("RESOURCEID"));
    		}
    		int resource_view = ((ServiceTemplateForm)(templateBean)).getResourceView();
    		Boolean relative_view =  resource_view==1;
    		JSONObject resLayout = layouts.getJSONObject(resLayoutIndex);
    		JSONArray sections = resLayout.optJSONArray("sections");
    		for(int i=0; i<sections.length(); i++)
    		{
    			JSONObject resSection = sections.getJSONObject(i);
    			resKey = resSection.optString("name", null);
    			Row resRow = null;
    			Row templateMapRow = null;
    			boolean isResMapExists = false;
    			if(resKey != null)
    			{
    				// Section names carry the resource id as the second underscore-separated part,
    				// e.g. "res_42" gives 42.
    				resId = Long.valueOf(resKey.split("_")[1]);
    				Criteria resCrit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0);
    				Criteria resTempCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"), resId, 0);
    				resRow = resDao.getRow("CatalogResource", resCrit);
    				templateMapRow = tempResourceDao.getRow("ResourceTemplateMapping", resTempCrit);
    				// Mappings are created or updated only for resources that exist; sections
    				// naming unknown resources are skipped.
    				if(resRow != null)
    				{
	    				if(templateMapRow == null)// this will create new association
	    				{
	    					templateMapRow = new Row("ResourceTemplateMapping");
	    				}
	    				else
	    				{
	    					isResMapExists = true;
	    				}
    				}
    			}
    			// A resource still present in the layout is no longer a delete candidate.
    			if(resRow != null)//If resource existing just ignoring delete
    				deleteResIds.remove((Long)resRow.get("UID"));
    			if(templateMapRow != null)
    			{
					// setResourceRow also saves the resource's title, description and expandable
					// flag immediately, outside tempResourceDao.
					setResourceRow(resSection, templateMapRow, templateId, relative_view, i);
					if(isResMapExists)
						tempResourceDao.updateRow(templateMapRow);
					else
						tempResourceDao.addRow(templateMapRow);
    			}
    		}
    		if(deleteResIds.size() > 0)
    		{
    			// Leftover candidates are limited to this template and further filtered on
    			// RESOURCE_COLUMN against -1.
    			Criteria delResCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCEID"),deleteResIds.toArray(),8);
    			delResCrit = delResCrit.and(new Criteria(Column.getColumn("ResourceTemplateMapping", "TEMPLATEID"), templateId, 0));
    			Criteria inactiveResCrit = new Criteria(Column.getColumn("ResourceTemplateMapping", "RESOURCE_COLUMN"), -1, 1);
    			Boolean canDelete = false;
    			Iterator itr =  tempResourceDao.getRows("ResourceTemplateMapping", delResCrit.and(inactiveResCrit));
    			while(itr.hasNext())
    			{
    				Row resTempRow = (Row) itr.next();
    				//check whether assoc is used in WO
    				Long associationId = (Long) resTempRow.get("MAPPINGID");
    				// When checkAssociationUsed returns true, the mapping stays, flagged ISDELETED
    				// with column and order set to -1; otherwise it is removed.
    				canDelete = ResourceQuestionUtil.getInstance().checkAssociationUsed(associationId);
    				if(!canDelete){
    					tempResourceDao.deleteRow(resTempRow);
    				}
    				else{
    					resTempRow.set("ISDELETED", Boolean.TRUE);
 	    				resTempRow.set("RESOURCE_COLUMN", -1);
 	    				resTempRow.set("RESOURCE_ORDER", -1);
    				}
    			}   		
    		}
    	}
    	return tempResourceDao;
    }

    
    /**
     * QUESTIONID is the third underscore-separated part of the field name. The row's column and
     * order come from position.col and position.row, and a missing mandatory flag becomes false.
     */
    private void setResourceQuestionRow(JSONObject resQuestion, Row resourceQnRow, Object resId)
    {
    	Long qnId = Long.valueOf(resQuestion.getString("name").split("_")[2]);
    	JSONObject qnPosition = resQuestion.getJSONObject("position");
    	resourceQnRow.set("CatResID", resId);
    	resourceQnRow.set("QUESTIONID", qnId);
    	resourceQnRow.set("QUESTION_COLUMN", qnPosition.getInt("col"));
    	resourceQnRow.set("QUESTION_ORDER", qnPosition.getInt("row"));
    	resourceQnRow.set("MANDATORY", resQuestion.optBoolean("mandatory"));
    }

    
    /**
     * Loads the CatalogResource named by the section, or starts a new one, and copies title, help
     * text and expandable state onto it. It then fills the mapping row's ids and position, saves
     * the resource at once and returns its UID.
     */
    private Long setResourceRow(JSONObject resSection, Row templateMapRow, Object templateId, boolean isRelativeView, Integer resourceIndex) throws Exception
    {
    	Boolean isNewRes = false;
    	JSONObject resPosition = resSection.getJSONObject("position");
    	String resKey = resSection.optString("name", null);
		Long resId = Long.valueOf(resKey.split("_")[1]);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("CatalogResource"));
        sql.addSelectColumn(Column.getColumn("CatalogResource", "*"));
        Criteria crit = new Criteria(Column.getColumn("CatalogResource", "UID"), resId, 0);
        sql.setCriteria(crit);
    	DataObject resDao = DataAccessUtil.getInstance().get(sql);
    	Row resRow = resDao.getRow("CatalogResource");
    	if(resRow == null)
    	{
    		resRow = new Row("CatalogResource");
    		isNewRes = true;
    	}
    	boolean isExpendable = false;
    	// Only "expanded" marks the resource expandable; any other value, or none, leaves it
    	// false.
    	if("expanded".equals(resSection.optString("collapsed_state")))
    	{
    		isExpendable = true;
    	}
    	templateMapRow.set("RESOURCEID", resRow.get("UID"));
    	templateMapRow.set("TEMPLATEID", templateId);
    	resRow.set("TITLE", resSection.getString("title"));
    	resRow.set("DESCRIPTION", resSection.optString("help_text"));
    	// Relative view ignores the position object: all sections go to column 1 in list order,
    	// e.g. index 2 gives order 3.
    	if(isRelativeView)
    	{
    		templateMapRow.set("RESOURCE_COLUMN", 1);
    		templateMapRow.set("RESOURCE_ORDER", resourceIndex+1);
    	}
    	else
    	{
        	templateMapRow.set("RESOURCE_COLUMN", resPosition.getInt("col"));
        	templateMapRow.set("RESOURCE_ORDER", resPosition.getInt("row"));
    	}
    	resRow.set("IS_EXPENDABLE", Boolean.valueOf(isExpendable));
    	// Adding a previously soft-deleted resource back to the layout revives its mapping.
    	if(templateMapRow.getBoolean("ISDELETED")){
    		templateMapRow.set("ISDELETED", Boolean.FALSE);
    	}
    	if(isNewRes)
    		resDao.addRow(resRow);
    	else
    		resDao.updateRow(resRow);
    	// Saved immediately through its own DataObject rather than through the caller's.
    	ResourcesUtil.getInstance().update(resDao);
    	return resRow.getLong("UID");
    }

    
    /**
     * Builds rule field names for the question rows selected by UID against resQnIds, in the form
     * "RES_<resource>_QUS_<question>". For example, CatResID 4 and QUESTIONID 9 give
     * "RES_4_QUS_9".
     */
    private ArrayList<String> getDeletedFAFRQuestionFields(DataObject resourceDao, List<Long> resQnIds) throws DataAccessException
    {
    	ArrayList<String> fields = new ArrayList<String>();
    	Criteria fieldsCrit = new Criteria(Column.getColumn("Resource_Question", "UID"), resQnIds.toArray(), 8);
    	Iterator<Row> fieldsItr = resourceDao.getRows("Resource_Question", fieldsCrit);
    	while(fieldsItr.hasNext())
    	{
    		Row fieldRow = fieldsItr.next();
    		Object resId = fieldRow.get("CatResID");
    		Object questId = fieldRow.get("QUESTIONID");
    		fields.add("RES_"+resId+"_QUS_"+questId);
    	}
    	return fields;
    }

    /**
     * Replaces a template's technician groups when support_group is true, otherwise its requester
     * user groups. User groups come from the form only when the template is shown to requesters;
     * otherwise an empty list is passed to the handler.
     */
    public void updateGroups(RequestTemplateForm reqTempForm,DataObject tempDO, Boolean support_group) throws Exception
    {
          Boolean isCatalog= reqTempForm.getTemplateType();

          JSONArray groupArray = new JSONArray();
          if(support_group)
         	  groupArray = reqTempForm.getSelectedGroupsId();
          else if(reqTempForm.getShowToRequester()){
        	  groupArray = reqTempForm.getSelectedUserGroupsId();
          }
          // Objects contribute their "id" and Long entries their string form; entries of other
          // types are left out.
          ArrayList groups = convertJSONArraytoList(reqTempForm, groupArray, "id");
          String[] groupsArr = (String[]) groups.toArray(new String[groups.size()]);
          String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
          
          if(support_group)
          {
        	  TemplateToGroupUtil.getInstance().handleTechnicianGroups(tempDO, groupsArr, "edit");
          }
          else
          {
        	  UserGroupUtil.getInstance().handleUserGroups(tempDO, groupsArr, "edit", module);
          }
    }

    /**
     * Rebuilds the stored layout. updateFieldDetails swaps the Form_Customizer rows and returns
     * the trimmed layout. Any existing Template_Customization row is then deleted from tempDO and
     * a new one added with the layout JSON and the style properties, or an empty object when none
     * were sent.
     */
    public void updateLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
    {
      logger.log(Level.FINE, "came into updateLayoutDetails");
      Long tempId= reqTempForm.getTemplateId();
      JSONArray layoutConfiguration = updateFieldDetails(reqTempForm, tempDO);
      Row tempRow = tempDO.getRow("Template_Customization");
      if(tempRow != null)
      {
    	  tempDO.deleteRow(tempRow);
      }            
      Row newTempRow= new Row("Template_Customization");
      newTempRow.set("TEMPLATEID", tempId);
      newTempRow.set("CUSTOM_JSON", layoutConfiguration.toString());
      JSONObject styleProperties = reqTempForm.getStyleProperties();
      if(styleProperties == null)
      {
    	  styleProperties = new JSONObject();
      }
      newTempRow.set("STYLE_PROPERTIES", styleProperties);
      tempDO.addRow(newTempRow);
    }

    
    /**
     * Loads the Form_Customizer rows stored under the old template name and keeps them on the form
     * for removeRulesForRemovedFields. It deletes them at once and lets addFieldDetails build the
     * new rows under the current name, so a rename moves the rows to the new FORM_NAME.
     */
    public JSONArray updateFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception
    {
        JSONArray tempConfJSON = new JSONArray();

        String tempName = "WorkOrder_"+reqTempForm.getOldTempName();
        Criteria crit = new Criteria (Column.getColumn("Form_Customizer","FORM_NAME"),tempName,0, false);
        DataObject oldFieldDO = DataAccessUtil.getInstance().get("Form_Customizer", crit);
        reqTempForm.setOldFormDO(oldFieldDO);

        // The delete works on a clone, so oldFieldDO keeps the old rows for the later rule
        // comparison.
        DataObject updatedDO = (DataObject) oldFieldDO.clone();
        updatedDO.deleteRows("Form_Customizer", crit);
        ResourcesUtil.getInstance().update(updatedDO);
        
        tempConfJSON = addFieldDetails(reqTempForm, tempDO);
        
        return tempConfJSON;
    }

    /**
     * Removing the rules associated with fields which is no longer available in the template
     * @param is_service_template
     * @param tempId
     * @param oldFieldDO
     * @param updatedDO
     * @throws exception
     */
    
    public void removeRulesForRemovedFields(Boolean is_service_template, Long tempId, DataObject oldFieldDO, DataObject updatedDO) throws Exception{

        // Splits the old and new Form_Customizer rows into technician and requester sets of system
        // and additional fields. sysCrit and udfCrit compare FIELD_NAME with the pattern "udf_*"
        // in two different ways, and reqCrit further filters on INDEX_REQ against "-1". Names
        // present before and missing now are turned into rule names, and their rules are deleted.
        Criteria reqCrit = new Criteria(Column.getColumn("Form_Customizer","INDEX_REQ"),"-1",1);
        Criteria sysCrit = new Criteria (Column.getColumn("Form_Customizer","FIELD_NAME"),"udf_*",3);
        Criteria udfCrit = new Criteria (Column.getColumn("Form_Customizer","FIELD_NAME"),"udf_*",2);
        Vector oldReqFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", sysCrit.and(reqCrit));
        Vector oldTechFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", sysCrit);
        Vector oldUdfTechFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME", udfCrit);
        Vector oldUdfReqFields = getResultVectorFromDO(oldFieldDO,"Form_Customizer","FIELD_NAME",udfCrit.and(reqCrit));

        String module = is_service_template ? "SERVICE" : "INCIDENT";  
        Vector updatedReqFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", sysCrit.and(reqCrit));
        Vector updatedTechFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", sysCrit);
        Vector updatedUdfTechFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME", udfCrit);
        Vector updatedUdfReqFields = getResultVectorFromDO(updatedDO,"Form_Customizer","FIELD_NAME",udfCrit.and(reqCrit));
        // removeAll keeps only names that disappeared. For example, old {subject, category,
        // udf_sline_301} and new {subject} leave category and udf_sline_301.
        oldTechFields.removeAll(updatedTechFields);
        oldReqFields.removeAll(updatedReqFields);
        oldUdfTechFields.removeAll(updatedUdfTechFields);
        oldUdfReqFields.removeAll(updatedUdfReqFields);
        //Converted into system format fields
        ArrayList modifiedTechFields = modifySystemFields(oldTechFields);
        // System names go through systemFieldToFAFRMap; additional fields go through their table
        // and column names.
        ArrayList modifiedReqFields = modifySystemFields(oldReqFields);
        ArrayList modifiedUdfTechFields = modifyUdfIdToUDFDataTypes(oldUdfTechFields);
        ArrayList modifiedUdfReqFields = modifyUdfIdToUDFDataTypes(oldUdfReqFields);
        //Added UDF fields
        modifiedTechFields.addAll(modifiedUdfTechFields);
        modifiedReqFields.addAll(modifiedUdfReqFields);
        
            
        // Technician removals cover system and additional fields. For the requester side, only the
        // additional-field list is passed, with the last argument true.
        if(modifiedTechFields.size()!=0) {
            logger.log(Level.FINE,"Field that are removed from techlayout, to delete FAFR {0} ",modifiedTechFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(),module,new ArrayList(modifiedTechFields),false);
        }
        if(modifiedUdfReqFields.size()!=0) {
            logger.log(Level.FINE,"Field that are removed from reqlayout, to delete FAFR {0} ",modifiedUdfReqFields);
            WOTemplateUtil.getInstance().deleteRuleDetailsForRemovedField(tempId.toString(),module,new ArrayList(modifiedUdfReqFields),true);
        }
    }

    /**
     * Changing the udf names to required Data types which is saved in DB for FAFR module
     * @param fieldList
     * @return
     * @throws exception
     */
    
     public ArrayList modifyUdfIdToUDFDataTypes(Vector<String> fieldList) throws Exception
    {
        // Turns additional-field names into rule column names using cached field details. The id
        // is the part after the last underscore, e.g. "udf_sline_301" gives 301. A column name
        // containing "GUDF" is used as is; any other is prefixed with its table, e.g. table T and
        // column C1 give "T_C1".
        Iterator itr = fieldList.iterator();
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while(itr.hasNext()){
            String udfIdStr = (String) itr.next();
            Long udfId = new Long(udfIdStr.substring(udfIdStr.lastIndexOf("_")+1));
            JSONObject udfObj = RequestTemplateCacheUtil.getInstance().getUDFDetails(udfId);
            String table_name =udfObj.get("table_name").toString();
            String col_name = udfObj.get("column_name").toString();
            String modifiedName = (col_name.indexOf("GUDF")>=0)? col_name : table_name+'_'+col_name;
            changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    /**
     * Changing the system fields to required Data types which is saved in DB for FAFR module
     * @param fieldList
     * @return
     * @throws exception
     */   
    
    public ArrayList modifySystemFields (Vector<String> fieldList) throws Exception
    {
        // Each name is looked up in systemFieldToFAFRMap; a name not in the map adds a null entry.
        Iterator itr = fieldList.iterator();
        ArrayList<String> changed_FieldList = new ArrayList<String>();
        while(itr.hasNext()){
               String fieldName = (String) itr.next();
               String modifiedName=systemFieldToFAFRMap.get(fieldName);
               changed_FieldList.add(modifiedName);
        }
        return changed_FieldList;
    }

    
    /**
     * Plain add rather than a copy, so cost validation runs.
     */
    public Long addTemplate(RequestTemplateForm reqTempForm,JSONObject reqTemplates,Long userId,String templateName) throws Exception
    {
    	return addTemplate(reqTempForm, reqTemplates, userId, templateName, false);
    }

    
    /**
     * Creates a template and returns its new id, or null when a check fails or an exception is
     * caught; the reason is left on the form. fromCopyTemplate skips the cost check, while a
     * non-null templateName marks a copy and makes setFormValues skip layout validation.
     */
    public Long addTemplate(RequestTemplateForm reqTempForm,JSONObject reqTemplates,Long userId,String templateName, boolean fromCopyTemplate) throws Exception
    {
          Long tempId = null;
          // getBoolean makes is_service_template required.
          Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
          Boolean fromCopyTemp = false;

          if(isCatalog && !ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
      		throw MessageUtil.getInstance().constructSDException("sdp.common.noprivilege");
      	  }

          // A name given by the caller comes from copyTemplate; otherwise it is read from the
          // payload.
          if(templateName == null){
	          templateName = reqTemplates.get("name").toString();
          }
          else{
        	  fromCopyTemp = true;
          }

		  // Counts existing templates through an internal GET with _total_count and compares the
		  // count with the entity's maximum limit. Only a count above the limit blocks the add,
		  // e.g. limit 500 and count 500 still allow it.
		  APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_template", null, EntityOperation.GET, null, null, "_total_count", null, false, false, false, reqTempForm.getUserId(), true, null, true, true);
		  JSONObject jsonObject = apiRequest.result.getResultJSON(EntityOperation.GET);

		  Long count = jsonObject.getJSONObject("_total_count").getLong("request_templates");

		  Long maxLimit = apiRequest.entity.getTuplePropertyList().get(0).getMaximumLimit();
		  if (count > maxLimit) {
			  reqTempForm.setResponseObj("apicodes.4018", "error", null, null);
			  return null;
		  }

          if(!checkTemplateNameExists(null, templateName)){
              reqTempForm.setResponseObj("temp.name.already.exists.msg","error",null,null);
              return null;
          }
	      else if(templateName.matches("[\\d.]+")){		        
		        reqTempForm.setResponseObj("sdp.admin.request.template.save.err.nonnumeric","error",null,null);
	            return null;
	      }
          reqTempForm.setUserId(userId);
          setFormValues(fromCopyTemp,reqTemplates,reqTempForm,templateName);
          reqTempForm.setRealPath(reqTemplates.get("realPath").toString());
          
          // Copies keep the source template's cost settings without this check.
          if(isCatalog && !fromCopyTemplate)
          {
	          ServiceTemplateForm servTempForm = (ServiceTemplateForm)reqTempForm;
	          if(servTempForm.getIsCostEnabled() && (servTempForm.getTemplateCost()<=0)){
	        	   reqTempForm.setResponseObj("sdp.scatalog.cost.enable.error" ,"error",null,null);
	        	   return null;
	         }
          }
          
          reqTempForm.setCreatedBy(userId);
          try
          {
	        if(isOperationSuccess(reqTempForm))
	        {
	            Boolean is_service_template = reqTempForm.getTemplateType();
	            DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
	            if(is_service_template)
	            {
	            	JSONArray layoutObj = reqTempForm.getLayoutDetails();
	            	int resIndex = getLayoutIndex(layoutObj, "resource_layout");
	            	if(resIndex != -1)
	            	{
	            		JSONObject resLayout = layoutObj.getJSONObject(resIndex);
	            		Integer resView = resLayout.getInt("resource_view");
	            		((ServiceTemplateForm)reqTempForm).setResourceView(resView);
	            		checkForUniqueQuestions(resLayout.getJSONArray("sections"),reqTempForm);
	            		// Here a duplicate question stops creation before anything is built.
	            		if(!isOperationSuccess(reqTempForm))
	            			return null;
	            	}
	            }
	            // All rows are built in memory first: core row, layout and Form_Customizer rows,
	            // groups, default values and resource mappings. Only CatalogResource rows are
	            // saved earlier, inside setResourceRow.
	            if(saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template))
	            {
		            saveLayoutDetails(reqTempForm, tempDO);
		            saveSupportGroups(reqTempForm, tempDO);
		            saveUserGroups(reqTempForm,tempDO);
		            saveTemplateDefaultValues(reqTempForm, tempDO);
		            if(is_service_template)
		            {
		            	// The return value is not needed because the mapping rows are added to
		            	// tempDO itself.
		            	updateResources(reqTempForm, tempDO);
		            }
		            logger.log(Level.FINE, "addRequestTemplate >> added DO {0}", new Object[]{tempDO});
		
		            // The transaction starts only here. TEMPLATEID is read after add because the
		            // row was built without one.
		            ResourcesUtil.getInstance().getUserTransaction().begin();
		            ResourcesUtil.getInstance().add(tempDO);
		
		            Row tempRow = tempDO.getRow("RequestTemplate_List");
		            tempId = (Long)tempRow.get("TEMPLATEID");
		            
		            // Description images and the icon need the new TEMPLATEID, so they follow add
		            // and are saved by the second update.
		            saveDescriptionVal(reqTempForm, tempDO);
		            
	                Object oldImage=tempRow.get("IMAGE_MEDIAID");
	        		Long newImage=reqTempForm.getTemplateIconID();
					if(oldImage==null || !oldImage.equals(newImage)){
						handleTemplateImages(reqTempForm, tempRow, false);
					}
					
					ResourcesUtil.getInstance().update(tempDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
		            // Logged after commit, with no old image to compare against.
		            String templateInfo = getTemplateInfoForErrorLogEntry(reqTempForm, tempDO, null);
		    		HdServiceDeskUtil.getInstance().populateSystemLog("Admin","Request Template",templateInfo,"",2,1);
	            }
	        }
          }
          catch(Exception e)
          {
              // Any exception, including one thrown before the transaction began, triggers a
              // rollback attempt and a failure message. tempId stays null unless add had already
              // returned.
              e.printStackTrace();
              ResourcesUtil.getInstance().getUserTransaction().rollback();
              reqTempForm.setResponseObj("req.templates.addition.failure.msg","error",null,null);
          }
          return tempId;
    }

    /**
     * Adds approvers per stage from the form's map of stage number to approver ids. Copying into a
     * set drops ids repeated within a stage.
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

    /**
     * Replaces approvers for every stage from 1 to the number of default level names; stages
     * missing from the form's map are passed null. For example, with five default levels and
     * approvers for levels 1 and 2, stages 3 to 5 are handled with null.
     */
    public void updateApproverDetails(DataObject reqTempDO, ServiceTemplateForm servTempForm) throws Exception {
        HashMap approverDetails = servTempForm.getSelectedApproversList();
        Set sets = approverDetails.keySet();
        sets.iterator();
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

    /**
     * Counterpart of updateLayoutDetails for new templates. addFieldDetails adds the
     * Form_Customizer rows to tempDO and returns the trimmed layout, which is stored with the
     * style properties in a new Template_Customization row tied to the template row's id.
     */
    public void saveLayoutDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveLayoutDetails");
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        JSONArray layoutConfiguration = addFieldDetails(reqTempForm, tempDO);
        Row layoutRow = new Row("Template_Customization");
        layoutRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
        layoutRow.set("CUSTOM_JSON",layoutConfiguration.toString());
        JSONObject styleProperties = reqTempForm.getStyleProperties();
        if(styleProperties == null) {
        	styleProperties = new JSONObject();
        }
        layoutRow.set("STYLE_PROPERTIES",styleProperties);
        tempDO.addRow(layoutRow);
    }

    /**
     * Produces the layout JSON that is stored, working on a deep copy made by reparsing the form's
     * layout string so the form keeps its own array. Technician sections create Form_Customizer
     * rows and lose their per-field permission keys. Requester sections only set INDEX_REQ on
     * those rows. The resource layout is dropped because resources are stored in their own tables.
     * The technician layout must come before the requester layout in the array, since addReqIndex
     * looks up rows the technician pass creates.
     */
    public JSONArray addFieldDetails(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        JSONArray trimmed_layout = null;
        JSONArray layoutDetails = reqTempForm.getLayoutDetails();
        JSONArray tech_fields = new JSONArray();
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
        		// Stepping back keeps the next layout from being skipped after a removal.
        		trimmed_layout.remove(i);
        		i--;
        	}
        }
        return trimmed_layout;
    }

    /**
     * Computes each requester field's order and stores it as INDEX_REQ on the Form_Customizer row
     * created from the technician layout. It also strips permission keys that the stored requester
     * layout does not keep. Fields with no such row are removed, and so are sections left empty.
     * Changes are made in place; on error the trace is printed and the partly processed array is
     * returned.
     */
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
					if (formCustomizerFieldMap.containsKey(field_name)) {
						field_name = formCustomizerFieldMap.get(field_name);
					}
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), field_name, QueryConstants.EQUAL);
					Row r = tempDO.getRow("Form_Customizer",crit);
					if(r != null) {
						r.set("INDEX_REQ",field.getInt("order"));
						tempDO.updateRow(r);
						field.remove("order");
					} else {
						// Removing and stepping back keeps the loop on the next field. When the
						// section empties, it is removed and the field loop ends.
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

    /**
     * Turns the technician layout into Form_Customizer rows, one per accepted field. Each row
     * carries mandatory, edit, view, help text, INDEX_TECH order and, for additional fields, the
     * default value. Rejected fields and empty sections are removed from the array, so the stored
     * layout holds only fields that have rows.
     */
    public JSONArray addFormCustomizerValues(RequestTemplateForm reqTempForm, DataObject tempDO, JSONArray segmentArray) throws Exception {
    	Boolean is_mandatory=false, is_req_viewable=false, is_req_editable=false, exceptionFields=false;
		String help_text=null, technician_help_text=null;
		Boolean isServiceCatalog = reqTempForm.getTemplateType();
		ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
		segmentArray = insertOrderinJSON(segmentArray);
		JSONObject udfFields = new JSONObject();
		JSONObject default_values = reqTempForm.getDefaultValues();
		// Additional-field defaults come from the request defaults under udf_fields.
		if (default_values.has("udf_fields")){
			udfFields = default_values.getJSONObject("udf_fields");
		}
		for (int seg = 0; seg < segmentArray.length(); seg++) {
	   		JSONObject segment = segmentArray.getJSONObject(seg);
	   		JSONArray segment_fields = segment.getJSONArray("fields");
	   		// Empty sections are removed before their fields are examined.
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
	   			// Rows are named after the current template name, which on update may be the new
	   			// name.
	   			String tempName = "WorkOrder_" + reqTempForm.getTempName();
				// Exception fields are accepted without being system fields: editor and approvers
				// on service templates, email_ids_to_notify always, and space when the Space
				// module is on for a "facility" portal.
				if(isServiceCatalog && (field_name.equals("editor") || field_name.equals("approvers"))){
					exceptionFields = true;
				}
				if(field_name.equals("email_ids_to_notify")){
					exceptionFields = true;
				}
	   			if(field_name.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && "facility".equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
	   				exceptionFields = true;
	   			}
	   			// service_category is dropped when an incident template is being turned into a
	   			// service template.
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
	   				form_customizer_row.set("INDEX_TECH", field.getInt("order"));
   					field.remove("order");
   					// Date fields are recognised by "date" in the name and expect {"value":
   					// <millis>}, e.g. {"value": 12345} stores 12345. Other additional fields store
   					// the value as given.
   					if (moduleSpecificUDFFields.contains(field_name) && udfFields.has(field_name)){
   						Object field_default_value = udfFields.get(field_name);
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
   					field.remove("mandatory");
   					field.remove("requester_can_view");
   					field.remove("requester_can_edit");
   					field.remove("help_text");
   					// Reset only after a row is built, which is the one branch a flagged field
   					// reaches.
   					exceptionFields=false;
	   			}
		   	}
		   	if(segment_fields.length() <= 0) {
	    		segmentArray.remove(seg);
	    		seg--;
	    	}
	   	}
		return segmentArray;
    }

    /**
     * Adds a TemplateToGroupMapping row per selected support group, keyed by queue name. Entries
     * may be plain Long ids or objects with an "id". The id is resolved through the map of all
     * queues; an unknown id gives a null queue name.
     */
    public void saveSupportGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveSupportGroups");
        Hashtable groupHash = QueueUtil.getInstance().getAllQueues();
        JSONArray supportGroups = reqTempForm.getSelectedGroupsId();
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        Long supportGroupID = null;
        if (supportGroups != null) {
            for (int i = 0; i < supportGroups.length(); i++) {

                if (supportGroups.get(i) instanceof Long) {
                    supportGroupID = (Long) supportGroups.get(i);
                }

                if (supportGroups.get(i) instanceof JSONObject) {
                    JSONObject userGroupObj = supportGroups.getJSONObject(i);
                    supportGroupID = userGroupObj.getLong("id");
                }
                String queuename = (String) groupHash.get(supportGroupID);
                Row supportRow = new Row("TemplateToGroupMapping");
                supportRow.set("QUEUENAME", queuename);
                supportRow.set("TEMPLATEID", tempRow.get("TEMPLATEID"));
                tempDO.addRow(supportRow);
            }

        }
    }

    /**
     * Adds requester user group rows only when the template is shown to requesters. Service
     * templates use ServiceUserGroupMapping with SERVICETEMPLATEID; others use TemplateUGMapping
     * with TEMPLATEID. Entries may be Long ids or objects with an "id".
     */
    public void saveUserGroups(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into saveUserGroups");
        String tableName = null;
        String temp_id_colName = null;
        Long userGroupID = null;
        Row tempRow = tempDO.getRow("RequestTemplate_List");
        tableName = reqTempForm.getTemplateType() ? "ServiceUserGroupMapping" : "TemplateUGMapping";
        temp_id_colName = reqTempForm.getTemplateType() ? "SERVICETEMPLATEID" : "TEMPLATEID";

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
        str = str.replaceAll("@@hash@@", "#");
        str = str.replaceAll("@@ampersand@@", "&");
        str = str.replaceAll("@@percentage@@", "%");
        str = str.replaceAll("@@question@@", "?");
        str = str.replaceAll("@@rightarrow@@", ">");
        str = str.replaceAll("@@leftarrow@@", "<");
        return str;
    }

    /**
     * Writes the request defaults into the template's single RequestTemplate_Fields row. On update
     * the row is reused after being cleared, so keys left out of the payload end up empty. Text
     * fields are stored as content and system fields by the column name from
     * systemFieldToTableMap; other keys, such as udf_fields, are ignored here.
     */
    public void saveTemplateDefaultValues(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {
        logger.log(Level.FINE, "came into savetemplatedefaultvalues");
        Row templateFieldsRow = null;
        Boolean addOperation = true;
        Row reqTempRow = tempDO.getRow("RequestTemplate_List");
        JSONObject default_values = reqTempForm.getDefaultValues();
        // Status defaults to the id of "Open" when absent; this writes into the form's own default
        // values object.
        if(!default_values.has("status"))
    		default_values.put("status", HdServiceDeskUtil.getInstance().getStatusID("Open"));
        Iterator field_keys = default_values.keys();
        if (tempDO.containsTable("RequestTemplate_Fields")) {
            templateFieldsRow = tempDO.getRow("RequestTemplate_Fields");
            addOperation = false;
            Long tempId = (Long) templateFieldsRow.get("TEMPLATEID");
            // TEMPLATEID followed by 21 nulls, 22 entries in all, with one more under isMSPOrSCP,
            // so every column except the id is cleared before the new values are set.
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

            // Resolution HTML has its placeholders decoded and every img element removed before
            // the body is stored, e.g. "<p>x</p><img src=a>" keeps only "<p>x</p>".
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
                if (systemFieldToTableMap.containsKey(fieldName)) {
                    String field_value = systemFieldToTableMap.get(fieldName);
                    // Values are stored as given, so they must already be ids. copyTemplate
                    // converts {"id","name"} objects before adding, and getDummyDataObject
                    // converts them afterwards.
                    templateFieldsRow.set(field_value, default_values.get(fieldName));
                    // The default service category also becomes the template's parent service.
                    if (fieldName.equals("service_category")) {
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

    /**
     * Fills the template's RequestTemplate_List row, creating it when tempDO has none, and appends
     * admin audit rows for the add or edit. It always returns true; callers still check
     * isOperationSuccess afterwards.
     */
    public Boolean saveorUpdateTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Boolean is_service_template) throws Exception {
        logger.log(Level.FINE, "came into saveOrUpdateTemplateDetails function");
        Boolean addOperation = false;
        Row tempRow = null;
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
        // The default template's name and description are never rewritten.
        if (!reqTempForm.getDefaultTemplate()) {
            tempRow.set("TEMPLATENAME", tempName);
            tempRow.set("COMMENTS", reqTempForm.getTempComments());
        }
        tempRow.set("SHOWTOREQUESTER", reqTempForm.getShowToRequester());
        // These flags tell getTemplateDetails whether to look up groups at all.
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
            // Service templates take the form's parent service only when created; incident
            // templates take it on every save, null included.
            if (addOperation) {
                tempRow.set("PARENT_SERVICE", reqTempForm.getServiceCategoryId());
            }
            tempRow.set("RESOURCE_VIEW", servTempForm.getResourceView());
            boolean isCostEnabled = servTempForm.getIsCostEnabled();
            tempRow.set("IS_COST_ENABLED", isCostEnabled);
            Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
            if(isCostEnabled){
            	// Cost comments are cut to 2000 characters, e.g. a 2500-character text keeps its
            	// first 2000.
            	String costInfo = servTempForm.getCostInfo();
            	if(costInfo != null && costInfo.length() > 2000){
        			costInfo = costInfo.substring(0, 2000);
            	}
            	// A cost row is added or updated while cost is enabled, and deleted when cost is
            	// turned off.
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
        // New templates go last in their parent's order, e.g. a maximum index of 7 gives 8.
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
        return true;
    }

    /**
     * Any message key counts as failure, success keys included. That is why copyTemplate calls
     * initResponseObj before each addTemplate: otherwise the key left by getTemplateAPI or by the
     * previous copy would stop the next one.
     */
    public Boolean isOperationSuccess(RequestTemplateForm reqTempForm) {
        StatusMessageForm respObj = reqTempForm.getResponseObj();
        if (respObj.getMessageKey() != null) {
            return false;
        }
        return true;
    }

    // Validates the request payload and copies its fields onto the template form
    // (and onto the service template form for service templates).
    public void setFormValues(Boolean fromCopyTemp, JSONObject inputData, RequestTemplateForm reqTemplateForm, String templateName) throws Exception {
        // Order matters below. Template type, visibility and service category go onto the form
        // before the additional-field list is built, since getUDFTableList and checkValidField
        // read them. Each check returns early after setting its message, so the form can be left
        // partly filled. Copies skip the layout checks altogether.
        SDResourceBundle bnd = new SDResourceBundle(reqTemplateForm.getUserId());
        // getDummyDataObject sets this to "true", which skips the request's service category and
        // all approval parsing.
        String isForPreview = inputData.optString("is_for_preview", "false"); //NO I18N
        Boolean isCatalog = inputData.getBoolean("is_service_template"); //NO I18N
        Boolean isValidLayout = true;
        JSONObject responseJSON = new JSONObject();
        String tempName = templateName;
        String comments = inputData.optString("description"); // NO I18N
        // A missing description, or one equal to the text "null" after trimming, is stored as an
        // empty string.
        if (comments == null || comments.trim().equals("null")) { //NO I18N
            comments = "";
        }
        Boolean show_to_requester = inputData.optBoolean("show_to_requester");
        // The default template is always shown to requesters.
        if ("Default Request".equals(templateName)) {                                                                          //NO I18N
            show_to_requester = true;
        }
        String help_text = inputData.optString("help_text"); //NO I18N

        String technician_help_text = inputData.optString("technician_help_text"); //NO I18N
        reqTemplateForm.setTemplateType(isCatalog);
        /*
         * Setting the form objects with the input value
         */
        reqTemplateForm.setTempName(tempName);
        reqTemplateForm.setShowToRequester(show_to_requester);
        Long servCatId = null;
        // The top-level service category is read first; outside preview, the one in the request
        // defaults overrides it, e.g. top-level 5 and request 9 give 9.
        if (inputData.has("service_category")) { //NO I18N
            servCatId = inputData.getLong("service_category"); //NO I18N
            reqTemplateForm.setServiceCategoryId(servCatId);
        }
        JSONObject i_data = inputData.getJSONObject("request"); //NO I18N
        /* Service category given in the request details is set in form here */
        if (isForPreview.equals("false") && i_data.has("service_category")) { //NO I18N
            servCatId = i_data.getLong("service_category");
            reqTemplateForm.setServiceCategoryId(servCatId);
        }
        
         // The additional fields allowed in layouts depend on the template type and service
         // category.
         ArrayList<String> tableList = getUDFTableList(reqTemplateForm);
                ArrayList<String> udfFieldsList = getTemplateUDFFields(tableList);
                reqTemplateForm.setModuleSpecificUDFFields(udfFieldsList);
        /**
         * layout details are taken and assigned in reqTempForm
         */
        JSONArray layouts = inputData.getJSONArray("layouts"); //NO I18N
        if(inputData.has("style_properties")){
            JSONObject styleProperties = inputData.getJSONObject("style_properties"); //NO I18N
            reqTemplateForm.setStyleProperties(styleProperties);
        }
        ArrayList<String> reqFieldsList = new ArrayList<>();
        ArrayList<String> techFieldsList = new ArrayList<>();
        ArrayList<String> requesterCanEditFields = new ArrayList<>();        
        JSONObject default_values = inputData.getJSONObject("request"); //NO I18N 
        if (!fromCopyTemp) {
            // Checks each layout's shape, and that the technician layout exists, plus the
            // requester layout when shown to requesters.
            if (!validateLayoutArray(reqTemplateForm, layouts)) { //Layout and Layout fields cannot be removed from payload
                return;
            }
            // An absent layout gives an empty array. Sections are validated on a grid of
            // section-count rows by one column, so n sections must sit at rows 1 to n in column 1
            // and in that order, e.g. three sections at rows 1, 2 and 3.
            JSONArray techLayout = getLayoutConf(layouts, "technician_layout"); //NO I18N
            /* Validating technician layout*/            
            isValidLayout = validateLayoutValues(reqTemplateForm, techFieldsList, techLayout, techLayout.length(), 1, Boolean.TRUE, bnd.getString("common.technician.layout"));
            if (!isValidLayout) {
                return;
            }
            JSONArray reqLayout = getLayoutConf(layouts, "requester_layout"); //NO I18N
            /* Validating requester layout  */
            isValidLayout = validateLayoutValues(reqTemplateForm, reqFieldsList, reqLayout, reqLayout.length(), 1, Boolean.TRUE, bnd.getString("common.requester.layout"));
            if (!isValidLayout) {
                return;
            }
            /* Adding site field at end of requester and technician layout */
            if (!techFieldsList.contains("site")) {
                // The site section is appended after validation, so it does not affect the grid
                // checks.
                addSiteFieldAtLayoutEnd(techLayout, true);
                techFieldsList.add("site");
            }
            if (!reqFieldsList.contains("site")) {
                addSiteFieldAtLayoutEnd(reqLayout, false);
                reqFieldsList.add("site");
            }
            // Every requester layout field must be marked requester_can_edit in the technician
            // layout. For example, "urgency" on the requester side with requester_can_edit false
            // on the technician side gives an error listing [urgency].
            requesterCanEditFields = getRequesterCanEditFields(techLayout); //NO I18N
            /* 
                 requester perm fields in req layout should be a subset of req-can-edit fields in tech layout
             */
            if (requesterCanEditFields != null) {
                if (!requesterCanEditFields.containsAll(reqFieldsList)) {
                    ArrayList fieldslist = new ArrayList(reqFieldsList);
                    ArrayList paramList = new ArrayList();
                    fieldslist.removeAll(requesterCanEditFields);
                    paramList.add(fieldslist.toString());
                    paramList.add("common.requester.layout");
                    reqTemplateForm.setResponseObj("sdp.requester.can.edit.fields.error", "error", paramList, null); // NO I18N
                    return;
                }
            }

            boolean hasStatus = true;
            boolean hasDesc = true;

            // status and description are added only for the mandatory check and removed
            // afterwards, so the requester layout need not contain them.
            if (!reqFieldsList.contains("status")) {
                hasStatus = false;
                reqFieldsList.add("status");
            }

            if (!reqFieldsList.contains("description")) {
                hasDesc = false;
                reqFieldsList.add("description");
            }

            // The technician layout must hold all five mandatory fields; site is already ensured
            // above.
            if (techFieldsList == null || !techFieldsList.containsAll(mandatoryFields)) {
                ArrayList paramList = new ArrayList();
                paramList.add(mandatoryFields.toString());
                paramList.add("common.technician.layout");
                reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null); //NO I18N
                return;

            }
            // Applies only to templates shown to requesters. With status, description and site
            // already added, this in effect requires requester_name and subject.
            if (reqFieldsList == null || (show_to_requester && !reqFieldsList.containsAll(mandatoryFields))) {
                ArrayList paramList = new ArrayList();
                paramList.add(mandatoryFields.toString());
                paramList.add("common.requester.layout");
                reqTemplateForm.setResponseObj("Mandatory.fields.not.found.in.layout", "error", paramList, null); //NO I18N
                return;
            }
            if (!hasStatus) {
                reqFieldsList.remove("status");
            }
            if (!hasDesc) {
                reqFieldsList.remove("description");
            }

            // Every requester field must also be in the technician layout.
            if (!techFieldsList.containsAll(reqFieldsList)) {
                ArrayList missingTechFieldsList = (ArrayList) reqFieldsList.clone();
                missingTechFieldsList.removeAll(techFieldsList);
                reqTemplateForm.setResponseObj("some.req.fields.not.present.in.tech.fields.msg", "error", missingTechFieldsList, null);
                return;
            }
            if (!validateCSIFieldCheck(reqTemplateForm, techFieldsList) || !validateCSIFieldCheck(reqTemplateForm, reqFieldsList)) {
                return;
            }
            if (!validateImpactDetailsCheck(reqTemplateForm, techFieldsList) || !validateImpactDetailsCheck(reqTemplateForm, reqFieldsList)) {
                return;
            }
        }

        JSONObject taskDetails = inputData.optJSONObject("task_configurations"); //NO I18N
        JSONArray user_groups = inputData.optJSONArray("user_groups"); //NO I18N
        JSONArray support_groups = inputData.optJSONArray("support_groups"); //NO I18N

        // The default template never gets support or user groups.
        if ("Default Request".equals(templateName)) {                                                                          //NO I18N
            user_groups = new JSONArray();
            support_groups = new JSONArray();
        }

        reqTemplateForm.setTempComments(comments);
        reqTemplateForm.setSelectedGroupsId(support_groups);
        reqTemplateForm.setSelectedUserGroupsId(user_groups);

        reqTemplateForm.setTemplateType(isCatalog);

        reqTemplateForm.setHelpText(help_text);
        reqTemplateForm.setTechnicianHelpText(technician_help_text);
        reqTemplateForm.setDefaultValues(default_values);

        reqTemplateForm.getDefaultValues();
        // All four task keys are required once the object is present. Unlike
        // updateTaskConfigurations, only the pair of creation plus approval is rejected here.
        if (taskDetails != null) {
            Boolean trigger_after_creation = taskDetails.getBoolean("trigger_after_creation"); //NO I18N
            Boolean trigger_after_approval = taskDetails.getBoolean("trigger_after_approval"); //NO I18N
            Boolean create_task_after_approval = taskDetails.getBoolean("create_after_approval"); //NO I18N
            Boolean can_requester_view_tasks = taskDetails.getBoolean("can_requester_view_tasks"); //NO I18N
            if (trigger_after_creation && trigger_after_approval) {
                reqTemplateForm.setResponseObj("trigger.after.creation.and.approval.not.possible.msg", "error", null, null);
                return;
            }
            reqTemplateForm.setTriggerTaskOnCreate(trigger_after_creation);
            reqTemplateForm.setTriggerTaskOnApprove(trigger_after_approval);
            reqTemplateForm.setCreateTaskOnApprove(create_task_after_approval);
            reqTemplateForm.setCanRequesterViewTasks(can_requester_view_tasks);
        }
        JSONArray approvalLevels;
        if (isCatalog) {
            ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTemplateForm;

            JSONObject approvalConf = new JSONObject();

            approvalLevels = new JSONArray();
            if ("false".equals(isForPreview)) { //NO I18N
                approvalConf = inputData.optJSONObject("approval_configurations"); //NO I18N
                approvalLevels = inputData.optJSONArray("approval_levels"); //NO I18N

                // Approval settings reach the form only together with approval levels; a
                // configuration sent without levels is not applied here.
                if (approvalLevels != null) {
                    if (!validateApprovalLevels(reqTemplateForm, approvalLevels)) {
                        return;
                    }
                    // Both flags true sets an error without returning here; later
                    // isOperationSuccess checks catch it.
                    initApprovalConf(servTempForm, isCatalog, approvalConf, approvalLevels);
                }
            }

            // service_cost defaults to 0 when absent and must fit the allowed decimal places, e.g.
            // 10.125 is refused when two places are allowed.
            if (inputData.optBoolean("is_cost_enabled") && inputData.has("cost_details")) { //NO I18N
                JSONObject costInfoObject = inputData.getJSONObject("cost_details"); //NO I18N
                servTempForm.setIsCostEnabled(true);
                Double serviceCost = costInfoObject.optDouble("service_cost", 0);
                if (isValidDecimalForServiceCost(serviceCost, servTempForm)) {
                    servTempForm.setTemplateCost(serviceCost);
                }
                else{
                    return;
                }
                servTempForm.setCostInfo(costInfoObject.optString("cost_comments")); //NO I18N
            }
            reqTemplateForm = (RequestTemplateForm) servTempForm;
        }

        // A JSON null clears the icon and an object gives its id. A bare number is used only when
        // org.json parsed it as a Long; anything else also clears the icon.
        if (inputData.has("icon")) { //NO I18N
            if (inputData.isNull("icon")) { //NO I18N
                reqTemplateForm.setTemplateIconID(null);
            } else {
                if (inputData.get("icon") instanceof JSONObject) { //NO I18N
                    reqTemplateForm.setTemplateIconID((inputData.getJSONObject("icon").has("id") ? (Long) inputData.getJSONObject("icon").optLong("id") : null)); //NO I18N
                } else {
                    reqTemplateForm.setTemplateIconID((inputData.get("icon") instanceof Long ? (Long) inputData.optLong("icon") : null)); //NO I18N
                }
            }
        }
        // The same array is stored, including the site sections appended above.
        reqTemplateForm.setLayoutDetails(layouts);
    }

    
        /**
         * Each layout needs a String name and a JSONArray of sections. Then the technician layout
         * must exist, and the requester layout too when the template is shown to requesters. The
         * local two-key list is separate from the static mandatoryFields.
         */
        public Boolean validateLayoutArray(RequestTemplateForm reqTempForm, JSONArray layouts) throws Exception {
        for (int i = 0; i < layouts.length(); i++) {
            JSONObject layoutObj = layouts.getJSONObject(i);
            ArrayList<String> mandatoryFields = new ArrayList(Arrays.asList("name", "sections"));//NO I18N
            if (!checkMandatoryFields(reqTempForm, mandatoryFields, layoutObj, "Layout")) { //NO I18N
                return false;
            }
            if (!checkFieldType(reqTempForm, layoutObj.get("name"), "name", "Layouts Attribute")) { //NO I18N
                return false;
            }
            if (!checkFieldType(reqTempForm, layoutObj.get("sections"), "sections", "Layouts Attribute")) { //NO I18N
                return false;
            }
        }
        int techIndex = getLayoutIndex(layouts, "technician_layout"); //NO I18N
        int reqIndex = getLayoutIndex(layouts, "requester_layout"); //NO I18N
        ArrayList<String> paramList = new ArrayList<>();
        if (techIndex == -1) {
            paramList.add("common.technician.layout"); //NO I18N
            reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null); //NO I18N
            return false;
        } else if (reqTempForm.getShowToRequester() && reqIndex == -1) {
            paramList.add("common.requester.layout"); //NO I18N
            reqTempForm.setResponseObj("sdp.api.validation.mandatory.notfound", "error", paramList, null); //NO I18N
            return false;
        }
        return true;
    }

    // Check whether approval levels are valid or not
    public Boolean validateApprovalLevels(RequestTemplateForm reqTempForm, JSONArray approvalLevels) throws Exception {
        // Checks each level's shape and content: level, approvers with org_roles and users arrays,
        // and an optional display_name. Levels must lie between 1 and the configured maximum and
        // appear in increasing order with no gaps. Each level may list at most 50 approvers, every
        // approver must resolve, display names must be unique ignoring case, and levels above 1
        // need an approver. Exceptions are printed and rethrown.
        GlobalConfigUtil globalConfUtil = GlobalConfigUtil.getInstance();
        int approvalLevelCount = globalConfUtil.getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction"); //NO I18N
        // Indexed by level minus one; marks the levels seen so far.
        boolean[] approvalLevelOrder = new boolean[approvalLevelCount];
        JSONObject approverList = null;
        List paramList = new ArrayList();
        try {
            Set<String> approvalLevelDisplayNames = new HashSet<String>();
            for (int i = 0; i < approvalLevels.length(); i++) {
                JSONObject approvalObj = approvalLevels.getJSONObject(i);
                ArrayList<String> mandField = new ArrayList(Arrays.asList("level", "approvers"));//NO I18N
                if (!checkMandatoryFields(reqTempForm, mandField, approvalObj, "ApprovalLevels")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("level"), "level", "ApprovalLevels")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approvalObj.get("approvers"), "approvers", "ApprovalLevels")) {
                    return false;
                }
                if (approvalObj.has("display_name")) {
                    if (!checkFieldType(reqTempForm, approvalObj.get("display_name"), "display_name", "ApprovalLevels")) {
                        return false;
                    }
                }
                int level = approvalObj.getInt("level"); //NO I18N
                approverList = approvalObj.getJSONObject("approvers"); //NO I18N
                // A missing org_roles or users key throws from get, which the catch prints and
                // rethrows.
                if (!checkFieldType(reqTempForm, approverList.get("org_roles"), "org_roles", "Approval")) { //NO I18N
                    return false;
                }
                if (!checkFieldType(reqTempForm, approverList.get("users"), "users", "ApprovalLevels")) { //NO I18N
                    return false;
                }
                if (level < 1 || level > approvalLevelCount) { // Level must be between 1 and the max approval level's value
                    paramList.add(level);
                    reqTempForm.setResponseObj("invalid.approval.levels.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                approvalLevelOrder[level - 1] = true;
                // Level n is accepted only if level n-1 came earlier. For example, [1, 2, 3]
                // passes, [1, 3] fails at 3, and [2, 1] fails at 2.
                if (((level - 2) >= 0) && approvalLevelOrder[level - 2] == false) {//checking approval level given in increasing order or not
                    reqTempForm.setResponseObj("Approval.level.order.should.given.in.increasing.order", "error", null, null);
                    return false;
                }
                // Roles and users are counted together, e.g. 30 roles and 21 users give 51 and
                // fail.
                if ((approverList.getJSONArray("org_roles").length() + approverList.getJSONArray("users").length()) > 50) {
                    reqTempForm.setResponseObj("apicodes.4018", "error", null, null);
                    return false;
                }
                // Besides reporting unresolved entries, this rewrites each resolved entry's id, so
                // initApprovalConf later reads resolved ids.
                List paramList1 = validateReferEntityValue("org_roles", approverList, "ReferEntity_OrgRoles");
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                paramList1 = validateReferEntityValue("users", approverList, SDPAPIFieldTypeConstants.REQUEST_APPROVERS);
                if (paramList1.size() > 0) {
                    paramList.add(paramList1.toString().replaceAll("\\\"", ""));
                    reqTempForm.setResponseObj("invalid.approverId.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                // Lower-cased and trimmed before comparing, so "Finance" and "finance " clash.
                String approvalLevelDisplayName = approvalObj.optString("display_name").toLowerCase();
                if (!"".equals(approvalLevelDisplayName) && !approvalLevelDisplayNames.add(approvalLevelDisplayName.trim())) {
                    reqTempForm.setResponseObj("api.mla.common.level.same.name.error.msg", "error", paramList, null); //NO I18N
                    return false;
                }
                // Level 1 may have no approvers; any other level must have at least one.
                if (approverList.getJSONArray("org_roles").length() == 0 && (approverList.getJSONArray("users").length() == 0) && level != 1) {
                    paramList.add(approvalObj.optString("display_name"));
                    reqTempForm.setResponseObj("missing.approver.for.level.err.msg", "error", paramList, null); //NO I18N
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return true;
    }

    
    /**
     * Appends a section named "-1" holding only the site field, one row below the current
     * sections, e.g. three sections give row 4. The name "-1" exempts it from the duplicate
     * section check. The field is editable by requesters, and marked viewable only in the
     * technician layout.
     */
    public void addSiteFieldAtLayoutEnd(JSONArray fieldLayout, Boolean isTechLayout) throws Exception {
        int layout_length = fieldLayout.length();
        JSONObject siteFieldObj = new JSONObject();
        JSONObject siteFieldPosObj = new JSONObject();
        JSONObject segmentObj = new JSONObject();
        JSONObject segPositionObj = new JSONObject();

        segPositionObj.put("row", layout_length + 1); //NO i18N
        segPositionObj.put("col", 1); //NO i18N
        segPositionObj.put("field_align", "left-right"); //NO i18N

        segmentObj.put("name", "-1"); //NO i18N
        segmentObj.put("collapsed_state", "expanded"); //NO i18N
        segmentObj.put("position", segPositionObj); //NO i18N
        segmentObj.put("column_count", "2"); //NO i18N

        siteFieldPosObj.put("row", 1); //NO i18N
        siteFieldPosObj.put("col", 1); //NO i18N

        siteFieldObj.put("name", "site"); //NO i18n
        siteFieldObj.put("position", siteFieldPosObj); //NO i18N
        siteFieldObj.put("mandatory", false); //NO i18N
        siteFieldObj.put("requester_can_edit", true); //NO i18N

        if (isTechLayout) {
            siteFieldObj.put("requester_can_view", true); //NO i18N
        }

        JSONArray layout = new JSONArray();
        layout.put(siteFieldObj);

        segmentObj.put("fields", layout); //NO I18N
        fieldLayout.put(segmentObj);
    }

	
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

		// Fetches the source template as API JSON, normalises it into an add payload, and creates
		// copyCount copies through addTemplate with fromCopyTemplate. Each copy then gets approval
		// settings, task templates, SLA associations, rules and checklists, and can be disabled.
		// Failures of single copies are logged and the loop continues. The response holds the
		// number of successful copies and the last rule result.
		JSONObject result  = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
		JSONObject reqTemplates = null;
		reqTemplates = result.getJSONObject("request_templates");

		Boolean is_service_template = reqTemplates.getBoolean("is_service_template");
		Boolean is_incident_to_service = reqTempForm.getIncidenttoService();
		isOperationSuccess(reqTempForm);

		// At most five copies are allowed; the check runs after the source has been fetched.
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
			// The GET output gives system defaults as {"id","name"} objects, which are reduced to
			// ids for saveTemplateDefaultValues, e.g. "priority": {"id": 3, "name": "High"}
			// becomes "priority": 3. Text fields are left as they are.
			ArrayList<String> textFields = new ArrayList<String>(Arrays.asList("asset", "resolution", "subject", "description", "impact_details"));
			while (itr.hasNext()) {
				String field_key = (String) itr.next();
				if (systemFieldToTableMap.containsKey(field_key) && !textFields.contains(field_key)) {
					Long id = default_values.getJSONObject(field_key).getLong("id");
					default_values.put(field_key, id);

				}
			}

			// Incident copies take their top-level service category from the request defaults,
			// already reduced to an id, or drop it, because the GET output holds it as an object.
			if (!is_service_template && !is_incident_to_service) {
				if (default_values.has("service_category")) {
					reqTemplates.put("service_category", default_values.get("service_category"));
				} else {
					reqTemplates.remove("service_category");
				}
			}
			
		}
		
		// A given serviceId replaces both the top-level category and the default one.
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
		
		// Cost is switched off on the copy when the service cost is 0 and no resource question has
		// cost enabled.
		if(reqTemplates.optBoolean("is_cost_enabled") && reqTemplates.has("cost_details")){		
			JSONObject costInfoObject = reqTemplates.getJSONObject("cost_details");		
			double serviceCost = costInfoObject.optDouble("service_cost");		
			if(serviceCost == 0){		
				boolean questionsHasCost = false;		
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

		// Turning an incident template into a service template clears the resolution, sets
		// is_service_template, removes approval levels, forces the listed approval flags to false
		// and disables cost.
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
		// Copy names are the source name, then "- Copy n" and a timestamp, e.g. "Laptop- Copy 1 [d
		// MMM yyyy HH:mm:ss]" filled in with the current time.
		String timeStampStr = " [" + new SimpleDateFormat("d MMM yyyy HH:mm:ss").format(new Date()) +"]"; // No Internationalization for (Copy) and to denote duplicate template maintaining time stamp
		for(int i = 0; i < copyCount; i++){
			try{
				String copyTempName = originalTempName + "- Copy "+(i+1) + (timeStampStr);//No i18ln
			    // Clears the message left by getTemplateAPI or by the previous copy, since
			    // addTemplate stops on any message key.
			    reqTempForm.initResponseObj();
				Long copyTemplateId = addTemplate(reqTempForm, reqTemplates, userId, copyTempName, true);
				// A failed add is not counted and the loop moves on to the next copy.
				if(copyTemplateId == null){
					reqTempForm.setResponseObj("req.templates.addition.failure.msg", "error", null, null);//No i18ln
					continue;
				}
				logger.log(Level.FINE, "Template copied successfully>>");//No i18ln
				logger.log(Level.INFO, "Copied TemplateId:{0}", copyTemplateId);//No i18ln

				//For Approval
				if( ! is_service_template && !is_incident_to_service ) {
					updateApprovalConfigurations(reqTempForm, copyTemplateId, approvalConf);
				} else {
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
				// Rules are copied per module; ruleResult keeps only the last copy's result.
				if(is_incident_to_service){
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"INCIDENTTOSERVICE");//No i18ln
					
				}
				else if(is_service_template){
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"SERVICE");//No i18ln
				}
				else {
					ruleResult = WOTemplateUtil.getInstance().CopyAllRulesToTemplates(templateId, copyTemplateId,"INCIDENT");//No i18ln
				}
				// Checklists keep the source order and get CHECKLISTORDER 1 to n.
				copyAssociatedChecklists(copyTemplateId, getAssociatedChecklists(templateId));
				resultCount++;
			}catch(Exception e){
				logger.log(Level.SEVERE, "Exception when creating "+(i+1)+"th copy of template", e);//No i18ln
				String msg = "Exception when creating copy "+(i+1)+" for template - "+originalTempName;
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, e.getMessage(), 1, 1);//No i18ln
			}
			// Runs inside the loop, so three successful copies write log entries for 1, 2 and 3
			// copies.
			if(resultCount > 0){
				String msg = resultCount+" copies created for template - "+originalTempName;
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template", msg, "", 2, 1);//No i18ln
			}
		}
		// This replaces any per-copy failure message; only zero successful copies turns it into a
		// failure.
		reqTempForm.setResponseObj("copy.template.success.msg", "success", null, null);
		JSONObject tempresult = new JSONObject();
		tempresult.put("templateName",originalTempName);
		tempresult.put("message",ruleResult);
		JSONObject respJson = new JSONObject();
		respJson.put("successful_copies", resultCount);//No i18ln
		respJson.put("template_rules", tempresult);//No i18ln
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
		// Both checks run. When both fail, the item message overwrites the subcategory one, e.g.
		// ["item"] alone ends with the item message.
		Boolean csi_field_check = true;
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
        // For example, ["impact_details"] without "impact" fails.
        Boolean impact_details_check = true;
        if (templateFields.contains("impact_details") && !templateFields.contains("impact")) {//No i18ln
            impact_details_check = false;
            reqTempForm.setResponseObj("Impact.field.missing.msg", "error", null, null);//No i18ln
        }
        return impact_details_check;
    }

	public JSONArray getLayoutConf(JSONArray layouts, String layout_name) throws Exception {

		// Returns the sections array of the first layout with that name, so a caller editing it
		// edits the layout too. When no layout matches, a new empty array is returned.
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

		// First matching index, or -1 when absent.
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

		// Flattens sections or groups into names or ids. An object with "fields" contributes its
		// fields' names recursively, any other object the value of attr_name, and a Long its
		// string form; other entry types are skipped. A message key on the form after a nested
		// list makes it return null, and an exception returns the list built so far.
		ArrayList<String> fieldList = new ArrayList<String>();
		try {
			if (json_arr != null) {
				for (int i = 0; i < json_arr.length(); i++) {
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
		// A field is accepted when it is a system field, an additional field of this template's
		// tables, a mandatory field or an exception field; otherwise its name goes into the error.
		// This matches the rule used when Form_Customizer rows are created.
		Boolean isExceptionFields = false;
		ArrayList<String> moduleSpecificUDFFields = reqTempForm.getModuleSpecificUDFFields();
   	if(reqTempForm.getTemplateType() && ( field_name.equals("editor") || field_name.equals("approvers"))){
		isExceptionFields = true;
   }
   if(field_name.equals("email_ids_to_notify")){
	   isExceptionFields = true;
   }
   try {
	if( field_name.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility").equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())){
       isExceptionFields = true;
    }
   } catch (Exception e) {
	   e.printStackTrace();
   }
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

		// First every required key must be present; then every key present must pass
		// checkFieldType, so a key unknown to layoutFieldTypeMap, an empty string or a JSON null
		// fails. A position needs row and col. A bad field_align only sets a message without
		// returning false, so the caller's next success check stops it.
		ArrayList<Object> paramList = new ArrayList<Object>(); // holds the arguments for error message
		String segOrField = is_segment ? "Segment" : "Field";
		// get the mandatory attributes for Segment / Field

		Iterator keys = is_segment ? layoutMandatoryAttr.iterator() : fieldMandatoryAttr.iterator();

		// check for the missing keys
		while (keys.hasNext()) {
			String attribute = (String) keys.next();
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

		// Reads the cached template list; a missing id or a non-catalog template sets an error and
		// returns false.
		ArrayList paramList = new ArrayList();
		paramList.add(tempId);

		DataObject reqDO = WOTemplateUtil.getInstance().getRequestTemplateListDO();
		Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, 0);//No i18ln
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

	/**
	 * Names of fields whose requester_can_edit is true; a missing flag counts as false.
	 */
	public ArrayList<String> getRequesterCanEditFields(JSONArray layoutConf) {
		ArrayList<String> fieldList = new ArrayList<String>();
		for (int row = 0; row < layoutConf.length(); row++) {
			JSONObject layoutFields = layoutConf.getJSONObject(row);
			if (layoutFields.has("fields")) {
				JSONArray segment_fields = layoutFields.getJSONArray("fields");
				for (int count = 0; count < segment_fields.length(); count++) {
					JSONObject Fields = segment_fields.getJSONObject(count);
					String fieldName = Fields.get("name").toString();
					boolean reqCanEdit = Fields.optBoolean("requester_can_edit");
					if (reqCanEdit) {
						fieldList.add(fieldName);
					}
				}
			}
		}
		return fieldList;
	}

	/**
	 * Loads the whole template through getTemplateAPI as the current API user. That call leaves
	 * its message on a local form that is then discarded.
	 */
	public ArrayList<String> getRequesterCanEditFields(Long templateId) throws Exception {
		RequestTemplateForm reqTempForm = null;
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
		// Validates one layout level and recurses into each section's fields. Sections use a grid
		// of count by 1, fields a grid of count by column_count, so a position outside the grid
		// throws ArrayIndexOutOfBoundsException and gives the out-of-layout message. For example,
		// two fields in a two-column section make a 2 by 2 grid, and a field at row 3 fails.
		// layoutFieldsList is shared across sections, so a field name may appear only once per
		// layout.
		ArrayList fieldsList = new ArrayList();
		ArrayList<Object> paramList = new ArrayList<Object>();
		for (int row = 0; row < layoutConf.length(); row++) {
			try {
				JSONObject layoutFields = layoutConf.getJSONObject(row);
				if (!checkLayoutAttributesPresent(reqTemplateForm, layoutFields, is_segment)) {
					return false;
				}
				String fieldName = layoutFields.get("name").toString();
				if (fieldName.equals("")) {
					reqTemplateForm.setResponseObj("segment.or.field.name.cannot.be.empty", "error", null, null);
					return false;
				}
				// Sections named "-1", such as the site section, may repeat.
				if (is_segment && !fieldName.equals("-1") && fieldsList.contains(fieldName)) {
					paramList.add(fieldName);
					reqTemplateForm.setResponseObj("duplicate.section.name.exists.msg", "error", paramList, null);
					return false;
				}
				if (layoutFieldsList.contains(fieldName)) {
					paramList.add(fieldName);
					reqTemplateForm.setResponseObj("duplicate.field.name.exists.msg", "error", paramList, null);
					return false;
				}
				if(!is_segment){
					layoutFieldsList.add(fieldName);
				}
				if (!is_segment && !checkValidField(reqTemplateForm, fieldName)) {
					return false;
				}
				fieldsList.add(fieldName);

				JSONObject positionObj = layoutFields.getJSONObject("position");
				// Positions are 1-based, e.g. row 2, col 1 is cell [1][0].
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
				// Checked after the cell is marked, so each entry must come in row order.
				if (!checkLayoutOrder(reqTemplateForm, layoutGrid, rowValue, colValue)) {
					return false;
				}

				if (layoutFields.has("fields")) {
					JSONArray segment_fields = layoutFields.getJSONArray("fields");
					int seg_maxCol = layoutFields.getInt("column_count");
					if (segment_fields.length() > 0) {
						// Allowed column counts are 1 to 4, and 12.
						if ((seg_maxCol >= 1 && seg_maxCol <= 4) || seg_maxCol == 12) {
							if (!validateLayoutValues(reqTemplateForm, layoutFieldsList, segment_fields, segment_fields.length(), seg_maxCol, false, layoutName)) {
								return false;
							}
						} else {
							reqTemplateForm.setResponseObj("invalid.column.count.msg", "error", null, null);
							return false;
						}
					} else {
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

		// After a cell is marked, every row above must already hold something and every row below
		// must be empty. Entries therefore have to arrive in row order without skipped rows. In a
		// 3 by 1 grid, rows 1 then 3 fail at 3 for missing row 2, and rows 2 then 1 fail at once
		// because row 1 is still empty.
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

    /**
     * Copies the flags from approvalConf onto the form, refusing both all and any together. Then,
     * for service templates with levels, it builds the approver lists and display names. Approver
     * lists are keyed by position in the array, not by the level value; display names are keyed by
     * level and fall back to the name currently defined for the template.
     */
    public void initApprovalConf(ServiceTemplateForm sform, Boolean isServTemp, JSONObject approvalConf, JSONArray approvalLevels) throws Exception {
		if(approvalConf != null) {
			Boolean assign_tech_after_approve =  approvalConf.optBoolean("assign_tech_after_approve");
			Boolean all_should_approve = 	approvalConf.optBoolean("all_should_approve");
			Boolean any_can_approve =  approvalConf.optBoolean("any_one_can_approve");
			Boolean autoApprovalNotification=approvalConf.optBoolean("approval_notification_on_create");
			
			// The return also skips the level processing.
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
                if( existingApprovalLevelNames == null ) {
                    existingApprovalLevelNames = getApprovalLevelDisplayName(sform.getTemplateId(), null);
                }
				JSONObject approversObj = approvalLevels.getJSONObject(j);
				JSONObject approvers = approversObj.getJSONObject("approvers");

				ArrayList<String> approversList = new ArrayList<String>();
				int k;
				JSONArray org_roles = approvers.getJSONArray("org_roles");
				for(k=0;k<org_roles.length();k++){
					// Org roles get a suffix, e.g. role 4 becomes "4_orgRoleId", while users stay
					// plain, e.g. "17".
					String approverId = org_roles.getJSONObject(k).get("id").toString();
					approversList.add(approverId+"_orgRoleId");
				}
				JSONArray users = approvers.getJSONArray("users");
				for(k=0;k<users.length();k++){
					String approverId = users.getJSONObject(k).get("id").toString();
					approversList.add(approverId);
				}
				// For a validated list, levels start at 1 and increase without gaps, so position j
				// matches level j+1, e.g. [1, 2] gives keys 1 and 2.
				approversDetails.put((j+1), approversList);
                // The cast requires level to be an Integer, which checkFieldType already enforced.
                Integer level = (Integer) approversObj.get("level");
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
     * Fills blank non-date additional-field values in udfFields, in place, with the field's
     * configured default. Pick-list defaults that fail the allowed-values check are left blank.
     * The returned object is a new empty one, so callers rely on the in-place change. Errors are
     * printed.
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
                        // The field id is the third underscore-separated part, e.g. "udf_pick_301"
                        // gives 301.
                        String[] udfFieldSplitArr= udf_field.split("_");
                        Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);
                        Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), (Object)udfFieldId, 0);
                        Row udfRow = udfFieldDO.getRow("ColumnAliases", field_crit);
                        if(udfRow!=null){
                            String udf_default_value = (String) udfRow.get("DEFAULT_VALUE");
                            if(udf_default_value!=null){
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
		// The template arrives as a clone, so the edits below never touch the cache. Requesters,
		// other than the system user who is treated as a technician, lose administrative keys and
		// the technician layout. Service templates get the resource layout and, for technicians or
		// when requesters may edit approvers, the approval levels. The success key depends on
		// operation; other operations, such as copyTemplate, set a null key.
		JSONObject outputJSON = new JSONObject();
        JSONObject udfFields = new JSONObject();
        try {
            String userType = ServiceDeskUtil.getInstance().getUserType(userId);
            if ((ServiceDeskUtil.getInstance().getSystemUser()).equals(userId)) {
                userType = "Technician";
            }
            DataObject reqTempDO = getReqTemplateDO(tempId);

            if ( !(reqTempDO.isEmpty())) {

                // Also fills the form's id, name, type and resource view, which the calls below
                // read.
                JSONObject reqTempJSON = getTemplateDetails(reqTempForm, reqTempDO, tempId);
                // Fills udfFields with additional-field defaults while adjusting layout
                // permissions.
                JSONArray all_layouts = getFieldIndexPositions(reqTempForm, reqTempDO, tempId, udfFields);                
                JSONObject field_default_val = getSystemDefaultValues(reqTempDO, userId);
                if(udfFields.keys().hasNext()) {
                    field_default_val.put("udf_fields", udfFields);
                }
                
                if("Requester".equals(userType)){
                    removeFieldsForRequester(reqTempJSON);
                    int tech_index = getLayoutIndex(all_layouts, "technician_layout");
                    all_layouts.remove(tech_index);
                }
                // Adds a section of read-only date fields for display on requests.
                if(operation.equals("getTemplate_for_request")){
                    all_layouts = includeDateFieldsLayout(all_layouts);
                }
                
                 // Assets count as available unless the license type is "Standard"; under
                 // isMSPOrSCP the module flag decides instead.
                 boolean isAssetModuleEnabled = !ServiceDeskUtil.getInstance().getLicenseType().equals("Standard");
                 if(ServiceDeskUtil.isMSPOrSCP()) {
					 isAssetModuleEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("Assets");
				 }
                if(isAssetModuleEnabled) {
                    try {
                        for(int i = 0; i < all_layouts.length(); i++) {
                            JSONObject layoutObj = all_layouts.getJSONObject(i);
                            if("technician_layout".equalsIgnoreCase(layoutObj.getString("name")) || "requester_layout".equalsIgnoreCase(layoutObj.getString("name"))) {
                                JSONArray sectionsArray = layoutObj.getJSONArray("sections");
                                for(int j = 0; j < sectionsArray.length(); j++) {
                                    JSONObject sectionObj = sectionsArray.getJSONObject(j);
                                    // When missing, an "asset" field is appended at row 2, column
                                    // 1 of a section named "Requester Details", matched ignoring
                                    // case.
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
                if(reqTempForm.getTemplateType()){
					int resourceView = ((ServiceTemplateForm)reqTempForm).getResourceView();
                    JSONObject resLayout = getResourceLayoutDetails(tempId,resourceView,reqTempForm.getInactiveResourcesState());
                    all_layouts.put(resLayout);
					JSONArray reqLayout=getLayoutConf(all_layouts, "requester_layout");
					ArrayList<String> requesterCanSetFields=getRequesterCanEditFields(reqLayout);
					// Requesters see approval levels only when their layout lets them edit
					// approvers.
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
                    // Returns before the success message is set.
                    return null; 
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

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
     * Strips creator, time, approval and group details before the template is shown to a
     * requester.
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
		// Service templates pass their parent service so field lookups can use it; both kinds are
		// read as a technician in "template_edit" mode.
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
		// Returns allowed values and meta info per field: system fields under their API names,
		// additional fields under udf_fields, and for service templates the resource questions.
		// Exceptions are logged and the partly filled result is returned without a response
		// message. The thread-local is cleared in every case.
		JSONObject json = new JSONObject();
		try{
		JSONObject allowedValsJSON = new JSONObject();
		JSONObject udf_allowedValsJSON = new JSONObject();
		JSONObject metaInfoJSON = new JSONObject();
		JSONObject udf_metaInfoJSON = new JSONObject();
			
		
		String module="template";
		// "template_edit" splits into module "template" and mode "edit"; an underscore at index 0
		// or 1 leaves mode unsplit.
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

		// These fields always get an empty allowed-values array.
		ArrayList noSelectOptionFields = new ArrayList();
		noSelectOptionFields.add("TECHNICIANID");
		noSelectOptionFields.add("SUBCATEGORYID");
		noSelectOptionFields.add("ITEMID");

		// Fields absent from tableToSystemFieldMap that still get API names.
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
                        // The cancelled status is left out of the status options.
                        Long cancelStatusId = HdServiceDeskUtil.getInstance().getStatusID("Cancelled");
			for (int i = 0; i < fields.size(); i++) {
				optionsJSONArr = new JSONArray();
				FieldDetail fd = (FieldDetail) fields.get(i);
				String fieldName = fd.getName();
				boolean isExtraField = extraFieldMap.containsKey(fieldName);
				// Null for additional fields and for columns with no API name.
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
				                
                // Options for additional fields are plain values used as both id and name; system
                // options come from list forms with separate ids and names.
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
                        if( isStatusField && Long.valueOf(key).equals(cancelStatusId) ){
                            continue;
                        }
						optionJSON = new JSONObject();
						optionJSON.put("id", key);
						optionJSON.put("name", val);
						optionsJSONArr.put(optionJSON);
                    }
                }

				if("group".equals(sys_fieldname)){
					TreeMap grp_map = TemplateToGroupUtil.getInstance().getGroupsTreeMap();
					optionsJSONArr = convertTreeMapToJSONArray(grp_map);
				}
				else if("approvers".equals(sys_fieldname)){	

					// Approvers always appear as a read-only multi-select whose options are
					// [{"users": [...]}, {"org_roles": [...]}]. Role keys lose their "_orgRoleId"
					// suffix, and user email values keep only the text between the square
					// brackets, e.g. "x [y]" gives "y".
					fieldType = "MultiSelect";
					read_only = true;
					
					Map serviceApproverList = ServiceTemplateUtil.getInstance().getServiceApproverDetails();
					Set<Map.Entry<String,HashMap>> entrySet = serviceApproverList.entrySet();
					JSONArray roles = new JSONArray();
					JSONArray users = new JSONArray();
					for(Map.Entry<String,HashMap> entry : entrySet){
						optionJSON = new JSONObject();
						String id = entry.getKey();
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

				// Only list-type fields get allowed values.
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

				// Email and editor are reported as single-line and space as multi-select, whatever
				// their stored type.
				if("email_ids_to_notify".equals(sys_fieldname) || "editor".equals(sys_fieldname)){
					fieldType = "Single Line";
				}

				if("space".equals(sys_fieldname)){
					fieldType = "MultiSelect";
				}
				
				JSONObject field_metainfoJSON = new JSONObject();
				// A type missing from fieldTypeMap gives null, which org.json's put treats as
				// removing the key, so no display_type is sent.
				field_metainfoJSON.put("display_type", fieldTypeMap.get(fieldType));
				field_metainfoJSON.put("label", fd.getDisplayName());
				if(read_only){ 
					field_metainfoJSON.put("read_only",read_only);
				}
				if(isUDF){
					String defaultValue = (String) fd.getDefaultValue();
					// Pick-list and radio defaults that fail the allowed-values check are sent as
					// null.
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
					// System fields get meta info only when the column has an API name or is an
					// extra field.
					if (tableToSystemFieldMap.containsKey(fieldName) || isExtraField) {						
						metaInfoJSON.put(sys_fieldname,field_metainfoJSON);
					}
				}
			}

			if(udf_allowedValsJSON.length()>0) allowedValsJSON.put("udf_fields", udf_allowedValsJSON);
			if(udf_metaInfoJSON.length()>0) metaInfoJSON.put("udf_fields", udf_metaInfoJSON);

			if(isService){
				metaInfoJSON.put("questions",ResourceQuestionUtil.getInstance().getQuestionsMetaInfo((Long) templateID));
				allowedValsJSON.put("questions",ResourceQuestionUtil.getInstance().getQuestionOptions((Long) templateID));				
			}
			
			// In edit mode, the template's user group list is added.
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

	/**
	 * Overwrites the stored layout JSON of the form's template; errors are only printed.
	 */
	public void updateLayoutAfterUDFFieldRemoval(RequestTemplateForm reqTempForm, JSONArray all_layouts) {
		try {
			Long tempId = reqTempForm.getTemplateId();

			SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("Template_Customization"));
			reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));

			Criteria crit = new Criteria(Column.getColumn("Template_Customization", "TEMPLATEID"), tempId, 0);
			reqTempSql.setCriteria(crit);

			DataObject tempDO = ResourcesUtil.getInstance().get(reqTempSql);

			Row tempRow = tempDO.getRow("Template_Customization");
			tempRow.set("CUSTOM_JSON", all_layouts.toString());
			tempDO.updateRow(tempRow);

			ResourcesUtil.getInstance().update(tempDO);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the API names of additional fields defined on the given tables, plus those marked
	 * common to all, built from cached ColumnAliases rows.
	 */
	public ArrayList<String> getTemplateUDFFields(ArrayList<String> tableList) throws Exception {
		ArrayList<String> udf_fields = new ArrayList<String>();

		DataObject udfFieldDO = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		Criteria tableCrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),
				tableList.toArray(new String[] {}), 8);
		Criteria commonAddFieldCrit = new Criteria(Column.getColumn("ColumnAliases","IS_COMMON"),true,0);
		tableCrit = tableCrit.or(commonAddFieldCrit);

		Iterator itr = udfFieldDO.getRows("ColumnAliases", tableCrit);
		while (itr.hasNext()) {
			Row columnAliasRow = (Row) itr.next();
			String field = (String) columnAliasRow.get("ALIASNAME");
			Long columnAliasId = (Long) columnAliasRow.get("COLUMNALIASESID");
			String fieldType = (String) columnAliasRow.get("FIELD_TYPE");
			udf_fields.add(WOTemplateUtil.getInstance().getDynamicFieldName(fieldType, columnAliasId));
		}

		return udf_fields;
	}

	/**
	 * Service templates read their service's own table when a category is set, plus
	 * ServiceCatalog_Fields. Incident templates read WorkOrder_Fields and WorkOrder_Multi_Fields.
	 * Each table is named through its dynamic table name.
	 */
	public ArrayList<String> getUDFTableList(RequestTemplateForm reqTempForm) throws Exception {
		ArrayList<String> tableList = new ArrayList<String>();
		Boolean isCatalog = reqTempForm.getTemplateType();

		if (isCatalog) {
			ServiceTemplateForm servTempForm = (ServiceTemplateForm) reqTempForm;
			Long servCatId = servTempForm.getServiceCategoryId();

			if (servCatId != null) {
				String servCategoryName = ServiceCatalogUtil.getInstance().getServiceTable(servCatId);
				tableList.add(servCategoryName);
			}

			tableList.add(MDHSettings.getInstance().getDynamicTableName("ServiceCatalog_Fields"));
		} else {

			tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"));
			tableList.add(MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"));
		}

		return tableList;

	}

	/**
	 * Builds one entry per approval level from 1 to the configured maximum, with org roles by
	 * name, users with name and email, the display name and the default name. Empty levels after
	 * the last one holding approvers are then dropped, though level 1 is always kept. For example,
	 * maximum 5 with approvers at levels 1 and 3 gives levels 1 to 3, with level 2 empty. Errors
	 * are printed and what was built is returned.
	 */
	public JSONArray getApproverDetails(Long tempId) {
		JSONArray approverLevels = new JSONArray();
		try {
			Map rev_orgRolesMap = RoleUtils.getInstance().getAllRolesMap();
			Map orgRolesMap = ServiceDeskUtil.getInstance().reverseMap(rev_orgRolesMap);
			// Role ids 1 and 2 are named by fixed tokens rather than from the roles map.
			orgRolesMap.put(1l, "$DEPT_HEAD$");
			orgRolesMap.put(2l, "$REPORTING_TO$");
			int maxStages = GlobalConfigUtil.getInstance().getGlobalConfigValueAsInt("MaxAllowedApprovalLevels", "ApprovalRestriction");

			HashMap<Integer, String> approvalLevelNamesMap = getApprovalLevelDisplayName(tempId, null);
			HashMap<Integer, String> defaultApprovalLevelNamesMap = getDefaultLevelNamesMap();

			// Handle the condition for empty approval levels
			List<JSONObject> approvalLevelsList = new ArrayList<>();
			int lastNonEmptyLevel = 1; // Track the last non-empty level
			for (int stageNo = 1; stageNo <= maxStages; stageNo++) {
				JSONObject per_approval_level = new JSONObject();
				JSONObject approvers = new JSONObject();
				JSONArray org_roles = new JSONArray();
				JSONArray users = new JSONArray();
				List approversList = ServiceTemplateUtil.getInstance().getApproversForService(tempId, stageNo);
				for (int k = 0; k < approversList.size(); k++) {
					JSONObject per_approver = new JSONObject();
					String approverId = (String) approversList.get(k);
					String approverName = null;
					String[] arr = approverId.split("_");
					if (approverId.indexOf("orgRoleId") > 0) {
						Long apprv_id = Long.valueOf(arr[0]);
						approverName = (String) orgRolesMap.get(apprv_id);
						per_approver.put("id", apprv_id);
						per_approver.put("name", approverName);
						org_roles.put(per_approver);
					} else {
						approverName = ServiceDeskUtil.getInstance().getUserName(Long.valueOf(approverId));
						String emailId = ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(approverId));
						per_approver.put("id", approverId);
						per_approver.put("name", approverName);
						per_approver.put("email_id", emailId);
						users.put(per_approver);
					}
				}

				if (org_roles.length() > 0 || users.length() > 0) {
					lastNonEmptyLevel = stageNo;
				}
				approvers.put("org_roles", org_roles);
				approvers.put("users", users);

				per_approval_level.put("level", stageNo);
				per_approval_level.put("display_name", approvalLevelNamesMap.get(stageNo));
				per_approval_level.put("internal_name", defaultApprovalLevelNamesMap.get(stageNo));
				per_approval_level.put("approvers", approvers);
				approvalLevelsList.add(per_approval_level);
			}

			// Remove the empty levels after the last non-empty one
			approvalLevelsList.subList(lastNonEmptyLevel, maxStages).clear();

			// By here the trailing empty levels are gone: with lastNonEmptyLevel 3 and maximum 5,
			// list indexes 3 and 4, that is levels 4 and 5, were cleared.
			if (!approvalLevelsList.isEmpty()) {
				approverLevels = new JSONArray(approvalLevelsList);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return approverLevels;
	}

	/**
	 * Parses the stored layout JSON and completes each field's permissions and sizes from the
	 * template's Form_Customizer rows, collecting additional-field defaults into udfFields. The
	 * technician layout must exist; the requester layout is optional.
	 */
	public JSONArray getFieldIndexPositions(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId,
			JSONObject udfFields) throws Exception {
		Boolean isUDFDeleted = false;
		JSONArray reqFields = null;
		Row temp_index_row = tempDO.getRow("Template_Customization");
		JSONArray all_layouts = new JSONArray((String) temp_index_row.get("CUSTOM_JSON"));
		int tech_index = this.getLayoutIndex(all_layouts, "technician_layout");
		JSONArray techFields = all_layouts.getJSONObject(tech_index).getJSONArray("sections");
		getFieldPermissions(reqTempForm, isUDFDeleted, true, tempId, techFields, udfFields);

		int req_index = this.getLayoutIndex(all_layouts, "requester_layout");
		if (req_index != -1) {
			reqFields = all_layouts.getJSONObject(req_index).getJSONArray("sections");
			getFieldPermissions(reqTempForm, isUDFDeleted, false, tempId, reqFields, udfFields);
		}
		if (isUDFDeleted) {
			updateLayoutAfterUDFFieldRemoval(reqTempForm, all_layouts);
		}
		// Fills blank values in udfFields in place; the return value is not needed.
		this.replaceEmptyUDFValues(udfFields);
		return all_layouts;
	}

	/**
	 * Converts the template's stored default row into API JSON. TITLE becomes subject, DESCRIPTION
	 * and RESOLUTION become {"content"} objects, IMPACTDETAILS a string, and other columns
	 * {"id","name"} objects named through tableToSystemFieldMap. Nulls and empty strings are
	 * skipped, ids no longer defined are dropped, and errors are printed.
	 */
	public JSONObject getSystemDefaultValues(DataObject tempDO, Long userId) {
		JSONObject systemDefValues = new JSONObject();
		try {
			SDResourceBundle bnd = new SDResourceBundle(userId);

			Row fieldRow = tempDO.getRow("RequestTemplate_Fields");
			if (fieldRow != null) {
				List columnList = fieldRow.getColumns();

				for (int i = 0; i < columnList.size(); i++) {
					String columnName = (String) columnList.get(i);
					Object columnValue = fieldRow.get(columnName);
					if(!columnName.equals("TEMPLATEID")) {
						// For mobile clients, when the template's form has the mode field, the
						// default mode becomes the "Mobile App" mode if one exists.
						if (columnName.equals("MODEID")) {
							Hashtable hash = WorkOrderUtil.getInstance().modeDefinition((Long) columnValue, false, "internal_name");
							APIRequest apiRequest = APIContext.getAPIRequest();
							String templateName = fieldRow.get("TEMPLATEID") != null ? WOTemplateUtil.getInstance().getTemplateName(fieldRow.getLong("TEMPLATEID")) : null;
							DataObject formCustimizerDO = templateName != null ? WOTemplateUtil.getInstance().getCustomizerDataForTemplate(templateName) : null;
							Row formCustomizerRow = formCustimizerDO != null ? formCustimizerDO.getRow("Form_Customizer", new Criteria(Column.getColumn("Form_Customizer",
									"FIELD_NAME"), "mode", 0, false)) : null;
							Boolean isModePresent = formCustomizerRow != null ? true : false;
							Boolean isFromMobileApp = apiRequest != null ? apiRequest.isFromMobileClient() : false;
							if (isModePresent && isFromMobileApp) {
								Long modeID = SDUtil.getInstance().getKeyForValue(hash, "Mobile App");
								if (modeID != null) {
									columnValue = modeID;
								}
							}
						}
						if (columnValue != null && !(columnValue instanceof String && ((String) columnValue).equals(""))) {
							if (columnName.equals("TITLE")) {
								systemDefValues.put("subject", columnValue);
							} else if (columnName.equals("DESCRIPTION")) {
								JSONObject contentObj = new JSONObject();
								contentObj.put("content", columnValue);
								systemDefValues.put("description", contentObj);
							}else if(columnName.equals("RESOLUTION")) {
								JSONObject resObj = new JSONObject();
								resObj.put("content", columnValue);
								systemDefValues.put("resolution",resObj);
							}else if(columnName.equals("IMPACTDETAILS")){
								systemDefValues.put("impact_details",columnValue);
							}
							else {

								// A status id no longer defined falls back to the "Open" status
								// id.
								if (columnName.equals("STATUSID")) {
									if (!WorkOrderUtil.getInstance().statusDefinition().containsKey(columnValue)) {
										columnValue = HdServiceDeskUtil.getInstance().getStatusID("Open").toString();
									}
								} else if (columnName.equals("MODEID")
										? !WorkOrderUtil.getInstance().modeDefinition().containsKey(columnValue)
										: columnName.equals("LEVELID")
												? !WorkOrderUtil.getInstance().levelDefinition().containsKey(columnValue)
												: columnName.equals("GROUPID")
														? !WorkOrderUtil.getInstance().groupDefinition().containsKey(columnValue)
														: columnName.equals("CATEGORYID")
																? !WorkOrderUtil.getInstance().categoryDefinition().containsKey(columnValue)
																: columnName.equals("SUBCATEGORYID")
																		? !WorkOrderUtil.getInstance()
																				.subCategoryDefinition().containsKey(columnValue)
																		: columnName.equals("ITEMID")
																				? !WorkOrderUtil.getInstance()
																						.itemDefinition().containsKey(columnValue)
																				: columnName.equals("PRIORITYID")
																						? !WorkOrderUtil.getInstance()
																								.priorityDefinition()
																								.containsKey(columnValue)
																						: columnName
																								.equals("IMPACTID")
																										? !SDUtil
																												.impactDefinition()
																												.containsKey(columnValue)
																										: columnName
																												.equals("URGENCYID")
																														? !SDUtil
																																.urgencyDefinition()
																																.containsKey(columnValue)
																														: columnName
																																.equals("REQUESTTYPEID")
																																		? !SDUtil
																																				.requestTypeDefinition()
																																				.containsKey(columnValue)
																																		: columnName
																																				.equals("SERVICEID") ? !SDUtil
																																						.serviceDefinition()
																																						.containsKey(columnValue)
																																						: false) {
									continue;
								}

								String name = WorkOrderUtil.getInstance().resolveColumnValue(bnd, columnName, columnValue.toString(), null);
								JSONObject obj = new JSONObject();
								obj.put("id", columnValue);
								obj.put("name", name);
								// Columns without an API name are left out.
								String jsonAttrName = tableToSystemFieldMap.get(columnName);
								if (jsonAttrName != null) {
									systemDefValues.put(jsonAttrName, obj);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return systemDefValues;
	}

	/**
	 * Completes each field of the given sections from the template's Form_Customizer rows:
	 * mandatory flag, requester edit flag, view flag in the technician layout, help text and
	 * default sizes; subject and requester_name are always mandatory. Fields without a row are
	 * kept only when they are subject, description, status, asset or requester_name. Service
	 * templates drop incident additional fields that are not common, additional-field defaults are
	 * collected from the technician layout only, and sections left empty are removed.
	 */
	public void getFieldPermissions(RequestTemplateForm reqTempForm, Boolean isUDFDeleted, Boolean is_tech_layout,
			Long tempId, JSONArray segments, JSONObject udfFields) throws Exception {
		JSONArray seg_fields = new JSONArray();
		String db_field_name = null;
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Rows are found by the form's template name, which getTemplateDetails set.
		DataObject tempDO = WOTemplateUtil.getInstance().getCustomizerDataForTemplate(reqTempForm.getTempName());
		DataObject allUdfDo = RequestTemplateCacheUtil.getInstance().getAllUDFDOFromCache();
		// Only additional fields of the incident tables are loaded for the service-template check.
		Criteria udfcrit = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Fields"), 0);
		udfcrit = udfcrit.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"),MDHSettings.getInstance().getDynamicTableName("WorkOrder_Multi_Fields"), 0));
		DataObject udfDo = null;
		if(allUdfDo != null && allUdfDo.containsTable("ColumnAliases")) {
			udfDo = allUdfDo.getDataObject("ColumnAliases", udfcrit);
		}
		for (int segIndex = 0; segIndex < segments.length(); segIndex++) {
			JSONObject segment = segments.getJSONObject(segIndex);
			int col_count = segment.getInt("column_count");
			// Fields span two columns in a single-column section.
			int col_size = col_count == 1 ? 2 : 1;
			JSONArray sec_fields = segment.getJSONArray("fields");
			if (sec_fields.length() <= 0) {
				segments.remove(segIndex);
				segIndex--;
			}
			for (int k = 0; k < sec_fields.length(); k++) {
				Boolean isExceptionField = false;
				Boolean fieldNotAllowed = false;
				JSONObject per_field = sec_fields.getJSONObject(k);
				String fieldName = per_field.get("name").toString();
				db_field_name = fieldName;
				try {
					if(reqTempForm.getTemplateType() && fieldName.startsWith("udf_")) {
						String[] udfFieldSplitArr = fieldName.split("_");
						Long udfFieldId = Long.valueOf(udfFieldSplitArr[2]);
						Criteria field_crit = new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), udfFieldId, 0);
						if(udfDo != null && udfDo.containsTable("ColumnAliases")) {
							Row udfRow = udfDo.getRow("ColumnAliases", field_crit);
							if(udfRow != null) {
								boolean is_common = (Boolean) udfRow.get("IS_COMMON");
								if(!is_common) {
									fieldNotAllowed = true;
								}
							}
						}
					}
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception while removing incident additional field from layout",e);
				}
				// Asset is hidden on "Standard" licenses unless isMSPOrSCP holds.
				if(!ServiceDeskUtil.isMSPOrSCP() && fieldName.equals("asset") && ServiceDeskUtil.getInstance().getLicenseType().equals("Standard")) {
					sec_fields.remove(k);
					k--;
				}
				// Hook for subclasses; the base version returns the flag unchanged.
				fieldNotAllowed = this.fieldNotAllowedCheck(fieldName,fieldNotAllowed);
				if(!fieldNotAllowed) {
					if(formCustomizerFieldMap.containsKey(fieldName)) {
						db_field_name = formCustomizerFieldMap.get(fieldName);
					}
					if (reqTempForm.getTemplateType() && (fieldName.equals("editor") || fieldName.equals("approvers"))) {
						isExceptionField = true;
					}
					if (fieldName.equals("email_ids_to_notify"))
					{
						isExceptionField = true;
					}
					if (fieldName.equals("space") && HdServiceDeskUtil.getInstance().isModuleEnabled("Space") && ("facility").equals(MDHSettings.getInstance().getPortalShortNameForHelpdesk())) {
						isExceptionField = true;
					}
					Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FIELD_NAME"), db_field_name,
							0, false);
					Row fieldRow = tempDO.getRow("Form_Customizer", crit);
					if (fieldRow != null) {
						Boolean mandatory = (Boolean) (fieldRow.get("MANDATORY"));
						Boolean is_editable = (Boolean) (fieldRow.get("EDIT"));
						Boolean is_viewable = (Boolean) (fieldRow.get("VIEWABLE"));
						Object default_value = (String) (fieldRow.get("DEFAULT_VALUE"));
						String help_text = (String) (fieldRow.get("HELP_TEXT"));
						if (help_text != null && !help_text.equals("")) {
							per_field.put("help_text", help_text);
						}
						mandatory = (fieldName.equals("subject") || fieldName.equals("requester_name")) ? true : mandatory;
						per_field.put("mandatory", mandatory);
						per_field.put("requester_can_edit", is_editable);
						if (is_tech_layout) {
							per_field.put("requester_can_view", is_viewable);
							if (!systemFieldToTableMap.containsKey(fieldName) && !mandatoryFields.contains(fieldName)
									&& !formCustomizerFieldMap.containsKey(fieldName) && !isExceptionField)
							{
								// Date defaults become {"value", "display_value"} formatted for
								// the current user; pick-list defaults that fail the
								// allowed-values check become null.
								if (fieldName.contains("date") && default_value != null) {
									JSONObject defValue = new JSONObject();
									defValue.put("value", default_value);
									defValue.put("display_value", ServiceDeskUtil.getTimeAsString(userId,
											new Long(default_value.toString()), "-"));
									udfFields.put(fieldName, defValue);
								} else {
									if (fieldName.contains("pick") && default_value != null) {
										Long columnAliasId = WorkOrderAPIUtil.getInstance()
												.getColumnAliasIdFromFieldName(fieldName);
										try {
											WorkOrderValidationUtil.getInstance().checkUDFAllowedValues(columnAliasId,
													default_value);
										} catch (Exception e) {
											default_value = null;
											e.printStackTrace();
										}
									}
									udfFields.put(fieldName, default_value);
								}

							}
						}
						JSONObject position = per_field.getJSONObject("position");
						if (!position.has("row_size")) {
							position.put("row_size", 1);
						}

						// Subject and description default to two columns wide.
						if (!position.has("col_size")) {
							if (fieldName.equals("description") || fieldName.equals("subject")) {
								col_size = 2;
							}
							position.put("col_size", col_size);
						}
					} else {
						// Core fields missing a row get fixed permissions: subject and status
						// mandatory, description optional, and all editable by requesters.
						if (fieldName.equals("subject") || fieldName.equals("description")
								|| fieldName.equals("status")) {
							boolean mandatory = (fieldName.equals("description")) ? false : true;
							per_field.put("mandatory", mandatory);
							per_field.put("requester_can_edit", true);
							if (is_tech_layout) {
								per_field.put("requester_can_view", true);
							}
						} else if (fieldName.equals("asset") || fieldName.equals("requester_name")) {
							// Kept in the layout even without a form customizer row
						} else {
							fieldNotAllowed = true;
							isUDFDeleted = true;
						}
					}
				}

				if (fieldNotAllowed) {
					sec_fields.remove(k);
					k--; // Need to decrease the index to avoid index mismatch in next iteration
					if (sec_fields.length() <= 0) {
						segments.remove(segIndex);
						segIndex--;
					}
				}
			}
		}

	}

	/**
	 * Rebuilds the resource layout from mapping and question rows. In relative view an expandable
	 * resource takes a row of its own, while the others fill columns 1 and 2 in pairs. For
	 * example, A and B normal, then C expandable, then D normal place A at row 1 col 1, B at row 1
	 * col 2, C at row 2 and D at row 3 col 1. Otherwise stored positions are used, and unplaced
	 * resources with -1 go to the next row in column 1.
	 */
	public JSONObject getResourceLayoutDetails( Long templateId, int resourceView, Boolean showInactiveResources ) throws Exception{
		boolean isRelativeView = resourceView == 1;
		int resRowNo = 0, resColNo = 0, maxRowNo = 0, maxColNo = 0;
		JSONArray resSections = new JSONArray();
		DataObject resQnDao = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO( templateId, showInactiveResources );
		DataObject qnDao = ServiceCatalogUtil.getInstance().getQuestionDO();
		Iterator <Row> resItr = resQnDao.getRows( "CatalogResource" );
		while( resItr.hasNext() ) {
			Row resRow = resItr.next();
			Long resId = (Long) resRow.get( "UID" );
			Criteria resTempCrit = new Criteria( Column.getColumn( "ResourceTemplateMapping", "RESOURCEID" ), resId, QueryConstants.EQUAL );
			Row resTempRow = resQnDao.getRow( "ResourceTemplateMapping", resTempCrit );
			String resName = (String) resRow.get( "TITLE" );
			String resDesc = (String) resRow.get( "DESCRIPTION" );
      Integer resColumn = ( Integer ) resTempRow.get( "RESOURCE_COLUMN" );
			Integer resOrder = ( Integer ) resTempRow.get( "RESOURCE_ORDER" );
			Boolean isExpendable = ( Boolean ) resRow.get( "IS_EXPENDABLE" );
			Boolean isAssociationdeleted = (Boolean) resTempRow.get( "ISDELETED" );
			Boolean isResourcedeleted = (Boolean) resRow.get( "ISDELETED" );
			if( isRelativeView ) {
				resColNo = isExpendable ? 1 : resColNo + 1;
				if( resColNo == 1 ) {
					resRowNo++;
				}
      } else {
        if (resOrder.intValue() == -1 || resColumn.intValue() == -1){
          resOrder = maxRowNo + 1;
          resColumn = 1;
        }
        maxRowNo = resOrder.intValue() > maxRowNo ? resOrder.intValue() : maxRowNo;
        resRowNo = resOrder;
        resColNo = resColumn;
      }
			JSONObject resPosition = new JSONObject().put( "row", resRowNo ).put( "col", resColNo );
			JSONObject resLayout = new JSONObject().put( "title", resName ).put( "name", "res_"+resId ).put( "is_deleted", isAssociationdeleted || isResourcedeleted).put( "help_text", resDesc ).put( "position", resPosition ).put( "collapsed_state", (isExpendable.booleanValue() ? "expanded" : "none") );
			JSONArray fieldsLayout = new JSONArray();
			Criteria resQnCrit = new Criteria( Column.getColumn( "Resource_Question", "CatResID" ), resId, QueryConstants.EQUAL );
			Iterator <Row> resQnItr = resQnDao.getRows( "Resource_Question", resQnCrit );
			Integer questionColumn = -1;
			Integer questionOrder = -1;
			Integer maxRow = -1;
			while( resQnItr.hasNext() ) {
				Row resQnRow = resQnItr.next();
				Long qnId = ( Long ) resQnRow.get( "QUESTIONID" );
				Integer qnColumn = ( Integer ) resQnRow.get( "QUESTION_COLUMN" );
				Integer qnOrder = ( Integer ) resQnRow.get( "QUESTION_ORDER" );
				Criteria qnCrit = new Criteria( Column.getColumn( "Questions", "QUESTIONID" ), qnId, QueryConstants.EQUAL );
				Row qnRow = qnDao.getRow( "Questions", qnCrit );
				String qnType = ( String ) qnRow.get( "TYPE" );
				String qnApiKey = WOTemplateUtil.getInstance().getResourceQuestionKey( qnType, qnId );
				Boolean isQuestionAssndeleted = (Boolean) resQnRow.get( "IS_DELETED" );
				Boolean isQuestiondeleted = (Boolean) qnRow.get( "ISDELETED" );
				// Unplaced questions follow the last placed one. In non-expandable resources each
				// takes the next row; in expandable ones they alternate between column 2 of the
				// current row and column 1 of the next.
				if( qnColumn != -1 && qnOrder != -1 ) {
					questionColumn = qnColumn;
					questionOrder = qnOrder;
					if( maxRow < questionOrder ) {
						maxRow = questionOrder;
					}
				} else {
					if( !isExpendable ) {
						questionOrder = ++maxRow;
					} else {
						if( questionColumn == 2 ) {
							questionOrder = ++maxRow;
							questionColumn = 1;
						} else {
							questionColumn = 2;
						}
					}
				}
				JSONObject qnPosition = new JSONObject().put( "row", questionOrder ).put( "col", questionColumn );
				JSONObject qnLayout = new JSONObject().put( "name", qnApiKey ).put( "mandatory", false ).put( "is_deleted", isQuestionAssndeleted || isQuestiondeleted ).put( "position", qnPosition );
				fieldsLayout.put( qnLayout );
			}
			// Resets the column after a full pair or an expandable resource, so the next resource
			// starts a new row.
			if( isRelativeView && (resColNo == 2 || isExpendable) ) {
				resColNo = 0;
			}
			resLayout.put( "fields", fieldsLayout );
			resSections.put( resLayout );
		}
		// resource_view is included so a resubmitted layout carries it, since updateTemplate and
		// addTemplate read it from there.
		JSONObject toRet = new JSONObject().put( "name", "resource_layout" ).put( "sections", resSections ).put( "resource_view", resourceView );
		return toRet;
	}

	/**
	 * Returns null when loading fails.
	 */
	public DataObject getResourceDO( Long tempId ) {
		DataObject resDO = null;
		try{
			resDO = ResourceQuestionUtil.getInstance().getCataLogResourcesQuestionsDO( tempId, false );
		}catch( Exception e ){
			e.printStackTrace();
		}
		return resDO;
	}

	/**
	 * Reads from the cache under "REQUEST_TEMPLATE_DETAILS" plus the id, registered with the list
	 * of six tables. A miss, an empty result, or one lacking RequestTemplate_List runs the joined
	 * query and caches its result. The result is always a clone, so callers may change it freely.
	 */
	public DataObject getReqTemplateDO(Long tempId) throws Exception {
        DataObject tempDO = null;
        try {
            ArrayList requestTemplateTableNames = new ArrayList(3);
            requestTemplateTableNames.add("RequestTemplate_List");
            requestTemplateTableNames.add("RequestTemplate_Fields");
						requestTemplateTableNames.add("Template_Customization");
						requestTemplateTableNames.add("ServiceTemplate_Cost");
						requestTemplateTableNames.add("ResourceTemplateMapping");
						requestTemplateTableNames.add("CatalogResource");

            String cacheName = "REQUEST_TEMPLATE_DETAILS" + tempId.toString();
            logger.log(Level.FINE, "getting templateFieldDetails from cache {0}", cacheName);
            tempDO = (DataObject) CacheManager.getCacheRepository().getFromCache(cacheName, requestTemplateTableNames, false);
            if (tempDO == null || tempDO.isEmpty() || !tempDO.containsTable("RequestTemplate_List")) {

                //SelectQuery to fetch details of the Request Template
                SelectQuery reqTempSql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
								Join tempFields_join = new Join("RequestTemplate_List", "RequestTemplate_Fields",
                                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
                Join fieldIndex_Join = new Join("RequestTemplate_List", "Template_Customization",
								                new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join resTemplateJoin = new Join("RequestTemplate_List", "ResourceTemplateMapping",
												new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join serviceCostJoin = new Join("RequestTemplate_List", "ServiceTemplate_Cost",
												new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN);
								Join resJoin = new Join("ResourceTemplateMapping", "CatalogResource",
												new String[]{"RESOURCEID"}, new String[]{"UID"}, Join.LEFT_JOIN);
                reqTempSql.addJoin(tempFields_join);
                reqTempSql.addJoin(fieldIndex_Join);
								reqTempSql.addJoin(resTemplateJoin);
								reqTempSql.addJoin(serviceCostJoin);
								reqTempSql.addJoin(resJoin);
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
                reqTempSql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
                reqTempSql.addSelectColumn(Column.getColumn("Template_Customization", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("ResourceTemplateMapping", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("ServiceTemplate_Cost", "*"));
								reqTempSql.addSelectColumn(Column.getColumn("CatalogResource", "*"));

                Criteria crit = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, QueryConstants.EQUAL);
                reqTempSql.setCriteria(crit);
                tempDO = DataAccessUtil.getInstance().get(reqTempSql);
                CacheManager.getCacheRepository().addToCache(cacheName, tempDO, requestTemplateTableNames);
            }
            logger.log(Level.FINE, "getRequestTemplate >> added DO {0}", tempDO);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (DataObject) tempDO.clone();
    }

	/**
	 * Reads the template row and fills the form's id, name, type, visibility, style and resource
	 * view. It then builds the template JSON: groups, creator, times, icon, help texts, service
	 * category, task and approval settings, cost and lifecycle. Errors are printed and the partly
	 * built object is returned.
	 */
	public JSONObject getTemplateDetails( RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId ){
        JSONObject templateJSON = new JSONObject();
				try{
						Row tempRow = tempDO.getRow("RequestTemplate_List");
						Row tempCustomizer = tempDO.getRow("Template_Customization");

            Long created_By = (Long)tempRow.get("CREATEDBY");
            Long created_time = (Long)tempRow.get("CREATEDTIME");
            String tempName = (String)tempRow.get("TEMPLATENAME");
						String comments = (String)tempRow.get("COMMENTS");
            Boolean isCatalog = (Boolean)tempRow.get("IS_CATALOG_TEMPLATE");
            Boolean showToRequester = (Boolean)tempRow.get("SHOWTOREQUESTER");
            Boolean is_deleted = (Boolean)tempRow.get("ISDELETED");
						int resource_view = (Integer)tempRow.get("RESOURCE_VIEW");
						JSONObject styleProperties = new JSONObject();
						String stylePropStr = (String)tempCustomizer.get("STYLE_PROPERTIES");
						if (stylePropStr != null) {
							styleProperties = new JSONObject(stylePropStr);
						}
            reqTempForm.setTemplateId( tempId );
            reqTempForm.setTempName( tempName );
						reqTempForm.setTemplateType( isCatalog );
						reqTempForm.setShowToRequester( showToRequester );
						reqTempForm.setStyleProperties( styleProperties );
						if (isCatalog) {
							((ServiceTemplateForm)reqTempForm).setResourceView( resource_view );
						}

						Long servId = (Long)tempRow.get("PARENT_SERVICE");
						Boolean notify_approver = (Boolean)tempRow.get("AUTOAPPROVAL");
						Boolean all_should_approve = (Boolean)tempRow.get("ALLSHOULDAPPROVE");
						Boolean first_response = (Boolean)tempRow.get("FIRSTRESPONSE");
						Boolean assign_tech_after_approve = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
						Boolean trigger_task_on_create = (Boolean)tempRow.get("TRIGGERTASKONCREATE");
						Boolean trigger_task_on_approve = (Boolean)tempRow.get("TRIGGERTASKONAPPROVE");
						Boolean assign_tech_if_approved = (Boolean)tempRow.get("ASSIGNTECHIFAPPROVED");
						Boolean create_after_approval = (Boolean)tempRow.get("CREATE_AFTER_APPROVAL");
						Boolean can_requester_view_tasks = (Boolean)tempRow.get("CAN_REQUESTER_VIEW_TASKS");
						Boolean has_user_group = (Boolean)tempRow.get("HAS_USER_GROUP");
						Boolean has_group = (Boolean)tempRow.get("HAS_GROUP");
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						String status = (String)tempRow.get( "STATUS" );
                        // is_enabled follows STATUS, while inactive reports the ISDELETED
                        // soft-delete flag.
                        Boolean is_enabled = status.equals("ACTIVE");
						String help_text = (String)tempRow.get("HELP_TEXT");
						String technician_help_text = (String)tempRow.get("TECHNICIAN_HELP_TEXT");


						JSONArray groupJSON = new JSONArray();
						if(has_group){
							TreeMap selectedGroups = TemplateToGroupUtil.getInstance().getSelectedGroupsList(tempId);
							groupJSON= convertTreeMapToJSONArray(selectedGroups);
						}
						templateJSON.put("support_groups",groupJSON);

						JSONArray usergroupJSON = new JSONArray();
						if(has_user_group){
							String module = isCatalog ? "ServiceCatalog" : "RequestTemplate";
							TreeMap userGroups = UserGroupUtil.getInstance().getSelectedUserGroupsList(tempId, module);
							usergroupJSON= convertTreeMapToJSONArray(userGroups);
						}
						templateJSON.put("user_groups",usergroupJSON);

						JSONObject userObj =  new JSONObject();
						userObj.put("id",created_By);
						userObj.put("name",ServiceDeskUtil.getInstance().getUserName(created_By));

						JSONObject createdTimeObj =  new JSONObject();
						createdTimeObj.put("value",created_time);
						createdTimeObj.put("display_value",ServiceDeskUtil.getTimeAsString(userId,created_time, "-"));

						templateJSON.put("id",tempId);
						templateJSON.put("name", tempName);
						templateJSON.put("description",comments);
						templateJSON.put("is_service_template",isCatalog);
						templateJSON.put("show_to_requester",showToRequester);
						templateJSON.put("created_by",userObj);
						templateJSON.put("created_time",createdTimeObj);
						templateJSON.put("inactive",is_deleted);
						templateJSON.put("style_properties",styleProperties);
                        templateJSON.put("is_enabled", is_enabled);

						JSONObject icon = new JSONObject();
						// Without a stored image, the icon points to a default file chosen by
						// template type.
						if(tempRow.get("IMAGE_MEDIAID") != null){
							icon.put("id",tempRow.getLong("IMAGE_MEDIAID"));
							icon.put("content-url","/api/v3/request_templates/"+tempId+"/images/"+tempRow.getLong("IMAGE_MEDIAID"));
						} else if(isCatalog) {
							icon.put("content-url","/custom/templateicons/service-default.svg");
						} else {
							icon.put("content-url","/custom/templateicons/incident-default.svg");
						}
						templateJSON.putOpt("icon", icon);

						if (EntityFields.hasHtmlFields(Entity.getByName("request_template"))) {
							templateJSON.put("image_token", InlineImageUtil.getInstance().getImageToken("request_template", tempId, null));
						}

						if(help_text != null && !help_text.equals("")){
							templateJSON.put("help_text",help_text);
						}
						if(technician_help_text != null && !technician_help_text.equals("")) {
							templateJSON.put("technician_help_text",technician_help_text);
						}

						JSONObject servCatIdObj = new JSONObject();
						if(servId != null) {
							servCatIdObj.put("id",servId);
							String servCatName = ServiceCatalogUtil.getInstance().getServiceName(servId);
							String servCatDesc = ServiceCatalogUtil.getInstance().getServiceDescription(servId);
							servCatIdObj.put("name",servCatName);
							servCatIdObj.put("description",servCatDesc);
						}
						templateJSON.put("service_category",servCatIdObj);


						JSONObject taskConf =  new JSONObject();
						// Task settings are trimmed for the current user, who may differ from the
						// user passed to getTemplateAPI.
						if( "Requester".equalsIgnoreCase( ServiceDeskUtil.getInstance().getUserType( userId ) ) ) {
							taskConf.put("can_requester_view_tasks",can_requester_view_tasks);
						}
						else {
							taskConf.put("trigger_after_creation",trigger_task_on_create);
							taskConf.put("trigger_after_approval",trigger_task_on_approve);
							taskConf.put("create_after_approval",create_after_approval);
							taskConf.put("can_requester_view_tasks",can_requester_view_tasks);
						}
						templateJSON.put("task_configurations",taskConf);


						JSONObject approvalConf =  new JSONObject();
						if(isCatalog){
							approvalConf.put("assign_tech_after_approve",assign_tech_after_approve);
							approvalConf.put("approval_notification_on_create",notify_approver);
							approvalConf.put("all_should_approve",all_should_approve);
							approvalConf.put("any_one_can_approve",first_response);
							Row serviceCostRow = tempDO.getRow("ServiceTemplate_Cost");
							JSONObject costInfo =  new JSONObject();
							// Cost counts as enabled when a cost row exists, independently of
							// IS_COST_ENABLED.
							if(serviceCostRow != null){
								templateJSON.put("is_cost_enabled",true);
								costInfo.put("cost_comments",serviceCostRow.get("ADDITIONALCOMMENTS"));
								costInfo.put("service_cost",serviceCostRow.get("TEMPLATECOST"));
							} else {
								templateJSON.put("is_cost_enabled",false);
								costInfo.put("cost_comments","");
								costInfo.put("service_cost",0.0);
							}
							templateJSON.put("cost_details",costInfo);
						} else {
							approvalConf.put("all_should_approve",all_should_approve);
							approvalConf.put("any_one_can_approve",first_response);
						}

						// The default service item always reports cost as off.
						if("Default Service Item".equals(tempName)) {
							JSONObject costInfo =  new JSONObject();
							templateJSON.put("is_cost_enabled",false);
							costInfo.put("cost_comments","");
							costInfo.put("service_cost",0.0);
							templateJSON.put("cost_details",costInfo);
						}

						// Only the first partial lifecycle detail is sent.
						Long lifeCycleId= LifeCycleUtil.getInstance("request").getLifeCycleForTemplate(tempId);
						if(lifeCycleId != null) {
							JSONArray partialDetailsArr=LifeCycleUtil.getInstance("request").getLifeCyclePartialDetails(new Long[]{lifeCycleId},true);
						    if(partialDetailsArr.length()>0){
						        templateJSON.put("lifecycle", partialDetailsArr.getJSONObject(0));
						    }
					    }


						templateJSON.put("approval_configurations",approvalConf);

						logger.log(Level.FINE, "getRequestTemplate Details:{0}", tempDO);
				}catch(Exception e){
						e.printStackTrace();
				}
        return templateJSON;
    }

	/**
	 * Walks keys and values in parallel, which a TreeMap yields in the same key order, producing
	 * {"id","name"} objects sorted by key.
	 */
	public JSONArray convertTreeMapToJSONArray(TreeMap<String, String> map) throws Exception {
		JSONArray jsonArr = new JSONArray();
		Set set = map.keySet();
		Collection col = map.values();

		Iterator it = set.iterator();
		Iterator it2 = col.iterator();
		while(it.hasNext()) {
			String id = (String)it.next();
			String value = (String) it2.next();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("id",id);
			jsonObj.put("name",value);
			jsonArr.put(jsonObj);
		}
		return jsonArr;
	}

	/**
	 * Looks up the expected type by attribute name; names not in layoutFieldTypeMap, JSON null and
	 * "" are invalid. org.json gives a bare number such as 2 as an Integer, so "level": 2 passes
	 * while "level": "2" fails. On failure, the message names the attribute and the context
	 * string.
	 */
	public Boolean checkFieldType( RequestTemplateForm reqTempForm, Object field, String attr_name, String json_attribute ) throws Exception {
		Boolean isValid = true;
		ArrayList<String> paramList = new ArrayList<String>();
		String type = layoutFieldTypeMap.get(attr_name);
		if (type != null && isValid && field != JSONObject.NULL && !field.equals("")) {
			if(attr_name.equals("approvers")) {

			}
		   if(type.equals("String")) {
			   isValid = field instanceof String;
		   } else if(type.equals("Integer")) {
			   isValid = field instanceof Integer;
		   } else if(type.equals("JSONObject")) {
			   isValid = field instanceof JSONObject;
		   } else if(type.equals("JSONArray")) {
			   isValid = field instanceof JSONArray;
		   } else if(type.equals("Boolean")) {
			   isValid = field instanceof Boolean;
		   }
		} else {
			isValid = false;
		}
		if(!isValid) {
			paramList.add(attr_name);
			paramList.add(json_attribute);
			reqTempForm.setResponseObj("invalid.field.type.msg", "error", paramList, null);
		}

		return isValid;
	}

	 /**
	  * Reports only the first missing key, in list order.
	  */
	 public Boolean checkMandatoryFields( RequestTemplateForm reqTempForm, ArrayList mandatoryFields, JSONObject jsonObject,String json_attribute ) throws Exception {
        ArrayList<String> paramList = new ArrayList<String>();
        Iterator itr = mandatoryFields.iterator();

        while (itr.hasNext()) {
            String key = (String) itr.next();
          if (!jsonObject.has(key)) {
						paramList.add( key );
            paramList.add( json_attribute );
            reqTempForm.setResponseObj("api.validation.mandatory.notfound", "error", paramList, null);
	          return false;
          }
        }
        return true;
    }

    /**
     * Gives every field an "order" that becomes INDEX_TECH or INDEX_REQ. The first pass records,
     * for each section row, the deepest field row; the second computes each field's order with
     * getFieldOrder. Changes are made in place and the same array is returned.
     */
    public JSONArray insertOrderinJSON(JSONArray segmentArray) throws Exception {
        HashMap secrow_fieldrow = new HashMap();
        int segment_row = 1;
        int max_row = 1;
        int field_row = 1;
        int field_col = 1;
        for(int seg=0; seg<segmentArray.length(); seg++){
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONObject segment_position = segment.getJSONObject("position");
            JSONArray segment_fields = segment.getJSONArray("fields");
            segment_row = new Integer(segment_position.get("row").toString());
            max_row = 1;
            field_row = 1;
            for(int fie=0; fie <segment_fields.length();fie++){
                JSONObject field = segment_fields.getJSONObject(fie);
                JSONObject field_position = field.getJSONObject("position");
                field_row = new Integer(field_position.get("row").toString());

                if(field_row>max_row){
                    max_row = field_row;
                }
            }
            secrow_fieldrow.put(segment_row,new Integer(max_row));

        }
        for(int seg=0; seg<segmentArray.length(); seg++){
            JSONObject segment = segmentArray.getJSONObject(seg);
            JSONObject segment_position = segment.getJSONObject("position");
            JSONArray segment_fields = segment.getJSONArray("fields");
            segment_row = new Integer(segment_position.get("row").toString());
            for(int fie=0; fie <segment_fields.length();fie++){
                JSONObject field = segment_fields.getJSONObject(fie);
                JSONObject field_position = field.getJSONObject("position");
                field_row = new Integer(field_position.get("row").toString());
                field_col = new Integer(field_position.get("col").toString());
                int order = getFieldOrder(segment_row,secrow_fieldrow,field_row,field_col);
                field.put("order",order);
            }

        }
        return segmentArray;
    }

    /**
     * Within a section, a field at row r gets 2r-1 in column 2 and 2r-2 in any other column.
     * Sections in earlier rows add twice their row count. For example, a section at row 2
     * following a section with 3 field rows, field at row 2 col 2: 3 + 6 = 9. An earlier section
     * row missing from the map is skipped through the caught exception.
     */
    private int getFieldOrder(int segment_row,HashMap secrow_fieldrow,int field_row,int field_col) throws Exception {
        int order = 0;
        if(field_col == 2) {
            order = (field_row*field_col) - 1 ;
        }
        else {
            order = ((field_row * 2) - 2) ;
        }
        if(segment_row>1) {
            int prev_sec_rows = 0;
            for (int i=1; i<segment_row; i++){
                try {
                    prev_sec_rows = prev_sec_rows + ((Integer)secrow_fieldrow.get(new Integer(i))).intValue();
                }
                catch (Exception e){
                    logger.log(Level.FINE,"Ignoring exception");
                }
            }
            order = order + (prev_sec_rows*2);
        }
        return order;
    }

    /**
     * Resolves each approver entry in the array and replaces its id with the resolved one;
     * unresolved entries are returned for the error message. A single object instead of an array
     * is resolved the same way, and on failure the whole input is added. Exceptions are logged and
     * the current entry is added.
     */
    private List validateReferEntityValue(String attrName, JSONObject inputJson, Object type) {
        List praramList = new ArrayList();
        JSONObject json = new JSONObject();
        try{
            Object refEnt = inputJson.get(attrName);
            Object orgID = null;

            if (refEnt instanceof JSONArray) {
                JSONArray refEntArr = inputJson.getJSONArray(attrName);
                for (int i = 0; i < refEntArr.length(); i++) {
                    orgID = null;
                    json = refEntArr.getJSONObject(i);
                    Long idValue = validReferEntityObject(json,type.toString());
                    if(idValue==null){
                        praramList.add(json);
                    }
                    else {
                        json.put("id",idValue);
                    }
                }
            }
            else{
                json = (JSONObject)refEnt;
                Long idValue = validReferEntityObject(json,type.toString());
                if(idValue==null){
                    praramList.add(inputJson.toString());
                }
                else{
                    json.put("id",idValue);
                }
            }

        }catch (Exception e){
            logger.log(Level.SEVERE, "API Attribute Validation failed for attribute  ---> " + attrName, e);
            praramList.add(json);
        }

        return praramList;
    }

    /**
     * With an id, the entity is looked up by it and accepted when the display JSON has an id;
     * without one, the id is resolved from the other attributes. Returns null when nothing
     * resolves; ids given as numbers or strings both parse.
     */
    public Long validReferEntityObject(JSONObject inputJson, String type) throws Exception {
        if(inputJson.has("id")){
            Long idValue = new Long(inputJson.get("id")+"");
            Object args[] = {idValue,Boolean.FALSE};
            JSONObject displayJson = referEntityUtil.getReferEntityDisplayJson(type,args);

            if(displayJson!=null && displayJson.has("id")){
                return idValue;
            }
        }
        else{

            Object args[] = {inputJson};
            Long idValue = (Long)referEntityUtil.getReferEntityID(type,args);

            // Concatenating a null Long gives "null", so this rejects a missing result.
            if(!"null".equals(idValue+"") && !"".equals(idValue+"")){
                return idValue;
            }

        }

        return null;
    }

    /**
     * Builds an unsaved template DataObject from a payload for preview, using the same validation
     * and row building as an add, and afterwards reduces {"id",...} objects to ids. Validation
     * failures become an exception carrying the message key and params. For an existing service
     * template, updateResources also runs, and setResourceRow inside it saves CatalogResource
     * rows.
     */
    public DataObject getDummyDataObject(JSONObject reqTemplates, String userType) throws Exception {
        RequestTemplateForm reqTempForm = null;
        String id = reqTemplates.optString("id", null);
        // Marks the payload as a preview, so setFormValues skips the request's service category
        // and approval parsing.
        reqTemplates.put("is_for_preview","true");
        Boolean isCatalog = reqTemplates.getBoolean("is_service_template");
        if(isCatalog){
            // The service category is expected as an object and replaced by its id.
            JSONObject sc_json = reqTemplates.getJSONObject("service_category");
            Long serviceID = sc_json.getLong("id");
            reqTemplates.remove("service_category");
            reqTemplates.put("service_category", serviceID);
        }else{
            reqTemplates.remove("service_category");
        }
        JSONArray layouts = new JSONArray(reqTemplates.get("layouts").toString());
        reqTemplates.remove("layouts");

        reqTemplates.put("layouts", layouts);

        String templateName = reqTemplates.get("name").toString();

        reqTempForm = (isCatalog)? new ServiceTemplateForm() : new RequestTemplateForm();

        setFormValues(false, reqTemplates, reqTempForm, templateName);
        if(id!=null) {
            reqTempForm.setTemplateId(new Long(id));
        }

        if(!isOperationSuccess(reqTempForm)) {
            StatusMessageForm respObj = reqTempForm.getResponseObj();
            List paramList = respObj.getParamsList();
            throw MessageUtil.getInstance().constructSDException(respObj.getMessageKey(),paramList);
        }

        Boolean is_service_template = reqTempForm.getTemplateType();

        if(is_service_template){
            JSONArray layoutObj = reqTempForm.getLayoutDetails();
            int resIndex = getLayoutIndex(layoutObj, "resource_layout");
            if(resIndex != -1) {
                JSONObject resLayout = layoutObj.getJSONObject(resIndex);
                Integer res_view = resLayout.getInt("resource_view");
                ((ServiceTemplateForm) reqTempForm).setResourceView(res_view);
            }
        }

        DataObject tempDO = ResourcesUtil.getInstance().constructDataObject();
        saveorUpdateTemplateDetails(reqTempForm, tempDO, is_service_template);
        saveLayoutDetails(reqTempForm, tempDO);
        saveTemplateDefaultValues(reqTempForm, tempDO);
        // Values copied from the payload may still be {"id",...} objects; they are replaced by
        // their ids.
        if(!tempDO.isEmpty() && tempDO.containsTable("RequestTemplate_List") && tempDO.containsTable("Form_Customizer")) {
            Row list_row = tempDO.getRow("RequestTemplate_List");
            if(list_row.get("PARENT_SERVICE") instanceof JSONObject){
                JSONObject json =(JSONObject) list_row.get("PARENT_SERVICE");
                list_row.set("PARENT_SERVICE", json.getLong("id"));
            }
            tempDO.updateRow(list_row);

            Row field_row = tempDO.getRow("RequestTemplate_Fields");
            if(field_row != null){
                List cols =  field_row.getColumns();
                for(int i=0;i<cols.size();i++){
                    String col = (String) cols.get(i);
                    if(field_row.get(col) instanceof JSONObject){
                        JSONObject json =(JSONObject) field_row.get(col);
                        if(json.has("id")){
                            field_row.set(col, json.getLong("id"));
                        }
                    }
                }
                tempDO.updateRow(field_row);
            }
        }


        if(reqTempForm.getTemplateId() != null && isCatalog) {
            Long templateID = reqTempForm.getTemplateId();
            try{
                DataObject resDO = updateResources(reqTempForm, tempDO);
                tempDO.merge(resDO);
            }
            catch (Exception e) {
                e.printStackTrace();
            }


            // Resources and questions are sorted by column, then by order.
            SortColumn[] list1 = { new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_COLUMN"),true),new SortColumn(Column.getColumn("ResourceTemplateMapping","RESOURCE_ORDER"),true)};
            tempDO.sortRows("ResourceTemplateMapping",list1);
            SortColumn[] list2 = { new SortColumn(Column.getColumn("Resource_Question","QUESTION_COLUMN"),true),new SortColumn(Column.getColumn("Resource_Question","QUESTION_ORDER"),true)};
            tempDO.sortRows("Resource_Question",list2);
        }

        saveDescriptionVal(reqTempForm, tempDO);

        return tempDO;

    }

    /**
     * Zero counts as no parent. The template is moved to the end of the new parent's order only
     * when the parents differ: 5 to 5 does nothing, 5 to none moves it, and none to none does
     * nothing.
     */
    private void updateTemplateSortOrder(Long old_parent_service, Long new_parent_service, Long templateId) throws Exception {
        if(old_parent_service != null && old_parent_service.longValue() == 0) {
            old_parent_service = null;
        }
        if(new_parent_service != null && new_parent_service.longValue() == 0) {
            new_parent_service = null;
        }
        if((old_parent_service != null || new_parent_service != null) && !(((old_parent_service != null && old_parent_service.equals(new_parent_service)) || (new_parent_service != null && new_parent_service.equals(old_parent_service))))) {//service templates are moved to last index.
            ServiceCatalogUtil.getInstance().moveTemplateToLastIndex(templateId, old_parent_service, new_parent_service, Boolean.FALSE, true);
        }
    }

    /**
     * Collects the colName values of matching rows, in row order.
     */
    private Vector getResultVectorFromDO(DataObject doj, String tableName, String colName, Criteria criteria) throws Exception {
        Vector vtr = new Vector();
        Iterator it = doj.getRows(tableName, criteria);
        while(it.hasNext()) {
            Row row = (Row) it.next();
            Object key = row.get(colName);
            vtr.addElement(key);
        }
        logger.log(Level.FINE, " vtr {0}", vtr);
        return vtr;
    }

    /**
     * Appends a date section after the technician sections when that layout exists.
     */
    private JSONArray includeDateFieldsLayout(JSONArray layout) throws Exception {

        int tech_index = getLayoutIndex(layout, "technician_layout");
        if(tech_index >= 0) {
            JSONArray sections = layout.getJSONObject(tech_index).getJSONArray("sections");
            int sec_size = sections.length();
            JSONObject dateLayout = constructDateLayout(sec_size);
            sections.put(dateLayout);
        }
        return layout;
    }

    /**
     * Eight date fields, two per row, fill rows 1 to 4, e.g. index 2 goes to row 2 col 1 and the
     * last to row 4 col 2. The section sits below the existing ones and is named "-1".
     */
    private JSONObject constructDateLayout(int sec_size){

        JSONObject dateLayout = new JSONObject();

        String dateArr[] = { "CREATEDDATE", "RESPONDEDDATE", "DUEBYDATE", "FR_DUETIME", "COMPLETEDDATE", "RESOLVEDDATE", "SCHEDULEDSTARTTIME", "SCHEDULEDENDTIME"};
        JSONObject position = new JSONObject();
        JSONObject field = new JSONObject();
        JSONArray field_arr = new JSONArray();

        int row = 1;
        for(int index=0;index<dateArr.length; index++) {
            field = new JSONObject();
            int col = ( (index % 2) == 0 ) ? 1 : 2;
            position = new JSONObject();
            position.put("col", col);
            position.put("row", row);
            field.put("position", position);
            field.put("name", dateArr[index]);
            field_arr.put(field);
            if(col == 2)  {
                row++;
            }
        }
        position = new JSONObject();
        position.put("col", 1);
        position.put("row", (sec_size+1));

        dateLayout.put("position", position);
        dateLayout.put("column_count", 2);
        dateLayout.put("name", "-1");
        dateLayout.put("collapsed_state", "expanded");
        dateLayout.put("fields", field_arr);

        return dateLayout;

    }

    /**
     * Passes the description content to InlineImageUtil under the template id, and only when the
     * fields table is present. The id must already exist, which is why addTemplate calls this
     * after add.
     */
    public void saveDescriptionVal(RequestTemplateForm reqTempForm, DataObject tempDO) throws Exception {

        if(tempDO.containsTable("RequestTemplate_Fields")){
            JSONObject default_values = reqTempForm.getDefaultValues();
            JSONObject descObj = default_values.optJSONObject("description");
            if (descObj != null) {
                String content = descObj.optString("content");
                Long tempId = (Long) tempDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");

                InlineImageUtil.handleHTMLContent(tempDO, "request_template", tempId, "request_description", ServiceDeskUtil.getInstance().getUserId(), content, "/request_templates/"+tempId);
            }
        }
    }

    /**
     * Returns the id and title of each task template; errors are printed, giving an empty or
     * partial list.
     */
    public JSONArray getTemplateTaskList(Long templateId) {
        JSONArray tasks_list = new JSONArray();
        if(templateId != null){

            try {
                DataObject templateTaskDO = TemplateTaskReqUtils.getInstance().getTemplateTasks(templateId.toString());

                if(templateTaskDO.containsTable("TaskTemplateDetails")){
                    Iterator iter = templateTaskDO.getRows("TaskTemplateDetails");
                    while(iter.hasNext()) {
                        Row ttRow = (Row) iter.next();
                        JSONObject task_json = new JSONObject();

                        task_json.put("id", (Long) ttRow.get("TEMPLATEID"));
                        task_json.put("title", (String)ttRow.get("TITLE"));

                        tasks_list.put(task_json);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return tasks_list;
    }

    /**
     * Moves the template icon to the submitted media id, or clears it. A new image that was not
     * added by the mandatory user and is not yet tied to an entity is reassigned to the system
     * user and marked associated. The image is then copied under the template's images path, and
     * the copy's id is what gets stored. Missing media clears the icon. The old-versus-new diff
     * goes to the entity handler, and the caller saves the row.
     */
    public void handleTemplateImages(RequestTemplateForm reqTempForm, Row templateRow, boolean isUpdate) throws Exception {

        Long newIconID = reqTempForm.getTemplateIconID();
        Long oldIconID = (Long) templateRow.get("IMAGE_MEDIAID");

        EntityBeanObject oldBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
        EntityBeanObject oldIconObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));
        if(oldIconID != null){
            oldIconObj.setId(oldIconID);
            oldBeanObject.putOpt("icon", oldIconObj);
        }else {
            oldBeanObject.putOpt("icon", EntityBeanObject.NULL);
        }

        EntityBeanObject newBeanObject = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"));
        EntityBeanObject newIconObj = EntityBeanObject.getNewBeanObject(Entity.getByName("media"));

        if(newIconID == null){
            newBeanObject.putOpt("icon", EntityBeanObject.NULL);
        }else{

            List <Long> mediaIDList = Collections.singletonList(newIconID);
            DataObject mediaDO = InlineImageUtil.getInstance().getImageDO(mediaIDList);
            if(mediaDO.containsTable("MediaDetails") && mediaDO.containsTable("FileInfo")) {

                Row mediaRow = mediaDO.getFirstRow("MediaDetails");
                Long addedBy = (Long) mediaRow.get("ADDEDBY");
                Long fileID = (Long) mediaRow.get("FILEID");

                if (!addedBy.equals(ApiInterfaceUtil.getApiInterfaceImpl().getMandatoryUserID()) && !mediaRow.getBoolean("IS_ENTITY_ASSOCIATED")) {
                    mediaRow.set("ADDEDBY", ServiceDeskUtil.getInstance().getSystemUser());
                    mediaRow.set("IS_ENTITY_ASSOCIATED", true);
                    mediaRow.set("ADDEDON", 1);
                    mediaDO.updateRow(mediaRow);
                    DataAccessUtil.getInstance().update(mediaDO);
                }

                JSONObject mediaDetails = InlineImageUtil.copyMedia(fileID, "/request_templates/"+templateRow.getLong("TEMPLATEID") + "/images", ServiceDeskUtil.getInstance().getUserId());
                newIconID = mediaDetails.getLong("id");

                newIconObj.setId(newIconID);
                newBeanObject.putOpt("icon", newIconObj);
            }else{
                newBeanObject.putOpt("icon", EntityBeanObject.NULL);
            }

        }

        Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(oldBeanObject, newBeanObject);
        APIRequest apirequest = APIRequest.getInstance(new InputData(null,Entity.getByName("request_template"),reqTempForm.getTemplateId()),null,false, isUpdate ? EntityOperation.UPDATE : EntityOperation.ADD);

        DefaultEntityHandler handler = (DefaultEntityHandler) Entity.getByName("request_template").getHandlerInstance();
        handler.processImageFields(newBeanObject, templateRow.getLong("TEMPLATEID"),apirequest,fieldDiff);

        templateRow.set("IMAGE_MEDIAID", newIconID);

    }

    /**
     * Builds the system log text: name, description, visibility, cost for service templates, and
     * any icon change. For example, old 5 and new null give "Template Image removed: "5"".
     */
    private String getTemplateInfoForErrorLogEntry(RequestTemplateForm reqTempForm, DataObject tempDO, Object oldImage) throws Exception {
        StringBuffer templateInfo = new StringBuffer();

        templateInfo.append("Template Name: " + "\"" + reqTempForm.getTempName() + "\"" +"\n");
        templateInfo.append("Description: "+"\""+reqTempForm.getTempComments()+"\""+"\n");
        templateInfo.append("ShowToRequester: "+"\""+reqTempForm.getShowToRequester()+"\""+"\n");

        Row tempRow = tempDO.getRow("RequestTemplate_List");

        if((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
            if((Boolean) tempRow.get("IS_COST_ENABLED")) {
                templateInfo.append("CostEnabled: "+"\"true\""+"\n");
                // A cost row exists whenever IS_COST_ENABLED is true, because
                // saveorUpdateTemplateDetails adds both together.
                Row tempCostRow = tempDO.getRow("ServiceTemplate_Cost");
                templateInfo.append("ServiceCost: "+"\""+tempCostRow.get("TEMPLATECOST")+"\""+"\n");
                templateInfo.append("CostComments: "+"\""+tempCostRow.get("ADDITIONALCOMMENTS")+"\""+"\n");
            }else {
                templateInfo.append("CostEnabled: "+"\"false\""+"\n");
            }
        }


        Object newImage = tempRow.get("IMAGE_MEDIAID");

        if(oldImage != null || newImage != null){
            if(oldImage == null) {
                templateInfo.append("Template Image added: " + "\"" + newImage + "\"" + "\n");
            }else if(newImage == null) {
                templateInfo.append("Template Image removed: " + "\"" + oldImage + "\"" + "\n");
            }else if(!oldImage.equals(newImage)) {
                templateInfo.append("Template Image updated. Old image: " + "\"" + oldImage + "\"" + " New image: " + "\"" + newImage + "\"" + "\n");
            }
        }

        return templateInfo.toString();
    }

    /**
     * Returns null here.
     */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId, JSONObject inputData) throws Exception {
        return null;
    }

    /**
     * Does nothing here.
     */
    public void deleteApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
    }

    /**
     * Returns null here.
     */
    public JSONObject gerApprovalConfiguredAccs(Long templateId) throws Exception {
        return null;
    }

    /**
     * Checklist ids linked to the template, ordered by CHECKLISTORDER ascending.
     */
    public ArrayList<Long> getAssociatedChecklists(Long templateid) throws Exception {
        ArrayList<Long> checklists = new ArrayList<>();
        SelectQuery sq = new SelectQueryImpl(Table.getTable("RequestTemplate_Checklist"));
        Criteria cr = new Criteria(Column.getColumn("RequestTemplate_Checklist", "TEMPLATEID"), templateid, 0);
        sq.setCriteria(cr);
        sq.addSelectColumn(Column.getColumn("RequestTemplate_Checklist", "*"));
        sq.addSortColumn(new SortColumn("RequestTemplate_Checklist", "CHECKLISTORDER", true));
        DataObject clDO = DataAccessUtil.getInstance().get(sq);
        Iterator clRows = clDO.getRows("RequestTemplate_Checklist");
        while (clRows.hasNext()) {
            Row clRow = (Row) clRows.next();
            Long checklistID = (Long) clRow.get("CHECKLISTID");
            checklists.add(checklistID);
        }
        return checklists;
    }

    /**
     * Links the checklists to a template in one add, with CHECKLISTORDER 1 to n in list order; any
     * exception gives false.
     */
    public boolean copyAssociatedChecklists(Long templateID, ArrayList<Long> associatedChecklists) {
        try {
            DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
            for (int i = 0; i < associatedChecklists.size(); i++) {
                Long checklisID = associatedChecklists.get(i);
                Row checklistRow = new Row("RequestTemplate_Checklist");
                checklistRow.set("CHECKLISTID", checklisID);
                checklistRow.set("TEMPLATEID", templateID);
                checklistRow.set("CHECKLISTORDER", i + 1);
                dobj.addRow(checklistRow);
            }
            ResourcesUtil.getInstance().add(dobj);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts the digits after the point in the fractional part. For example, 10.125 gives "0.125",
     * three digits, which is refused when two are allowed; 10.0 gives "0.0", one digit.
     */
    public boolean isValidDecimalForServiceCost(Double serviceCost, ServiceTemplateForm serviceTemplateForm) throws Exception {
        int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
        BigDecimal doubleValueBD = new BigDecimal(String.valueOf(serviceCost));
        BigDecimal fractionalPart = doubleValueBD.remainder(BigDecimal.ONE);
        String [] decimalValue = String.valueOf(fractionalPart).split("\\.");
        if(decimalValue.length > 1 && decimalValue[1].length() > numOfDecPoints){
            ArrayList<String> params = new ArrayList<String>();
            params.add("Service Cost");
            params.add(String.valueOf(numOfDecPoints));
            serviceTemplateForm.setResponseObj("udf.decimal.invalid.length", "error", params, null);
            return false;
        }
        return true;
    }

	/**
	 * Returns an empty array here.
	 */
	public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception {
		JSONArray userGroupsArray = new JSONArray();
		return userGroupsArray;
	}

	/**
	 * Returns the given flag unchanged here.
	 */
	public Boolean fieldNotAllowedCheck(String field_name, boolean fieldNotAllowed)throws Exception {
		return fieldNotAllowed;
	}

	
	/**
	 * Cached per template id in an LRU cache registered with TemplateApprovalLevelDefinition.
	 */
	private DataObject getTemplateApprovalLvlDefDO(Long templateId) throws Exception{
		Object Obj=SDCacheUtil.getFromLRUCache("TEMPLATE_APPROVAL_LEVEL_DEF_DO", templateId);   
		DataObject templateApprovalLevelDefDO = (DataObject)Obj;
		if(templateApprovalLevelDefDO == null) {
			List<String> cacheTables=new ArrayList<String>();
			cacheTables.add("TemplateApprovalLevelDefinition");
			SelectQuery select = new SelectQueryImpl(Table.getTable("TemplateApprovalLevelDefinition"));
			Criteria crit = new Criteria(Column.getColumn("TemplateApprovalLevelDefinition", "TEMPLATEID"), templateId, 0);
			select.addSelectColumn(Column.getColumn("TemplateApprovalLevelDefinition", "*"));
			select.setCriteria(crit);
			templateApprovalLevelDefDO = DataAccessUtil.getInstance().get(select);
			SDCacheUtil.addToLRUCache("TEMPLATE_APPROVAL_LEVEL_DEF_DO", templateId, templateApprovalLevelDefDO, cacheTables);
		}
		return templateApprovalLevelDefDO;
	}

	
	/**
	 * Starts from a clone of the default level names, leaving the cached map unchanged, and
	 * overrides the levels the template renames. For example, defaults {1:"Level 1", 2:"Level 2"}
	 * and a row for level 2 named "Finance" give {1:"Level 1", 2:"Finance"}.
	 */
	public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId,DataObject templateConfiguredApprDO) throws Exception{
		HashMap<Integer, String> approvalLevelNamesMap = (HashMap<Integer, String>) getDefaultLevelNamesMap().clone();
		DataObject templateApprovalLevelDefDO = getTemplateApprovalLvlDefDO(templateId);       
		if(!templateApprovalLevelDefDO.isEmpty()) {
			Iterator iter = templateApprovalLevelDefDO.getRows("TemplateApprovalLevelDefinition");
			while(iter.hasNext()) {
				Row row = (Row)iter.next();
				int level =Integer.parseInt(row.get("LEVEL").toString());
				String displayName = (String)row.get("DISPLAYNAME");
				approvalLevelNamesMap.put(level, displayName);
			}
		}
		
		return approvalLevelNamesMap;
	}

	
	/**
	 * Compares names ignoring case, so sending "level 2" for a default of "Level 2" removes any
	 * custom row for that level. The DataObject is saved only when a row changed.
	 */
	private void updateApprovalLevelDisplayName(Long templateId, ServiceTemplateForm serviceTemplateForm) throws Exception {

		HashMap<Integer, String> approvalLevelNamesMap = serviceTemplateForm.getApprovalLevelDisplayNames();
		HashMap<Integer, String> defaultLevelNamesMap = getDefaultLevelNamesMap();
		DataObject templateApprovalLevelDefDO = getTemplateApprovalLvlDefDO(templateId);
		boolean isDOUpdated = false;
			/**
			 * Following logic updates the template's TemplateApprovalLevelDefinition dataObject
			 * 
			 * (1) When form Has custom name u have to change the TemplateApprovalLevelDefinition Table 
			 * Whether or not already approvallevel is present create that or add a row
			 * (2) When form sends same name as global default name
			 *  If already persists in template custom db remove that row. 
			 */
		for (int level = 1; level <= defaultLevelNamesMap.size(); level++) {
			Criteria levelCrit = new Criteria(Column.getColumn("TemplateApprovalLevelDefinition", "LEVEL"), Long.valueOf(level), 0);					
			Row templateApprLvlDefRow = templateApprovalLevelDefDO.getRow("TemplateApprovalLevelDefinition", levelCrit);
			if(approvalLevelNamesMap.containsKey(level)){
				// When request contains key then check whether they differ from default Value?
				if(approvalLevelNamesMap.get(level).equalsIgnoreCase(defaultLevelNamesMap.get(level)) == false) {
					if(templateApprLvlDefRow != null) {
						// When row already contains in the Table then just update
						templateApprLvlDefRow.set("DISPLAYNAME", approvalLevelNamesMap.get(level));
						templateApprovalLevelDefDO.updateRow(templateApprLvlDefRow);
					}
					else {
						// If not create new row 
						templateApprLvlDefRow = new Row("TemplateApprovalLevelDefinition");
						templateApprLvlDefRow.set("TEMPLATEID",templateId);
						templateApprLvlDefRow.set("LEVEL", Long.valueOf(level));
						templateApprLvlDefRow.set("DISPLAYNAME", approvalLevelNamesMap.get(level));
						templateApprovalLevelDefDO.addRow(templateApprLvlDefRow);
					}
					isDOUpdated = true;
				}
				else if(templateApprLvlDefRow != null){
					// If it matches the default value then delete the row
					templateApprovalLevelDefDO.deleteRow(templateApprLvlDefRow);
					isDOUpdated = true;
				}
			}
			else if(templateApprLvlDefRow != null){
				// If not in the form request and persists then delete that row
				templateApprovalLevelDefDO.deleteRow(templateApprLvlDefRow);
				isDOUpdated = true;
			}
		}

		if(isDOUpdated) {			
			DataAccessUtil.getInstance().update(templateApprovalLevelDefDO);
		}
	}

	
	/**
	 * Default names by stage id, cached and registered with ApprovalStageDefinition.
	 * updateApproverDetails and updateApprovalLevelDisplayName take its size as the number of
	 * levels, and getApprovalLevelDisplayName clones it before changing it.
	 */
	public HashMap<Integer, String> getDefaultLevelNamesMap() throws Exception {
			HashMap<Integer, String> defaultLevelNamesMap = (HashMap<Integer, String>) CacheUtil.getFromCache("DEFAULT_APPROVAL_LEVEL_NAMES");
			if(defaultLevelNamesMap == null) {
			SelectQuery select = new SelectQueryImpl(Table.getTable("ApprovalStageDefinition"));
			select.addSelectColumn(Column.getColumn("ApprovalStageDefinition", "*"));
			DataObject approvalLevelDetailsDO = DataAccessUtil.getInstance().get(select);
			Iterator approvalLevelRows = approvalLevelDetailsDO.getRows("ApprovalStageDefinition");
				if(approvalLevelRows != null) {
					defaultLevelNamesMap = new HashMap<>();
					while(approvalLevelRows.hasNext()) {
						Row approvalLevelRow = (Row)approvalLevelRows.next();
						int level =Integer.parseInt(approvalLevelRow.get("STAGEID").toString());
						String levelName = (String)approvalLevelRow.get("STAGENAME");
						defaultLevelNamesMap.put(level, levelName);
					}

					List<String> cacheTables=new ArrayList<String>();
					cacheTables.add("ApprovalStageDefinition");
					CacheUtil.addToCache("DEFAULT_APPROVAL_LEVEL_NAMES", defaultLevelNamesMap, cacheTables);
					
				}
			}
			return defaultLevelNamesMap;
		}

			
	/**
	 * Writes the approval settings of a template row to the system log. Service templates add two
	 * lines whose source columns depend on the isMSPOrSCP branch.
	 */
	private void populateSysLogEntryForApprovalConf(DataObject templateDO) throws Exception{
		Row tempRow = templateDO.getRow("RequestTemplate_List");

		StringBuffer templateInfo = new StringBuffer();

		templateInfo.append("Template Name: \""+tempRow.get("TEMPLATENAME")+"\"\n");
		templateInfo.append("All approvers must approve the Service Request: \""+tempRow.get("ALLSHOULDAPPROVE")+"\"\n");
		templateInfo.append("Apply first approval action: \""+tempRow.get("FIRSTRESPONSE")+"\"\n");
		if((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
			if(ServiceDeskUtil.isMSPOrSCP()) {
				templateInfo.append("Send approval notification automatically when a Service Request is raised: \""+tempRow.get("AUTOAPPROVAL")+"\"\n");
				templateInfo.append("Assign technician only after Service Request approval: \""+tempRow.get("ASSIGNTECHIFAPPROVED")+"\"\n");
			}
			else {
				templateInfo.append("Send approval notification automatically when a Service Request is raised: \""+tempRow.get("ASSIGNTECHIFAPPROVED")+"\"\n");
				templateInfo.append("Assign technician only after Service Request approval: \""+tempRow.get("AUTOAPPROVAL")+"\"\n");
			}
		}
		HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template - Approval Configurations", templateInfo.toString(), "", 2, 2);
	}
}
