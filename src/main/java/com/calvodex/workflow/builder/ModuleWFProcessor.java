/*
 * Declares what a module must supply for the statement workflow: status updates, history on
 * failure, current statement and approval ids, status notifications and mail, CAB members and
 * approval-level clean-up. The static lookup picks the singleton for change or release. The two
 * default methods cover xpath evaluation and notification attachments, which a module may
 * override.
 */
package com.calvodex.workflow.builder;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.XPathEvaluator;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Module-specific part of the statement workflow builder: each module whose records run a
 * statement workflow (change, release) supplies one processor, found by module name.
 */
public interface ModuleWFProcessor {

    /**
     * Returns the processor of the given module, or null when the module has no statement
     * workflow.
     */
    static ModuleWFProcessor getModuleProcessorInstance(String moduleName) {
        // The match ignores case, so "Change" and "CHANGE" both resolve. A null name matches
        // neither branch and gets null.
        if ("change".equalsIgnoreCase(moduleName)) { //No I18N
            return ChangeWFProcessor.getInstance();
        } else if ("release".equalsIgnoreCase(moduleName)) { //No I18N
            return ReleaseWFProcessor.getInstance();
        }
        // Callers must handle null for any other module before calling a workflow method.
        return null;
    }

    void afterStatusUpdate(EntityBeanObject moduleBean, Long statusOfNextStage) throws Exception;

    void handleHistoryOnFailure(Long entityId, String message, String errorCode, String cause, String field) throws Exception;

    HashMap getCurrentStatementAndApprovalIdFromDB(Long entityId, Long statementId, Long approvalId) throws Exception;

    void updateCurrentStatementAndApprovalId(Long entityId, Long statementId, Long approvalId) throws Exception;

    Long getStatusIdFromInternalName(String statusInternalName, Long stageId) throws Exception;

    JSONObject getDefaultStatusNotificationDetails(Long statusId) throws Exception;

    void sendMail(EntityBeanObject moduleBean, JSONObject notificationContent, List<Long> users, List<String> emails, boolean isStatusNotification, boolean isWfTriggeredStatusNotification) throws Exception;

    JSONArray getCABMembers(Long entityId) throws Exception;

    void deleteApprovalLevelsOfAStage(Long entityId, Long stageId) throws Exception;

    boolean sendAutomaticRecoMailOrNot() throws Exception;

    /**
     * Evaluates an xpath such as "change.roles.x.user" against the record and returns the values
     * found.
     */
    default JSONArray evaluateXPath(EntityBeanObject moduleBean, String xpath) throws Exception {
        // Delegates to XPathEvaluator on the whole record, so a module overrides this only to
        // change how paths resolve.
        return XPathEvaluator.evaluate(moduleBean, xpath);
    }

    /**
     * Attachments to send with a notification of the given type; none unless the module says so.
     */
    default JSONArray getAttachmentsForNotification(EntityBeanObject moduleBean, String notificationType) throws Exception {
        // Each call builds a new empty array, so a caller may add to it without affecting other
        // calls.
        return new JSONArray();
    }
}
