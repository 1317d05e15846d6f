/*
 * Serves the v2 API for request templates: it maps the API entity, sub-operation and operation
 * name to an internal action string, checks the caller's rights, and hands the work to the shared
 * request template handler. performOperation builds a request wrapper and calls invokeServerLogic.
 * That method sends template field reads through the v3 API call and everything else into
 * reqTemplateHandler. Results never come back as return values; they are written into the shared
 * apiForm as outputs and per-entity operation statuses. getFieldTypeMap and
 * getMandatoryInputFields describe the expected input shape, and handleRequestUDFValidations
 * checks additional request field values before a template is added or updated.
 */
package com.calvodex.servicedesk.sdpapi.v2.executor.requesttemplate;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.util.ApprovalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateAPIHandler;
import com.calvodex.servicedesk.template.request_templates.RequestTemplateForm;
import com.calvodex.servicedesk.template.request_templates.ServiceTemplateForm;
import com.calvodex.servicedesk.utils.DynamicColumnUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per-call state lives in the inherited apiForm. The default template IDs are static, so the most
 * recently constructed instance decides them for every instance.
 */
public class SDPAPIRequestTemplateExecutor extends SDPAPIV2ModuleExecutor {

    /**
     * Resource bundle built for the calling technician's ID in the constructor.
     */
    SDResourceBundle bnd;

    /**
     * Singleton handler that does all template storage and lookups; every instance shares it.
     */
    RequestTemplateAPIHandler reqTempUtil = RequestTemplateAPIHandler.getInstance();
    /**
     * JSON keys of the template input and output; dotted combinations of these form the keys of
     * getFieldTypeMap, e.g. "request.category".
     */
    private static final String IS_SERVICE_TEMPLATE="is_service_template";
    private static final String STYLE_PROPERTIES="style_properties";
    private static final String SECTION_STYLE="section_style";
    private static final String FIELD_STYLE="field_style";
    private static final String BG_COLOR="bg_color";
    private static final String FONT_FAMILY="font_family";
    private static final String FONT_SIZE="font_size";
    private static final String FIELD_ALIGN="field_align";
    private static final String FONT_WEIGHT="font_weight";
    private static final String LABEL_COLOR="label_color";
    private static final String REQUEST_TEMPLATE_ID="id";
    private static final String TITLE="title";
    private static final String DESCRIPTION="description";
    private static final String NAME="name";
    private static final String IS_SERVICE_CATEGORY_REQUIRED="is_service_category_required";
    private static final String SHOW_TO_REQUESTER="show_to_requester";
    private static final String USER_GROUPS="user_groups";
    private static final String SERVICE_CATEGORY="service_category";
    private static final String APPROVAL_CONFIGURATION="approval_configurations";
    private static final String ACCOUNT_USER_GROUPS = "account_user_groups";
    private static final String ACCOUNT_IDS = "account_ids";
    private static final String ASSIGN_TECH_AFTER_APPROVE="assign_tech_after_approve";
    private static final String APPROVAL_NOTIFICATION_ON_CREATE="approval_notification_on_create";
    private static final String ALL_SHOULD_APPROVE="all_should_approve";
    private static final String ANY_ONE_CAN_APPROVE="any_one_can_approve";
    private static final String TASK_CONFIGURATION="task_configurations";
    private static final String LAYOUTS="layouts";
    private static final String APPROVAL_LEVELS="approval_levels";
    private static final String TRIGGER_AFTER_CREATION="trigger_after_creation";
    private static final String TRIGGER_AFTER_APPROVAL="trigger_after_approval";
    private static final String MANUAL_TRIGGER="manual_trigger";
    private static final String CREATE_AFTER_APPROVAL="create_after_approval";
    private static final String CAN_REQUESTER_VIEW_TASKS="can_requester_view_tasks";
    private static final String SUPPORT_GROUPS="support_groups";
    private static final String REQUEST="request";
    private static final String CATEGORY="category";
    private static final String SUBCATEGORY="subcategory";
    private static final String ITEM="item";
    private static final String PRIORITY="priority";
    private static final String STATUS="status";
    private static final String UDF_FIELDS="udf_fields";
    private static final String UDF_FIELDS_CONN="udf_fields.udf_";
    private static final String IMPACT="impact";
    private static final String URGENCY="urgency";
    private static final String IMPACT_DETAILS="impact_details";
    private static final String SUBJECT="subject";
    private static final String EMAILCC="email_ids_to_notify";
    private static final String SPACE="space";
    private static final String EDITOR="editor";
    private static final String RESOLUTION="resolution";
    private static final String CONTENT="content";
    private static final String REQUEST_TYPE="request_type";
    private static final String MODE="mode";
    private static final String LEVEL = "level";
    private static final String TECHNICIAN = "technician";
    private static final String SITE = "site";
    private static final String GROUP = "group";
    private static final String NO_OF_COPIES = "no_of_copies";
    private static final String QUESTIONS = "questions";
    private static final String HELP_TEXT = "help_text";
    private static final String TECHNICIAN_HELP_TEXT = "technician_help_text";
    private static final String CREATEDBY="created_by";
    private static final String COST_DETAILS = "cost_details";
    private static final String COST_COMMEMTS = "cost_comments";
    private static final String SERVICE_COST = "service_cost";
    private static final String IS_COST_ENABLED = "is_cost_enabled";
    private static final String ICON = "icon";
    private static final String SORT_INDEX = "sort_index";
    private static final String FOR = "for";
    private static final String ASSOCIATED_ENTITY_ID = "associated_entity_id";

    private static final String COPY_AS_INACTIVE = "copy_as_inactive";

    private static final String COPYTO = "copyto";

    private static final String MAX_WIDTH = "max_width";

    /**
     * Looked up by template name on every construction and kept static, so all instances see the
     * latest lookup. deleteTemplate refuses these IDs, and request_template_newform uses them as
     * the source of a blank form.
     */
    private static Long defaultIncidentTemplateId = null;

    private static Long defaultServiceTemplateId = null;

    private static final Logger LOGGER = Logger.getLogger(SDPAPIRequestTemplateExecutor.class.getName());

    /**
     * Resolves the bundle for the technician and refreshes both default template IDs; the two name
     * lookups run on every construction.
     */
    public SDPAPIRequestTemplateExecutor(SDPAPIForm apiForm) throws Exception {
        super(apiForm);
        Long userid = apiForm.getTechnicianID();
        bnd = new SDResourceBundle(userid);
        defaultIncidentTemplateId = WOTemplateUtil.getInstance().getTemplateId("Default Request");
        defaultServiceTemplateId = WOTemplateUtil.getInstance().getTemplateId("Default Service Item");
    }

    /**
     * Only the first entity's input becomes the request wrapper, and the submit action is stored
     * on it as "submitaction". Returns null because all results go into apiForm.
     */
    public Object performOperation() throws SDPAPIException, Exception {
        SDRequestWrapper requestWrapper = SDPAPIV2Util.getInstance().getInputAsRequestWrapper(apiForm.getEntityInputMap(0), apiForm);
        String submitAction = getSubmitAction();
        requestWrapper.setAttribute("submitaction", submitAction);
        invokeServerLogic(requestWrapper);
        return null;
    }

    /**
     * Dispatches on the lower-cased submit action. Example: entity "request_templates" with
     * operation "GET" and no sub-operation gives "getTemplate". Lower-cased, that is
     * "gettemplate", which contains "template", so it goes to reqTemplateHandler with the original
     * casing. Nothing happens when the entity is null.
     */
    public void invokeServerLogic(SDRequestWrapper requestWrapper) throws Exception {
        String entity = apiForm.getEntity();
        String operation = getSubmitAction();
        String lowerCaseOperation = operation.toLowerCase();
        // Stored so that the later add, update and copy steps can pass the web root path on to the
        // handler.
        apiForm.setRealPath(requestWrapper.getRealPath("/"));
        if(entity != null) {
            // Template fields are read through the v3 API GET call rather than reqTemplateHandler,
            // and the returned data is added under the entity name.
            if (lowerCaseOperation.equals("template_fields")) {
                HashMap templaterMap = null;
                Long requesttemplateid = apiForm.getEntityID();
                APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_template", requesttemplateid, EntityOperation.GET, null, null, lowerCaseOperation, Boolean.valueOf(true), null, Boolean.valueOf(false), templaterMap);
                apiForm.addOutput(apiForm.getEntity(), apiRequest.result.er.getData());

                // One status is added per returned message, all keyed "0". A SUCCESS final status
                // gives the generic success message; any other status gives the generic failure
                // message.
                if (apiRequest.result.er.getMessages() != null) {
                    List<EntityMessages> msgs = apiRequest.result.er.getMessages();
                    for (EntityMessages msg : msgs) {
                        if (msg.getFinalStatus().equals(MessageType.SUCCESS)) {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("success", "sdp.api.operation.success"));
                        } else {
                            apiForm.addOperationStatus("0", messageUtil.constructMSGForm("error", "sdp.common.failed"));
                        }
                    }
                }
            } else if (lowerCaseOperation.contains("template") || lowerCaseOperation.equals("mark_active") || lowerCaseOperation.contains("task") || (ServiceDeskUtil.isMSPOrSCP() && lowerCaseOperation.equals("account_user_groups"))) {
                // The "task" test lets get_task_configurations and update_task_configurations
                // through, and account_user_groups is routed only on MSP or SCP setups. Any other
                // action is reported as an unsupported module.
                reqTemplateHandler(operation);
            } else {
                throw messageUtil.constructSDException("sdp.api.module.notsupported");
            }
        }
    }
    /**
     * Throws a no-privilege exception when the service catalog module is off; called before any
     * step that touches a service template.
     */
    public void checkServiceCatalogEnabled()throws Exception{
        if(!ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
            throw MessageUtil.getInstance().constructSDException("sdp.common.noprivilege");
        }
    }

    /**
     * Picks the form type from the IS_CATALOG_TEMPLATE flag in the template's RequestTemplate_List
     * row. A catalog template gets a ServiceTemplateForm and any other template a
     * RequestTemplateForm; when that table is absent the flag stays false.
     */
    public RequestTemplateForm getTemplateForm(Long entityId) throws Exception{
        RequestTemplateForm  reqTempForm = null;
        Boolean isCatalog = false;
        DataObject reqTempDO =  reqTempUtil.getReqTemplateDO(entityId);
        if(reqTempDO.containsTable("RequestTemplate_List")){
            isCatalog = (Boolean)reqTempDO.getFirstValue("RequestTemplate_List", "IS_CATALOG_TEMPLATE");
        }
        reqTempForm = !isCatalog?(new RequestTemplateForm()):(new ServiceTemplateForm());
        return reqTempForm;
    }
    /**
     * Runs in three stages: access checks for the operation, then the operation itself, then a
     * shared step that reloads the full template for getTemplate, getTemplate_for_request,
     * addTemplate, updateTemplate and request_template_newform. Every path ends by reporting the
     * status held in reqTempForm under the entity ID. viewAllTemplates and failed getTemplate
     * visibility checks instead return early with their own status.
     */
    public void reqTemplateHandler(String operation) throws Exception{

        JSONObject inputData=apiForm.getAPIInputData();
        RequestTemplateForm reqTempForm = null;

        // For request_template_request this is a work order ID, not a template ID, until it is
        // replaced further down.
        Long entityId=apiForm.getEntityID();

        // List of IDs for bulk deletes; a single path ID is added to it before deleting.
        List entityIds=apiForm.getEntityIDs();

        Long userId=apiForm.getTechnicianID();
        Boolean showInactiveResources=false;


        // A missing technician ID marks an internal call. It runs as the system user, and for
        // request_template_request the per-user access check is then skipped.
        boolean isSystemUser=false;
        if(userId==null){
            userId=ServiceDeskUtil.getInstance().getSystemUser();
            isSystemUser=true;
        }
        // Most operations read their payload from this "request_templates" object, which is null
        // when the input has none.
        JSONObject input_json = inputData.optJSONObject("request_templates");
        Boolean isService = false;
        boolean from_request = false;
        // Default form, so the final status step always has a response object, even for operations
        // that never pick a specific form type.
        reqTempForm = new RequestTemplateForm();
        Boolean is_service = false;
        // Checks that the ID exists and, for service templates, that the catalog is enabled. This
        // is skipped for request_template_request because its ID is still a work order ID at this
        // point.
        if(!operation.equals("request_template_request") && entityId != null){
            if(!WOTemplateUtil.getInstance().isRequestTemplateIdExists(entityId)){
                ArrayList paramList = new ArrayList();
                paramList.add(entityId);
                throw MessageUtil.getInstance().constructSDException("template.id.missing.msg", paramList);
            }

            isService = WOTemplateUtil.getInstance().isCatalogTemplate(entityId);
            if(isService){
                checkServiceCatalogEnabled();
            }
        }
        if(operation.equals("getTemplate")) {
            // Viewing a single template needs any one of four rights: ViewRequestMaintenances,
            // CreateRequests, incident request configuration or service request configuration.
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestMaintenances") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests") && !HdServiceDeskUtil.getInstance().isIncidentRequestConfig() && !HdServiceDeskUtil.getInstance().isServiceRequestConfig()){
                throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
            }
        }
        else if(operation.equals("request_template_request")){
            // Opens the template of an existing request. The action is renamed so the shared
            // output step treats it as a read, and inactive resources are shown because the
            // request may still refer to them.
            from_request = true;
            operation = "getTemplate_for_request";
            Long woID=entityId;
            boolean checkPermission = true;
            // An APPROVAL_KEY parameter replaces the normal access check with an approval key
            // check against the work order; a key that fails throws an authorization error.
            if(apiForm.getHttpRequest() != null){
                String approvalKey=apiForm.getHttpRequest().getParameter("APPROVAL_KEY");
                if(approvalKey!=null) {
                    checkPermission = false;
                    if (!WorkOrderAPIUtil.getInstance().canViewApproval(woID,approvalKey)) {
                        throw messageUtil.constructSDException("sdp.common.operation.autherror");
                    }
                }
            }
            showInactiveResources=true;
            boolean skipAuthorization = false;
            // The fromApproval flag is honoured only when there is no HTTP request, that is, for
            // calls made from server code.
            if(apiForm.getHttpRequest() == null && inputData.has("fromApproval")){
                skipAuthorization = (Boolean) inputData.get("fromApproval");
            }
            // Otherwise the caller must have access to the work order or be one of its approvers.
            // The system user and the two bypasses above skip this check.
            if (checkPermission && !isSystemUser && !skipAuthorization && !WorkOrderUtil.getInstance().checkUserAccessPersmission(woID) && !ApprovalUtil.getInstance().isApproverOfRequest(woID, null)) {
                throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");

            }
            // Swaps the work order ID for the ID of its template and writes it back to apiForm, so
            // later steps and the final status use the template.
            entityId=WOTemplateUtil.getInstance().getTemplateForWorkOrder(woID.toString());
            apiForm.setEntityID(entityId);
        }
        else if(operation.equals("request_template_maintenance")){
            // The maintenance view reads a template by its own ID with inactive resources shown;
            // unlike request_template_request, it does no permission check here.
            from_request = true;
            operation = "getTemplate_for_request";
            showInactiveResources=true;
        }
        else if(!(HdServiceDeskUtil.getInstance().isIncidentRequestConfig()||HdServiceDeskUtil.getInstance().isServiceRequestConfig())){
            // Every other operation, including all writes, requires incident or service request
            // configuration rights.
            throw MessageUtil.getInstance().constructSDException("sdp.common.operation.autherror");
        }
        // The new request form is built from a default template: is_service_template true selects
        // the default service template and false the default incident template. A missing flag
        // makes getBoolean throw.
        if(operation.equals("request_template_newform")){
            input_json = inputData.getJSONObject("request_template_newform");
            Boolean is_service_template=input_json.getBoolean("is_service_template");
            entityId = is_service_template?defaultServiceTemplateId:defaultIncidentTemplateId;
            if(is_service_template){
                checkServiceCatalogEnabled();
            }
        }
        if (operation.equals("viewAllTemplates")) {
            getAllTemplatesDetails();
            return;
        }
        else if (operation.equals("deleteTemplate")) {
            // A single ID from the path joins the bulk list, so single and bulk deletes go through
            // one call.
            if(entityId != null) {
                entityIds.add(entityId);
            }
            // Deleting either default template is refused before anything is removed, even when
            // the other IDs in the list are valid.
            if(entityIds.contains(defaultIncidentTemplateId) || entityIds.contains(defaultServiceTemplateId)){
                throw MessageUtil.getInstance().constructSDException("Cannot.delete.Default.template.msg");
            }
            // The handler receives the default form, whose response object supplies the final
            // status.
            reqTempUtil.deleteTemplate(reqTempForm, entityIds);
        }
        else if(operation.equals("addTemplate")){
            // The form type follows the input's is_service_template flag, which is false when
            // absent. The UDF values under "request" are validated before the handler stores
            // anything, and the new ID becomes entityId so the shared step returns the created
            // template.
            is_service = input_json.optBoolean(IS_SERVICE_TEMPLATE);
            reqTempForm = is_service ?(new ServiceTemplateForm()):(new RequestTemplateForm());
            input_json.put("realPath",apiForm.getRealPath());
            handleRequestUDFValidations(getFieldTypeMap(), input_json.optJSONObject(REQUEST));
            entityId=reqTempUtil.addTemplate(reqTempForm,input_json,userId, null);
        }else if (operation.equals("request_template_newform_meta_info"))
        {
            // Meta information for a new form. With no service_category it is taken from the
            // default incident template; otherwise it comes from the given service and the default
            // service template, after checking that the catalog is enabled.
            ArrayList paramList=new ArrayList();
            paramList.add("new.request.form.meta_info.label");
            input_json = inputData.optJSONObject("request_template_newform_meta_info");
            Long servCatId = null;
            if(input_json!=null && input_json.has(SERVICE_CATEGORY)){
                servCatId = (input_json.getLong(SERVICE_CATEGORY));
            }
            JSONObject metaInfo=null;
            if(null == servCatId)
            {
                metaInfo=reqTempUtil.get_AllowedValues_MetaInfo_for_incident(reqTempForm,defaultIncidentTemplateId);
            }
            else{
                checkServiceCatalogEnabled();
                metaInfo=reqTempUtil.get_AllowedValues_MetaInfo_for_service(reqTempForm,servCatId,defaultServiceTemplateId);
            }

            // The status is set on the default RequestTemplateForm, and list info is turned off
            // because the output is a single object.
            reqTempForm.setResponseObj("api.fetched.success", "success",paramList,null);
            apiForm.setListInfoRequired(false);
            apiForm.addOutput(metaInfo);

        }
        else{
            // All remaining operations act on one existing template, so an ID is required and the
            // form type is taken from the stored template.
            if (entityId == null) {
                throw MessageUtil.getInstance().constructSDException("template.id.missing.msg");
            }

            reqTempForm = getTemplateForm(entityId);

            // Extra visibility checks apply only when the caller lacks service request
            // configuration and the read is not for a request. A failure adds an error status and
            // returns without the template.
            if(operation.equals("getTemplate") && !(HdServiceDeskUtil.getInstance().isServiceRequestConfig()) && !from_request) {
                // Stays zero for a non-service template; it is used only in the service
                // availability check.
                Long serviceId= new Long(0);
                if(isService)
                    serviceId = WOTemplateUtil.getInstance().getParentService(entityId);
                if (!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(new Long(entityId))) {
                    apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.request.template.notfound"));
                    return;
                }
                if(isService){
                    boolean canUseService = ServiceCatalogUtil.getInstance().checkServiceAvailability4User(serviceId,entityId);
                    if(!canUseService){
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror"));
                        return;
                    }
                }else if("Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId))){
                    // A requester may open an incident template only if it is in the template
                    // definition map or is the default template.
                    boolean checkForTemp = WorkOrderUtil.getInstance().templateDefinition().containsKey(entityId);
                    if(!checkForTemp && !WOTemplateUtil.getInstance().getDefaultTemplateID().equals(entityId)) {
                        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror"));
                        return;
                    }
                }
            }

            // Copies the template no_of_copies times. service_category is optional, copies are
            // inactive unless copy_as_inactive is false, and copyto "service" turns an incident
            // template into a service template. Example: {"no_of_copies":2,"copyto":"service"}
            // makes two inactive service copies.
            if(operation.equals("copyTemplate")){
                String realPath = apiForm.getRealPath();
                int noOfCopies = input_json.getInt(NO_OF_COPIES);
                Long servId = input_json.has(SERVICE_CATEGORY)?Long.valueOf(input_json.getLong(SERVICE_CATEGORY)):null;
                boolean copy_as_inactive = input_json.has(COPY_AS_INACTIVE)?input_json.getBoolean(COPY_AS_INACTIVE):true;
                String copyas=input_json.optString(COPYTO);
                if(copyas.equals("service")){
                    reqTempForm = new ServiceTemplateForm();
                    reqTempForm.setIncidenttoService(true);
                }
                // The technician ID is passed straight from apiForm here, not the system user
                // fallback held in userId.
                JSONObject outputJson=reqTempUtil.copyTemplate(reqTempForm,realPath,servId,entityId,noOfCopies,copy_as_inactive,apiForm.getTechnicianID());
                if(outputJson!=null) {
                    apiForm.addOutput(outputJson);
                }
            }
            else if(operation.equals("updateTemplate")){
                // Unlike addTemplate, the whole input object with realPath added goes to the
                // handler, while validation reads the UDFs from the request_templates object.
                String realPath = apiForm.getRealPath();
                inputData.put("realPath",realPath);
                handleRequestUDFValidations(getFieldTypeMap(), input_json.optJSONObject(REQUEST));
                reqTempUtil.updateTemplate(reqTempForm, inputData, entityId, userId);
            }
            else if(operation.equals("enableTemplate")){
                // Enable and disable use the same handler call with the target state, ACTIVE or
                // INACTIVE.
                reqTempUtil.enableOrdisableTemplate(reqTempForm, entityId, "ACTIVE");
            }
            else if(operation.equals("disableTemplate")){

                reqTempUtil.enableOrdisableTemplate(reqTempForm, entityId, "INACTIVE");

            }
            else if(operation.equals("mark_active")){

                reqTempUtil.makeTemplateActive(reqTempForm,entityId);

            }
            else if(operation.equals("template_approval_configurations")){
                // Approval settings always use a ServiceTemplateForm. getJSONObject throws when
                // approval_configurations is missing, while approval_levels is optional. An MSP
                // license passes the whole input so that account-specific settings travel with it.
                reqTempForm = new ServiceTemplateForm();
                JSONObject approval_conf = input_json.getJSONObject(APPROVAL_CONFIGURATION);
                JSONArray approval_levels = input_json.optJSONArray(APPROVAL_LEVELS);
                if (ServiceDeskUtil.isMSPLicense()) {
                    reqTempUtil.updateApprovalConfigurations((ServiceTemplateForm) reqTempForm, entityId, input_json);
                } else {
                    reqTempUtil.updateApprovalConfigurations((ServiceTemplateForm) reqTempForm, entityId, approval_conf, approval_levels);
                }
            }
            else if(ServiceDeskUtil.isMSPOrSCP() && operation.equals("template_approval_configurations_info")){
                // The approval configuration read and delete actions, and the configured-accounts
                // read, run only on MSP or SCP setups. Elsewhere the action falls through, adds no
                // output and only the final status is reported.
                reqTempForm = new ServiceTemplateForm();
                reqTempForm.setUserId(userId);
                JSONObject approvalConfigInfo = reqTempUtil.getApprovalConfigurations((ServiceTemplateForm) reqTempForm,entityId,input_json);
                apiForm.addOutput(approvalConfigInfo);
            }else if(ServiceDeskUtil.isMSPOrSCP() && operation.equals("template_approval_configurations_delete")) {
                reqTempForm = new ServiceTemplateForm();
                reqTempUtil.deleteApprovalConfigurations((ServiceTemplateForm) reqTempForm,entityId,input_json);
            }
            else if(ServiceDeskUtil.isMSPOrSCP() && operation.equals("template_workflow_configured_accs")){
                JSONObject returnJSON=reqTempUtil.gerApprovalConfiguredAccs(entityId);
                apiForm.addOutput(returnJSON);
            }
            else if(operation.equals("update_task_configurations")){
                // After the update, the stored configuration is read back and returned, so the
                // response shows the saved state.
                JSONObject task_conf = input_json.getJSONObject(TASK_CONFIGURATION);
                reqTempUtil.updateTaskConfigurations(reqTempForm, entityId, task_conf);
                JSONObject task_conf_result = reqTempUtil.getTaskConfigurations(entityId,null);
                apiForm.addOutput(task_conf_result);
            }
            else if(operation.equals("get_task_configurations")){
                JSONObject task_conf_result = reqTempUtil.getTaskConfigurations(entityId,null);
                apiForm.addOutput(task_conf_result);
                ArrayList paramList=new ArrayList();
                paramList.add("common.task.configurations");
                reqTempForm.setResponseObj("api.fetched.success", "success",paramList,null);
            }
            else if(operation.equals("template_meta_info")){
                JSONObject metaInfo=reqTempUtil.get_AllowedValues_MetaInfo(reqTempForm,entityId);
                apiForm.addOutput(metaInfo);
            }
            else if (ServiceDeskUtil.isMSPLicense() && operation.equals("account_user_groups")) {
                // The account user groups array is wrapped under "account_user_groups" before
                // being added as output.
                JSONArray accountUserGroupJson = reqTempUtil.getAccountsUserGroups(entityId, input_json);
                JSONObject json = new JSONObject();
                json.put("account_user_groups", accountUserGroupJson);
                apiForm.addOutput(json);
            }
        }

        // The shared output step runs only when the handler reported success and an ID is known.
        // It reloads the full template, so add and update responses carry the stored result rather
        // than the input.
        if(reqTempUtil.isOperationSuccess(reqTempForm) && entityId != null && (operation.equals("getTemplate") || operation.equals("getTemplate_for_request") || operation.equals("addTemplate") || operation.equals("updateTemplate") || operation.equals("request_template_newform"))) {
            JSONObject outputJSON = null;
            // Set only for the two request-side reads, so that resources now inactive but still
            // referenced by old requests resolve.
            if(showInactiveResources){
                reqTempForm.setInactiveResourcesState(true);
            }
            outputJSON = reqTempUtil.getTemplateAPI(reqTempForm, entityId, userId, operation);
            // For the new form, a given service_category replaces the template's own id, name and
            // description with that service's details, and show_to_requester is forced to false.
            // Example: service_category 5 yields "service_category":
            // {"id":5,"name":…,"description":…}.
            if (operation.equals("request_template_newform")) {

                ArrayList paramList=new ArrayList();
                Long serviceId=input_json.has(SERVICE_CATEGORY) ? input_json.optLong(SERVICE_CATEGORY) : null;
                paramList.add("new.request.form.label");

                if(serviceId!=null)
                {
                    JSONObject reqTempObj = outputJSON.getJSONObject("request_templates");
                    String servName = ServiceCatalogUtil.getInstance().getServiceName(serviceId);
                    String servDesc = ServiceCatalogUtil.getInstance().getServiceDescription(serviceId);
                    JSONObject servCat = new JSONObject();
                    servCat.put(REQUEST_TEMPLATE_ID, serviceId);
                    servCat.put(NAME, servName);
                    servCat.put(DESCRIPTION, servDesc);

                    reqTempObj.put(SERVICE_CATEGORY, servCat);
                    reqTempObj.remove(REQUEST_TEMPLATE_ID);
                    reqTempObj.remove(NAME);
                    reqTempObj.remove(DESCRIPTION);
                    reqTempObj.put(SHOW_TO_REQUESTER, false);
                }
                apiForm.setListInfoRequired(false);
                reqTempForm.setResponseObj("api.fetched.success", "success", paramList,null);
            }
            addAccountFieldInLayout(inputData,outputJSON);
            if (outputJSON != null)
                apiForm.addOutput(outputJSON);
        }
        // The status map is keyed by the ID string, so a missing ID is reported as "0".
        if (entityId == null) {
            entityId = 0l;
        }
        // The status comes from whichever form is current, including forms created inside the
        // approval branches.
        StatusMessageForm respObj = reqTempForm.getResponseObj();
        List paramList = respObj.getParamsList();
        apiForm.addOperationStatus(entityId.toString(), messageUtil.constructMSGForm(respObj.getStatusType(), respObj.getMessageKey(), paramList));
    }

    /**
     * Maps the entity to its singular name: resources gives "resource", request_templates and
     * request_template_request give "request_template", and anything else gives "". A meta_info
     * sub-operation overrides all of these.
     */
    public String getSingularModuleName() throws Exception {
        String singularName = "";
        String entity = apiForm.getEntity();
        String sub_operation = apiForm.getSophisticatedOperation();
        if(entity.equals("resources")){
            singularName = "resource";
        }
        else if(entity.equals("request_templates")){
            singularName = "request_template";
        }
        else if(entity.equals("request_template_request")){
            singularName = "request_template";
        }

        if(sub_operation != null && sub_operation.equals("meta_info")){
            singularName = "meta_info";
        }
        return singularName;
    }

    /**
     * Walks each service category's request_templates array. Any exception, such as a missing key,
     * is logged at SEVERE and swallowed, so the listing still returns.
     */
    private void removeServiceWithEmptyTemplateList(JSONObject allTempJSON){
        try{

            JSONArray allServiceJSON = allTempJSON.getJSONArray("service_categories");
            for(int i=0;i<allServiceJSON.length();i++){
                JSONObject serviceJSON = allServiceJSON.getJSONObject(i);
                JSONArray reqTempArray = serviceJSON.getJSONArray("request_templates");
                if(reqTempArray.length() == 0){

                }
            }

        }
        catch(Exception ex){
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    /**
     * No default fields; each call returns a new empty array.
     */
    public String[] getDefaultFields() throws Exception {
        String[] defaultFields = new String[]{};
        return defaultFields;
    }

    /**
     * Builds a fresh map from dotted input paths to type names on each call. "Sub_Section" marks a
     * nested object whose children use its path as a prefix; e.g.
     * "style_properties.section_style.bg_color" is a String. ReferEntity_ types name the entity
     * that a value must refer to.
     */
    @Override
    public HashMap getFieldTypeMap() throws Exception
    {
        HashMap attributeToType = new HashMap();
        attributeToType.put(IS_SERVICE_TEMPLATE,"Boolean");
        attributeToType.put(STYLE_PROPERTIES,"Sub_Section");
        attributeToType.put(STYLE_PROPERTIES+"."+MAX_WIDTH,"Integer");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE,"Sub_Section");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+BG_COLOR,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+FONT_FAMILY,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+FONT_SIZE,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+FONT_WEIGHT,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+FIELD_ALIGN,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+SECTION_STYLE+"."+LABEL_COLOR,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE,"Sub_Section");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+BG_COLOR,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+FONT_FAMILY,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+FONT_SIZE,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+FONT_WEIGHT,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+FIELD_ALIGN,"String");
        attributeToType.put(STYLE_PROPERTIES+"."+FIELD_STYLE+"."+LABEL_COLOR,"String");
        attributeToType.put(REQUEST_TEMPLATE_ID,"Integer");
        attributeToType.put(CREATEDBY,SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put(TITLE,"String");
        attributeToType.put(DESCRIPTION,"String");
        attributeToType.put(NAME,"String");
        attributeToType.put(IS_SERVICE_CATEGORY_REQUIRED,"Boolean");
        attributeToType.put(STATUS,"String");
        attributeToType.put(FOR,"String");
        attributeToType.put(ASSOCIATED_ENTITY_ID,"Integer");
        attributeToType.put(SHOW_TO_REQUESTER, SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put(SUPPORT_GROUPS,"ReferEntity_SupportGroup");
        attributeToType.put(USER_GROUPS,"ReferEntity_UserGroup");
        attributeToType.put(SERVICE_CATEGORY,"ReferEntity_ServicesAffected");
        attributeToType.put(APPROVAL_CONFIGURATION,"Sub_Section");
        // Account fields are part of the input shape only on MSP or SCP setups.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            attributeToType.put(ACCOUNT_USER_GROUPS, "Sub_Section");
            attributeToType.put(ACCOUNT_IDS, "String_Array");
        }
        attributeToType.put(APPROVAL_CONFIGURATION+"."+ASSIGN_TECH_AFTER_APPROVE, "Boolean");
        attributeToType.put(APPROVAL_CONFIGURATION+"."+APPROVAL_NOTIFICATION_ON_CREATE, "Boolean");
        attributeToType.put(APPROVAL_CONFIGURATION+"."+ALL_SHOULD_APPROVE, "Boolean");
        attributeToType.put(APPROVAL_CONFIGURATION+"."+ANY_ONE_CAN_APPROVE, "Boolean");
        attributeToType.put(TASK_CONFIGURATION,"Sub_Section");
        attributeToType.put(TASK_CONFIGURATION+"."+TRIGGER_AFTER_CREATION, "Boolean");
        attributeToType.put(TASK_CONFIGURATION+"."+TRIGGER_AFTER_APPROVAL, "Boolean");
        attributeToType.put(TASK_CONFIGURATION+"."+MANUAL_TRIGGER, "Boolean");
        attributeToType.put(TASK_CONFIGURATION+"."+CREATE_AFTER_APPROVAL, "Boolean");
        attributeToType.put(TASK_CONFIGURATION+"."+CAN_REQUESTER_VIEW_TASKS, "Boolean");
        attributeToType.put(LAYOUTS,SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put(APPROVAL_LEVELS,SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put(REQUEST,"Sub_Section");
        attributeToType.put(REQUEST+"."+CATEGORY,"ReferEntity_Category");
        attributeToType.put(REQUEST+"."+SUBCATEGORY,"ReferEntity_Subcategory");
        attributeToType.put(REQUEST+"."+ITEM,"ReferEntity_Item");
        attributeToType.put(REQUEST+"."+STATUS,"ReferEntity_Status");
        attributeToType.put(REQUEST+"."+PRIORITY,"ReferEntity_Priority");
        attributeToType.put(REQUEST+"."+SITE,"ReferEntity_Site");
        attributeToType.put(REQUEST+"."+GROUP,"ReferEntity_Site_Group");
        attributeToType.put(REQUEST+"."+TECHNICIAN,"ReferEntity_Site_Technician");
        attributeToType.put(REQUEST+"."+MODE,"ReferEntity_Mode");
        attributeToType.put(REQUEST+"."+LEVEL,"ReferEntity_Level");
        attributeToType.put(REQUEST+"."+URGENCY,"ReferEntity_Urgency");
        attributeToType.put(REQUEST+"."+REQUEST_TYPE,"ReferEntity_requesttype");
        attributeToType.put(REQUEST+"."+IMPACT,"ReferEntity_Impact");
        attributeToType.put(REQUEST+"."+TITLE,"String");
        attributeToType.put(REQUEST+"."+DESCRIPTION,"Sub_Section");
        attributeToType.put(REQUEST+"."+DESCRIPTION+"."+CONTENT,"String");
        attributeToType.put(REQUEST+"."+SERVICE_CATEGORY,"ReferEntity_ServicesAffected");
        attributeToType.put(REQUEST+"."+EMAILCC,"Email");
        attributeToType.put(REQUEST+"."+SPACE,"Space");
        attributeToType.put(REQUEST+"."+EDITOR, SDPAPIFieldTypeConstants.OBJECT);
        attributeToType.put(NO_OF_COPIES,"Integer");
        attributeToType.put(COPY_AS_INACTIVE,"Boolean");
        attributeToType.put(COPYTO,"String");
        attributeToType.put(ICON,"ReferEntity_Media");
        attributeToType.put(SORT_INDEX,"Integer");
        // Additional request fields come grouped by category. Each name in a category is added as
        // "request.udf_fields.<name>" with the type that getDataTypeOfFields gives for that
        // category.
        LinkedHashMap fieldDetails = DynamicColumnUtil.getInstance().getReqAdditionalFieldDetails(true);
        Iterator<HashMap.Entry<String, ArrayList>> it = fieldDetails.entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, ArrayList> pair = it.next();
            String key = pair.getKey();
            if(key != "length_set_fields" && key != "multiselect_fields" && key != "checkbox_fields") {
                ArrayList listValues = pair.getValue();
                String dataType = getDataTypeOfFields(key);
                for (int i = 0; i < listValues.size(); i++) {
                    String value = (String) listValues.get(i);
                    attributeToType.put(REQUEST + "." + UDF_FIELDS + "." + value, dataType);
                }
            }
        }
        attributeToType.put(REQUEST+"."+UDF_FIELDS,"Sub_Section");
        attributeToType.put(REQUEST+"."+IMPACT_DETAILS,"String");
        attributeToType.put(REQUEST+"."+SUBJECT,"String");
        attributeToType.put(REQUEST+"."+RESOLUTION,"Sub_Section");
        attributeToType.put(REQUEST+"."+RESOLUTION+"."+CONTENT,"Sub_Section");
        attributeToType.put(QUESTIONS, "ReferEntity_Question");
        attributeToType.put(HELP_TEXT, "String");
        attributeToType.put(TECHNICIAN_HELP_TEXT, "String");
        attributeToType.put(COST_DETAILS,"Sub_Section");
        attributeToType.put(COST_DETAILS+"."+COST_COMMEMTS,"String");
        attributeToType.put(COST_DETAILS+"."+SERVICE_COST,"Double");
        attributeToType.put(IS_COST_ENABLED, "Boolean");
        return attributeToType;
    }

    public String getDataTypeOfFields(String fieldType)
    {
        String dataType = "";
        if(fieldType == "text_fields" || fieldType == "onlynumbertext_fields" || fieldType == "picklist_fields")
        {
            dataType = "String";
        }
        else if(fieldType == "numeric_fields")
        {
            dataType = "Integer";
        }
        else if(fieldType == "decimal_fields"){
            dataType="Double";
        }
        else if(fieldType == "date_fields")
        {
            dataType = SDPAPIFieldTypeConstants.OBJECT;
        }
        return dataType;
    }

    /**
     * Lists templates using search_fields from the list info. is_service_template narrows the
     * module to service or incident, otherwise it is "all"; status must be all, active or inactive
     * in any case; is_service_category_required asks for a result grouped by service. Invalid
     * input is reported as status "0" and the method returns.
     */
    public void getAllTemplatesDetails() throws Exception {
        Boolean is_service_category_needed = false;
        Boolean isService = null;
        String module = "all";
        JSONObject listInfo = apiForm.getListInfoJson();
        JSONObject search_fields = new JSONObject();
        if (listInfo.has("search_fields") && listInfo.get("search_fields") instanceof JSONObject) {
            search_fields = listInfo.getJSONObject("search_fields");
            if (search_fields.has(IS_SERVICE_CATEGORY_REQUIRED)) {
                is_service_category_needed = search_fields.getBoolean(IS_SERVICE_CATEGORY_REQUIRED);
            }
        }
        // A non-boolean is_service_template makes getBoolean throw, which is reported as an
        // invalid input format.
        try{
            if(search_fields.has(IS_SERVICE_TEMPLATE)){
                isService = search_fields.getBoolean(IS_SERVICE_TEMPLATE);
                if (isService) {
                    module = "service";
                } else {
                    module = "incident";
                }
            }
        }
        catch(Exception ex){
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.api.input.format.invalid"));
            return;
        }

        if (search_fields.has(STATUS)) {
            String template_status = search_fields.optString(STATUS);
            if (!template_status.equalsIgnoreCase("all") && !template_status.equalsIgnoreCase("active") && !template_status.equalsIgnoreCase("inactive")) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.admin.api.input.format.invalid"));
                return;
            }
        }
        // The caller needs CreateRequests or one of the two request configuration roles.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests",apiForm.getTechnicianID()) && !ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")&& !ServiceDeskUtil.getInstance().isUserContainsRole("ServiceRequestConfig")) {
            apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", "sdp.common.noprivilege"));
            return;
        } else if (!is_service_category_needed) {
            // Without grouping, the list info is passed on so that paging and filters apply; the
            // grouped call receives no list info.
            JSONObject allTemplatesJSON = ServiceCatalogUtil.getInstance().getRequestTemplates(apiForm.getTechnicianID(), module, listInfo);
            apiForm.addOutput(allTemplatesJSON);
        } else {
            JSONObject allTemplatesJSON = ServiceCatalogUtil.getInstance().getUserServiceTemplates(apiForm.getTechnicianID(), null, module);
            // Copies through a string round trip, so the pruning step works on its own object
            // rather than on the one the util returned.
            JSONObject allTempJSON = new JSONObject(allTemplatesJSON.toString());
            removeServiceWithEmptyTemplateList(allTempJSON);
            apiForm.addOutput(allTempJSON);
        }

        List paramList=new ArrayList();
        paramList.add("common.request.templates");
        apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("success", "api.fetched.success", paramList));
    }


    /**
     * Looks up the action in a small map built per entity and keyed by operation name; no match
     * returns null. Example: entity request_templates with sub-operation "enable" and operation
     * "update" gives "enableTemplate", while the same with "GET" gives null.
     */
    @Override
    public String getSubmitAction() throws Exception {
        Map apiOperationToTaskAction = new HashMap();
        String entity = apiForm.getEntity();
        String sub_operation = apiForm.getSophisticatedOperation();
        if(entity.equals("request_template_newform")){
            apiOperationToTaskAction.put("GET_ALL", "request_template_newform");
        }
        else if(entity.equals("request_template_newform_meta_info")){
            apiOperationToTaskAction.put("GET_ALL", "request_template_newform_meta_info");
        }
        else if (entity.equals("request_templates")) {
            if(sub_operation != null) {
                // meta_info is checked apart from the chain below, which has no branch for it, so
                // only its GET mapping is added.
                if(sub_operation.equals("meta_info")){
                    apiOperationToTaskAction.put("GET", "template_meta_info");
                }
                if (sub_operation.equals("copyTemplate")) {
                    apiOperationToTaskAction.put("add", "copyTemplate");
                } else if (sub_operation.equals("enable")) {
                    apiOperationToTaskAction.put("update", "enableTemplate");
                } else if (sub_operation.equals("disable")) {
                    apiOperationToTaskAction.put("update", "disableTemplate");
                } else if (sub_operation.equals("mark_active")) {
                    apiOperationToTaskAction.put("update", "mark_active");
                } else if (sub_operation.equals(APPROVAL_CONFIGURATION)) {
                    // The approval_configurations sub-operation maps "update" everywhere, and maps
                    // "GET" and "delete" only on MSP or SCP setups.
                    apiOperationToTaskAction.put("update", "template_approval_configurations");
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        apiOperationToTaskAction.put("GET", "template_approval_configurations_info");
                        apiOperationToTaskAction.put("delete","template_approval_configurations_delete");
                    }
                }else if(ServiceDeskUtil.isMSPLicense() && sub_operation.equals("template_workflow_configured_accs")){
                    apiOperationToTaskAction.put("GET","template_workflow_configured_accs");
                }
                else if (sub_operation.equals(TASK_CONFIGURATION)) {
                    apiOperationToTaskAction.put("GET", "get_task_configurations");
                    apiOperationToTaskAction.put("update", "update_task_configurations");
                }
                else if (sub_operation.equals("template_fields")){
                    apiOperationToTaskAction.put("GET", "template_fields");
                }
                else if (ServiceDeskUtil.isMSPOrSCP() && sub_operation.equals(ACCOUNT_USER_GROUPS)){
                    apiOperationToTaskAction.put("add", "account_user_groups");
                }
            }
            else {
                // Without a sub-operation, the standard create, read, update, delete and list
                // operations map to their template actions.
                apiOperationToTaskAction.put("update", "updateTemplate");
                apiOperationToTaskAction.put("add", "addTemplate");
                apiOperationToTaskAction.put("GET_ALL", "viewAllTemplates");
                apiOperationToTaskAction.put("delete", "deleteTemplate");
                apiOperationToTaskAction.put("GET", "getTemplate");
            }
        }
        else if (entity.equals("request_template_request")) {
            apiOperationToTaskAction.put("GET", "request_template_request");
        }
        else if(entity.equals("request_template_maintenance")){
            apiOperationToTaskAction.put("GET", "request_template_maintenance");
        }
        else if(entity.equals("resources")){
            apiOperationToTaskAction.put("GET_ALL", "viewTemplateResources");
        }
        return (String) apiOperationToTaskAction.get(apiForm.getOperationName());
    }

    /**
     * The mandatory top-level input keys depend on the action; a null action needs nothing.
     */
    public List getMandatoryInputFields() throws Exception {
        List mandatoryFields = new ArrayList();
        String actionName = getSubmitAction();
        if(actionName != null) {
            if ((!actionName.equals("updateTemplate")) && (!actionName.equals("addTemplate"))) {
                if (actionName.equals("approval_configurations")) {
                    mandatoryFields.add(ANY_ONE_CAN_APPROVE);
                    mandatoryFields.add(ALL_SHOULD_APPROVE);
                } else if (actionName.equals("request_template_newform")) {
                    mandatoryFields.add(IS_SERVICE_TEMPLATE);
                } else if (actionName.equals("copyTemplate")) {
                    // A copy needs no_of_copies, and also service_category when the source is a
                    // catalog template.
                    mandatoryFields.add(NO_OF_COPIES);
                    Long entityId = apiForm.getEntityID();
                    boolean isService = WOTemplateUtil.getInstance().isCatalogTemplate(entityId);
                    if (isService) {
                        mandatoryFields.add(SERVICE_CATEGORY);
                    }

                }
            }
            else {
                // Add and update need name, is_service_template, layouts, request and
                // show_to_requester, plus service_category when is_service_template is true.
                mandatoryFields.add(NAME);
                mandatoryFields.add(IS_SERVICE_TEMPLATE);
                mandatoryFields.add(LAYOUTS);
                mandatoryFields.add(REQUEST);
                mandatoryFields.add(SHOW_TO_REQUESTER);
                // getJSONObject throws when the request_templates object is missing.
                JSONObject inputData=apiForm.getAPIInputData().getJSONObject("request_templates");
                if (inputData.has(IS_SERVICE_TEMPLATE)) {
                    Boolean isCatalog = inputData.getBoolean(IS_SERVICE_TEMPLATE);
                    if (isCatalog) {
                        mandatoryFields.add(SERVICE_CATEGORY);
                    }
                }
            }
        }
        return mandatoryFields;
    }

    /**
     * Checks each key of the udf_fields object against the configured field lists and throws on
     * the first failure. A null value skips the length, digit and decimal checks, fieldTypeMap is
     * not read, and nothing is checked when udf_fields is absent.
     */
    public void handleRequestUDFValidations(HashMap fieldTypeMap, JSONObject inputJSON) throws Exception {
        HashSet hashset = new HashSet();
        JSONObject udfFieldsObj = inputJSON.optJSONObject("udf_fields");
        LinkedHashMap fieldDetails = DynamicColumnUtil.getInstance().getReqAdditionalFieldDetails(true);
        ArrayList textCharFields = (ArrayList) fieldDetails.get("text_fields");
        ArrayList onlynumbertextFields = (ArrayList) fieldDetails.get("onlynumbertext_fields");
        ArrayList multiSelectFields = (ArrayList) fieldDetails.get("multiselect_fields");
        ArrayList checkBoxFields = (ArrayList) fieldDetails.get("checkbox_fields");
        ArrayList decimalFields = (ArrayList) fieldDetails.get("decimal_fields");
        LinkedHashMap fieldsWithlengthConfigured = (LinkedHashMap) fieldDetails.get("length_set_fields");
        if (udfFieldsObj != null) {
            Iterator udfFieldsIter = udfFieldsObj.keys();

            while (udfFieldsIter.hasNext()) {
                String udfFieldName = (String) udfFieldsIter.next();
                String udf_filed_name = "udf_fields." + udfFieldName;
                // A field with a configured length must have a string form of exactly that length.
                // Example: a configured length of 6 rejects "12345".
                if (fieldsWithlengthConfigured != null && fieldsWithlengthConfigured.containsKey(udfFieldName)) {
                    int fieldLength = ((Integer) fieldsWithlengthConfigured.get(udfFieldName));
                    if (udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && udfFieldsObj.optString(udfFieldName).length() != fieldLength) {
                        LOGGER.log(Level.INFO, "UDF Input length failed.. Field Length exceeds for the field : {0} Length value :{1}", new Object[]{udfFieldName, fieldLength});
                        throw MessageUtil.getInstance().constructSDException("udf.numericfields.length", Arrays.asList(new Serializable[]{udf_filed_name, fieldLength}), null);
                    }
                }
                // Number-only text fields accept digits only, so "12a" or "-5" is rejected.
                if (onlynumbertextFields != null && onlynumbertextFields.contains(udfFieldName) && udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && (!udfFieldsObj.optString(udfFieldName).matches("[0-9]+"))) {
                    LOGGER.log(Level.INFO, "UDF Input for char  failed.. This fields only contains numbers:{0}", udfFieldName);
                    throw MessageUtil.getInstance().constructSDException("udf.allowonlynumbertextfield.invalidlength", Arrays.asList(udf_filed_name), null);
                }
                // Text and number-only text values longer than 3500 characters are rejected.
                if ((textCharFields != null && textCharFields.contains(udfFieldName) || (onlynumbertextFields != null && onlynumbertextFields.contains(udfFieldName))) && udfFieldsObj.opt(udfFieldName) != JSONObject.NULL && udfFieldsObj.optString(udfFieldName).length() > 3500) {
                    LOGGER.log(Level.INFO, "UDF Input for char  failed.. Field options Length exceeds should be less than 3500");
                    throw MessageUtil.getInstance().constructSDException("udf.textfield.invalidlength", Arrays.asList(udf_filed_name), null);
                }
                // The maximum number of selections comes from global configuration, per field
                // kind. Only array values are counted, so a single non-array value passes.
                if (multiSelectFields != null && multiSelectFields.contains(udfFieldName)) {
                    int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "Multi_Select_Additional_Field"));
                    if (udfFieldsObj.opt(udfFieldName) instanceof JSONArray && udfFieldsObj.optJSONArray(udfFieldName).length() > maxOptions) {
                        LOGGER.log(Level.INFO, "UDF Input for multi select  failed.. Field options Length exceeds should be {0}", maxOptions);
                        throw MessageUtil.getInstance().constructSDException("udf.multiselect.invalidlength", Arrays.asList(new Serializable[]{udf_filed_name, maxOptions}), null);
                    }
                }
                if (checkBoxFields != null && checkBoxFields.contains(udfFieldName)) {
                    int maxOptions = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("MAX_OPTIONS_SELECTED", "CheckBox_Additional_Field"));
                    if (udfFieldsObj.opt(udfFieldName) instanceof JSONArray && udfFieldsObj.optJSONArray(udfFieldName).length() > maxOptions) {
                        LOGGER.log(Level.INFO, "UDF Input for check box  failed.. Field options Length exceeds should be {0}", maxOptions);
                        throw MessageUtil.getInstance().constructSDException("udf.multiselect.invalidlength", Arrays.asList(new Serializable[]{udf_filed_name, maxOptions}), null);
                    }
                }
                // A decimal value may have at most 13 characters before the dot in its formatted
                // form, and at most the configured number of fraction digits.
                if (decimalFields != null && decimalFields.contains(udfFieldName) && udfFieldsObj.opt(udfFieldName) != JSONObject.NULL) {
                    Double doubleValue = udfFieldsObj.optDouble(udfFieldName);
                    String[] intValue = (ServiceDeskUtil.getInstance().getNumberInDecimalFormat(doubleValue)).split("\\.");

                    if (intValue[0].length() > 13) {
                        LOGGER.log(Level.INFO, "UDF Input for Decimal  failed.. Maximum 13 integers allowed.");
                        throw MessageUtil.getInstance().constructSDException("udf.decimal.invalidlength",
                                Arrays.asList(udf_filed_name),null);
                    }

                    int numOfDecPoints = ServiceDeskUtil.getInstance().getNumberOfDecimalPointsAllowed();
                    // The fraction is taken from a BigDecimal built on the double's string form.
                    // Example: 12.345 gives remainder 0.345, which splits to "345"; with 2 decimal
                    // places allowed, it is rejected.
                    BigDecimal doubleValueBD = new BigDecimal(String.valueOf(doubleValue));
                    BigDecimal fractionalPart = doubleValueBD.remainder(BigDecimal.ONE);
                    String[] decimalValue = String.valueOf(fractionalPart).split("\\.");

                    if (decimalValue.length > 1 && decimalValue[1].length() > numOfDecPoints) {
                        ArrayList<String> params = new ArrayList<>();
                        params.add(udf_filed_name);
                        params.add(String.valueOf(numOfDecPoints));
                        LOGGER.log(Level.INFO, "UDF Input for Decimal  failed.. Maximum {0} decimals are allowed.", numOfDecPoints);
                        throw MessageUtil.getInstance().constructSDException("udf.decimal.invalid.length", params, null);
                    }
                }
            }
        }
    }

    public void addAccountFieldInLayout(JSONObject inputData,JSONObject outputJSON){

    }

}
