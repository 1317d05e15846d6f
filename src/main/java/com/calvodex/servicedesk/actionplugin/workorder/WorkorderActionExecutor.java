/*
 * Runs custom request menu actions through the request workflow engine, and decides which
 * configured menus a request template may offer. performMenuAction wraps the work order in a
 * workflow execution context and describes the menu's script or Java class as an external action.
 * It registers the return-operation dispatchers, pushes an API request if one is needed, fires a
 * dispatcher built by reflection and returns the JSON of the last applied operation.
 * getAllowedMenus walks every menu definition, tags integration menus with an app name and HTML
 * availability, then filters by role, template kind or explicit template list, Key Manager Plus
 * action setup and, under an MSP license, account.
 */
package com.calvodex.servicedesk.actionplugin.workorder;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.rule.ActionDispatcher;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.workflow.RequestDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.WorkFlowOperationInfo;
import com.calvodex.sdpod.v3api.workflow.action.ActionResult;
import com.calvodex.sdpod.v3api.workflow.action.ExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.action.RequestExternalActionDispatcher;
import com.calvodex.sdpod.v3api.workflow.config.WorkFlowConfig;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowHistory;
import com.calvodex.sdpod.v3api.workflow.util.RequestWorkFlowRuleUtil;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.actionplugin.executor.ExternalActionExecutorData;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkorderActionExecutor extends ActionExecutor {

    private static Logger logger = Logger.getLogger(WorkorderActionExecutor.class.getName());

    /**
     * Binds the executor to the "Request" module.
     */
    public WorkorderActionExecutor() {
        super("Request");
    }

    /**
     * Creates an executor for the given module.
     */
    public WorkorderActionExecutor(final String entity) throws Exception {
        super(entity);
    }

    /**
     * Returns an empty JSON object when no executor class is supplied or when firing applied no
     * workflow operation; otherwise returns the result JSON of the most recently applied
     * operation.
     */
    @Override
    public JSONObject performMenuAction(Long entityId, HashMap additionalProps) throws Exception {
        JSONObject resultJSON = new JSONObject();
        boolean isAPIRequestCreated = false;
        try {
            // The menu's command comes from "executorClass", so without it there is nothing to
            // dispatch.
            if (!additionalProps.containsKey("executorClass")) {
                return resultJSON;
            }
            WorkOrder bean = WorkOrderAPIUtil.getInstance().getWorkOrderBean(entityId);
            Entity requestEntity = Entity.getByName("request");
            RequestDOHolder bindings = new RequestDOHolder(requestEntity, null, bean);

            Optional<WorkFlowConfig> workflowConfig = WorkFlowConfig.getWorkflowConf("request", WorkFlowConfig.WorkFlowType.CUSTOM_MENU);
            // Optional.get throws NoSuchElementException when no custom-menu workflow
            // configuration exists for requests, and the exception propagates to the caller.
            WorkFlowConfig workFlowConfig = workflowConfig.get();

            // The POST_DB invocation type chosen here must match the one used below to look up
            // supported return operations and their dispatcher classes.
            WorkFlowExecutionIO wfExecutionIO = new WorkFlowExecutionIO("request", WorkFlowConfig.WorkFlowInvocationType.POST_DB, bindings, workFlowConfig);
            wfExecutionIO.setWorkFlowHistory(new RequestWorkFlowHistory());
            // Marks this run for history persistence through the RequestWorkFlowHistory set just
            // above.
            wfExecutionIO.persistHistory = true;
            wfExecutionIO.workFlowInvokerUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

            // Only the exact value "class" selects a Java class action; any other value, including
            // a missing key, falls back to a script action.
            WorkFlowConfig.ActionType actionType = "class".equals(additionalProps.get("EXECUTORTYPE")) ? WorkFlowConfig.ActionType.EXECUTE_CLASS : WorkFlowConfig.ActionType.SCRIPT;

            ExternalActionDispatcher.ExternalActionDetail actionDetail = new ExternalActionDispatcher.ExternalActionDetail("request", actionType, RequestExternalActionDispatcher.class);
            String command = (String) additionalProps.get("executorClass");
            if (actionType == WorkFlowConfig.ActionType.SCRIPT) {
                // MENUID must already be a Long in the map, or the cast throws ClassCastException
                // before anything is dispatched.
                actionDetail.setScriptActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", command);
            } else if (actionType == WorkFlowConfig.ActionType.EXECUTE_CLASS) {
                actionDetail.setJavaClassActionDetail((Long) additionalProps.get("MENUID"), (String) additionalProps.get("MENUNAME"), "custom_menu", command);
            }

            /**
             * Setting the return operation data
             */
            for (WorkFlowConfig.ExternalActionReturnOperationType returnOperationType : workFlowConfig.getSupportedExternalReturnOperations(WorkFlowConfig.WorkFlowInvocationType.POST_DB)) {

                // Each supported return operation is registered under its enum name, so the
                // external action can name the operation it wants applied.
                actionDetail.addReturnOperationDetail(
                        returnOperationType.name(),
                        workFlowConfig
                                .getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB)
                                .getName());

                if (returnOperationType.hasAlias()) {
                    // Aliased operations are registered a second time under the alias, so both
                    // names resolve to the same dispatcher class.
                    actionDetail.addReturnOperationDetail(
                            returnOperationType.getAlias(),
                            workFlowConfig
                                    .getExternalActionReturnOperationDispatcherClass(returnOperationType, WorkFlowConfig.WorkFlowInvocationType.POST_DB)
                                    .getName());
                }
            }

            // The flag records whether this call pushed an API request, so the finally block
            // removes only what this call added.
            isAPIRequestCreated = WorkFlowRuleUtil.getInstance("request").get().createAndPushNewAPIRequestToAPIContext(requestEntity, bean);

            ExternalActionExecutorData executorData = RequestWorkFlowRuleUtil.getInstance().getExecutorData(Optional.of(wfExecutionIO), bindings, actionDetail, additionalProps);
            // The dispatcher class comes from the action detail (RequestExternalActionDispatcher
            // here) and must expose a constructor taking WorkFlowExecutionIO and
            // ExternalActionExecutorData, or reflection throws.
            ActionDispatcher actionDispatcher = (ActionDispatcher) actionDetail.getActionDispatcherClass().getConstructor(new Class<?>[]{WorkFlowExecutionIO.class, ExternalActionExecutorData.class}).newInstance(wfExecutionIO, executorData);

            actionDispatcher.fire(bindings);

            // Operation info is present only after the dispatcher applied an operation to this
            // execution context.
            if (!wfExecutionIO.getWorkFlowOperationInfo().isPresent()) {
                return resultJSON;
            }

            WorkFlowOperationInfo wfOperationInfo = (WorkFlowOperationInfo) wfExecutionIO.getWorkFlowOperationInfo().get();
            ActionResult result = wfOperationInfo.getRecentAppliedWorkFlowOperation().getOperationResult();
            return result.actionResultJSON;
        } finally {
            // Running the cleanup in finally means an exception thrown by the dispatcher still
            // removes the pushed API request.
            if (isAPIRequestCreated) {
                APIContext.removeAPIRequest();
            }
        }
    }


    /**
     * 1. Get the Request Template ID from the additionalProps.
     * 2. Fetch all the allowed Menus for that Request Template
     */
    @Override
    public JSONObject getAllowedMenus(HashMap additionalProps) {
        // Any exception below is printed and swallowed, so callers get whatever menus were added
        // before the failure, possibly none.
        JSONObject allowedMenus = new JSONObject();
        try {
            // Under an SCP license the menus are offered only when the AutomationBundle module is
            // enabled.
            if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
                return allowedMenus;
            }
            JSONObject menusObj = RequestActionExecutionUtil.getInstance().getAllMenuDetails();
            JSONArray menusArray = menusObj.getJSONArray("MENUS");
            // TEMPLATEID is expected as a Long; if it is null and a menu lists explicit templates,
            // templateId.equals throws and the outer catch ends the scan.
            Long templateId = (Long) additionalProps.get("TEMPLATEID");   // Fetching the Request Template ID
            Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
            // The integration service IDs are looked up once per call. If a lookup returns null,
            // the serviceID.equals checks against it never match, so that app's branches are
            // skipped.
            Long dcAppId = IntegrationUtil.getInstance().getIntegrationServiceID("UEM Products");
            Long admpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("ADManager Plus");
            Long mdmpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("Mobile Device Manager Plus");
            Long pmpAppId = IntegrationUtil.getInstance().getIntegrationServiceID("Password Manager Pro");
            Long pam360AppId = IntegrationUtil.getInstance().getIntegrationServiceID("PAM360");
            // The current user's roles, checked against each menu's ROLES values.
            List roleList = AuthUtil.getUserCredential().getRoles();
            for (int i = 0; i < menusArray.length(); i++) {
                // Starts false, so a menu that is not enabled is never added.
                boolean isMenuAllowed = false;
                JSONObject menuDetObj = menusArray.getJSONObject(i);
                JSONObject allowedTemplates = new JSONObject();
                // FOR_TEMPLATES applies only when the menu lists no templates: 1 means any
                // template, 2 non-catalog templates, 3 catalog templates, and any other value
                // hides the menu.
                int forTemp = menuDetObj.getInt("FOR_TEMPLATES");
                if (menuDetObj.has("SERVICEID")) {
                    Long serviceID = menuDetObj.getLong("SERVICEID");
                    if (serviceID.equals(dcAppId)) {
                        boolean isDCIntegrated = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
                        // A UEM menu is turned off when that app is not integrated, which makes
                        // the ISENABLED check below skip it.
                        if (!isDCIntegrated) {
                            menuDetObj.put("ISENABLED", false);
                        }
                        menuDetObj.put("APP_NAME", "UEM Products");
                    } else if (serviceID.equals(admpAppId)) {
                        menuDetObj.put("APP_NAME", "ADManager Plus");
                        String internalName = menuDetObj.optString("INTERNAL_NAME");
                        // Writes back the value read by optString, so the key is present as a
                        // string from here on.
                        menuDetObj.put("INTERNAL_NAME", internalName);
                    } else if (serviceID.equals(mdmpAppId)) {
                        menuDetObj.put("APP_NAME", "Mobile Device Manager Plus");
                    } else if (serviceID.equals(pmpAppId)) {
                        menuDetObj.put("APP_NAME", "Password Manager Pro");
                    } else if (serviceID.equals(pam360AppId)) {
                        menuDetObj.put("APP_NAME", "PAM360");
                    }
                }
                // getBoolean throws JSONException when ISENABLED is missing, which aborts the
                // whole scan through the outer catch.
                if (menuDetObj.getBoolean("ISENABLED")) {
                    if (menuDetObj.has("TEMPLATES")) {
                        allowedTemplates = menuDetObj.getJSONObject("TEMPLATES");
                    }

                    JSONObject allowedRoles = new JSONObject();

                    if (menuDetObj.has("ROLES")) {
                        allowedRoles = menuDetObj.getJSONObject("ROLES");
                    }

                    if (menuDetObj.has("HTML_LOAD")) {
                        // The default path resolves against the parent of the working directory;
                        // for example an ADManager Plus menu with HTML_LOAD "x.html" ends up at
                        // user.dir/../integration/resources/admp/x.html.
                        String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                File.separator + "resources" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                        if (menuDetObj.has("SERVICEID")) {
                            Long serviceID = menuDetObj.getLong("SERVICEID");
                            if (serviceID.equals(admpAppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "admp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            } else if (serviceID.equals(dcAppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            } else if (serviceID.equals(pmpAppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "pmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            } else if (serviceID.equals(pam360AppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "pam360" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            } else if (serviceID.equals(mdmpAppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "mdmp" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            }
                            // This name check runs after the ID checks, so a Site24x7 or Key
                            // Manager Plus service overrides any folder chosen by ID.
                            String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(menuDetObj.getLong("SERVICEID"));

                            if (serviceName != null && serviceName.equalsIgnoreCase("Site24x7 Integration")) {

                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "site24x7" + File.separator + menuDetObj.get("HTML_LOAD").toString();
                            } else if (serviceName != null && serviceName.equalsIgnoreCase("Key Manager Plus")) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "kmp" + File.separator + menuDetObj.getString("HTML_LOAD");
                            }
                        }
                        // HTML_FOUND only reports whether the file exists; it does not affect
                        // whether the menu is allowed.
                        File file = new File(htmlFilePath);
                        if (!file.exists()) {
                            menuDetObj.put("HTML_FOUND", false);
                        } else {
                            menuDetObj.put("HTML_FOUND", true);
                        }
                    }
                    // A menu that has both HTML_LOAD and DC_TOOLS keeps the HTML_FOUND result from
                    // the DC_TOOLS file, because this check runs second.
                    if (menuDetObj.has("DC_TOOLS")) {
                        String htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                File.separator + "resources" + File.separator + menuDetObj.get("DC_TOOLS").toString();
                        if (menuDetObj.has("SERVICEID")) {
                            Long serviceID = menuDetObj.getLong("SERVICEID");
                            if (serviceID.equals(dcAppId)) {
                                htmlFilePath = System.getProperty("user.dir") + "/.." + File.separator + "integration" +
                                        File.separator + "resources" + File.separator + "dc" + File.separator + menuDetObj.get("DC_TOOLS").toString();
                            }
                        }
                        File file = new File(htmlFilePath);
                        if (!file.exists()) {
                            menuDetObj.put("HTML_FOUND", false);
                        } else {
                            menuDetObj.put("HTML_FOUND", true);
                        }
                    }
                    // One matching role is enough, and a menu with no ROLES is open to every role.
                    if (allowedRoles.length() != 0) {
                        Iterator rolesIter = allowedRoles.keys();
                        while (rolesIter.hasNext()) {
                            String roleId = (String) rolesIter.next();
                            // The role value is compared by its string form against the user's
                            // role list.
                            if (roleList.contains(allowedRoles.get(roleId).toString())) {
                                isMenuAllowed = true;
                                break;
                            }
                        }
                    } else {
                        isMenuAllowed = true;
                    }
                    // With no explicit templates, the template kind decides; for example
                    // FOR_TEMPLATES 2 with a catalog template hides the menu.
                    if (allowedTemplates.length() == 0 && isMenuAllowed) {
                        if (forTemp == 1) {
                            isMenuAllowed = true;
                        } else if (forTemp == 2 && !isCatalogTemplate) {
                            isMenuAllowed = true;
                        } else if (forTemp == 3 && isCatalogTemplate) {
                            isMenuAllowed = true;
                        } else {
                            isMenuAllowed = false;
                        }
                    } else if (allowedTemplates.length() > 0 && isMenuAllowed) {
                        isMenuAllowed = false;
                        Iterator templateItr = allowedTemplates.keys();
                        while (templateItr.hasNext()) {
                            // Template keys must be numeric strings; a non-numeric key throws
                            // NumberFormatException and ends the scan through the outer catch.
                            Long tempID = new Long(templateItr.next().toString());
                            if (templateId.equals(tempID)) {
                                isMenuAllowed = true;
                                break;
                            }
                        }
                    }
                }
                // Key Manager Plus menus are offered only when a "Basic" action is configured for
                // that service.
                if (isMenuAllowed) {
                    if (menuDetObj.has("SERVICEID")) {
                        Long serviceId = menuDetObj.getLong("SERVICEID");
                        String serviceName = IntegrationUtil.getInstance().getIntegrationServiceName(serviceId);
                        if (serviceName != null && serviceName.equalsIgnoreCase("Key Manager Plus")) {
                            if (IntegrationUtil.getInstance().getActionID("Basic", serviceId) != null) {
                                isMenuAllowed = true;
                            } else {
                                isMenuAllowed = false;
                            }
                        }
                    }
                }
                // Account filtering happens only under an MSP license, and only for menus that
                // carry an accountid and have passed every earlier check.
                if (ServiceDeskUtil.isMSPLicense() && isMenuAllowed && menuDetObj.has("accountid")) {
                    isMenuAllowed = this.isMenuAllowedForAccount(menuDetObj.getLong("accountid"));
                }
                if (isMenuAllowed) {
                    // Menus are keyed by MENUID, so a later menu with the same ID replaces an
                    // earlier one.
                    allowedMenus.put(menuDetObj.get("MENUID").toString(), menuDetObj);
                }
            }
            logger.log(Level.FINE, "Allowed Menus for the Request Template ::: {0}", allowedMenus);
        } catch (Exception ex) {
            // The stack trace goes to standard error rather than the logger, and the method still
            // returns the partial result.
            ex.printStackTrace();
        }
        return allowedMenus;
    }

    /**
     * No handling is done for return operations from this executor.
     */
    @Override
    public void handleReturnOperation(Long entityId, JSONObject returnJSON, ExecutorData executorData) {

    }

    /**
     * No pre-invoke step is performed for request menu actions.
     */
    @Override
    public void handlePreInvokeAction(Long entityId, ExecutorData executorData) {

    }

    /**
     * Returns null for every entity; callers must handle a null result.
     */
    @Override
    public JSONObject fetchEntityAsJSON(final Long entityId, HashMap additionalProps) {
        return null;
    }

    /**
     * Always returns null, whatever data object is passed.
     */
    @Override
    protected JSONObject fetchOldDataObjectAsJSON(final DataObject dataObj, final String entityId) {
        return null;
    }

    /**
     * Always returns null, so no difference between old and new data is reported.
     */
    @Override
    protected JSONObject getDiffJSONObject(final JSONObject oldJSON, final JSONObject newJSON) {
        return null;
    }

    /**
     * As written, this returns true for every account, so the MSP account check never hides a
     * menu.
     */
    public boolean isMenuAllowedForAccount(Long accountId) throws Exception {
        boolean flag = true;
        return flag;
    }
}
