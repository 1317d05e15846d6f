/*
 * Adapts the generic workflow rule utility to the request module, covering incident and service
 * requests. It decides which request fields become $variables and how request data looks to rules
 * and external actions. It also writes audit log text for rule and group changes and resolves
 * notification placeholders into user ids or extra addresses. Some state lives in the
 * WorkOrderTransientObject of the current API request. Its loadUdfFor value is set by
 * handleDollarVariableOperation or modifyWorkFlowExecutor and read by setDollarVarJSONForField,
 * and it caches the approval DataObject for placeholder lookups. modifyExecutorData fills approval
 * stages that modifyScriptInputJSON later copies into script input. ForEnum maps the "for" strings
 * of rule metadata to UDF scope, workflow type and module.
 */
package com.calvodex.sdpod.v3api.workflow.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.EntitySysLogger;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.NotificationTemplateBean;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutor;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.InternalAPICallDetail;
import com.calvodex.sdpod.v3api.workflow.action.RequestNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.WorkFlowNotificationActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request-specific subclass: each override changes one hook of WorkFlowRuleUtil and mostly
 * delegates to super once its request rules are applied. The instance is obtained through the base
 * class registry under the key "request", not built directly.
 */
public class RequestWorkFlowRuleUtil extends WorkFlowRuleUtil {
    
    private static Logger logger = Logger.getLogger( RequestWorkFlowRuleUtil.class.getName() );  
    
    /**
     * Lazily filled cache of the registry instance; it stays null while the registry has no
     * "request" entry, so the lookup is retried on the next getInstance call.
     */
    private static RequestWorkFlowRuleUtil requestWorkFlowRuleUtil = null;
    
    /**
     * Protected so that code outside the package and outside subclasses cannot create instances
     * directly.
     */
    protected RequestWorkFlowRuleUtil() {
        
    }
    /**
     * Builds a new list on every call, so a caller can change its copy without affecting other
     * callers.
     */
    public static ArrayList<String> supportedModuleTypes() {
        ArrayList<String> moduleTypeList = new ArrayList<String>();
        moduleTypeList.add("incident_request");
        moduleTypeList.add("service_request");
        return moduleTypeList;
    }
    
    /**
     * Fills the cache on the first call that finds a registry entry and casts it to this class. If
     * WorkFlowRuleUtil.getInstance("request") returns an empty Optional, the method returns null.
     * Without a lock, two threads may both run the lookup on first use.
     */
    public static RequestWorkFlowRuleUtil getInstance() throws Exception {

        if(requestWorkFlowRuleUtil == null) {
            Optional<WorkFlowRuleUtil> util = WorkFlowRuleUtil.getInstance("request");
            if(util.isPresent()) {
                requestWorkFlowRuleUtil = (RequestWorkFlowRuleUtil)util.get();
            }
        }

        return requestWorkFlowRuleUtil;
    }
    
    /**
     * Checks the request-specific INTERNAL_OPERATIONS enum first. Enum valueOf throws
     * IllegalArgumentException for a name that is not a constant, and the catch then passes the
     * string to the base implementation.
     */
    @Override
    public EntityInternalEvent getEntityInternalEventForString(String entityInternalEventStr) {
        try {
            return WorkOrderAPIUtil.INTERNAL_OPERATIONS.valueOf(entityInternalEventStr);
        } catch(IllegalArgumentException e) {
            return super.getEntityInternalEventForString(entityInternalEventStr);
        }
    }

    /**
     * Operation names handled as request-specific return actions; isRequestSpecificReturnActions
     * checks them with exact, case-sensitive matching, so "add_note" does not match.
     */
    public static final HashSet<String> REQUEST_RETURN_ACTIONS = new HashSet<String>()
        {{
            add("ADD_NOTE");
            add("ADD_APPROVAL_STAGE");
            add("SET_APPROVAL_STAGE");
            add("ADD_APPROVAL_LEVEL");
            add("SET_APPROVAL_LEVEL");
            add("ADD_APPROVAL");
            add("SET_APPROVAL");
        }};

    /**
     * Returns false for any name not in REQUEST_RETURN_ACTIONS, including null, because
     * HashSet.contains(null) is false when no null was added.
     */
    public Boolean isRequestSpecificReturnActions(String operationName) {
        return REQUEST_RETURN_ACTIONS.contains(operationName);
    }
    
    /**
     * Acts as a filter in front of the base implementation, which builds the $variable JSON. An
     * early return skips the field completely. If a check throws, the stack trace is printed and
     * the field still goes to super. After super runs, service catalog fields get an extra
     * service_category entry.
     */
    @Override
    protected void setDollarVarJSONForField(Field field, Field udfFieldHolder, APIRequest request, String xPath, String displayName, EntityOrRelationshipResponse response) throws Exception {
        
        try {
            if(field.getRefEntity() != null) {
                String refEntityName = field.getRefEntityName();
                // Fields that reference the asset entity are left out while the Assets module is
                // disabled.
                if(refEntityName.equals("asset") && !ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    return;
                }
            }
            // service_cost, total_cost, service_sla and editor are only loaded when an API request
            // is active and its transient object asks for service fields.
            if( ("service_cost".equals(field.getName()) || "total_cost".equals(field.getName()) || "service_sla".equals(field.getName()) || "editor".equals(field.getName())) && APIContext.getAPIRequest() != null) {
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
                // Any other loadUdfFor value, including null, makes the method return before super
                // runs, so these four fields are dropped for incident-only loading.
                if("service".equals(woTransObj.getLoadUdfFor())) {
                    //Common table fields check for loading service fields as $variables -> Ex: service_sla, editor and,service_cost.. etc fields are added in Common UDF Table.
                }
                else {
                    return;
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        super.setDollarVarJSONForField(field, udfFieldHolder, request, xPath, displayName, response);
        // Applies only to dynamic fields whose table name starts with "ServiceReq". The service id
        // is derived from that table name, and the service name is then attached to the entry just
        // added.
        if (field.isDynamicField() && (field.getTableName() != null && field.getTableName().startsWith("ServiceReq"))) {
            Long serviceId = ServiceCatalogUtil.getInstance().getServiceId(field.getTableName());
            String serviceName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
            if (response.getData() instanceof JSONObject[]) {
                // Takes the last element because super appends this field's JSON last. For an
                // array of three entries, index 2 receives the service_category value.
                int size = ((JSONObject[]) response.getData()).length;
                JSONObject data = ((JSONObject[]) response.getData())[size - 1];
                data.put("service_category", serviceName);
            }
        }
    }
    
    /**
     * Records on the request's transient object whose UDFs (incident or service) should be offered
     * as $variables, then lets the base class build the response.
     */
    @Override
    protected void handleDollarVariableOperation(APIRequest apiRequest, String xpath, EntityOrRelationshipResponse response) throws Exception {
        JSONObject inputJson = apiRequest.inputData.getInputJSON();
        // Input with neither a "for" key nor a module starting with "request" leaves the transient
        // object untouched.
        if (inputJson != null && (inputJson.has("for") || (inputJson.has("module") && inputJson.getString("module").startsWith("request")))) {
            // A request module with no "for" key defaults to "service"; for example,
            // {"module":"request"} gives forParam "service".
            String forParam = inputJson.has("for") ? inputJson.getString("for") : "service";
            // "incident" is always stored. "service" is stored only while the service catalog
            // module is enabled. Any other value leaves loadUdfFor as it was.
            if ("incident".equals(forParam) || (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled() && "service".equals(forParam))) {
                WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
                woTransObj.setLoadUdfFor(forParam);
            }
        }
        super.handleDollarVariableOperation(apiRequest, xpath, response);
    }

    /**
     * A field must be either a dynamic (UDF) field or named in getFieldsSupportedForNotification
     * before the base rules are consulted. For example, "subject" goes on to super, while a
     * non-dynamic field missing from that list returns false at once.
     */
    @Override
    protected boolean includeFieldAsDollarVariable(Field field, Field holder, APIRequest apiRequest, String xPath) throws Exception {
        // The list is rebuilt on every call, so the result also depends on the current MSP/SCP
        // license checks made in getFieldsSupportedForNotification.
        boolean includeField = !field.isDynamicField() && !getFieldsSupportedForNotification().contains(field.getName()) ? Boolean.FALSE : Boolean.TRUE;
        if (includeField) {
            return super.includeFieldAsDollarVariable(field, holder, apiRequest, xPath);
        }
        return false;
    }

    /**
     * The decision depends only on the template's module name and the current user's roles.
     * Templates of the "request" module need the HelpdeskConfig role, and templates of any other
     * module pass.
     */
    public boolean isNotificationTemplateAuthorized(AuthInfo info, JSONArray definedRoles,
        NotificationTemplateBean eob, APIRequest apiRequest) throws Exception {

        if("request".equalsIgnoreCase(eob.getModuleName()) && (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"))) { //No I18N 	
            return false;
        }
        return true;
    }

    /**
     * Unlike template authorization, this check requires HelpdeskConfig no matter which module is
     * involved.
     */
    public boolean isNotificationDollarVariableOperationAuthorized() throws Exception{
        return (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig"));
    }
    
    /**
     * Supplies RequestNotificationActionDispatcher to the base class as the notification action
     * dispatcher for request rules.
     */
    protected Class getDefaultNotificationActionDispatcherClass() {
        return RequestNotificationActionDispatcher.class;
    }
    
    /**
     * Builds a readable audit message and writes it to the system log under "Admin", with the
     * category groupType plus " Group". ADD lists id, name, description and, when present, site
     * and module type. UPDATE lists the id and only the name or description keys found in
     * fieldDiff. DELETE lists id, name, site and module type. Any other operation logs an empty
     * message.
     */
    public void populateSystemLogForWFGroup(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String groupType) throws Exception {
        StringBuffer resultStr = new StringBuffer();
        if (operation.equals(EntityOperation.ADD)) {
            resultStr.append("New "+groupType+" Group Created. "); //No I18N
            resultStr.append("Id - "+resultJSON.optString("id")); //No I18N
            resultStr.append(", Name - "+resultJSON.optString("name")); //No I18N
            resultStr.append(", Description - "+resultJSON.optString("description")); //No I18N
            // The site part is added only when the key exists and optJSONObject returns a real
            // object, so a site that is missing or JSON null is left out.
            if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))){ //No I18N
                JSONObject siteJson = resultJSON.optJSONObject("site"); //No I18N
                resultStr.append(", Site - "+ siteJson.optString("name") + " (id - " + siteJson.optString("id") + ")"); //No I18N
            }    
            if(resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("") && resultJSON.optString("module_type") != null){ //No I18N
                // "incident_request" is shown as "Incident", and any other non-empty module type
                // as "Service".
                resultStr.append(", Type - " + ( "incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service" )); //No I18N
            }
        }        
        else if (operation.equals(EntityOperation.UPDATE)) {  
            resultStr.append(groupType + " Group Updated. "); //No I18N
            resultStr.append("Id - "+resultJSON.optString("id")); //No I18N
            // With a null fieldDiff, an update message holds only the id.
            if(fieldDiff != null) {
                if (fieldDiff.containsKey("name")) { //No I18N
                    resultStr.append(", Name - "+resultJSON.optString("name")+" "); //No I18N
                }

                if (fieldDiff.containsKey("description")) { //No I18N
                    resultStr.append(", Description - "+resultJSON.optString("description")); //No I18N
                }
            }
        }
        else if (operation.equals(EntityOperation.DELETE)) {
            resultStr.append(groupType+" Group Deleted. "); //No I18N
            resultStr.append("Id - " + resultJSON.optString("id"));//No I18N
            resultStr.append(", Name - " + resultJSON.optString("name"));//No I18N
            if(resultJSON.has("site") && !JSONObject.NULL.equals(resultJSON.optJSONObject("site"))){ //No I18N
                JSONObject siteJson = resultJSON.optJSONObject("site"); //No I18N
                resultStr.append("Site - "+ siteJson.optString("name") + " (id - " + siteJson.optString("id") + ") "); //No I18N
            }
            if(resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("") && resultJSON.optString("module_type") != null){ //No I18N
                resultStr.append("Module type - " + ( "incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service" )); //No I18N
            }
        }
        // The operation is translated through EntitySysLogger.OPERATION_MAP before logging.
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", groupType + " Group", resultStr.toString(), "", 2, //No I18N
        EntitySysLogger.OPERATION_MAP.get(operation)); //No I18N
    }
    
    /**
     * Same audit pattern as populateSystemLogForWFGroup, for single rules, with ruleType as the
     * log category. ADD records every rule setting, DELETE records identity and group, and UPDATE
     * records only the settings whose keys appear in fieldDiff.
     */
    public void populateSystemLogForWFRule(EntityBeanObject resultJSON, EntityOperation operation, Map<String, FieldDiff> fieldDiff, String ruleType) throws Exception {
        StringBuffer resultStr = new StringBuffer();
        if (operation.equals(EntityOperation.ADD)) {
            resultStr.append("New "+ruleType+" Created"); //No I18N
            resultStr.append("Id - "+resultJSON.optString("id")); //No I18N
            resultStr.append(", Name - "+resultJSON.optString("name")); //No I18N
            resultStr.append(", Description - "+resultJSON.optString("description")); //No I18N
            resultStr.append(", Enabled - "+resultJSON.optString("is_enabled")); //No I18N
            if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))){ //No I18N
                resultStr.append(", Group  - "+ resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id") + ")"); //No I18N
            }    
            if(resultJSON.has("module_type") && !resultJSON.optString("module_type").equals("") && resultJSON.optString("module_type") != null){ //No I18N
                resultStr.append("Module type - " + ( "incident_request".equals(resultJSON.optString("module_type")) ? "Incident" : "Service" )); //No I18N
            }
            // The display_name of each event is appended followed by a space, so events named A
            // and B give "A B ".
            JSONArray events=resultJSON.optJSONArray("events");
            resultStr.append(", Execute During - ");
            for(int i=0;i < events.length();i++){
                resultStr.append(events.optJSONObject(i).opt("display_name")+" "); //No I18N
            }
            // The labels shown in the log differ from the JSON keys. cascade_to_next_group is
            // shown as skipping the rest of the current group, and is_cascade as cascading to the
            // next rule.
            resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group")); //No I18N
            resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match")); //No I18N
            resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade")); //No I18N
        }            
        else if (operation.equals(EntityOperation.DELETE)) {
            resultStr.append(ruleType+" Deleted. "); //No I18N
            resultStr.append("Id - "+resultJSON.optString("id")); //No I18N
            resultStr.append(", Name - "+resultJSON.optString("name")); //No I18N
            if(resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))){ //No I18N
                resultStr.append(", Group  - "+ resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id") + ")"); //No I18N
            }
        }
        else if (operation.equals(EntityOperation.UPDATE)) {  
            resultStr.append(ruleType + " Updated. "); //No I18N
            resultStr.append("Id - "+resultJSON.optString("id")); //No I18N
            if(fieldDiff != null) {
                if (fieldDiff.containsKey("name")) { //No I18N
                    resultStr.append(", Name - "+resultJSON.optString("name")); //No I18N
                }

                if (fieldDiff.containsKey("description")) { //No I18N
                    resultStr.append(", Description - "+resultJSON.optString("description")); //No I18N
                }

                if(fieldDiff.containsKey("is_enabled")){ //No I18N
                    resultStr.append(", Enabled - "+resultJSON.optString("is_enabled")); //No I18N
                }

                // The group is logged on update only when it changed and the result still holds a
                // non-null group object.
                if(fieldDiff.containsKey("group") && resultJSON.has("group") && !JSONObject.NULL.equals(resultJSON.optJSONObject("group"))){ //No I18N
                    resultStr.append(", Group  - "+ resultJSON.optJSONObject("group").optString("name")+"( Id : "+resultJSON.optJSONObject("group").optString("id") + ")"); //No I18N
                }

                // When the events key is in the diff, the full current event list is written
                // again, not only the events that changed.
                if(fieldDiff.containsKey("events")){ //No I18N
                    JSONArray events=resultJSON.optJSONArray("events"); //No I18N
                    resultStr.append(", Execute During - ");
                    for(int i=0;i < events.length();i++){
                        resultStr.append(events.optJSONObject(i).opt("display_name")+" "); //No I18N
                    }
                }
                
                if(fieldDiff.containsKey("cascade_to_next_group")){ //No I18N
                    resultStr.append(", Skip all rules in current group - "+resultJSON.optString("cascade_to_next_group")); //No I18N
                }
                
                if(fieldDiff.containsKey("execute_on_first_match")){ //No I18N
                    resultStr.append(", Execute on first match - "+resultJSON.optString("execute_on_first_match")); //No I18N
                }
                
                if(fieldDiff.containsKey("is_cascade")){ //No I18N
                    resultStr.append(", Cascade to Next Rule - "+resultJSON.optString("is_cascade")); //No I18N
                }
            }
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", ruleType, resultStr.toString(), "", 2,//No I18N
                EntitySysLogger.OPERATION_MAP.get(operation));
    }
    
    /**
     * Returns the request fields allowed as notification $variables; includeFieldAsDollarVariable
     * uses it to filter non-dynamic fields. A new list is built on every call, starting from the
     * common request fields and then adjusted for the license.
     */
    public static ArrayList<String> getFieldsSupportedForNotification() throws Exception {
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("id");
        fields.add("subject");
        fields.add("description");
        fields.add("impact_details");
        fields.add("content");
        fields.add("time_elapsed");
        fields.add("email_ids_to_notify");
        fields.add("closure_code");
        fields.add("closure_comments");
        fields.add("impact");
        fields.add("status");
        fields.add("requester");
        fields.add("created_by"); // No I18N
        fields.add("created_time");
        fields.add("responded_time");
        fields.add("due_by_time");
        fields.add("completed_time");
        fields.add("mode");
        fields.add("sla");
        fields.add("department");
        fields.add("site");
        fields.add("template");
        fields.add("first_response_due_by_time");
        fields.add("service_category");
        fields.add("resolved_time");
        fields.add("last_updated_time");
        fields.add("is_overdue");
        fields.add("is_first_response_overdue");
        fields.add("is_fcr");
        fields.add("approval_status");
        fields.add("group");  // No I18N
        fields.add("technician"); // No I18N
        fields.add("priority");
        fields.add("level");
        fields.add("category");
        fields.add("subcategory"); // No I18N
        fields.add("item");
        fields.add("urgency");
        fields.add("request_type");
        fields.add("primary_asset");
        fields.add("has_notes"); // No I18N
        fields.add("has_linked_requests");
        fields.add("has_dependency");  //No I18N
        fields.add("is_reopened"); //No I18N
        fields.add("editor");  //No I18N
        fields.add("on_behalf_of"); //No I18N
        fields.add("is_shared");  //No I18N
        fields.add("service_cost");  //No I18N
        fields.add("total_cost");  //No I18N
        fields.add("ola_due_by_time");  //No I18N
        fields.add("scheduled_start_time");  //No I18N
        fields.add("scheduled_end_time");  //No I18N
        fields.add("udf_fields");  //No I18N
        fields.add("repeat_count");  //No I18N
        
        // The license changes are applied after the base list is built: MSP or SCP adds account.
        // SCP also adds subaccount and product and removes department, site, primary_asset,
        // service_cost, total_cost and on_behalf_of. The removals only work because those names
        // were added first.
        if(ServiceDeskUtil.isMSPOrSCP()) {
            fields.add("account"); //No I18N
            if(ServiceDeskUtil.isSCPLicense()) {
                fields.add("subaccount"); //No I18N
                fields.add("product"); //No I18N
                fields.remove("department"); //No I18N
                fields.remove("site"); //No I18N
                fields.remove("primary_asset"); //No I18N
                fields.remove("service_cost"); //No I18N
                fields.remove("total_cost"); //No I18N
                fields.remove("on_behalf_of");  //No I18N
            }
        }
        return fields;
    }
    
    /**
     * Gives display values for "resources" criteria and delegates every other field to the base
     * class. The question key comes from the dotted input name. Its second underscore part decides
     * whether the value is text, returned unchanged, or an option, shown through its option data.
     * Any failure while parsing prints the stack trace and returns the raw value.
     */
    @Override
    public Object getDisplayValueForRule(Field field, String inputFieldName, Object fieldValue)
        throws Exception {
        if ("resources".equals(field.getName())) {
            try {
                // A name starting with "resources" holds the question key in token 1. Prefixed
                // names such as "old.resources.x" or "new.resources.x" hold it in token 2.
                String[] tokens = inputFieldName.split("\\.");
                String[] questionKeys = null;
                if ("resources".equals(tokens[0])) {
                    // For example, "resources.r_select_42" gives the question key parts
                    // ["r","select","42"]. Part 1 is not "text", so part 2, 42, becomes the
                    // question id.
                    questionKeys = tokens[1].split("_");
                } else {
                    questionKeys = tokens[2].split("_");
                }
                if ("text".equals(questionKeys[1])) {
                    return fieldValue;
                } else {
                    JSONObject criteriaObject = null;
                    // The criteria value may be a JSONObject or its JSON string form. A string is
                    // parsed into an object.
                    if (fieldValue instanceof JSONObject) {
                        criteriaObject = (JSONObject) fieldValue;
                    } else {
                        criteriaObject = new JSONObject((String) fieldValue);
                    }
                    // A value with no "id" cannot be matched to an option, so it is returned as
                    // given.
                    if (!criteriaObject.has("id")) {
                        return criteriaObject;
                    }
                    String questionIdStr = questionKeys[2];
                    Long questionId = Long.valueOf(questionIdStr);
                    Long optionId = criteriaObject.getLong("id");
                    JSONObject optionData = null;
                    try {
                        // If the option cannot be loaded, a placeholder name built from the
                        // localized removed-field label in parentheses takes its place. The method
                        // still returns normally in that case.
                        optionData = ServiceCatalogUtil.getInstance().getQuestionOptionData(questionId, optionId);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        optionData = new JSONObject().put("name", "("+ SDPAPIUtil.getI18NString("sdp.requests.fieldFormRules.listview.removedField")+")"); //No I18N
                    }
                    return optionData;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return fieldValue;
            }
        } else {
            Object returnValue = super.getDisplayValueForRule(field, inputFieldName, fieldValue);
            return returnValue;
        }
    }
    
    /**
     * Deletes a notification template through the internal delete API once a notification action
     * no longer uses it. Only actions of type NOTIFICATION that carry a template id are
     * considered. Every exception is caught and logged, so the method never throws to its caller
     * even though its signature allows it.
     */
    public void deleteBRNotificationTemplates(EntityBeanObject entityJSON) throws Exception {
        try {
            WFActionBean actionBean = (WFActionBean) entityJSON;
            WorkFlowConfig.ActionType actType = WorkFlowConfig.ActionType.getValueForString(actionBean.getActionType());
            if ((actionBean == null || !WorkFlowConfig.ActionType.NOTIFICATION.equals(actType))) {
                return;
            }
            WFNotificationBean notification = actionBean.getNotificationAction();
            if(notification.getNotificationTemplateID()==null){
                return;
            }
            Long templateId = notification.getNotificationTemplateID();
            // Looks up WFNotificationAction rows by NOTIFICATIONCONTENTID against the template id.
            Criteria templateCrit = new Criteria(Column.getColumn("WFNotificationAction", "NOTIFICATIONCONTENTID"), templateId, 0);
            DataObject notifTemplateDO = DataAccessUtil.getInstance().get("WFNotificationAction", templateCrit);
            // Deletion happens only when that lookup returns nothing, so a template still found in
            // WFNotificationAction is kept.
            if (notifTemplateDO == null || !notifTemplateDO.containsTable("WFNotificationAction")) {
                InternalAPICallDetail.InternalAPICallResult result = InternalAPICallDetail.InternalAPICallBuilder.getBuilderForDeleteAPI(Entity.getByName("notification_template"), templateId).buildAndInvoke();
                // A failed delete call is logged with the API error messages and not raised.
                if(!result.isAPICallSuccessfull()) {
                    logger.log(Level.SEVERE, "Error ocurred while deleting notification template : {0}", result.getApiResult().er.getMessages());
                }
                else{
                  logger.log(Level.INFO, "Notification template :{0} deleted successfully",templateId);                    
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting notification template . Exception : {0}", e);
            e.printStackTrace();
        }
    }
    /**
     * Cleans the diff JSON sent to external actions before the base class handles it. current_user
     * and current_scheduled_timer are removed from the "new" part first. Then any diff stored on
     * the request under DIFF_DATA_FOR_OLD_IMPL is merged in.
     */
    @Override
    protected void modifyDiffJSONforExternalAction(Optional<WorkFlowExecutionIO> workFlowExecutionIO, EntityDOHolder bindings, ExternalActionDispatcher.ExternalActionDetail externalAction, JSONObject diffJSON) throws Exception {
        if(diffJSON != null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_user")) {
            diffJSON.getJSONObject("new").remove("current_user");
        }
        if(diffJSON != null && !diffJSON.isNull("new") && diffJSON.getJSONObject("new").has("current_scheduled_timer")){
            diffJSON.getJSONObject("new").remove("current_scheduled_timer");	
        }
        // Requires an active API request, because getTransientValue is called on
        // APIContext.getAPIRequest() directly.
        JSONObject diff = (JSONObject) APIContext.getAPIRequest().getTransientValue("DIFF_DATA_FOR_OLD_IMPL");
        if(diff != null){
        	// A stored diff with both "new" and "old" replaces those two parts. Otherwise each of
        	// its top-level keys is copied and overwrites keys of the same name. Because this
        	// merge comes after the removals, keys brought in here are not stripped.
        	if(diff.has("new")&&diff.has("old")){
        		diffJSON.put("new", diff.get("new"));
        		diffJSON.put("old", diff.get("old"));	
        	}else{
                diff.keys().forEachRemaining(key -> diffJSON.put(key, diff.get(key)));                
        	}
        }
        super.modifyDiffJSONforExternalAction(workFlowExecutionIO, bindings, externalAction, diffJSON);
    }
    
	/**
	 * Reports whether the work order after the change is trashed; with no new entity object it
	 * returns false.
	 */
	public boolean isTrashedInstance(EntityDOHolder bindings) throws Exception{
		if(bindings.getNewEntityObject()!=null){
			return ((WorkOrder)bindings.getNewEntityObject()).getIsTrashed();
		}
		return false;
	}

    /**
     * Throws SDPAPIException with the notification template field key when no NotificationContent
     * row has the given id, and returns quietly when one is found.
     */
    public void validateRequestBRNotificationTemplate(Long templateId) throws Exception{
    	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("NotificationContent"));
    	sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
    	Criteria Dynacrit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), templateId, 0);
    	sql.setCriteria(Dynacrit);
    	DataObject notificationDO =  DataAccessUtil.getInstance().get(sql);
		if(notificationDO==null||notificationDO.isEmpty()){
			throw new SDPAPIException(4001,"notification_action.notification_template"); //No I18N
		}
	}

    /**
     * Narrows the fields given by the user to those that reference the user or technician entity,
     * and lets the base class transform only those. For example, of ["subject","technician"] only
     * "technician" is passed on. If none qualify, the base method is not called and nothing is
     * transformed.
     */
    @Override
    protected void transformPartialDataInJSON(Entity entity, EntityBeanObject entityBeanObject,List<String> userGivenFields) throws Exception {
        List<String> userGivenFieldsForUserEntity = new ArrayList<>();
        for(String fieldName : userGivenFields){
            Field field = APIFrameworkUtil.getFieldForXPath(entity, fieldName);
            // Field paths that APIFrameworkUtil cannot resolve give null and are skipped.
            if(field !=null && field.getRefEntity()!=null && (field.getRefEntity().getName().equals("user") || field.getRefEntity().getName().equals("technician"))){
                userGivenFieldsForUserEntity.add(fieldName);
            }
        }
        if(!userGivenFieldsForUserEntity.isEmpty()){
            super.transformPartialDataInJSON(entity,entityBeanObject,userGivenFieldsForUserEntity);
        }	
    }
    
    /**
     * The base class strips internal fields first, and the request's date-time values are then
     * adjusted on the result. The bean must be a WorkOrder.
     */
    @Override
    protected void removeInternalFieldsAndModifyJSON(EntityBeanObject eob) throws Exception {
        super.removeInternalFieldsAndModifyJSON(eob);
        WorkOrderAPIUtil.getInstance().handleDateTimeValues((WorkOrder) eob);
    }
    
    /**
     * Allows "service" only while the service catalog module is enabled, and allows any other
     * value, including null. If the catalog check throws, false is returned.
     */
    public boolean isNotificationForParamIsAllowedForModule(String forParam) {
        try {
            return !"service".equals(forParam) || ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Copies the approval stages set by modifyExecutorData into the script input under both the
     * "level" and "stage" key names. A null stage leaves both of its keys out.
     */
    protected void modifyScriptInputJSON(WorkFlowExecutionIO workFlowExecutionIO, ExternalActionExecutorData externalActionExecutorData, JSONObject sciptInputJSON) throws Exception {
        if(externalActionExecutorData.approvedStage!=null){
            sciptInputJSON.put("approved_level", externalActionExecutorData.approvedStage);
            sciptInputJSON.put("approved_stage", externalActionExecutorData.approvedStage);
        }
        if(externalActionExecutorData.currentStage!=null){
            sciptInputJSON.put("current_level", externalActionExecutorData.currentStage);
            sciptInputJSON.put("current_stage", externalActionExecutorData.currentStage);
        }
    }
    
    /**
     * Switches UDF loading to service fields before the base class builds the executor, so the
     * common fields filtered in setDollarVarJSONForField are available while rules run. Without an
     * active API request nothing is set.
     */
    @Override
    protected WorkFlowExecutor modifyWorkFlowExecutor(WorkFlowExecutor workFlowExecutor, WorkFlowExecutionIO workFlowExecutionIO) throws Exception{
        APIRequest request = APIContext.getAPIRequest();
        if(request != null) {
            WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(request);
            woTransObj.setLoadUdfFor("service");
        }
        return super.modifyWorkFlowExecutor(workFlowExecutor, workFlowExecutionIO);
    }
    
    /**
     * Reads the approved and current levels that earlier code stored on the API request as Integer
     * transient values. Only the current level has a fallback: when it is missing and the request
     * has an entity id, it is read from the current approval level row.
     */
    protected void modifyExecutorData(ExternalActionExecutorData externalExecutorData) throws Exception{
        externalExecutorData.approvedStage = (Integer)APIContext.getAPIRequest().getTransientValue("approved_level");
        externalExecutorData.currentStage = (Integer)APIContext.getAPIRequest().getTransientValue("current_level");
        if(externalExecutorData.currentStage == null && APIContext.getAPIRequest().entityId != null) {
            Row currentLevelRow = RequestMLAUtil.getInstance().getCurrentApprovalLevelRow(APIContext.getAPIRequest().entityId);
            if(currentLevelRow != null) {
                externalExecutorData.currentStage = currentLevelRow.getInt("level");
            }
        }
    }
    
    /**
     * Service requests take the SLA id from their service SLA, but only when that object and its
     * nested SLA are both present. Incident requests use their own SLA id. With no id, or when the
     * timer utility returns null, the result is an empty Optional.
     */
    public Optional<HashMap> getSLADetails(EntityBeanObject bean, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        WorkOrder woBean = (WorkOrder) bean;
        Long slaID = null;
        if (woBean.getIsServiceRequest()) {
            if (woBean.getServiceSLA() != null && woBean.getServiceSLA().getSLA() != null) {
                slaID = woBean.getServiceSLA().getSLA().getId();
            }
        } else {
            slaID = woBean.getSLAId();
        }
        if (slaID != null) {
            return Optional.ofNullable(WorkOrderTimerUtil.getInstance().getSLADetails(slaID,woBean.getSiteID(),"SLA",null,woBean.getIsServiceRequest()));
        }
        return Optional.empty();
    }
    
    /**
     * The ticket counts as running when its status is pending and that status does not stop the
     * clock. Any exception, such as a missing or non-WorkOrder entity, is printed and the method
     * returns true.
     */
    public boolean isTicketInRunningStatus(EntityDOHolder bindings) {
        try {
            WorkOrder woBean = (WorkOrder) bindings.getNewEntityObject();
            Long statusID = woBean.getStatusID();
            return HdServiceDeskUtil.getInstance().getIsPending(statusID) && !HdServiceDeskUtil.getInstance().getStatusStopClock(statusID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * For selectable dynamic fields, conditions LIKE, NOTLIKE, SW and EW skip the base
     * transformation, so the criteria object is left exactly as given. All other fields and
     * conditions go to super.
     */
    @Override
    public void transformCriteria(JSONObject criteria, String fieldString, Entity module, Entity ruleModule) throws Exception {

        Field field = getField(WorkFlowRuleUtil.removeParenthesis(fieldString), module, ruleModule);
        String condition = criteria.getString("condition");
        if(field.isDynamicField() && field.isSelectable() && ( Operation.Conditions.LIKE.getKey().equals(condition) || Operation.Conditions.NOTLIKE.getKey().equals(condition) || Operation.Conditions.SW.getKey().equals(condition) || Operation.Conditions.EW.getKey().equals(condition))) {
            //In UDF, like operation for Multi select field compare the criteria value as comma separated.
            //Removing these Criteria for now.
        }
        else {
            super.transformCriteria(criteria, fieldString, module, ruleModule);
        }
    }
    
    /**
     * Every resources path, whether plain or with an old./new. prefix, resolves to the single
     * "resources" field of the entity named by module, whatever fieldEntity is passed.
     */
    @Override
    public Field getField(String fieldName, Entity fieldEntity, Entity ruleModule) {
        if (fieldName.startsWith("resources.") || fieldName.startsWith("old.resources.") || fieldName.startsWith("new.resources.")) {
            return EntityFields.getFieldByName(Entity.getByName(module), "resources");
        }
        return super.getField(fieldName, fieldEntity, ruleModule);
    }
    
    /**
     * A user without the CommonRequestConfig role is always refused. A user with that role is
     * allowed only for GET operations or when the action's type is "sub_rules". For example, an
     * update of an action of another type is refused even for that role holder.
     */
    public Boolean checkActionAuthorization(AuthInfo authInfo,EntityBeanObject actionBean, APIRequest apiRequest) throws Exception {
        ArrayList<String> actionConfigRoles = new ArrayList<>();
        actionConfigRoles.add("CommonRequestConfig");//No I18N
        String[] actionConfigRoleArray = actionConfigRoles.toArray(new String[0]);
        if(HdServiceDeskUtil.getInstance().isUserContainsRole(actionConfigRoleArray, apiRequest.userId, false)) {
            return apiRequest.operation == EntityOperation.GET || "sub_rules".equals(actionBean.get("type"));//No I18N  //actions in sub rules will be fetched internally for GET API and we need to allow the GET call if error occurs at any actions.
        }
        else {
            return false;
        }
    }
    
    /**
     * Builds a new transient map whose WorkOrderTransientObject skips the template mandatory field
     * check and the closing rules check, for updates made by timers during rule execution.
     */
    public HashMap getTransientMapForTimerDuringRulesUpdate(WorkFlowExecutionIO workFlowExecutionIO, EntityDOHolder bindings) {
        WorkOrderTransientObject obj = new WorkOrderTransientObject();
        obj.setSkipTemplateMandatoryFieldsCheck(true);
        obj.setSkipCheckForClosingRules(true);
        HashMap transientObj = new HashMap();
        transientObj.put("WORKORDER_TRANSIENT_OBJECT", obj);
        return transientObj;
    }

    /**
     * Turns a placeholder id into the user ids it stands for on this work order. The name is
     * resolved first and then matched case-insensitively in one else-if chain. Single-user
     * placeholders add the id only when it is not null. Email placeholders add no ids but extend
     * the To or CC address of the notification detail passed in, so that object is changed. Names
     * containing "approvers" are handled by a separate check after the chain.
     */
    @Override
    public List<Long> getPlaceHoldersAddress(Long placeHolderID, EntityBeanObject bean, WorkFlowNotificationActionDispatcher.NotificationActionDetail notificationActionDetail,WorkFlowNotificationActionDispatcher.NotificationAddressType addressType, WorkFlowExecutionIO workFlowExecutionIO) throws Exception {
        WorkOrder woBean = (WorkOrder) bean;
        Long entityID = bean.getId();
        WorkFlowConfig.NotificationModeType mode = notificationActionDetail.getNotificationMode();
        List<Long> userIds = new ArrayList<>();
        String placeHolder = HdServiceDeskUtil.getInstance().getPlaceHolderName(placeHolderID,"NAME");
        if ("ticket_owner".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getTechnicianID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("requester".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getRequesterID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("on_behalf_of".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getOBOUserId();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if ("editor".equalsIgnoreCase(placeHolder)) {
            Long userId = woBean.getEditorID();
            if (userId != null) {
                userIds.add(userId);
            }
        } else if (("cc_users".equalsIgnoreCase(placeHolder) || "email_ids_to_notify".equalsIgnoreCase(placeHolder)) && mode == WorkFlowConfig.NotificationModeType.E_MAIL) {
            String cc_users = null;
            if ("cc_users".equalsIgnoreCase(placeHolder)) {
                cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_cc"),",");
            } else {
                cc_users = WorkOrderAPIUtil.getInstance().removeDuplicatesAndGetString((JSONArray) woBean.opt("email_ids_to_notify"),",");
            }  
            String address = null;
            // Addresses are appended with a comma. For example, an existing To address "A" plus cc
            // users "B,C" gives "A,B,C", and a null To address becomes "B,C". Address types other
            // than TO and CC are ignored.
            if (cc_users != null && !cc_users.trim().equals("")) {
                switch (addressType) {
                    case TO:
                    address = notificationActionDetail.getToAddress();
                    address = address==null?cc_users:address+","+cc_users;
                    notificationActionDetail.setToAddress(address);
                    break;
                case CC:
                    address = notificationActionDetail.getCcAddress();
                    address = address==null?cc_users:address+ ","+cc_users;
                    notificationActionDetail.setCCAddress(address);
                    break;
                default:
                    break;
                }
            }
        } else if ("group_members".equalsIgnoreCase(placeHolder)) {
            Long groupId = woBean.getGroupID();
            if (groupId != null) {
                Hashtable groupUsers = HdServiceDeskUtil.getInstance().getQueueTechnicians(groupId.toString());
                Long userId;
                if (groupUsers != null && groupUsers.size() > 0) {
                    // The increment clause adds userId after the body has assigned the next key,
                    // so each technician id key of the queue table is added once. Keys must be
                    // Long values.
                    for (Iterator techIds = groupUsers.keySet().iterator(); techIds.hasNext(); userIds.add(userId)) {
                        userId = (Long) techIds.next();
                    }
                }
            }
        } else if ("shared_requesters".equalsIgnoreCase(placeHolder)) {
            List sharedRequesters = WorkOrderUtil.getInstance().getSharedUsers(entityID, "requesters");
            userIds.addAll(sharedRequesters);
        } else if ("shared_technicians".equalsIgnoreCase(placeHolder)) {
            List sharedTechnicians = WorkOrderUtil.getInstance().getSharedUsers(entityID, "technicians");
            userIds.addAll(sharedTechnicians);
        } else if ("task_owners".equalsIgnoreCase(placeHolder)) {
            List taskOwners = WorkOrderUtil.getInstance().getRequestTaskOwners(entityID);
            userIds.addAll(taskOwners);
        } else if ("linked_to_request_owner".equalsIgnoreCase(placeHolder)) {
            JSONObject linkedRequest = woBean.optJSONObject("linked_to_request");
            // JSONObject.NULL.equals returns true for null as well as JSON null, so a missing
            // linked request adds nothing.
            if (!JSONObject.NULL.equals(linkedRequest)) {
                Long linkedWOId = linkedRequest.optJSONObject("request").optLong("id");
                Long linkedReqOwnerId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates",
                        "OWNERID", linkedWOId, "WORKORDERID");
                if (linkedReqOwnerId != null) {
                    userIds.add(linkedReqOwnerId);
                }
            }
        } else if ("linked_requests_owners".equalsIgnoreCase(placeHolder)) {
            // The owners lookup runs only when the bean reports linked requests, and the same
            // holds for dependencies in the next branch.
            if (woBean.getHasLinkedRequests()) {
                List linkedRequestOwners = WorkOrderUtil.getInstance().getLinkedRequestsOwners(entityID);
                userIds.addAll(linkedRequestOwners);
            }
        } else if ("dependent_requests_owners".equalsIgnoreCase(placeHolder)) {
            if (woBean.getHasDependency()) {
                ArrayList dependsOnRequests = RequestDependencyUtil.getInstance().getDependsOnRequestIds(entityID);
                if (dependsOnRequests != null && dependsOnRequests.size() > 0) {
                    // The lookup is limited to the WorkOrderStates rows of the requests this one
                    // depends on, with an OWNERID condition against null. Owners that are still
                    // null are skipped in the loop.
                    Criteria dependetRequestsOwnerCriteria = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), dependsOnRequests.toArray(), 8);
                    dependetRequestsOwnerCriteria = dependetRequestsOwnerCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), null, 1));
                    DataObject dependentRequestsDO = DataAccessUtil.getInstance().get("WorkOrderStates", dependetRequestsOwnerCriteria);
                    if (dependentRequestsDO.containsTable("WorkOrderStates")) {
                        for (Iterator woIter = dependentRequestsDO.getRows("WorkOrderStates"); woIter.hasNext(); ) {
                            Row wosRow = (Row) woIter.next();
                            Long ownerId = (Long) wosRow.get("OWNERID");
                            if (ownerId != null) {
                                userIds.add(ownerId);
                            }
                        }
                    }
                }
            }
        }if(placeHolder.contains("approvers")){
            int statusId = 0;
            WorkOrderTransientObject transObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            RequestMLAUtil instance = RequestMLAUtil.getInstance();
            // The approvals DataObject, with the approval levels appended, is loaded once and
            // cached on the request's transient object. Later placeholders in the same request
            // reuse it.
            if(transObj.getApprovalDO()==null){
                DataObject approvalLevel = instance.getRequestApprovalLevelsDO(entityID, null, true);
                DataObject approvalDO = instance.getRequestApprovalsDO(entityID, null);
                approvalDO.append(approvalLevel);
                transObj.setApprovalDO(approvalDO);
            }
            int levelId = instance.getCurrentLevelValue(entityID);
            // The name picks the approval status code: "pending" gives 1, "approved" 2 and
            // "denied" 3. A later match wins when a name contains more than one of these words,
            // and a name with none leaves 0.
            if(placeHolder.contains("pending")){
                statusId = 1;
            }
            if(placeHolder.contains("approved")){
                statusId = 2;
            }
            if(placeHolder.contains("denied")){
                statusId = 3;
            }
            // A current level value of 0 adds no approvers.
            if(levelId!=0){
                userIds.addAll(getApproverIds(placeHolder,statusId,levelId,transObj.getApprovalDO()));
            }

        }
        return userIds;
    }    
    
    /**
     * Collects approver ids from the cached approval data in two steps. First it finds the
     * ApprovalLevel rows picked by the "preceding", "succeeding" or "current" word, compared with
     * the current level; a later word overrides an earlier one. Then it finds ApprovalDetails rows
     * for those levels, filtered by status unless the name contains "all". Rows flagged ISDELETED
     * are skipped.
     */
    private List getApproverIds(String placeHolder, int status,int lId, DataObject approvalDO) throws DataAccessException{
        List approverIds = new ArrayList();
        Criteria crit = null;
        if(placeHolder.contains("preceding")){
            crit =  new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 7);
        }
        if(placeHolder.contains("succeeding")){
            crit =  new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 5);
        }
        if(placeHolder.contains("current")){
            crit =  new Criteria(Column.getColumn("ApprovalLevel", "level"), lId, 0);
        }
        ArrayList<Long> approvalLevelIds = new ArrayList<>();
        Iterator iterator = approvalDO.getRows("ApprovalLevel",crit);
        while(iterator.hasNext()){
            Row row = (Row)iterator.next();
            approvalLevelIds.add(row.getLong("id"));
        }
        // When no level matches, an empty list is returned and ApprovalDetails is not searched.
        if(approvalLevelIds.size() == 0) {
            return approverIds;
        }
        Long[] approvalIds = approvalLevelIds.toArray(new Long[approvalLevelIds.size()]);
        Criteria criteria = new Criteria(Column.getColumn("ApprovalDetails", "approval_level_id"), approvalIds, 8);
        // For example, a name containing "current" and "pending" at level 2 keeps only level-2
        // approvals with status 1, while a name containing "all" keeps every status of the chosen
        // levels.
        if(!placeHolder.contains("all")){
            Criteria criteria1 = new Criteria(Column.getColumn("ApprovalDetails", "STATUSID"), status, 0);
            Criteria criteria2 = criteria.and(criteria1);
            iterator = approvalDO.getRows("ApprovalDetails",criteria2);
        }else{
            iterator = approvalDO.getRows("ApprovalDetails",criteria);
        }
        while(iterator.hasNext()){
            Row row=(Row)iterator.next();
            if(!row.getBoolean("ISDELETED")){
                approverIds.add((Long)row.get("APPROVERID")); 
            }
        }
        return approverIds;
    }

    @Override
    public String getLinkToReplace(String colName, EntityBeanObject entityBeanObject) {
        WorkOrder bean = (WorkOrder)entityBeanObject;
        try {
            String proto = HdServiceDeskUtil.getInstance().getScheme();
            String webAddr = null;
            if(ServiceDeskUtil.isMSPLicense()) {
                webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl(bean.getWorkOrderID());
            } else {
                webAddr = HdServiceDeskUtil.getInstance().getSDWebUrl();
            }
            String url = proto + "://" +webAddr;
            if("request_link".equals(colName))
            {
                return url+"/WorkOrder.do?woMode=viewWO&woID="+bean.getId()+"&PORTALID="+MDHThreadLocal.getHelpdesk(); //No I18N
            }
        }
        catch(Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex); //No I18N
        }
        return super.getLinkToReplace(colName, entityBeanObject); 
    }


    /**
     * Maps the "for" string of rule metadata to a UDF scope, workflow type and module. Its flags
     * tell whether the metadata is for criteria, field updates or the lifecycle.
     */
    public enum ForEnum {
        INCIDENT_BR_CRITERIA("incident_request_business_rule.criteria", "incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        INCIDENT_BR_FIELD_UPDATE("incident_request_business_rule.field_update","incident", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        SERVICE_BR_CRITERIA("service_request_business_rule.criteria", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        SERVICE_BR_FIELD_UPDATE("service_request_business_rule.field_update", "service", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request"),
        REQUEST_LIFECYCLE("lifecycle", WorkFlowConfig.WorkFlowType.LIFE_CYCLE,"request"),
        REQUEST_CT_CRITERIA("request_custom_trigger.criteria", WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request"),
        REQUEST_TIMER_CRITERIA("request_timer.criteria", WorkFlowConfig.WorkFlowType.SIMPLE_TIMERS,"request"),
        REQUEST_PRE_RULE_CRITERIA("request_pre_rule.criteria", WorkFlowConfig.WorkFlowType.PRE_RULES,"request"),
        REQUEST_PRE_RULE_FIELD_UPDATE("request_pre_rule.field_update", WorkFlowConfig.WorkFlowType.PRE_RULES, "request"),
        REQUEST_POST_RULE_CRITERIA("request_post_rule.criteria", WorkFlowConfig.WorkFlowType.POST_RULES, "request"),
        NOTE_BR_CRITERIA("note_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request_note"),
        NOTE_CT_CRITERIA("note_custom_trigger.criteria",WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, "request_note"),
        NOTIFICATION_BR_CRITERIA("notification_business_rule.criteria", WorkFlowConfig.WorkFlowType.BUSINESS_RULES,"request_notification"),
        NOTIFICATION_CT_CRITERIA("notification_custom_trigger.criteria",WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER, "request_notification"),
        APPROVAL_CT_CRITERIA("approval_custom_trigger.criteria",WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_approval"),
        APPROVAL_LEVEL_CT_CRITERIA("approval_level_custom_trigger.criteria",WorkFlowConfig.WorkFlowType.CUSTOM_TRIGGER,"request_approval_level");


        /**
         * Filled by the static block after all constants exist. Lookups are exact and
         * case-sensitive. The forStr values of the constants are distinct, so no entry overwrites
         * another.
         */
        private static final Map<String, ForEnum> FOR_STR_MAP;


        public final String forStr;
        /**
         * Either "incident", "service" or "all"; the three-argument constructor always uses "all".
         */
        public final String udfType;
        public final String module;

        

        public Boolean isCriteriaMetaInfo() {
            return isCriteriaMetaInfo;
        }

        public Boolean isFieldUpdateMetaInfo() {
            return isFieldUpdateMetaInfo;
        }

        public Boolean isLifeCycleMetaInfo() {
            return isLifeCycleMetaInfo;
        }

        /**
         * True for "incident" and "all", so REQUEST_LIFECYCLE and other "all" constants include
         * incident UDFs as well.
         */
        public Boolean includeIncidentUDF() {
            return udfType.equals("incident") || udfType.equals("all");
        }

        public Boolean includeServiceUDF() {
            return udfType.equals("service") || udfType.equals("all");
        }
        /**
         * True for each of the three udfType values, so it holds for every constant declared here.
         */
        public Boolean includeAllUDF() {
            return udfType.equals("service") || udfType.equals("all") || udfType.equals("incident");
        }

        /**
         * Sets the flags from the forStr suffix. A value ending in "criteria" is criteria
         * metadata, and one ending in "field_update" is field update metadata. Only the exact
         * value "lifecycle" sets the lifecycle flag, so REQUEST_LIFECYCLE sets only that one.
         */
        private void processOperation() {
            if (forStr.endsWith("criteria")) {
                isCriteriaMetaInfo = Boolean.TRUE;
            } else if (forStr.endsWith("field_update")) {
                isFieldUpdateMetaInfo = Boolean.TRUE;
            }
            if (forStr.equals("lifecycle")) {
                isLifeCycleMetaInfo = Boolean.TRUE;
            }
        }

        /**
         * Instance field initializers run before the constructor body, so these FALSE defaults are
         * in place before processOperation overwrites them.
         */
        private Boolean isCriteriaMetaInfo = Boolean.FALSE;
        private Boolean isFieldUpdateMetaInfo = Boolean.FALSE;
        private Boolean isLifeCycleMetaInfo = Boolean.FALSE;

        public final WorkFlowConfig.WorkFlowType workFlowType;

        static {
            // Enum static initializers run after every constant is built, so values() is complete
            // here. The map cannot be used from the constructors, where it is still null.
            Map<String, ForEnum> tempMap = new HashMap();
            for (ForEnum value : values()) {
                tempMap.put(value.forStr, value);
            }
            FOR_STR_MAP = Collections.unmodifiableMap(tempMap);
        }

        /**
         * Constants built this way get udfType "all", so they include both incident and service
         * UDFs.
         */
        private ForEnum(String forStr, WorkFlowConfig.WorkFlowType workFlowType, String module) {
            this.forStr = forStr;
            this.udfType = "all";
            this.workFlowType = workFlowType;
            this.module = module;
            processOperation();
        }

        private ForEnum(String forStr, String udfType, WorkFlowConfig.WorkFlowType workFlowType, String module) {
            this.forStr = forStr;
            this.udfType = udfType;
            this.workFlowType = workFlowType;
            this.module = module;
            processOperation();
        }

    /**
     * Returns null for an unknown or null string, since the map holds no null key.
     */
    public static ForEnum getValueForString(String forStr) {
        return FOR_STR_MAP.getOrDefault(forStr, null);
    }
    }
}
