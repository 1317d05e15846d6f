/*
 * Serves the admin screens for custom action triggers: listing, reading, saving, deleting,
 * enabling and reordering auto actions for several modules. Each handler either writes its answer
 * straight to the response as JSON or a short plain-text token and returns null, or forwards to a
 * named view or AuthError. The handlers that change data share one guard order: POST only, then
 * the demo-build refusal with RestrictedForDemo, then the work. Query building and persistence go
 * through RequestActionExecutionUtil and ResourcesUtil. Only saveAutoAction opens a user
 * transaction, so the rule write, the removal of the old criteria query and the audit entry commit
 * or roll back together.
 */
package com.calvodex.servicedesk.actionplugin.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.servicedesk.actionplugin.util.ActionExecutionUtil;
import com.calvodex.servicedesk.actionplugin.workorder.util.RequestActionExecutionUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.utils.CommonUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class holds no fields, so each handler depends only on the request it is given and on the
 * shared singletons it calls.
 */
public class RequestExternalAutoAction {
    /**
     * Refuses with AuthError, storing an ErrorMsg attribute, only when the SCP license is active
     * and AutomationBundle is not enabled; in every other case it returns null without writing a
     * response.
     */
    public ActionForward execute(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        if (ServiceDeskUtil.isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("AutomationBundle")) {
            request.setAttribute("ErrorMsg", "Under-licensed to perform this operation");
            return actionmapping.findForward("AuthError");
        }

        return null;
    }

    /**
     * Writes every configured action as one JSON document, for callers holding the
     * CommonRequestConfig role.
     */
    public ActionForward getAutoActionListView(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) {
        try {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            // Without the role the JSON headers are still set but no body is written, so the
            // caller gets an empty response rather than an error.
            boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
            if (isCommonRequestConfig) {
                JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
                String actionList = actionListObj.toString();
                PrintWriter out = response.getWriter();
                out.print(actionList);
                out.close();
            }
        } catch (Exception ex) {
            // Any failure is only printed; the method still returns null, so the client sees
            // whatever was written before the exception, often nothing.
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes the edit data for one action, built from the request by getAutoActionEditObj; this
     * method itself makes no role check.
     */
    public ActionForward editAutoAction(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");

            JSONObject actionObj = RequestActionExecutionUtil.getInstance().getAutoActionEditObj(request);

            PrintWriter out = response.getWriter();
            String actionList = actionObj.toString();
            out.print(actionList);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Creates or updates an auto action from the items JSON, answering with a plain-text token:
     * success, samename, dataerror, empty_crit_not_allowed, invalid_executor_file or
     * RestrictedForDemo. The early returns all come before the transaction is opened, so a
     * rejected save leaves nothing to roll back.
     */
    public ActionForward saveAutoAction(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        // Writes are accepted only over POST; other methods are forwarded to AuthError before
        // anything is read.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return actionmapping.findForward("AuthError");
        }
        if (SDDataManager.getInstance().isDemoBuild()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            out.print("RestrictedForDemo");
            out.close();
            return actionmapping.findForward(null);
        }
        String respValue = "false";
        String actionName = "";
        String actionIDStr = request.getParameter("action_id");
        ServiceDeskUtil.getInstance();
        // Stays 1 for a new action and becomes 2 on update; the same value goes to the system log
        // on success and on failure.
        int sysLogOperation = 1;
        String cause = "Not Defined";
        try {
            String module = request.getParameter("module");
            Long siteID = null;
            String type = "POST";
            // The request module is turned away here with AuthError; change and project are
            // checked against their license or permission and fail with an exception that the
            // outer catch prints.
            if ("request".equalsIgnoreCase(module)) {
                return actionmapping.findForward("AuthError");
            } else if ("change".equalsIgnoreCase(module) && !ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                throw new Exception("License Error : Change module is not enabled");
            } else if("project".equalsIgnoreCase(module) && !ProjectPermissionUtil.getInstance().isUserAllowedToViewProjectsTab())  {
                throw new Exception("License Error : Project module is not enabled");
            }
            DataObject action_DO = ResourcesUtil.getInstance().constructDataObject();
            boolean isUpdate = false;
            boolean isSameName = false;
            Long oldQueryId = null;
            String jsonString = request.getParameter("items");

            // The items parameter must hold an object with criteria and action arrays; a missing
            // parameter or key throws a JSONException that ends in the outer catch with no body
            // written.
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray catArr = jsonObject.getJSONArray("criteria");
            JSONArray action = jsonObject.getJSONArray("action");
            JSONObject execute = null;
            // Only the first element of the action array is inspected for an execute block; an
            // empty action array throws here.
            if((action.getJSONObject(0)).has("execute")) {
                execute = (action.getJSONObject(0)).getJSONObject("execute");
                if(execute.getString("exe_type").equalsIgnoreCase("webhook")) {
                    // The executor field is itself a JSON document stored as a string, so it is
                    // parsed a second time to reach webhook_id.
                    JSONObject executor = new JSONObject(execute.getString("executor"));
                    Long webhookID = Long.valueOf(executor.getString("webhook_id"));
                    JSONObject webhookData = IntegrationUtil.getInstance().getServiceAction(webhookID);
                    String webhookModule = webhookData.getString("module");
                    // A webhook may only be used by a trigger of the same module as the webhook; a
                    // mismatch throws SDPAPIException 4001, which the outer catch prints.
                    if(!module.equalsIgnoreCase(webhookModule)){
                        throw new SDPAPIException(4001);
                    }

                }
            }
            if(execute!=null &&  execute.has("exe_type")){
                
                // The exe_type comparison is case-sensitive here, unlike the webhook check above.
                if("script".equals(execute.getString("exe_type"))){
                    String executor = execute.getString("executor");

                    boolean isValid = CommonUtil.getInstance().isValidExecutorFile(executor);
                    if(!isValid){
                        // The invalid_executor_file token is written and closed before throwing,
                        // so the client still receives it even though the exception is then only
                        // printed by the outer catch.
                        PrintWriter out = response.getWriter();
                        out.print("invalid_executor_file");
                        out.close();
                        throw new Exception();
                    }
                }
            }
            JSONObject data = new JSONObject();
            ActionExecutionUtil actionUtil = ActionExecutionUtil.getInstance();
            if ("change".equalsIgnoreCase(module)) {
                try {
                  // Only change triggers get their criteria checked by the module implementation;
                  // any exception from that check is answered with dataerror.
                  actionUtil.getModuleImpl(module).validateCriteria(catArr);
                }catch(Exception e) {
                    response.setCharacterEncoding("UTF-8");
                    e.printStackTrace();
                    response.setContentType("text/plain");
                    response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                    PrintWriter out = response.getWriter();
                    out.print("dataerror");
                    out.close();
                    return actionmapping.findForward(null);
                }

            }
            try {
                // getJsonMap splits the request into the parts used below: detailsMap, actionMap,
                // critSql and criteriaJSON.
                HashMap jsonMap = RequestActionExecutionUtil.getInstance().getJsonMap(request, data);
                DataObject oldDO = ResourcesUtil.getInstance().constructDataObject();
                // A null, empty or literal "null" action_id all mean a new action; anything else
                // must parse as a Long or a NumberFormatException aborts the save.
                if (actionIDStr != null && !"".equals(actionIDStr) && !"null".equals(actionIDStr)) {
                    Long actionId = new Long(actionIDStr);
                    // On update, the existing rule and its criteria query are loaded so the rule
                    // can be updated and the old query deleted after the write.
                    SelectQueryImpl sqiRule = RequestActionExecutionUtil.getInstance().createRuleSelectQuery(actionId);
                    action_DO = ResourcesUtil.getInstance().get(sqiRule);
                    if (action_DO.containsTable("RuleDefinition")) {
                        oldQueryId = (Long) action_DO.getFirstValue("Rule_SelectQuery", "QUERYID");
                        StringBuilder delBuf = new StringBuilder();
                        String userName = (String) request.getSession().getAttribute("loginName");
                        String aName = (String) action_DO.getFirstValue("RuleDefinition", "RULENAME");
                        String comm = (String) action_DO.getFirstValue("RuleDefinition", "COMMENTS");
                        delBuf.append("User:").append(userName).append(" Trying to Update Auto Action\n");
                        delBuf.append("ActionName:").append(aName).append("  Description:").append(comm).append("\n");
                    }
                    isUpdate = true;
                    // The clone is taken before createActionDefDO changes action_DO, so the audit
                    // history can compare the old rule with the new one.
                    oldDO = (DataObject) action_DO.clone();
                }
                HashMap<String, String> detailsMap = (HashMap) jsonMap.get("detailsMap");
                actionName = detailsMap.get("name");
                if (detailsMap.containsKey("type")) {
                    type = detailsMap.get("type");
                }
                // The site key may be present with a null value, which leaves siteID null; a
                // non-numeric site throws and rolls back.
                if (detailsMap.containsKey("site") && detailsMap.get("site") != null) {

                    siteID = Long.parseLong(detailsMap.get("site"));
                }
               
                // The existing id is passed only on update, and module, type and site are passed
                // so names are compared within that scope; type defaults to POST when detailsMap
                // has no type.
                if (isUpdate) {
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplicateRuleName(actionName, new Long(actionIDStr), module, type, siteID);
                } else {
                    isSameName = RequestActionExecutionUtil.getInstance().checkDuplicateRuleName(actionName, null, module, type, siteID);
                }
                if (isSameName) {
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/plain");
                    response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                    PrintWriter out = response.getWriter();
                    out.print("samename");
                    out.close();
                    return actionmapping.findForward(null);
                }
                // When neither a criteria query nor criteria JSON was built,
                // checkEmptyCritTriggerAllowed decides whether a trigger without criteria may be
                // saved, given the action id on update and null on add.
                if ("request".equals(module) || "task".equals(module) || "project".equals(module)) {
                    SelectQueryImpl critSql = (SelectQueryImpl) jsonMap.get("critSql");
                    JSONArray criteriaArray = (JSONArray) jsonMap.get("criteriaJSON");
                    if (critSql == null && criteriaArray == null) {
                        Long actionId = null;
                        if (isUpdate) {
                            actionId = new Long(actionIDStr);
                        }
                        boolean is_empty_crit_action_allowed = RequestActionExecutionUtil.getInstance().checkEmptyCritTriggerAllowed(jsonMap, actionId, module);
                        if (!is_empty_crit_action_allowed) {
                            response.setCharacterEncoding("UTF-8");
                            response.setContentType("text/plain");
                            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                            PrintWriter out = response.getWriter();
                            out.print("empty_crit_not_allowed");
                            out.close();
                            return actionmapping.findForward(null);
                        }
                    }
                }

                HashMap<String, String> actionMap = (HashMap) jsonMap.get("actionMap");

                // From here to commit, any exception reaches the catch below, which rolls back the
                // transaction and rethrows.
                ResourcesUtil.getInstance().getUserTransaction().begin();
                // createActionDefDO fills action_DO from the request and jsonMap; the name used in
                // the log is read back from this result rather than from detailsMap.
                action_DO = RequestActionExecutionUtil.getInstance().createActionDefDO(action_DO, request, jsonMap);
                String action_Name = (String) action_DO.getFirstValue("RuleDefinition", "RULENAME");
                String logMessage = new StringBuilder().append("Action --> ").append(action_Name).append(" added").toString();
                if (isUpdate) {
                    logMessage = new StringBuilder().append("Action --> ").append(action_Name).append(" updated").toString();
                    sysLogOperation = 2;
                    ResourcesUtil.getInstance().update(action_DO);
                    // oldQueryId stays null when the loaded rule had no RuleDefinition row, and
                    // then no query is deleted.
                    if (oldQueryId != null) {
                        // The rule's previous criteria query is replaced by the new one
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SelectQuery", "QUERYID"), oldQueryId, 0));
                    }
                } else {
                    ResourcesUtil.getInstance().add(action_DO);
                }
                // Admin audit history is written for task, project and change triggers, under the
                // entity type formed from the module name plus _custom_trigger, for example
                // change_custom_trigger.
                if ("task".equalsIgnoreCase(module) || "project".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module) ) {
                    Long entityid = (Long) action_DO.getFirstValue("RuleDefinition", "RULEID");
                    String historyOpName = isUpdate ? "edit" : "add";
                        
                    // The old snapshot is passed only for an edit; an add records the new rule
                    // alone, with history operation add.
                    AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(action_DO, isUpdate ? oldDO : null,
                                    AdminAuditHistoryUtil.getParamMapForAdminAudit(historyOpName,module + "_custom_trigger", entityid,null));
                }
                ResourcesUtil.getInstance().getUserTransaction().commit();
                respValue = "success";
                // The system log is written after commit, with the module name upper-cased in the
                // category, for example TASK Custom Action Triggers.
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", module.toUpperCase() + " Custom Action Triggers", logMessage, null, 2, sysLogOperation);
            } catch (Exception e) {
                // The rollback runs for any exception in this block, including those thrown before
                // the transaction began, and the error is logged before the exception is rethrown
                // to the outer catch.
                ServiceDeskUtil.rollback("Exception while rolling back transaction, add new action.");
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Custom Action Triggers", "Error while adding/updating menu", e.toString(), 1, sysLogOperation);
                throw e;
            }
            // Reached only after a successful commit, so the token written here is always success.
            PrintWriter out = response.getWriter();
            out.print(respValue);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the action identified by the request through deleteAutoAction and writes success; on
     * any exception it writes nothing and only prints the error.
     */
    public ActionForward deleteAutoAction(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) {
        String respVal = "false";
        try {
            // The POST and demo-build guards sit inside the try here, unlike the other handlers,
            // but the early returns behave the same.
            if (!"POST".equalsIgnoreCase(request.getMethod())) {
                return actionmapping.findForward("AuthError");
            }
            if (SDDataManager.getInstance().isDemoBuild()) {
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "attachment; filename=response.txt");
                PrintWriter out = response.getWriter();
                out.print("RestrictedForDemo");
                out.close();
                return actionmapping.findForward(null);
            }
            RequestActionExecutionUtil.getInstance().deleteAutoAction(request);
            PrintWriter out = response.getWriter();
            out.print("success");
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Toggles an action through enableDisableAction and writes back whatever token that call
     * returns.
     */
    public ActionForward enableDisableAction(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return actionmapping.findForward("AuthError");
        }
        if (SDDataManager.getInstance().isDemoBuild()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            out.print("RestrictedForDemo");
            out.close();
            return actionmapping.findForward(null);
        }
        String respVal = "false";
        try {
            // respVal starts as false but is printed only if enableDisableAction returns, so a
            // failure leaves the body empty.
            respVal = RequestActionExecutionUtil.getInstance().enableDisableAction(request);
            PrintWriter out = response.getWriter();
            out.print(respVal);
            out.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Prepares the list page by setting the admin tab title and an execution-time note, then
     * forwards to success.
     */
    public ActionForward loadActionListPage(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        // Task and project pages use the task note; every other module, including a missing module
        // parameter, gets the request note, each filled with the configured custom trigger
        // execution time.
        if ("task".equals(request.getParameter("module")) || "project".equals(request.getParameter("module"))) {
            request.setAttribute("execution_time_msg", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.task.externalaction.customtrigger.executiontime.note"), RequestActionExecutionUtil.getInstance().getCustomTriggerExecutionTime()));
        } else {
            request.setAttribute("execution_time_msg", MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.request.externalaction.customtrigger.executiontime.note"), RequestActionExecutionUtil.getInstance().getCustomTriggerExecutionTime()));
        }
        return actionmapping.findForward("success");
    }

    /**
     * Builds the data for the reorder page from the same action list that getAutoActionListView
     * serves, without any role check of its own.
     */
    public ActionForward organizeActions(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        JSONObject actionListObj = RequestActionExecutionUtil.getInstance().getAllActionDetails(request);
        // The list is read under the key ACTIIONS as it stands; a missing key or an entry whose
        // ACTIONID is not a Long throws, and this method does not catch it.
        JSONArray detailsArray = (JSONArray)actionListObj.get("ACTIIONS");
        JSONArray listArr = new JSONArray();
        for(int i = 0, len = detailsArray.length(); i<len; i++){
            JSONObject listObj = new JSONObject();
            JSONObject obj = (JSONObject) detailsArray.get(i);
            Long actionId = (Long)obj.get("ACTIONID");
            String actionName = (String)obj.get("ACTION_NAME");
            // Each action becomes a one-entry object keyed by its id as text, so action 12 named
            // Escalate becomes {"12":"Escalate"}, and the array keeps the order of the list.
            listObj.put(actionId.toString(),actionName);
            listArr.put(listObj);
        }
        request.setAttribute("listArr", listArr);
        return actionmapping.findForward("organizeActions");
    }

    /**
     * Saves a new action order through saveReOrderActions, behind the same POST and demo guards,
     * writing that call's result; respVal starts empty, so nothing is written when the call
     * throws.
     */
    public ActionForward saveReOrderActions(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return actionmapping.findForward("AuthError");
        }
        if (SDDataManager.getInstance().isDemoBuild()) {
            response.setCharacterEncoding("UTF-8");
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment; filename=response.txt");
            PrintWriter out = response.getWriter();
            out.print("RestrictedForDemo");
            out.close();
            return actionmapping.findForward(null);
        }
        String respVal = "";
        try {
            respVal = RequestActionExecutionUtil.getInstance().saveReOrderActions(request);
            PrintWriter out = response.getWriter();
            out.print(respVal);
            out.close();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Writes, for callers holding CommonRequestConfig, the criteria values for the add form,
     * requested with the ForAdd mode; without the role the body is left empty.
     */
    public ActionForward getAutoActionCritVals(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
            if (isCommonRequestConfig) {
                JSONArray  actionCritObj = RequestActionExecutionUtil.getInstance().getAutoAuctionCritValues(request, "ForAdd");
                PrintWriter out = response.getWriter();
                String actionCritObjStr = actionCritObj.toString();
                out.print(actionCritObjStr);
                out.close();
            }
    }catch (Exception ex) {
        ex.printStackTrace();
    }
    return null;
   }

    /**
     * Writes the operation values from getOperationValues for callers holding CommonRequestConfig;
     * like the other read handlers it sets JSON headers first and leaves the body empty without
     * the role.
     */
    public ActionForward getTriggerActionData(
        ActionMapping actionmapping,
        ActionForm actionform,
        HttpServletRequest request,
        HttpServletResponse response) throws Exception {
        try {
            response.setContentType("application/json");
            response.setHeader("Content-Disposition", "attachment; filename=response.json");
            response.setCharacterEncoding("UTF-8");
            boolean isCommonRequestConfig = ServiceDeskUtil.getInstance().isUserContainsRole("CommonRequestConfig");
            if (isCommonRequestConfig) {
                JSONObject actionCritObj = RequestActionExecutionUtil.getInstance().getOperationValues(request);
                PrintWriter out = response.getWriter();
                String actionCritObjStr = actionCritObj.toString();
                out.print(actionCritObjStr);
                out.close();
            }
    }catch (Exception ex) {
        ex.printStackTrace();
    }
    return null;
   }
}
