/*
 * Serves the browser-side AJAX commands for the prediction features, chosen by the
 * case-insensitive "command" request parameter. GET either runs a test query through
 * ZiaOperationHandler and returns a localized prediction, or returns the dataset shown for an
 * action. POST can toggle an AI_Module action on or off and start its training. It can also record
 * a technician's verdict on an approval or reopen prediction, save or restore training data, act
 * on work-order suggestions, or switch the bot on or off. The two verification helpers at the end
 * do the role and scope checks and mark the ZIA_ApprovalPrediction or ZIA_ReopenPrediction row
 * verified. The servlet then writes history, notifies, and builds the response. No state is held
 * between requests: everything goes through database rows, dataset files under the server home and
 * the utility singletons.
 */
package com.calvodex.servicedesk.sdpai.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.AIModule;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TrainingJob;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.sdpai.builder.QueryParameter;
import com.calvodex.servicedesk.sdpai.builder.TrainingParameter;
import com.calvodex.servicedesk.sdpai.dao.AIModuleDAO;
import com.calvodex.servicedesk.sdpai.utils.AIConfigUtil;
import com.calvodex.servicedesk.sdpai.utils.AIConstants;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;
import com.calvodex.servicedesk.sdpai.utils.TrainingScheduler;
import com.calvodex.servicedesk.sdpai.utils.ZiaOperationHandler;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.ziabot.util.ZiaBotUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every command branch writes its own content type, headers and JSON body. Most branches only log
 * exceptions, so a failure inside one of them can leave the response empty.
 */
public class AIAjaxServlet extends HttpServlet {

    /**
     * One logger shared by all requests; command names and branch entries are logged at INFO,
     * dataset contents only at FINE.
     */
    private static Logger logger = Logger.getLogger(AIAjaxServlet.class.getName());

    /**
     * A null or unrecognised command falls through to the final branch, which returns a localized
     * "operation not supported" failure. The language parameter is read up front but only the
     * getData branch uses it.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String commandStr = request.getParameter("command");
        String languageStr = request.getParameter("language");
        logger.log(Level.INFO, "command in doget::{0}", commandStr);

        // getQueryResult needs the AI configuration to be initialized. It then sends the
        // "testdata" text to queryData with HTML parsing turned off and reads the "prediction"
        // field of the result.
        if (commandStr != null && commandStr.equalsIgnoreCase("getQueryResult")) {
            try {
                // This bundle is built from the current user id rather than from the request, so
                // labels follow that user's language.
                SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
                logger.log(Level.INFO, "inside getQueryresult");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String queryStr = request.getParameter("testdata");
                String actionVar = request.getParameter("action");

                if (AIUtil.isAIConfigurationsInitialized()) {
                    QueryParameter qrParam = new QueryParameter();
                    // The query parameter setters return the same object, which allows the chained
                    // call; the action name selects the model that answers.
                    qrParam.setQueryString(queryStr).setActionName(actionVar).setHtmlContentFlag(false);
                    String action = ZiaOperationHandler.getInstance().queryData(qrParam).getString("prediction");
                    // A missing action parameter throws here, and the catch below only logs it.
                    // For the approval and reopen actions, the raw model labels are swapped for
                    // localized text. Any other action returns the raw prediction string
                    // unchanged. Example: action "reopenprediction" with prediction "Retain
                    // Closure" yields the zia.notreopen.label text.
                    if (actionVar.equalsIgnoreCase("approvalprediction")) {
                        if (action.equalsIgnoreCase("Approve")) {
                            action = bnd.getString("sdp.purchase.status.approved");
                        } else if (action.equalsIgnoreCase("Reject")) {
                            action = bnd.getString("sdp.purchase.status.rejected");
                        } else {
                            action = bnd.getString("zia.prediction.unknown");
                        }
                    } else if (actionVar.equalsIgnoreCase("reopenprediction")) {
                        if (action.equalsIgnoreCase("Reopen")) {
                            action = bnd.getString("zia.reopen.label");
                        } else if (action.equalsIgnoreCase("Retain Closure")) {
                            action = bnd.getString("zia.notreopen.label");
                        } else {
                            action = bnd.getString("zia.prediction.unknown");
                        }
                    }
                    // On success the body is assembled by hand as a two-key object with status
                    // "success" and the action text.
                    PrintWriter out = response.getWriter();
                    out.print("{\"status\" :\"success\", \"action\":\"" + action + "\"}");
                } else {
                    JSONObject status = new JSONObject();
                    status.put("status", "failure");
                    status.put("message", bnd.getString("zia.prerequisite.enable.msg"));
                    PrintWriter out = response.getWriter();
                    out.print(status);
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getQueryResult", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("getData")) {
            try {
                logger.log(Level.INFO, "inside getdata");
                response.setContentType("text/json");
                response.setHeader("Content-disposition", "attachment; filename=prediction_data.json");
                response.setCharacterEncoding("UTF-8");
                String actionName = request.getParameter("action");
                Boolean isNotYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
                // The balanced flag defaults to true and is only overridden for reopenprediction
                // when the BALANCED_REOPEN property exists. Boolean.valueOf gives true only for
                // "true" in any case: "TRUE" is true, while "yes" or "1" are false.
                Boolean isBalanced = true;
                if (actionName.equalsIgnoreCase("reopenprediction") && AIUtil.getAIProperty("BALANCED_REOPEN") != null) {
                    isBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
                }
                JSONObject dataJSON = new JSONObject();
                // The dataset for the action and language comes from AIUtil.getDataToDisplay; the
                // status and flags are added beside it.
                dataJSON.put("dataset", AIUtil.getDataToDisplay(actionName, languageStr));
                logger.log(Level.FINE, "datajson::{0}", dataJSON);
                dataJSON.put("status", "success");
                dataJSON.put("not_yet_enabled", isNotYetEnabled);
                dataJSON.put("is_balanced", isBalanced);
                PrintWriter out = response.getWriter();
                out.print(dataJSON);
                out.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getData", e);
            }
        } else {
            // Unsupported GET commands get a localized failure body; any exception while writing
            // it is swallowed, so the client may receive nothing.
            try {
                response.setContentType("text/json");
                response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
                response.setCharacterEncoding("UTF-8");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                PrintWriter out = response.getWriter();
                out.print(status);
                out.close();
            } catch (Exception e) {
                // No handling required
            }
        }
    }

    /**
     * Dispatches the POST commands on the case-insensitive "command" parameter. The commands are:
     * toggling an action, verifying a prediction from two entry points, saving or restoring
     * training data, discarding or postponing a suggestion, and enabling or disabling the bot.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String commandStr = request.getParameter("command");
        logger.log(Level.INFO, "in AIAjaxServlet doPost command: {0}", commandStr);
        // updatePrediction flips ACTION_ENABLED on the AI_Module row whose ACTIONNAME equals the
        // "actionname" parameter. It writes an audit entry and returns status plus a localized
        // message. If no module row matches, nothing is changed and no body is written.
        if (commandStr != null && commandStr.equalsIgnoreCase("updatePrediction")) {
            try {
                TrainingParameter trParams = new TrainingParameter();
                logger.log(Level.INFO, "inside prediction edit");
                String actionName = request.getParameter("actionname");
                // The positive and negative sets are set to null. The training calls below
                // identify the data to use through the action name, module, operation and user set
                // later on this same parameter object.
                trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);
                // Evaluated before the module row is updated below, so it reflects the state from
                // before this request.
                Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(actionName);
                SDResourceBundle bnd = new SDResourceBundle(request);
                Long moduleId = null;
                Long portalId = null;
                String action = "";
                String succMsg = "";
                String displayName = "";
                String status = "success";
                Criteria modCri = new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), actionName, 0);
                DataObject moduleDO = ResourcesUtil.getInstance().get("AI_Module", modCri);
                if (!moduleDO.isEmpty()) {
                    // MODULEID is used to load the AIModule bean and for the audit entry;
                    // HELPDESKID is the portal checked for retirement or an expired license.
                    Row modRow = moduleDO.getFirstRow("AI_Module");
                    moduleId = (Long) modRow.get("MODULEID");
                    portalId = (Long) modRow.get("HELPDESKID");
                    Boolean isEnabled = (Boolean) modRow.get("ACTION_ENABLED");
                    // Retired or license-expired portals may not change configuration. They skip
                    // both the toggle and the audit and get the restricted-portal failure message.
                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                        // ACTION_ENABLED is unboxed here, so the column must hold a value. An
                        // enabled action is simply switched off and saved; a disabled one passes
                        // prerequisite checks before it is enabled and trained.
                        if (isEnabled) {
                            modRow.set("ACTION_ENABLED", false);
                            moduleDO.updateRow(modRow);
                            ResourcesUtil.getInstance().update(moduleDO);
                            action = "prediction_disabled";
                            if ("approvalprediction".equalsIgnoreCase(actionName)) {
                                displayName = bnd.getString("zia.approval.label");
                                // Disabling approval prediction also turns off the approval
                                // acknowledgement notification.
                                AIUtil.disableApprovalAcknowledgementNotification();
                            } else if ("reopenprediction".equalsIgnoreCase(actionName)) {
                                displayName = bnd.getString("zia.reopen.label");
                            } else if ("categoryprediction".equalsIgnoreCase(actionName)) {
                                displayName = bnd.getString("zia.category.label");
                            } else {
                                displayName = bnd.getString("zia.template.label");
                            }
                            succMsg = bnd.getString("ziaconfig.prediction.disabled", new Object[]{displayName});
                        } else {
                            // Both prerequisite failures leave the row untouched and the action
                            // string empty. The audit entry below is still written with that empty
                            // operation. Approval prediction needs the separate MLAP setup in
                            // addition to the general configuration.
                            if(!AIUtil.isAIConfigurationsInitialized()){
                               status = "failure";
                               succMsg = bnd.getString("zia.prerequisite.enable.msg");
                            } else if ("approvalprediction".equalsIgnoreCase(actionName) && !AIUtil.isMLAPInitialized()) {
                                status = "failure";
                                succMsg = bnd.getString("zia.prerequisite.enableapproval.msg");
                            } else {
                                // The module bean is loaded first, then the row is saved as
                                // enabled. Training and scheduling below therefore run while the
                                // action is already marked enabled.
                                AIModule aiModule = AIModuleDAO.getInstance().getModule(moduleId);
                                modRow.set("ACTION_ENABLED", true);
                                moduleDO.updateRow(modRow);
                                ResourcesUtil.getInstance().update(moduleDO);
                                // The minimum-record count stays 0 unless the dataset check below
                                // fails; it only appears in the warning message.
                                Long minLimit = 0L;
                                // Approval and reopen train immediately only if the action was
                                // never enabled, or if no backup model exists. Otherwise the
                                // existing model is kept and no training starts.
                                if (aiModule.getAction().equalsIgnoreCase("approvalprediction") || aiModule.getAction().equalsIgnoreCase("reopenprediction")) {
                                    if (notYetEnabled) {
                                        logger.log(Level.INFO, "Training not yet enabled.Start to train default data");
                                        trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                                        ZiaOperationHandler.getInstance().trainData(trParams);
                                    } else if (AIUtil.isBackupModelNotAvailable(actionName)) {
                                        logger.log(Level.INFO, "Trained model is not available. Start to train default/custom model");
                                        trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                                        // When the backup model is missing, reopen prediction
                                        // trains with initial training switched back off. Approval
                                        // keeps initial training on in both cases.
                                        if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
                                           trParams.setInitialTraining(false); 
                                        }
                                        ZiaOperationHandler.getInstance().trainData(trParams);
                                    }
                                } else {
                                    // Other actions, such as category or template, first check
                                    // whether enough training data exists. With initial training
                                    // not requested, getTrainingDataset returns a status and, on
                                    // failure, the minimum record count needed.
                                    trParams.setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                                    JSONObject result = AIUtil.getTrainingDataset(trParams, false);
                                    // On failure an action that was never enabled gets the daily
                                    // update schedule, so training can be retried later. The user
                                    // is warned with the required minimum. Example: minLimit 50
                                    // gives status "warning" and a zia.training.warning message
                                    // carrying the display name and 50.
                                    if (result.getString("status").equals("failure")) {
                                        if (notYetEnabled) {
                                            TrainingScheduler.addAIDailyUpdateSchedule();
                                        }
                                        status = "warning";
                                        minLimit = result.getLong("minLimit");
                                    } else {
                                        // With enough data, the module's training job, if one
                                        // exists, is put on the user training schedule. The
                                        // interim status "success-notify" picks the notify message
                                        // below and is then reported as plain "success".
                                        Long jobId = AIUtil.getTrainingJobID(moduleId);
                                        if (jobId != null) {
                                            AIConfigUtil.addTrainingSchedule(jobId, "AIUserTrainingSchedule");
                                        }
                                         status = "success-notify";
                                    }
                                }
                                action = "prediction_enabled";
                                if ("approvalprediction".equalsIgnoreCase(actionName)) {
                                    displayName = bnd.getString("zia.approval.label");
                                } else if ("reopenprediction".equalsIgnoreCase(actionName)) {
                                    displayName = bnd.getString("zia.reopen.label");
                                } else if ("categoryprediction".equalsIgnoreCase(actionName)) {
                                    displayName = bnd.getString("zia.category.label");
                                } else {
                                    displayName = bnd.getString("zia.template.label");
                                }
                                // Only three enable outcomes exist: "warning" with the minimum
                                // count, "success-notify" telling the user they will be notified,
                                // or the plain enabled message used for approval and reopen.
                                if ("warning".equals(status)) {
                                    succMsg = bnd.getString("zia.training.warning", new Object[]{displayName, minLimit});
                                } else if("success-notify".equals(status)) {
                                    succMsg = bnd.getString("zia.training.notify", new Object[]{displayName});
                                    status = "success";
                                } else {
                                    succMsg = bnd.getString("ziaconfig.prediction.enabled", new Object[]{displayName});
                                }
                            }
                        }
                        // One audit entry per toggle attempt, keyed by module id. The operation is
                        // "prediction_disabled", "prediction_enabled" or empty when a prerequisite
                        // check failed.
                        HashMap<String, Object> auditMap = new HashMap<>();
                        auditMap.put("entityId", moduleId);
                        auditMap.put("module", "ziaconfigurations");
                        auditMap.put("operation", action);
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, (EntityBeanObject) null, auditMap);
                    } else {
                        succMsg = bnd.getString("mdh.restricted.portals.cud.msg");
                        status = "failure";
                    }
                    // The response is written only when a module row was found, carrying whatever
                    // status and message the branches above settled on.
                    response.setContentType("text/json");
                    response.setHeader("Content-disposition", "attachment; filename=prediction_action.json");
                    PrintWriter out = response.getWriter();
                    JSONObject responseJSON = new JSONObject();
                    responseJSON.put("status", status);
                    responseJSON.put("message", succMsg);
                    out.print(responseJSON);
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updatePrediction", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("updateUnknownVerification")) {
            try {
                logger.log(Level.INFO, "inside updateunknown verification");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject verifiedJSON = new JSONObject();
                String prediction = "";
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=unknown_verification.json");
                String verifiedAs = request.getParameter("verifiedas");
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));

                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");
                // The action selects the helper. Any other action keeps the empty JSONObject,
                // whose missing "statusmsg" key makes getString throw, and that exception is only
                // logged.
                if ("approvalprediction".equalsIgnoreCase(action)) {
                    verifiedJSON = addApprovalVerification(ziaId, verifiedAs);
                } else if ("reopenprediction".equalsIgnoreCase(action)) {
                    verifiedJSON = addReopenVerification(ziaId, verifiedAs);
                }
                // Only a successful verification is recorded in history and pushed as a
                // notification. Unauthorized or alreadyverified results go straight to the
                // response with the helper's message and status.
                if (verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")) {
                    // Raw labels from both prediction types share one mapping to localized text.
                    // Example: "Reopen" becomes zia.reopen.label, "Approve" becomes the purchase
                    // approved status, and anything else becomes the unknown-prediction text.
                    if (verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")) {
                        prediction = bnd.getString("sdp.purchase.status.approved");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")) {
                        prediction = bnd.getString("sdp.purchase.status.rejected");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")) {
                        prediction = bnd.getString("zia.reopen.label");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")) {
                        prediction = bnd.getString("zia.notreopen.label");
                    } else {
                        prediction = bnd.getString("zia.prediction.unknown");
                    }
                    // The history label compares case-insensitively against "valid", so every
                    // other value is recorded as invalid. The helpers mark ISVALID false only for
                    // the exact string "invalid".
                    if (verifiedAs.equalsIgnoreCase("valid")) {
                        verifiedAs = bnd.getString("zia.history.validprediction");
                    } else {
                        verifiedAs = bnd.getString("zia.history.invalidprediction");
                    }
                    // The history entry uses operation APPROVAL_VERIFIED for reopen verifications
                    // as well. It carries the stored mail content, localized prediction and
                    // verdict for the entity.
                    JSONObject appHistoryJSON = new JSONObject();
                    appHistoryJSON.put("module", verifiedJSON.getString("module"));
                    appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
                    appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
                    appHistoryJSON.put("prediction", prediction);
                    appHistoryJSON.put("verifiedas", verifiedAs);
                    appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
                    AIUtil.updateVerificationHistory(appHistoryJSON);

                    // Notifies the logged-in technicians with event "zia_action_verify". The raw
                    // ziaid parameter string is sent as zia_approval_id, together with the
                    // originating module and action.
                    JSONObject messageJson = new JSONObject();
                    messageJson.put("entityid", verifiedJSON.getLong("entityid"));
                    messageJson.put("module", verifiedJSON.getString("module"));
                    messageJson.put("zia_approval_id", request.getParameter("ziaid"));
                    messageJson.put("from_module", fromModule);
                    messageJson.put("action", action);
                    AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");

                }
                // The helper's "msg" and "statusmsg" become the response message and status. The
                // status is one of "success", "alreadyverified", "unauthorized" or the
                // module-not-enabled text.
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("message", verifiedJSON.getString("msg"));
                responseJSON.put("status", verifiedJSON.getString("statusmsg"));
                PrintWriter out = response.getWriter();
                out.print(responseJSON);
                out.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updateUnknownVerification", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("updateTechVerification")) {
            try {
                logger.log(Level.INFO, "inside updatetech verification");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject verifiedJSON = new JSONObject();
                String prediction = "";
                response.setContentType("text/json");
                response.setHeader("Content-disposition", "attachment; filename=tech_verification.json");
                response.setCharacterEncoding("UTF-8");
                String verifiedAs = request.getParameter("verifiedas");
                Long ziaId = Long.valueOf(request.getParameter("ziaid"));
                String fromModule = request.getParameter("frommodule");
                String action = request.getParameter("action");
                if ("approvalprediction".equalsIgnoreCase(action)) {
                    verifiedJSON = addApprovalVerification(ziaId, verifiedAs);
                } else if ("reopenprediction".equalsIgnoreCase(action)) {
                    verifiedJSON = addReopenVerification(ziaId, verifiedAs);
                }
                if (verifiedJSON != null && verifiedJSON.getString("statusmsg").equals("success")) {
                    if (verifiedJSON.getString("prediction").equalsIgnoreCase("Approve")) {
                        prediction = bnd.getString("sdp.purchase.status.approved");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reject")) {
                        prediction = bnd.getString("sdp.purchase.status.rejected");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Reopen")) {
                        prediction = bnd.getString("zia.reopen.label");
                    } else if (verifiedJSON.getString("prediction").equalsIgnoreCase("Retain Closure")) {
                        prediction = bnd.getString("zia.notreopen.label");
                    } else {
                        prediction = bnd.getString("zia.prediction.unknown");
                    }
                    if (verifiedAs.equalsIgnoreCase("valid")) {
                        verifiedAs = bnd.getString("zia.history.validprediction");
                    } else {
                        verifiedAs = bnd.getString("zia.history.invalidprediction");
                    }
                    JSONObject appHistoryJSON = new JSONObject();
                    appHistoryJSON.put("module", verifiedJSON.getString("module"));
                    appHistoryJSON.put("entityid", verifiedJSON.getLong("entityid"));
                    appHistoryJSON.put("mailcontent", verifiedJSON.getString("content"));
                    appHistoryJSON.put("prediction", prediction);
                    appHistoryJSON.put("verifiedas", verifiedAs);
                    appHistoryJSON.put("operation", "APPROVAL_VERIFIED");
                    AIUtil.updateVerificationHistory(appHistoryJSON);

                    JSONObject messageJson = new JSONObject();
                    messageJson.put("entityid", verifiedJSON.getLong("entityid"));
                    messageJson.put("module", verifiedJSON.getString("module"));
                    messageJson.put("zia_approval_id", request.getParameter("ziaid"));
                    messageJson.put("from_module", fromModule);
                    messageJson.put("action", action);
                    AIUtil.sendNotificationToLoggedInTech(messageJson, "zia_action_verify");

                }
                JSONObject responseJSON = new JSONObject();
                responseJSON.put("message", verifiedJSON.getString("msg"));
                responseJSON.put("status", verifiedJSON.getString("statusmsg"));
                PrintWriter out = response.getWriter();
                out.print(responseJSON);
                out.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updateTechVerification", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("getModifiedData")) {
            try {
                TrainingParameter trParams = new TrainingParameter();
                logger.log(Level.INFO, "inside appdata ::");
                response.setContentType("text/json");
                response.setHeader("Content-disposition", "attachment; filename=modified_data.json");
                response.setCharacterEncoding("UTF-8");
                // The writer is fetched before any check, so every path that reaches a print uses
                // it. Exceptions after this point are only logged.
                PrintWriter out = response.getWriter();
                JSONObject resultObj = new JSONObject();
                String message = "";
                String action = request.getParameter("action");
                trParams.setActionName(action).setPositiveJSON(null).setNegativeJSON(null);
                SDResourceBundle bnd = new SDResourceBundle(request);
                if (AIUtil.isAIConfigurationsInitialized()) {
                    String successMsg = bnd.getString("approval.imbalaceddata.msg");
                    // The approval module and message are the defaults. Only the exact action
                    // "reopenprediction" switches to the request reopen module and its
                    // imbalanced-data message.
                    AIModule aiModule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
                    if ("reopenprediction".equals(action)) {
                        aiModule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
                        successMsg = bnd.getString("reopen.imbalaceddata.msg");
                    }
                    // The portal comes from the current thread's helpdesk context rather than from
                    // a module row.
                    Long portalId = MDHThreadLocal.getHelpdesk();
                    Boolean notYetEnabled = AIUtil.isZiaActionNotYetEnabled(action);
                    if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(portalId)) {
                        // Same training trigger as when enabling. A never-enabled action or one
                        // with no backup model is trained with initial training, and reopen clears
                        // that flag when only the backup is missing.
                        if (notYetEnabled) {
                            trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                            ZiaOperationHandler.getInstance().trainData(trParams);
                            message = bnd.getString("zia.data.trained");
                        } else if (AIUtil.isBackupModelNotAvailable(action)) {
                            trParams.setInitialTraining(true).setAimodule(aiModule).setOperation("create").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                            if(aiModule.getAction().equalsIgnoreCase("reopenprediction")){
                                           trParams.setInitialTraining(false); 
                            }
                            ZiaOperationHandler.getInstance().trainData(trParams);
                        }
                        String fromVal = request.getParameter("fromVal");
                        Boolean isDataCustomized = true;
                        Boolean isBalancedData = true;
                        // Without localization support, keys for non-English languages in
                        // MLAP_SUPPORTED_LANGUAGES are removed before approval data is trained. A
                        // dataset holding English plus such a language keeps only the English
                        // part.
                        boolean multiLingualLicense = ResourcesUtil.getInstance().isLocalizationSupported();
                        // The "customData" parameter must be a JSON object; malformed or missing
                        // input throws and is only logged.
                        JSONObject customDataset = new JSONObject(request.getParameter("customData"));
                        if (action.equalsIgnoreCase("approvalprediction")) {
                            if (!multiLingualLicense) {
                                for (String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES) {
                                    if (!"english".equalsIgnoreCase(lang)) {
                                        if (customDataset.has(lang)) {
                                            customDataset.remove(lang);
                                        }
                                    }
                                }
                            }
                            trParams.setCustomDataset(customDataset);
                            // traincustomizedData returns whether the saved dataset changed, which
                            // decides the audit and the message below.
                            isDataCustomized = AIUtil.traincustomizedData(trParams, true);
                        } else if (action.equalsIgnoreCase("reopenprediction")) {
                            JSONObject positiveJSON = new JSONObject();
                            JSONObject negativeJSON = new JSONObject();
                            JSONObject newData = new JSONObject();
                            JSONArray positiveData = customDataset.getJSONObject("english").getJSONArray("positive");
                            JSONArray negativeData = customDataset.getJSONObject("english").getJSONArray("negative");
                            Long positiveCount = 0l;
                            Long negativeCount = 0l;
                            Long datacount = 0L;
                            for (int i = 0; i < positiveData.length(); i++) {
                                String dataval = positiveData.getString(i);
                                datacount++;
                                if (!dataval.trim().equals("") && datacount > positiveCount) {
                                    positiveJSON.put(dataval, "1");
                                }
                            }
                            datacount = 0L;
                            for (int i = 0; i < negativeData.length(); i++) {
                                String dataval = negativeData.getString(i);
                                datacount++;
                                if (!dataval.trim().equals("") && datacount > negativeCount) {
                                    negativeJSON.put(dataval, "0");
                                }
                            }

                            // When the two label sets are balanced the stored balanced status for
                            // the action is deleted; otherwise it is set to "false".
                            isBalancedData = AIUtil.isBalancedData(positiveJSON, negativeJSON);
                            logger.log(Level.INFO, "isBalancedData::{0}", isBalancedData);
                            if (isBalancedData) {
                                AIUtil.setDataBalancedStatus("delete", action);
                            } else {
                                AIUtil.setDataBalancedStatus(isBalancedData.toString(), action);
                            }
                            newData.put("positive", positiveJSON);
                            newData.put("negative", negativeJSON);
                            newData.put("action", action);
                            logger.log(Level.FINE, "positiveData::{0}::negativeData::{1}", new Object[]{positiveJSON, negativeJSON});
                            // The action is passed along with both label maps; the returned flag
                            // tells whether the wizard data was saved as a change.
                            isDataCustomized = AIUtil.processDataFromWizard(newData);

                        }
                        if (isDataCustomized) {
                            // A save from the configuration page writes a module-level
                            // "data_customized" audit. Any other caller gets a system log entry
                            // and an application-setting audit marking training completed.
                            if (fromVal.equalsIgnoreCase("ziaconfiguration")) {
                                HashMap<String, Object> auditMap = new HashMap<>();
                                auditMap.put("entityId", aiModule.getId());
                                auditMap.put("module", "ziaconfigurations");
                                auditMap.put("operation", "data_customized");
                                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, (EntityBeanObject) null, auditMap);

                            } else {
                                String mess = "Data set for Zia's approval prediction is updated";
                                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                                HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
                                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                                fieldDiffArrayList.add(new FieldDiff("zia_approval_training_completed", null, true));
                                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);

                            }
                            message = bnd.getString("zia.savedata.successmsg");
                            // isBalancedData stays true for approval, so only reopen data can
                            // replace the success text with the imbalanced-data message.
                            if (!isBalancedData) {
                                message = successMsg;
                            }
                        } else {
                            // When nothing changed, no audit is written and the no-changes message
                            // is returned with status "success".
                            message = bnd.getString("sdp.common.nochangestosave");
                        }

                        // Reports the reopen balance from the BALANCED_REOPEN property, read after
                        // the status update above. Any other action always reports balanced.
                        Boolean isAppBalanced = true;
                        if ("reopenprediction".equalsIgnoreCase(action) && AIUtil.getAIProperty("BALANCED_REOPEN") != null) {
                            isAppBalanced = Boolean.valueOf(AIUtil.getAIProperty("BALANCED_REOPEN"));
                        }
                        resultObj.put("status", "success");
                        resultObj.put("message", message);
                        resultObj.put("not_yet_enabled", notYetEnabled);
                        resultObj.put("is_app_balanced", isAppBalanced);
                    } else {
                        message = bnd.getString("mdh.restricted.portals.cud.msg");
                        resultObj.put("status", "failure");
                        resultObj.put("message", message);
                    }
                    out.print(resultObj);
                    out.close();
                } else {
                    message = bnd.getString("zia.prerequisite.enable.msg");
                    resultObj.put("status", "failure");
                    resultObj.put("message", message);
                    out.print(resultObj);
                    out.close();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getModifiedData", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("restoreDefaultData")) {
            logger.log(Level.INFO, "inside restoreDefaultData");
            TrainingParameter trParams = new TrainingParameter();
            String fromVal = request.getParameter("fromVal");
            String actionName = request.getParameter("action");
            trParams.setActionName(actionName).setPositiveJSON(null).setNegativeJSON(null);
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            try {
                Long currentPortal = MDHThreadLocal.getHelpdesk();
                // Retired or license-expired portals get status "retiredportal" and no files are
                // touched.
                if (!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(currentPortal)) {
                    String customFilePath;
                    String defaultFilePath;
                    String fileName;
                    // The bean stays freshly constructed for any action other than approval or
                    // reopen.
                    AIModule aimodule = new AIModule();
                    // For approval, every per-language custom file and the verified email-approval
                    // file are deleted from ZIA/dataset/approval under the server home.
                    // File.delete just returns false for a missing file, so absent files do not
                    // stop the restore.
                    if ("approvalprediction".equalsIgnoreCase(actionName)) {
                        String datasetPath = ServiceDeskUtil.getInstance().getServerHomeDir() +File.separator+"ZIA"+File.separator+"dataset"+File.separator+"approval"+File.separator;
                        for (String lang : AIConstants.MLAP_SUPPORTED_LANGUAGES) {
                            fileName = AIUtil.getDatasetFileName(actionName, "custom", lang);
                            customFilePath = datasetPath+fileName;
                            File file = new File(customFilePath);
                            file.delete();
                        }
                        fileName = AIUtil.getDatasetFileName(actionName, "custom", "verified-emailapproval");
                        customFilePath = datasetPath+fileName;
                        File file = new File(customFilePath);
                        file.delete();
                        aimodule = AIModuleDAO.getInstance().getModule("general", "approvalprediction");
                    } else if ("reopenprediction".equalsIgnoreCase(actionName)) {
                        // For reopen, the custom English file under ZIA/dataset is deleted and
                        // replaced with a copy of default-reopen.csv. If that default file is
                        // missing, copyFile throws and the client gets "failure".
                        fileName = AIUtil.getDatasetFileName(actionName, "custom", "english");
                        customFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + fileName;
                        defaultFilePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "ZIA" + File.separator + "dataset" + File.separator + "default-reopen.csv";
                        File fileApp = new File(customFilePath);
                        fileApp.delete();
                        FileUtils.copyFile(new File(defaultFilePath), new File(customFilePath));
                        aimodule = AIModuleDAO.getInstance().getModule("request", "reopenprediction");
                    }
                    // Unlike the branches above, this test is case-sensitive. Only the exact
                    // "reopenprediction" clears the stored balanced status, since the default data
                    // counts as balanced.
                    if (actionName.equals("reopenprediction")) {
                        AIUtil.setDataBalancedStatus("delete", actionName);
                    }
                    // The module's training job is loaded through the internal v3 API GET. It is
                    // attached to the parameters with operation "update", so the existing job is
                    // retrained rather than a new one created.
                    Long jobId = AIUtil.getTrainingJobID(aimodule.getId());
                    APIRequest apiRequest = SDPAPIUtil.invokeAPICall("zia_training_job", jobId, EntityOperation.GET, null,null, Boolean.FALSE, null);
                    TrainingJob trainingJob = (TrainingJob) apiRequest.er.getData();
                    trParams.setJob(trainingJob);
                    trParams.setAimodule(aimodule).setOperation("update").setUserID(HdServiceDeskUtil.getInstance().getUserId());
                    ZiaOperationHandler.getInstance().trainData(trParams);
                    // The audit mirrors getModifiedData: a "data_restored" module audit from the
                    // configuration page, otherwise a system log entry and an application-setting
                    // audit.
                    if (fromVal.equalsIgnoreCase("ziaconfiguration")) {
                        HashMap<String, Object> auditMap = new HashMap<>();
                        auditMap.put("entityId", aimodule.getId());
                        auditMap.put("module", "ziaconfigurations");
                        auditMap.put("operation", "data_restored");
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory((List) null, (EntityBeanObject) null, auditMap);
                    } else {
                        String mess = "Default data set is restored for Zia's approval prediction";
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Approval_By_Email", mess, "", 2, 2);
                        HashMap<String, Object> paramMap = AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "application_setting", 1L, null);
                        ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                        fieldDiffArrayList.add(new FieldDiff("zia_approval_training_data_restored", null, true));
                        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
                    }
                    out.print("{\"status\" :\"success\"}");
                } else {
                    out.print("{\"status\" :\"retiredportal\"}");
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in restoreDefaultData", e);
                out.print("{\"status\" :\"failure\"}");
            }
            out.close();
        } else if (commandStr != null && commandStr.equalsIgnoreCase("discardZiaSuggestion")) {
            try {
                logger.log(Level.INFO, " Action : discardAISuggestion ");
                Long woId = Long.valueOf(request.getParameter("woId"));
                String action = request.getParameter("action");
                String tempId = request.getParameter("tempId");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action).put("rejectedTempID", tempId))) {
                    AIUtil.discardAISuggestion(woId, action, tempId);
                    out.print("{\"status\" :\"success\"}");
                } else {
                    response.setStatus(400);
                    out.print("{\"status\" :\"failure\"}");
                }
                out.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in discardZiaSuggestion", e);
            }
        } else if (commandStr != null && commandStr.equalsIgnoreCase("remindLaterZiaSuggestion")) {
            try {
                logger.log(Level.INFO, " Action : remindLaterZiaSuggestion ");
                Long woId = Long.valueOf(request.getParameter("woId"));
                String action = request.getParameter("action");
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                if(AIUtil.canPerformZiaSuggestion(new JSONObject().put("woID", woId).put("action", action))) {
                    AIUtil.updateRemaindLaterCache(woId, HdServiceDeskUtil.getInstance().getUserId());
                    out.print("{\"status\" :\"success\"}");
                } else {
                    response.setStatus(400);
                    out.print("{\"status\" :\"failure\"}");
                }
                out.close();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in remindLaterZiaSuggestion", e);
            }
        } else if("enable_bot".equalsIgnoreCase(commandStr) || "disable_bot".equalsIgnoreCase(commandStr)) {
            PrintWriter out = response.getWriter();
            response.setContentType("application/json");
            response.setHeader("Content-disposition", "attachment; filename=zia_toggle.json");
            try {
                ZiaBotUtil.updateZiaBotStatus(commandStr);
                out.print(new JSONObject().put("status", "success"));
            } catch(Exception e) {
                logger.log(Level.SEVERE, "Exception in enable_bot/disable_bot", e);
                response.setStatus(400);
                out.print(new JSONObject().put("status", "failure"));
            } finally {
                out.close();
            }
        } else {
            // Unsupported POST commands get the same localized failure body as GET; any exception
            // while writing it is swallowed.
            try {
                response.setContentType("text/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=invalid_operation_data.json");
                SDResourceBundle bnd = new SDResourceBundle(request);
                JSONObject status = new JSONObject();
                status.put("status", "failure");
                status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
                PrintWriter out = response.getWriter();
                out.print(status);
                out.close();
            } catch (Exception e) {
                // No handling needed
            }
        }
    }

    /**
     * Marks one ZIA_ApprovalPrediction row as verified by the current user, after a role check and
     * a per-module scope check. It returns null when no row has the id. An early failure gives
     * only "msg" and "statusmsg"; otherwise the result also carries content, prediction, entityid
     * and module.
     */
    public JSONObject addApprovalVerification(Long ziaId, String verifiedAs) throws Exception {

        JSONObject returnJSON = null;
        Long entityId = null, userId;
        String module = null, content = null, prediction = null, msg = null, statusMsg = null;
        // Maps the stored MODULE value, with its exact capitalization, to the view role the user
        // must hold before verifying.
        HashMap<String, String> roleMap = new HashMap<>(4);
        roleMap.put("Request", "ViewRequests");
        roleMap.put("Change", "ViewChanges");
        roleMap.put("Release", "ViewReleases");
        roleMap.put("PurchaseOrder", "ViewPurchaseOrder");
        roleMap.put("PurchaseRequest", "ViewPR");

        userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Criteria cri = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "ID"), ziaId, 0);
        DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ApprovalPrediction", cri);
        if (!ziaDO.isEmpty()) {
            // This filter matches only while VERIFIEDBY is still null, so the first verifier wins
            // and later attempts see "alreadyverified".
            Criteria cri1 = new Criteria(Column.getColumn("ZIA_ApprovalPrediction", "VERIFIEDBY"), null, 0);
            Row row = ziaDO.getRow("ZIA_ApprovalPrediction");
            /*role check and scope check*/
            module = (String) row.get("MODULE");
            // After the role check, request, change and release entities must also be visible
            // under the user's scoping, or the result is "unauthorized". A module whose feature is
            // disabled falls through to the purchase checks. There, with Purchase disabled, it
            // gets the not-enabled error; otherwise its entityId stays null.
            if (!HdServiceDeskUtil.getInstance().isUserContainsRole(roleMap.get(module))) {
                return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
            } else if (module.equalsIgnoreCase("request") && ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
                entityId = (Long) row.get("WORKORDERID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
                query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                // Request scoping is added to a query already limited to this WORKORDERID; an
                // empty result means the user cannot see the request.
                query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0));
                WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                if (dataObject.isEmpty()) {
                    return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
                }

            } else if (module.equalsIgnoreCase("change") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                entityId = (Long) row.get("CHANGEID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeDetails"));
                query.addSelectColumn(Column.getColumn("ChangeDetails", "CHANGEID"));
                // Changes are limited by the site and group restriction criteria for this user,
                // combined with the CHANGEID match.
                Criteria siteAndGroupCrit = ChangeManagementUtil.getInstance().getSiteAndGroupRestrictionCriteriaForChange("-2", null, true, userId);
                query.setCriteria(new Criteria(Column.getColumn("ChangeDetails", "CHANGEID"), entityId, 0).and(siteAndGroupCrit));
                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                if (dataObject.isEmpty()) {
                    return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
                }
            } else if (module.equalsIgnoreCase("release") && ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule")) {
                entityId = (Long) row.get("RELEASEID");
                SelectQuery query = new SelectQueryImpl(Table.getTable("ReleaseDetails"));
                query.addSelectColumn(Column.getColumn("ReleaseDetails", "RELEASEID"));
                query.setCriteria(new Criteria(Column.getColumn("ReleaseDetails", "RELEASEID"), entityId, 0));
                // Releases go through the release scoping rules; as with requests, an empty result
                // returns "unauthorized".
                ReleaseAuthUtil.getInstance().applyScopingRulesForSelectQuery(query, userId);
                DataObject dataObject = ResourcesUtil.getInstance().get(query);
                if (dataObject.isEmpty()) {
                    return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
                }
            } else if (!ServiceDeskUtil.getInstance().isModuleEnabled("Purchase")) {
                // Reached only for modules not matched above. Purchase orders and requests are
                // checked for the enabled Purchase module and the role, and their id is read from
                // the matching column.
                return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error")).put("statusmsg", "Module of the notification which is trying to verify is not enabled");
            } else if (module.equalsIgnoreCase("purchaseorder")) {
                entityId = (Long) row.get("PURCHASEORDERID");
            } else if (module.equalsIgnoreCase("purchaserequest")) {
                entityId = (Long) row.get("PURCHASEREQUESTID");
            }

            // Content and prediction are read from the row before it is re-fetched through the
            // unverified filter, so they are returned in both outcomes.
            content = (String) row.get("MAILCONTENT");
            prediction = (String) row.get("PREDICTION");
            row = ziaDO.getRow("ZIA_ApprovalPrediction", cri1);
            // A null row means someone already verified this prediction. The else branch reports
            // that verifier's name instead of overwriting it.
            if (row != null) {
                row.set("VERIFIEDBY", userId);
                row.set("VERIFIEDON", System.currentTimeMillis());
                if (verifiedAs.equals("invalid")) {
                    row.set("ISVALID", Boolean.FALSE);
                    // The thumbs-down message embeds update_schedule_interval. A missing or
                    // non-numeric property throws here before anything is saved.
                    int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
                    msg = bnd.getString("zianotification.thumpsdown.message", new Object[]{interval});
                    statusMsg = "success";
                } else {
                    msg = bnd.getString("zianotification.thumpsup.message");
                    statusMsg = "success";
                }
                // The verifier, time and any ISVALID=false are persisted. The approval
                // notification with this id is then removed from the parent cache so it is no
                // longer offered for verification.
                ziaDO.updateRow(row);
                ResourcesUtil.getInstance().update(ziaDO);
                AIUtil.deleteApprovalNotificationFromParentCache(ziaId.longValue());
            } else {
                row = ziaDO.getRow("ZIA_ApprovalPrediction");
                Long oldUserId = (Long) row.get("VERIFIEDBY");
                String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
                msg = bnd.getString("zianotification.alreadyverified", new Object[]{oldUserName});
                statusMsg = "alreadyverified";
            }

            returnJSON = new JSONObject();
            returnJSON.put("msg", msg);
            returnJSON.put("statusmsg", statusMsg);
            returnJSON.put("content", content);
            returnJSON.put("prediction", prediction);
            returnJSON.put("entityid", entityId);
            returnJSON.put("module", module);
        }
        return returnJSON;
    }

    /**
     * Marks one ZIA_ReopenPrediction row as verified, like the approval helper. The Requests
     * module and ViewRequests role are checked before the row is looked up, and module is always
     * returned as "Request". It returns null when no row has the id.
     */
    public JSONObject addReopenVerification(Long ziaId, String verifiedAs) throws Exception {

        JSONObject returnJSON = null;
        Long entityId = null, userId;
        String content = null, prediction = null, msg = null, statusMsg = null;
        userId = HdServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Requests")) {
            return new JSONObject().put("msg", bnd.getString("sdp.api.operation.error")).put("statusmsg", "Module of the notification which is trying to verify is not enabled");
        }
        if (!HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
            return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
        }
        Criteria cri = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "ID"), ziaId, 0);
        DataObject ziaDO = ResourcesUtil.getInstance().get("ZIA_ReopenPrediction", cri);
        if (!ziaDO.isEmpty()) {
            Criteria cri1 = new Criteria(Column.getColumn("ZIA_ReopenPrediction", "VERIFIEDBY"), null, 0);
            Row row = ziaDO.getRow("ZIA_ReopenPrediction");
            /*scope check*/

            entityId = (Long) row.get("WORKORDERID");
            // The request behind the prediction must be visible under the user's request scoping;
            // otherwise the result is "unauthorized".
            SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), entityId, 0));
            WorkOrderUtil.getInstance().applyRequestScoping(query, userId);
            DataObject dataObject = ResourcesUtil.getInstance().get(query);
            if (dataObject.isEmpty()) {
                return new JSONObject().put("msg", bnd.getString("sdp.api.operation.failure.permission")).put("statusmsg", "unauthorized");
            }

            content = (String) row.get("MAILCONTENT");
            prediction = (String) row.get("PREDICTION");

            // As in the approval helper, only a row with VERIFIEDBY still null is updated, and the
            // first verifier wins.
            row = ziaDO.getRow("ZIA_ReopenPrediction", cri1);
            if (row != null) {
                row.set("VERIFIEDBY", userId);
                row.set("VERIFIEDON", System.currentTimeMillis());
                if (verifiedAs.equals("invalid")) {
                    row.set("ISVALID", Boolean.FALSE);
                    // Same interval lookup as for approval; a missing or non-numeric value throws
                    // before the row is saved.
                    int interval = new Integer(AIUtil.getAIProperty("update_schedule_interval"));
                    msg = bnd.getString("zianotification.thumpsdown.message", new Object[]{interval});
                    statusMsg = "success";
                } else {
                    msg = bnd.getString("zianotification.thumpsup.message");
                    statusMsg = "success";
                }
                // Saves the verification; unlike the approval helper, no notification cache entry
                // is removed.
                ziaDO.updateRow(row);
                ResourcesUtil.getInstance().update(ziaDO);
            } else {
                row = ziaDO.getRow("ZIA_ReopenPrediction");
                Long oldUserId = (Long) row.get("VERIFIEDBY");
                String oldUserName = ServiceDeskUtil.getInstance().getUserName(oldUserId);
                msg = bnd.getString("zianotification.alreadyverified", new Object[]{oldUserName});
                statusMsg = "alreadyverified";
            }

            // "module" is fixed to "Request" so the caller's history entry and notification point
            // at the request module.
            returnJSON = new JSONObject();
            returnJSON.put("msg", msg);
            returnJSON.put("statusmsg", statusMsg);
            returnJSON.put("content", content);
            returnJSON.put("prediction", prediction);
            returnJSON.put("entityid", entityId);
            returnJSON.put("module", "Request");
        }
        return returnJSON;
    }

}
