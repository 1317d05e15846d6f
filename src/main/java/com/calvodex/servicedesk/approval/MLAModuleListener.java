/*
 * Gives a module's approval flow its hooks and defaults. Each hook stands for one step of the
 * flow: before and after approvals are sent, around an approver's action, after a level's
 * decision, after a reset, and after a clarification. The other methods answer questions about
 * notification types and templates, texts, stage statuses and organisation roles. Every hook here
 * does nothing, and every query returns an empty, null, false or fixed answer, so a module
 * overrides only what it needs. No state is kept besides the static logger, so one instance can
 * serve any number of calls.
 */
package com.calvodex.servicedesk.approval;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.listener.EntityListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * The listener of a module's approval levels and approvals, with the steps of the approval flow that a
 * module fills in: before and after approvals are sent, after an approver acts, after a level is
 * decided, after levels are reset, and the notification templates and texts.
 */
public class MLAModuleListener implements EntityListener
{
    /**
     * Static and read only by notifyUsersWhenOrgRoleNotResolved here, so a subclass that calls the
     * inherited method still logs under this class's name.
     */
    private static Logger logger = Logger.getLogger(MLAModuleListener.class.getName());

    /** Before approvals are sent (nothing by default). */
    public void preDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation)
    {
    }

    /** After approvals are sent (nothing by default). */
    public void postDB(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module, String convenienceOperation,
            Map<String, List<String>> unresolvedRoles)
    {
    }

    /** Before an approver approves or denies (nothing by default). */
    public void preApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId)
    {
    }

    /** After an approver approved or denied (nothing by default). */
    public void postApprovalAction(APIRequest apiRequest, String comments, Long approvalId, Long moduleId, Long userId, String module, JSONObject approvalLevel, Long statusId)
    {
    }

    /** After a level was approved or denied (nothing by default). */
    public void postApprovalLevelAction(APIRequest apiRequest, String operation, String comments, Long userId, Long moduleId, String module, Long statusId)
    {
    }

    /** After the levels were reset (nothing by default). */
    public void postResetLevels(APIRequest apiRequest, String module, Long moduleId)
    {
    }

    /** After a clarification was asked or answered (nothing by default). */
    public void postApprovalClarificationAction(Long clarificationId, APIRequest apiRequest)
    {
    }

    /** The notification type of approval mails of the module: Approval_<Module>. */
    public String getNotificationType(String moduleName) throws Exception
    {
        // Only the first character is upper-cased and the rest is kept as is. "request" gives
        // "Approval_Request" and "changeStage" gives "Approval_ChangeStage"; a null or empty name
        // gives just "Approval_".
        String name = moduleName == null || moduleName.isEmpty() ? "" : Character.toUpperCase(moduleName.charAt(0)) + moduleName.substring(1);
        return "Approval_" + name;
    }

    /** The notification template of the notification type (the type itself by default). */
    public String getNotificationTemplate(String notificationType)
    {
        // Returning the type unchanged means a module without its own templates uses the type as
        // the template name, e.g. "Approval_Request".
        return notificationType;
    }

    /** The module's variables in the notification (none by default). */
    public JSONObject replaceModuleVariables(JSONObject notificationJSON, Long moduleId)
    {
        // The same object comes back untouched, so a caller may always use the returned JSON
        // whether or not a module overrides this.
        return notificationJSON;
    }

    /** The text told to approvers replying by mail (none by default). */
    public String getApprovalReplyInfo() throws Exception
    {
        // An empty string rather than null, so the text can be appended as is.
        return "";
    }

    /** The message shown when a level is approved on its own. */
    public String getLevelAutoApproveMsg(APIRequest apiRequest) throws Exception
    {
        // A fixed English text; the request is not read, so a module wanting a per-request or
        // translated message must override this.
        return "Approval level approved automatically";
    }

    /** The module statuses that mean the stage is approved (none by default). */
    protected ArrayList<Long> stageApprovalStatuses() throws Exception
    {
        // A new list on every call, so a caller that adds to the result changes nothing shared;
        // the same holds for the rejected statuses below.
        return new ArrayList<>();
    }

    /** The module statuses that mean the stage is rejected (none by default). */
    protected ArrayList<Long> stageRejectedStatuses() throws Exception
    {
        return new ArrayList<>();
    }

    /** The approvers who recommend on the approvals (none by default). */
    public ArrayList<Long> approverListForRecommendation(APIRequest apiRequest, List<Long> approvalIds, Long levelId, Long moduleId, Long userId, String module,
            String convenienceOperation) throws Exception
    {
        // An empty list means no approver is picked for recommendation.
        return new ArrayList<>();
    }

    /** The user an organisation role of the level stands for (none by default). */
    public Long getUserIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId, JSONObject level) throws Exception
    {
        // Null means no user stands for the role; getQueueIdForOrgRoles likewise gives null for no
        // support group.
        return null;
    }

    /** The support group an organisation role is resolved in (none by default). */
    public Long getQueueIdForOrgRoles(APIRequest apiRequest, String module, Long moduleId) throws Exception
    {
        return null;
    }

    /** Tells that organisation roles of the level could not be resolved (logged by default). */
    public void notifyUsersWhenOrgRoleNotResolved(Long moduleId, String levelName, List unresolvedRoles) throws Exception
    {
        // The list is printed through its toString, e.g. "Roles [Manager] of level L1 of 42 not
        // resolved"; nobody is told beyond this log line unless a module overrides it.
        logger.info("Roles " + unresolvedRoles + " of level " + levelName + " of " + moduleId + " not resolved");
    }

    /** Whether a level already acted on may go back to pending (no by default). */
    public boolean canMarkActionedLevelAsPending(Long moduleId, Long levelId, String configuredRule, Long currentLevelStatusId) throws Exception
    {
        // False keeps an approved or denied level from going back to pending whatever the
        // configured rule says.
        return false;
    }

    /** Whether a failed notification may be ignored (no by default). */
    public boolean ignoreNotificationFailure(JSONObject sendNotificationResponseJson) throws Exception
    {
        // False means every failed notification is treated as a failure.
        return false;
    }

    /** Whether a resend may ignore approvals deleted meanwhile (no by default). */
    public boolean ignoreApprovalDeletedExceptionForResend()
    {
        return false;
    }
}
