/*
 * Runs a record's workflow graph forward from where the record currently sits, and answers related
 * questions about that graph. exectuteStatements locks on the module name and record id and reads
 * the saved statement and approval ids. It picks a starting statement: the saved one, or the
 * statement bound to the record's stage. It then follows connectors chosen by
 * WorkflowDataProvider, sending notifications, adding approval levels or applying updates through
 * the update API. It stops at an end node, when no connector is returned, or when a status
 * repeats, and then saves the reached statement and approval id through ModuleWFProcessor.
 * closureRuleCheck walks the same path without calling any API, to predict the next status; the
 * remaining methods resolve mail recipients, build approval levels and collect the stages that
 * lead into approval statements.
 */
package com.calvodex.workflow.builder;

import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.ConnectorBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.StatementBean;
import com.calvodex.sdpod.v3api.bean.WorkflowBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.Message;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class WorkflowProcessor {

    private final Logger logger = Logger.getLogger(WorkflowProcessor.class.getName());
    /**
     * Maps "moduleName_entityId" to an AtomicInteger that counts callers holding or waiting on
     * that key; the counter object itself is the monitor locked in exectuteStatements.
     */
    private final Map syncObjectMap = new ConcurrentHashMap();
    private static WorkflowProcessor wfProc = null;

    static {
        // Eager singleton: class initialisation publishes the instance to all threads before
        // getInstance can return it, so no further synchronisation is needed here.
        wfProc = new WorkflowProcessor();
    }

    public static WorkflowProcessor getInstance() {
        return wfProc;
    }

    private WorkflowProcessor() {
    }

    /**
     * Entry point after a record is saved; it runs the workflow only when the bean carries a
     * workflow object and the save did not itself come from a workflow step.
     */
    public void handleWFPostActivities(APIRequest apiRequest, EntityBeanObject bean, Map differingValues) throws Exception {
        // optLong gives 0 when the id is absent, so wfId is null only when the bean has no
        // "workflow" JSON object at all.
        Long wfId = bean.optJSONObject("workflow") != null ? bean.optJSONObject("workflow").optLong("id") : null;
        if (wfId != null) {
            logger.log(Level.INFO, "handleWFPostActivities(), module id: {0}", new Object[]{bean.getId()});
            // Updates issued by the PUT steps below set "fromWorkflow" in their transient values,
            // so this check keeps those saves from re-entering the engine.
            if (apiRequest.getTransientValue("fromWorkflow") == null) {
                // A changed stage or workflow makes the saved position stale, so this flag is
                // passed on as resetWorkflowExecution.
                boolean isStageOrWorkflowModified  = differingValues != null && (differingValues.containsKey("stage") || differingValues.containsKey("workflow"));
                // An ADD counts as a status update, so a new record gets the notification for its
                // initial status.
                boolean isStatusUpdated  = (differingValues != null && differingValues.containsKey("status")) || (EntityOperation.ADD == apiRequest.operation);
                getInstance().exectuteStatements(bean, isStageOrWorkflowModified, isStatusUpdated, false);
            }
        }
    }
    
    /**
     * compute keeps whichever object was inserted first and counts its users. Concurrent
     * callers for the same key therefore share one monitor while the key stays in the map.
     */
    private Object getSyncObject(String key) {
        return syncObjectMap.compute(key, (k, v) -> {
            AtomicInteger users = v == null ? new AtomicInteger() : (AtomicInteger) v;
            users.incrementAndGet();
            return users;
        });
    }

    /**
     * Executes statements for one record and returns the same moduleBean, merged with the results
     * of any PUT steps. resetWorkflowExecution restarts from the statement of the record's stage,
     * statusUpdated triggers the status notification and the restart rules below, and
     * invokedFromApprovalAction is forwarded to the updates this method issues.
     */
    public EntityBeanObject exectuteStatements(EntityBeanObject moduleBean, boolean resetWorkflowExecution, boolean statusUpdated,boolean invokedFromApprovalAction) throws Exception {
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        Long existingStatementId = null;
        Long approvalId = null;
        Long entityId = moduleBean.getId();
        String moduleName = moduleBean.getEntityOrRelationName();
        // The per-module processor supplies the database reads and writes, mails, approval
        // clean-up and failure history used throughout the run.
        ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleName);
        // May be null when running outside an API request; each later use at the end is guarded by
        // a null check.
        APIRequest apirequest = APIContext.getAPIRequest();
        
        // Under an MSP license the thread-local account is set from the bean before any lookup, so
        // the bean must then carry account.id or getJSONObject throws before the lock is taken.
        if(ServiceDeskUtil.isMSPLicense()){
            MSPFactory.getAccountUtil().setThreadLocalAccount(moduleBean.getJSONObject("account").getLong("id"));
        }
        
        // A bean with no workflow, or a null one, is returned unchanged with nothing executed.
        if (moduleBean.has("workflow") && !moduleBean.isNull("workflow")) {
            String syncObjectKey = moduleName + "_" + entityId;
            // Serialises runs for the same record while letting different records run in parallel;
            // the finally block below releases the key's count on every exit path.
            synchronized (getSyncObject(syncObjectKey)) {
                try {
                    logger.log(Level.INFO, "exectuteStatements(), module id: {0}, resetWorkflowExecution: {1}, statusUpdated: {2}", new Object[]{moduleBean.getId(), resetWorkflowExecution, statusUpdated});
                    // Holds the status ids reached in this run. Reaching one again through a Stage
                    // update marks a loop and ends execution.
                    HashSet visited = new HashSet();
                    boolean loopDetected = false;
                    Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
                    // The stage object is read outside the inner try, so a bean without a stage
                    // throws to the caller rather than being logged as a workflow failure.
                    Long stageId = moduleBean.getJSONObject("stage").getLong("id");

                    try {
                        String parentEntityName = moduleBean.getEntityOrRelationName();
                        WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();
                        // Both id arguments are still null at this point; only the returned map
                        // supplies the stored values under the keys "stmt" and "approval".
                        Map<String, Long> moduleWFDetails = modulewfProcessor.getCurrentStatementAndApprovalIdFromDB(entityId, existingStatementId, approvalId);
                        if (moduleWFDetails != null) {
                            existingStatementId = moduleWFDetails.get("stmt");
                            approvalId = moduleWFDetails.get("approval");
                        }
                        WorkflowBean workflow = getWorkflowBean(wfId);
                        List<StatementBean> statements =  WorkflowUtil.getStatements(workflow);

                        // With no saved position the record has never entered the workflow, so
                        // execution always starts from its stage statement.
                        if (existingStatementId == null) {
                            resetWorkflowExecution = true;
                        } else if (!resetWorkflowExecution) {
                            currentStatementBean = WorkflowUtil.findCurrentStatement(existingStatementId,statements);
                        }
                        // A status change while parked on a non-Stage statement switches to a
                        // restart from the statement of the current stage.
                        if(!resetWorkflowExecution && statusUpdated  && (!currentStatementBean.getType().getString("name").equals("Stage"))) {
                            resetWorkflowExecution = true;
                        }
                        // The first statement whose stage_id equals the record's stage is used. If
                        // none matches, currentStatementBean stays null, no step runs, and any
                        // saved position is cleared at the end.
                        if (resetWorkflowExecution) {
                            for (StatementBean statement : statements) {
                                if (stageId.equals(statement.optLong("stage_id"))) {
                                    currentStatementBean = statement;
                                    break;
                                }
                            }
                        }

                        if (currentStatementBean != null) {
                            // The starting status goes into visited, so coming back to it through
                            // a later Stage step counts as a loop.
                            if(statusUpdated) { // Handled status notification at the starting of workflow execution
                                Long statusId = moduleBean.getJSONObject("status").getLong("id");
                                visited.add(statusId);
                                boolean isStatusNotif = true;
                                executeNotificationStatement(moduleBean, getNotificationDetailsForStatus(statusId, currentStatementBean,modulewfProcessor), modulewfProcessor, isStatusNotif, null,false);
                            }

                            // approvalId lets the provider choose the outgoing connector by
                            // approval outcome when the current statement is an approval.
                            ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                            // Each pass resolves the connector's target, stops before an end node,
                            // runs the target's operation and advances. currentStatementBean
                            // therefore always names the last statement actually reached, and that
                            // statement is what gets persisted.
                            while (nextConn != null && !loopDetected) {
                                statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(),statements);
                                if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                                    // This break leaves the while loop, so the end node itself is
                                    // never recorded as the current statement.
                                    break;
                                }

                                // The approval id belongs to the Approval statement being left;
                                // clearing it stops later connector choices and the saved state
                                // from reusing it.
                                if (currentStatementBean.getType().getString("name").equals("Approval")) {
                                    approvalId = null;
                                }

                                // A null result means the statement has nothing to run; the loop
                                // still advances past it.
                                HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                                if (toExecute != null) {
                                    String operation = (String) toExecute.get("operation");
                                    switch (operation) {
                                        case "NOTIFY":
                                            JSONObject notificationContent = NotificationUtil.getNotificationTemplateDetails((Long) toExecute.get("id"));
                                            executeNotificationStatement(moduleBean, notificationContent, modulewfProcessor, false, statementToBeExecuted.getString("name"),false);
                                            break;
                                        case "ADD_APPROVAL":
                                            // This branch is reached only when execution was not
                                            // reset and the current statement is a Stage, or after
                                            // a forward stage move in this run. Existing approval
                                            // levels of stageId are removed before the new level
                                            // is added.
                                            if (!resetWorkflowExecution  && statusUpdated) {
                                                modulewfProcessor.deleteApprovalLevelsOfAStage(entityId, stageId);
                                            }
                                            // The new level's id becomes approvalId; if the walk
                                            // halts on this Approval statement, the id is saved
                                            // with it.
                                            approvalId = sendApprovalNotification(moduleBean, statementToBeExecuted);
                                            break;
                                        case "PUT":
                                            EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                                            // These transient values make handleWFPostActivities
                                            // skip the resulting save, and they pass the
                                            // approval-action flag through to it.
                                            HashMap transientValue = new HashMap();
                                            transientValue.put("fromWorkflow", true);
                                            if(invokedFromApprovalAction) {
                                                transientValue.put("invokedFromApprovalAction", invokedFromApprovalAction);
                                            }
                                            if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                                Long nextStageStatus = bean.getJSONObject("status").getLong("id");
                                                Long nextStageId = bean.getJSONObject("stage").getLong("id");
                                                // A forward move, while no status update has
                                                // happened yet, calls afterStatusUpdate once. For
                                                // example, stageId 2 and nextStageId 3 call it with
                                                // the new status and set stageId to 3. Setting
                                                // statusUpdated stops repeat calls and makes a later
                                                // ADD_APPROVAL in this run clear levels of stage 3.
                                                if (stageId < nextStageId && !statusUpdated) {
                                                    modulewfProcessor.afterStatusUpdate(moduleBean, nextStageStatus);
                                                    stageId = nextStageId;
                                                    statusUpdated = true;
                                                }
                                            }
                                            // The update runs as the system user; its outcome and
                                            // the updated record are read from apireq.er.
                                            APIRequest apireq = SDPAPIUtil.invokeUpdateAPI(parentEntityName, entityId, null, bean, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, false, transientValue, false,Boolean.FALSE);
                                            // Any failed update throws, except a FieldUpdate
                                            // statement whose first message has error code 4011.
                                            // That case is passed over and the walk continues.
                                            if(apireq.er.getFinalStatus()== MessageType.FAILED && (!statementToBeExecuted.getType().getString("name").equals("FieldUpdate") || apireq.er.getMessages().get(0).getMessages().get(0).getErrorCode() != 4011)){
                                                getandThrowErrorMessageFromAPIResult(apireq);
                                            }
                                            // Refresh moduleBean with the updated record returned by the update call.
                                            if(apireq.er.getResultJSON(EntityOperation.UPDATE).has(moduleBean.getEntityOrRelationName())){
                                                moduleBean.merge(apireq.er.getResultJSON(EntityOperation.UPDATE).getJSONObject(moduleBean.getEntityOrRelationName()));
                                            }
                                            if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                                               //  Handle status notification for the stages case.
                                                Long statusId = moduleBean.getJSONObject("status").getLong("id");
                                                boolean isStatusNotif  = true;
                                                executeNotificationStatement(moduleBean, getNotificationDetailsForStatus(statusId, statementToBeExecuted,modulewfProcessor), modulewfProcessor, isStatusNotif, null,true); // To denote workflowtriggered status notification
                                               // checking the statusId is already in list (ie second time in the stages case). If the statusId is already in the list, then we should stop the statement execution by breaking the loop
                                                if(visited.contains(statusId)) {
                                                    // This break leaves only the switch. The while loop
                                                    // ends at its next condition check, after
                                                    // currentStatementBean has advanced to this Stage
                                                    // statement, which is therefore the position saved.
                                                    loopDetected = true;
                                                    logger.log(Level.FINE, "exectuteStatements(), module id: {0}, loopDetected: {1}, visited: {2}", new Object[]{moduleBean.getId(), loopDetected, visited});
                                                    break;
                                                }
                                                // The status is added after the check, so the first
                                                // arrival at a status passes and only the second one
                                                // stops the run.
                                                visited.add(statusId);
                                            }
                                            break;
                                    }
                                }
                                // Advancing here, after a successful step, is what makes the
                                // persisted position the last completed statement.
                                currentStatementBean = statementToBeExecuted;
                                nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, approvalId);
                            }
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "exectuteStatements()- Exception while executing workflow", e);
                        // Failures that happen before any statement is chosen, such as while
                        // loading the workflow, are only logged.
                        if (statementToBeExecuted != null) {
                            String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{statementToBeExecuted.getString("name"), statementToBeExecuted.getType().getString("name")});
                            String errorCode = null;
                            String field = null;
                            String cause = null;
                            // A non-null message wins, so the error code and field of an
                            // SDPAPIException are used only when its message is null.
                            if (e.getMessage() != null) {
                                cause = e.getMessage();
                            } else if (e instanceof SDPAPIException) {
                                SDPAPIException apiEx = (SDPAPIException) e;
                                if (apiEx.getErrorCode() != 0) {
                                    errorCode = apiEx.getErrorCode() + "";
                                }
                                if (apiEx.getMessage() != null) {
                                    cause = apiEx.getMessage();
                                }
                                if (apiEx.getInputField() != null) {
                                    field = apiEx.getInputField();
                                }
                            }
                            modulewfProcessor.handleHistoryOnFailure(entityId, historyMessage, errorCode, cause, field);
                            // The history text is also added as an info message to the caller's
                            // API response when a request and user are present.
                            if(apirequest != null && MDHThreadLocal.getUserId() != null){
                                EntityMessages messages = new EntityMessages();
                                messages.addLocalizedMesasge(MessageType.INFO,historyMessage);
                                apirequest.er.addMessages(messages);
                            }
                        }
                    }
                    // The approval id is kept only when the run rests on an Approval statement. If
                    // an approval level is added and the flow then passes through a notification
                    // to rest elsewhere, the id is dropped.
                    if (approvalId != null && (currentStatementBean == null || !currentStatementBean.getType().getString("name").equals("Approval"))) {
                        approvalId = null;
                    }

                    // The position is written only when it differs from the saved one, and the
                    // request is flagged as updated by the workflow.
                    if (currentStatementBean != null && !currentStatementBean.getId().equals(existingStatementId)) {
                        if (apirequest != null) {
                            apirequest.setTransientValue("updatedViaWorkflow", true);
                        }
                        modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, currentStatementBean.getId(), approvalId);
                    }
                    // When no statement could be chosen but one was saved before, the saved
                    // position is cleared.
                    if (currentStatementBean == null && existingStatementId != null) {
                        modulewfProcessor.updateCurrentStatementAndApprovalId(entityId, null, approvalId);
                    }
                } finally {
                    // The lock object is removed when its last user finishes, so the map only holds
                    // keys of entities being executed or waited on right now. A later call for the
                    // same entity gets a fresh object.
                    syncObjectMap.computeIfPresent(syncObjectKey, (k, v) -> ((AtomicInteger) v).decrementAndGet() == 0 ? null : v);
                }
            }
        }
        return moduleBean;
    }

    /**
     * Within one API request the workflow bean is cached in the "wfBean" transient value and
     * returned on later calls whatever wfId they pass. Outside a request each call loads it again.
     */
    public WorkflowBean getWorkflowBean(Long wfId) throws Exception {
        WorkflowBean workflow = null;
        if(APIContext.getAPIRequest()!= null) {
            APIRequest request = APIContext.getAPIRequest();
            if (request.getTransientValue("wfBean") == null) {
                // The clone, not the bean WorkflowUtil returns, is cached and handed out, so flags
                // such as "visited" set by getStagesWithApprovals land on it.
                workflow = (WorkflowBean) WorkflowUtil.getWorkflow(wfId).clone();
                request.setTransientValue("wfBean", workflow);
            } else {
                workflow = (WorkflowBean) request.getTransientValue("wfBean");
            }
        } else {
            workflow = (WorkflowBean) WorkflowUtil.getWorkflow(wfId).clone();
        }
        return workflow;
    }

    /**
     * Sends one notification through the module processor to the resolved recipients. When no one
     * can be mailed, or an error occurs, a failure entry goes to history unless this is a status
     * notification. Exceptions from resolving and sending are logged here rather than propagated
     * into the workflow loop.
     */
    public void executeNotificationStatement(EntityBeanObject moduleBean, JSONObject notificationContent, ModuleWFProcessor modulewfProcessor, boolean isStatusNotification, String statementName, boolean isWfTriggeredStatusNotification) throws Exception {       
        Long parentId = moduleBean.getId();
        try {
            logger.log(Level.INFO, "executeNotificationStatement(), module id: {0}, isStatusNotification: {1}", new Object[]{moduleBean.getId(), isStatusNotification});
            List<Long> users = null;
            List<String> emails = null;
            // The returned map is empty when no recipient had an email, which leaves users null
            // and leads to the history branch.
            Map<String, List> userData = getUsersToSendMail(moduleBean, notificationContent, statementName, "Notification");
            users = userData.get("user_ids");
            emails = userData.get("emails");
            if (users != null && users.size() > 0) {
                logger.log(Level.INFO, "executeNotificationStatement(), module id: {0}, users: {1}",new Object[]{moduleBean.getId(),users});
                modulewfProcessor.sendMail(moduleBean, notificationContent, users,emails, isStatusNotification, isWfTriggeredStatusNotification);
            } else if(!isStatusNotification){         
                String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed",new String[]{statementName,"Notification"});        
                String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.noemail");
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage, null, cause, null);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while executing notification statement", ex);
            if(!isStatusNotification){           
                String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed",new String[]{statementName,"Notification"});        
                String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.exception");
                ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(parentId, historyMessage, null, cause,null);
            }
        }
    }

    /**
     * Uses the statement's own subject, content and notify_to for this status when an entry with
     * the same id has override_notification true; otherwise the module's default notification for
     * the status is used. For example, statuses [{id:5, override_notification:false}] with
     * statusId 5 gives the default.
     */
    private JSONObject getNotificationDetailsForStatus(Long statusId, StatementBean statementBean, ModuleWFProcessor moduleprocessor) throws Exception {
        JSONArray statuses = statementBean.optJSONArray("statuses");
        for (int i = 0; i < statuses.length(); i++) {
            JSONObject status = statuses.getJSONObject(i);
            // The cast unboxes statusId, so the ids are compared by numeric value and not by Long
            // identity.
            if (status.getLong("id") == (long) statusId && status.getBoolean("override_notification")) {
                JSONObject notifContent = new JSONObject();
                notifContent.put("subject", status.getString("subject"));
                notifContent.put("content", status.getString("content"));
                notifContent.put("notify_to", status.opt("notify_to"));
                return notifContent;
            }
        }
        return moduleprocessor.getDefaultStatusNotificationDetails(statusId);
    }

    /**
     * Builds the recipient list from the notify_to xpath rules first and then the explicit users,
     * keeping each user id once. Users without an email are named in a single history entry. The
     * map holds "user_ids" and "emails" only when at least one email was found; a missing
     * notify_to throws a plain Exception.
     */
    private Map getUsersToSendMail(EntityBeanObject moduleBean, JSONObject notificationContent, String stmtName, String stmtType) throws Exception {
        if (!notificationContent.has("notify_to")) {
            throw new Exception();
        }
        ModuleWFProcessor modulewfProcessor = ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName());
        Map userData = new HashMap();
        JSONArray xpaths = notificationContent.optJSONObject("notify_to").optJSONArray("xpaths");
        List<Long> userIds = new ArrayList<>();
        List<String> emailIds = new ArrayList<>();
        HashSet<String> usersWithNoEmail = new HashSet();
        for (int index = 0; index < xpaths.length(); index++) {
            String xpath = xpaths.getJSONObject(index).optString("xpath");
            // For the "<entity>.cabs" rule, CAB members are loaded into the bean's "cabs" field
            // first so that the xpath has data to evaluate.
            String cabXpath = moduleBean.getEntityOrRelationName() + ".cabs";
            if(cabXpath.equals(xpath)){
                moduleBean.put("cabs",modulewfProcessor.getCABMembers(moduleBean.getId()));
            }
            // Under an MSP license a "cabs" xpath names a CAB by the value in its first item's
            // search criteria. A CAB that fails the check against the record's account is skipped.
            if (ServiceDeskUtil.isMSPLicense() && xpath.startsWith("cabs")) {
                XPathEvaluator.XPathItem[] xpathItems = XPathEvaluator.parseXPath(xpath);
                Long cabID = new Long(xpathItems[0].searchCriteria.optString("value"));
                Long chgAccountID = moduleBean.getJSONObject("account").getLong("id");
                if (!MSPFactory.getMSPDeskUtil().validateChangeAccountAndCAB(chgAccountID, cabID)) {
                    continue;
                }
            }

            // A rule whose evaluation fails is logged and skipped, so the other rules still
            // contribute recipients.
            try {
                JSONArray users = modulewfProcessor.evaluateXPath(moduleBean, xpath);
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = users.getJSONObject(i);
                    String email = user.optString("email_id");
                    // Deduplication is by user id. A user reached by two rules is mailed once, and
                    // a user without an email appears once in the HashSet of names.
                    if (userIds.contains(user.getLong("id"))) {
                        continue;
                    }
                    // optString returns an empty string for a missing email_id, so the empty check
                    // is what routes such users to the no-email list.
                    if ((email != null && !"".equals(email))) {
                        userIds.add(user.getLong("id"));
                        emailIds.add(email);
                    } else {
                        usersWithNoEmail.add(user.optString("name"));
                    }
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while evaluating xpath {0}", xpath);
            }
        }
        // Explicit users are added after the xpath users. Under an MSP license, users not eligible
        // for mail on this record's account and module are excluded and logged.
        JSONArray escUsers = notificationContent.optJSONObject("notify_to").optJSONArray("users");
        if (escUsers != null) {
            for (int userIndex = 0; userIndex < escUsers.length(); userIndex++) {
                JSONObject user = escUsers.getJSONObject(userIndex);
                if (ServiceDeskUtil.isMSPLicense() && !MSPFactory.getMSPDeskUtil().isUserEligibleForMail(user.getLong("id"), moduleBean.getJSONObject("account").getLong("id"), moduleBean.getEntityOrRelationName())) {
                    logger.log(Level.FINE, "Excluding User ID : {0} for {1} for {2} ID : {3}", new Object[]{user.getLong("id"), stmtType, moduleBean.getEntityOrRelationName(), moduleBean.getLong("id")});
                    continue;
                }
                String email = user.optString("email_id");
                if (userIds.contains(user.getLong("id"))) {
                    continue;
                }
                if ((email != null && !"".equals(email))) {
                    userIds.add(user.getLong("id"));
                    emailIds.add(email);
                } else {
                    usersWithNoEmail.add(user.optString("name"));
                }
            }
        }
        // The two lists are index-aligned: emails.get(i) belongs to user_ids.get(i).
        if(!emailIds.isEmpty()){
            userData.put("user_ids", userIds);
            userData.put("emails", emailIds);
        }
        if (!usersWithNoEmail.isEmpty()) {          
            String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed", new String[]{stmtName, stmtType});        
            String cause = SDPAPIUtil.getI18NString("sdp.admin.workflow.comments.notification.failure.noemail", new String[]{StringUtils.join(usersWithNoEmail, ",")});        
            ModuleWFProcessor.getModuleProcessorInstance(moduleBean.getEntityOrRelationName()).handleHistoryOnFailure(moduleBean.getId(), historyMessage, null,cause, null);
        }
        return userData;
    }

    /**
     * Adds an approval level to the record with one approval per resolved recipient and returns
     * the new level's id. When automatic recommendation mail is enabled, it also mails the
     * approvers. The statement bean supplies name, notify_to, approval_rule.id, subject and
     * content.
     */
    public Long sendApprovalNotification(EntityBeanObject parentBean, EntityBeanObject statement) throws Exception {
        Long approvalLevelId = null;
        String parentEntityName = parentBean.getEntityOrRelationName();
        // The statement itself serves as the notification content here because it carries the
        // notify_to rules. A missing notify_to therefore throws straight out of this method.
        Map users = getUsersToSendMail(parentBean, statement, statement.getString("name"), "Approval");
        logger.log(Level.INFO, "sendApprovalNotification(), module id:{0}", parentBean.getId());
        String entityPath = Entity.getByName(parentEntityName).getPath();
        JSONArray approvals = new JSONArray();
        
        // With no recipients the level is still created, with an empty approvals array.
        if (users != null && users.size() > 0) {
            List<Long> userIds = (List) users.get("user_ids");
            for (Long userId : userIds) {
                JSONObject approval = new JSONObject();
                approval.put("approver", new JSONObject().put("id", userId));
                approvals.put(approval);
            }
        }
        JSONObject inputJSON = new JSONObject();
        inputJSON.put("name", SDPAPIUtil.getI18NString("change.mla.level.name.createdfrom.workflow", new String[]{statement.getString("name")}));
        JSONObject rule = new JSONObject();
        // The rule type is fixed to "percent", and its value is the type of the approval_rule
        // entity referenced by the statement.
        rule.put("type", "percent");

        EntityBeanObject approvalRule = SDPAPIUtil.getEntityBeanObject("approval_rule", statement.getJSONObject("approval_rule").optLong("id"));
        String apprRuleType = approvalRule.getString("type");
        rule.put("value", apprRuleType);
        inputJSON.put("rule", rule);
        inputJSON.put("approvals", approvals);
        // Results in "<entity path>/<record id>/approval_levels/"; the level is tied to the
        // record's current stage through the "stage" field.
        String url = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/";
        inputJSON.put("stage", parentBean.getJSONObject("stage"));        
        HashMap transientValue = new HashMap();
        transientValue.put("fromWorkflow", true);
        APIRequest apiResult = SDPAPIUtil.invokeAddAPI(MultiLevelApprovalUtil.getInstance().getApprovalLevelEntityName(parentEntityName), url, inputJSON, ServiceDeskUtil.getInstance().getSystemUser(),false,false,true,false,transientValue, false,Boolean.FALSE);
        // A failed add always throws, so a level id is returned only for a level that was created.
        if(apiResult.er.getFinalStatus()== MessageType.FAILED){
                 getandThrowErrorMessageFromAPIResult(apiResult);
        }
        JSONObject resultJson = apiResult.result.getResultJSON(EntityOperation.ADD);
            
        approvalLevelId = resultJson.getJSONObject("approval_level").getLong("id");
        boolean automaticMailEnabled = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).sendAutomaticRecoMailOrNot();
        // Mail is attempted only when recipients exist. Any error here is logged and written to
        // history, and the level id is still returned.
        if(automaticMailEnabled && (users != null && users.size() > 0)){  // Send automatic recommendation mail for approval statement action
        try {
            Map<String, Object> notificationContent = new HashMap<>();  
            notificationContent.put("SUBJECT", statement.getString("subject"));  
            notificationContent.put("DESCRIPTION", statement.getString("content"));  
            notificationContent.put("PARENT_BEAN", parentBean);  
            HashMap<String, Map> notificationTransientValue = new HashMap<>();  
            notificationTransientValue.put("workflowApproval", notificationContent); 

            String notifyUrl = entityPath + "/" + parentBean.getId() + "/" + "approval_levels" + "/" + approvalLevelId + "/" + "approvals";
            NavigationInfo notifyNavInfo = SDPAPIUtil.getNavigationInfo(notifyUrl);
            JSONObject input = new JSONObject();
            // The first call fetches rendered notification content for the level's approvals, with
            // subject, description and parent bean passed in the "workflowApproval" transient
            // value. The second call sends that content with the record's attachments added.
            APIRequest getNotificationApiRequest = SDPAPIUtil.invokeAPICall("approval", null, EntityOperation.GET, null, notifyNavInfo, "get_notification_content", Boolean.valueOf(true), ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(true), notificationTransientValue);
            
            JSONObject notificationInputData = getNotificationApiRequest.result.getResultJSON(EntityOperation.GET);
            JSONArray attachments = ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).getAttachmentsForNotification(parentBean, "approval");
            notificationInputData.getJSONObject("notification").put("attachments", attachments);

            input.put("approval", notificationInputData);
            SDPAPIUtil.invokeAPICall(MultiLevelApprovalUtil.getInstance().getApprovalEntityName(parentEntityName), null, EntityOperation.UPDATE, input, notifyNavInfo, "send_notification", Boolean.valueOf(false), ServiceDeskUtil.getInstance().getSystemUser(), Boolean.valueOf(false),transientValue);
        }catch(Exception e) {
            logger.log(Level.SEVERE, "sendApprovalNotification(), Exception while sending approval mail", e);
            String historyMessage = SDPAPIUtil.getI18NString("workflow.execution.failed",new String[]{statement.getString("name"),"Approval"});
            String cause = SDPAPIUtil.getI18NString("workflow.notification.failure.exception");
            ModuleWFProcessor.getModuleProcessorInstance(parentBean.getEntityOrRelationName()).handleHistoryOnFailure(parentBean.getId(), historyMessage, null,cause,null);
        }
        }
        return approvalLevelId;
    }
    /**
     * Always ends by throwing an SDPAPIException built from the first message of the first entity
     * message. The text is the message plus a space and its field. If reading the messages fails,
     * code 0 and the generic "common.operation.failed" text are used.
     */
    private void getandThrowErrorMessageFromAPIResult(APIRequest apireq) throws SDPAPIException{
        int errorCode = 0;
        String msg = SDPAPIUtil.getI18NString("common.operation.failed");
        try {
           List<EntityMessages> messages = apireq.er.getMessages();
           if (messages != null && messages.get(0) != null) {
               EntityMessages em = messages.get(0);
               List<Message> msgList = em.getMessages();
               if (msgList != null && msgList.get(0) != null) {
                   Message message = msgList.get(0);
                   // The exception carries the parsed error code only when reading succeeds;
                   // otherwise it keeps 0.
                   errorCode = Integer.valueOf(message.getErrorCode());
                   msg = message.getMessageJSON().optString("message") + " "+ message.getMessageJSON().optString("field");  
               }
           }
        } catch (Exception ex) {
           ex.printStackTrace();
        }finally{
            throw new SDPAPIException(errorCode, msg);
        }
    }
        
    /**
     * Walks forward from the record's stage statement without calling any API and returns the
     * status that the next forward Stage step would set. Non-stage PUT beans are merged into the
     * passed moduleBean, so later connector conditions see them and the caller's bean is changed.
     * Null is returned when an approval comes first, the walk ends, or an error is logged. For
     * example, stage_index 1 and a Stage step to index 2 with status 7 returns 7, while a step to
     * index 0 returns null.
     */
    public Long closureRuleCheck(String moduleName, Long entityId, EntityBeanObject moduleBean) throws Exception {
        Long nextStatus =null;        
        StatementBean currentStatementBean = null;
        StatementBean statementToBeExecuted = null;
        // The workflow and stage are read outside the try, so their absence throws to the caller
        // instead of returning null.
        Long wfId = moduleBean.getJSONObject("workflow").getLong("id");
        Long stageId = moduleBean.getJSONObject("stage").getLong("id");
        Long stageIndex = moduleBean.getJSONObject("stage").getLong("stage_index");
        try {
            WorkflowDataProvider dataProvider = WorkflowDataProvider.getInstance();

            WorkflowBean workflow = getWorkflowBean(wfId);
            List<StatementBean> statements =  WorkflowUtil.getStatements(workflow);

            for (StatementBean statement : statements) {
                if (stageId.equals(statement.optLong("stage_id"))) {
                    currentStatementBean = statement;
                    break;
                }
            }

            // No approval id is passed, so connectors are chosen as if no approval outcome
            // existed.
            ConnectorBean nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null);
            while (nextConn != null) {
                statementToBeExecuted = WorkflowUtil.findCurrentStatement(nextConn.getTargetStatement().getId(),statements);
                if (WorkflowUtil.isEndNode(statementToBeExecuted)) {
                    break;
                }

                HashMap toExecute = dataProvider.getStatementToExecute(statementToBeExecuted, nextConn, moduleBean);
                if (toExecute != null) {
                    String operation = (String) toExecute.get("operation");
                    // An approval step would pause the real run, so no next status can be
                    // predicted past it.
                    if(operation.equals("ADD_APPROVAL")){
                        return nextStatus;
                    }
                    if (operation.equals("PUT")) {
                        if (statementToBeExecuted.getType().getString("name").equals("Stage")) {
                            EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                            if(stageIndex < bean.getJSONObject("stage").getLong("stage_index")) {
                                nextStatus = bean.getJSONObject("status").getLong("id");
                            }
                            // The walk stops at the first Stage step whether or not it moves
                            // forward.
                            return nextStatus;
                        }
                        else {
                            EntityBeanObject bean = (EntityBeanObject) toExecute.get("bean");
                            moduleBean.merge(bean);
                        }
                    }
                }
                currentStatementBean = statementToBeExecuted;
                nextConn = dataProvider.getNextConnector(currentStatementBean, moduleBean, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "closureRuleCheck()- Exception while executing closureRuleCheck", e);
        }
        return nextStatus;
    }
    
    /**
     * Lists a workflow's statements through the list API with the "SkipStatementAttributes"
     * transient flag, as the current request's user. It therefore needs a current API request, and
     * it casts each returned element to StatementBean.
     */
    public List<StatementBean> getStatementBeansWithOutAttributes(Long wfID) throws Exception {
        HashMap transientValue = new HashMap<>();
        transientValue.put("SkipStatementAttributes", Boolean.TRUE);
        String path = "/workflows/" + wfID + "/statements";
        APIRequest apiRequest = APIContext.getAPIRequest();
        APIRequest apiResult = SDPAPIUtil.invokeListAPICall("statement", null, null, path, null, apiRequest.userId, true, false, null, null, transientValue, true);
        JSONObject result = apiResult.er.getResultJSON(EntityOperation.GET);
        JSONArray stat = result.getJSONArray("statements");
        List<StatementBean> statements = new ArrayList<>();
        for (Object statement : stat) {
            statements.add((StatementBean) statement);
        }
        return statements;
    }
 
    
    /**
     * Returns the stage ids of the Stage statements from which an Approval statement can be
     * reached, or null when workflowId is null. For example, Stage(10) → Notify → Approval gives
     * [10]. "visited" flags are put on the loaded beans and stay there, and the request cache in
     * getWorkflowBean may hand those beans out again.
     */
    public JSONArray getStagesWithApprovals(Long workflowId)throws Exception{
        JSONArray stagesWithApproval = null;
        List<StatementBean> statements;
        if(workflowId != null){
            WorkflowBean workflow;
            try{
                // The thread-local flag is set only while loading and removed in the finally
                // block, so it never leaks into later work on this thread.
                MDHThreadLocal.setAdditionalInfo("change_skip_statement_attributes", true);
                workflow = getInstance().getWorkflowBean(workflowId);
            } finally{
               MDHThreadLocal.removeAdditionalInfo("change_skip_statement_attributes");
            }
            statements =  WorkflowUtil.getStatements(workflow);
            stagesWithApproval = new JSONArray();
            for(StatementBean statement: statements){
                // An approval already marked visited, for example one reached from another
                // approval, is not searched again. Each statement contributes to the array at most
                // once.
                if ((statement.getType().getString("name").equals("Approval")) && (!statement.optBoolean("visited")) ) {
                    statement.put("visited",true);
                    findStagesLeadingToStatement(statement,statements,stagesWithApproval);
               }
            }
      } 
      return stagesWithApproval;
   }
   
    /**
     * Walks predecessor statements depth-first, adding a Stage's stage_id and stopping there.
     * Other statements are searched further back. The "visited" flag keeps cycles from recursing
     * forever, and errors are logged and rethrown to the caller.
     */
    private void findStagesLeadingToStatement(StatementBean statement,List<StatementBean> allStatements,JSONArray stages)throws Exception{
        try {
            logger.log(Level.INFO, "findStagesLeadingToStatement()-checking for approval statement {0}", statement.getId());
            List<StatementBean> prevStmts = WorkflowUtil.getPrevStatements(statement, allStatements);
            
            if(prevStmts != null){
               for(StatementBean prevStmt:prevStmts){
                  
                   if(!(prevStmt.optBoolean("visited"))){
                      prevStmt.put("visited", true);
                      if (prevStmt.getType().getString("name").equals("Stage")) {
                        logger.log(Level.FINE, "findStagesLeadingToStatement()-stage found {0}", prevStmt.getLong("stage_id"));
                        stages.put(prevStmt.getLong("stage_id"));
                       }
                      else{
                        findStagesLeadingToStatement(prevStmt,allStatements,stages);
                      }
                   }
               }
           } 
        }
        catch(Exception e) {
            logger.log(Level.SEVERE, "findStagesLeadingToStatement()- Exception while executing findStagesLeadingToStatement", e);
            throw e;
        }
    }

}
