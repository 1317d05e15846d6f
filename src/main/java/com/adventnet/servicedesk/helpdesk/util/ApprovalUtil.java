/*
 * Reads and acts on approvals of requests and changes. An approval row belongs to a level, and the
 * level belongs to a request through Request_ApprovalLevel or to a change through
 * Change_ApprovalLevel. Most lookups therefore gather the record's level ids first and then read
 * the ApprovalDetails rows of those levels. All checks of who may act go through one private
 * validate routine, whose empty map means allowed; requestApprovalAction runs that check and only
 * then hands the approve or reject to RequestMLAUtil. The remaining methods turn status ids into
 * names and fill approval links and cost summaries into mail texts.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.helpdesk.form.ApprovalBean;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.approval.util.RequestMLAUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * Approvals of requests and changes: approval statuses (ApprovalStatusDefinition), an approval
 * (ApprovalDetails) and the level and record it belongs to (ApprovalLevel, Request_ApprovalLevel,
 * Change_ApprovalLevel), checking who may act on it, acting on it, and approval mail texts.
 */
public class ApprovalUtil {

    private static Logger logger = Logger.getLogger(ApprovalUtil.class.getName());

    private static ApprovalUtil approvalUtil = null;

    /** Approval statuses, as ApprovalStatusDefinition numbers them. */
    private static final Long PENDING = 2L;
    private static final Long APPROVED = 3L;
    private static final Long DENIED = 4L;

    private ApprovalUtil() {
    }

    public static synchronized ApprovalUtil getInstance() {
        if (approvalUtil == null) {
            approvalUtil = new ApprovalUtil();
        }
        return approvalUtil;
    }

    /**
     * Shared shape of every equality criterion in this class.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    // ---- statuses ----------------------------------------------------------------------------

    public static Long getApprStatusId(String statusName) throws Exception {
        // Null when no status row has that name.
        return DBUtilities.getInstance().getResultObject("ApprovalStatusDefinition", new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false), "STATUSID");
    }

    public static HashMap getApprStatusMap() throws Exception {
        // Reads the whole status table on every call and copies it into a new HashMap keyed by
        // STATUSID.
        return new HashMap(DBUtilities.getInstance().getKeyValueListAsHashtable("ApprovalStatusDefinition", null, "STATUSID", "STATUSNAME"));
    }

    public static String getApprStatusName(Long statusId, String defaultName) throws Exception {
        // A null id skips the lookup; a null id and an id absent from the map both give
        // defaultName.
        Object name = statusId == null ? null : getApprStatusMap().get(statusId);
        return name == null ? defaultName : name.toString();
    }

    /** The status's name in the bundle's language. */
    public String getApprovalStatusDisplayName(String statusName, SDResourceBundle bundle) {
        if (statusName == null) {
            return null;
        }
        // The key is built from the name in lower case with spaces turned to underscores: "On
        // Hold" becomes sdp.approval.status.on_hold.
        String key = "sdp.approval.status." + statusName.toLowerCase().replace(' ', '_');
        String name = bundle.getString(key);
        // When the bundle hands the key itself back, the stored name is shown unchanged.
        return key.equals(name) ? statusName : name;
    }

    /** The status as {id, name}. */
    public JSONObject getApprovalStatusAsJSON(Long statusId, Boolean localized) throws Exception {
        String name = getApprStatusName(statusId, null);
        if (Boolean.TRUE.equals(localized)) {
            name = getApprovalStatusDisplayName(name, SDResourceBundle.getDefaultLocaleResourceBundle());
        }
        // The id is written as a string, so a null id comes out as "null". Since org.json drops a
        // key that is put with a null value, a missing name leaves no name key.
        return new JSONObject().put("id", String.valueOf(statusId)).put("name", name);
    }

    // ---- approvals ---------------------------------------------------------------------------

    public DataObject getApprovalDetails(Long approvalId) throws Exception {
        return DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId));
    }

    public String getApprovalKeyForId(Long approvalId) throws Exception {
        // This is the key that validate and isApproverOfRequest accept in place of a signed-in
        // approver.
        return DBUtilities.getInstance().getResultObject("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId), "APPROVAL_KEY");
    }

    /** Approval level ids of the request. */
    private Vector levelsOf(String levelTable, Long entityId) throws Exception {
        // Gives the LEVELID of every row in the given level table whose ENTITYID is the record;
        // request and change level tables are read the same way.
        return DBUtilities.getInstance().getResultVector(levelTable, eq(levelTable, "ENTITYID", entityId), "LEVELID");
    }

    /** Approvals of the request (ApprovalDetails rows of its levels). */
    private DataObject approvalsOf(String levelTable, Long entityId) throws Exception {
        Vector levels = levelsOf(levelTable, entityId);
        // No levels means no approvals, so an empty DataObject is returned instead of querying
        // with an empty IN list.
        if (levels.isEmpty()) {
            return DataAccess.constructDataObject();
        }
        return DataAccess.get("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVAL_LEVEL_ID"), levels.toArray(), QueryConstants.IN));
    }

    /** The signed-in user's pending approval of the request, or null. */
    public Long getApprovalIdForUser(Long workOrderId) throws Exception {
        // Uses the session user, unlike isApproverOfRequest, which reads the API context.
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Iterator rows = approvalsOf("Request_ApprovalLevel", workOrderId).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Only APPROVERID counts here, not OBO_APPROVERID, and only status PENDING; the first
            // such row in read order wins.
            if (userId.equals(row.get("APPROVERID")) && PENDING.equals(row.get("STATUSID"))) {
                return (Long) row.get("APPROVALID");
            }
        }
        return null;
    }

    /** The record (request or change) the approval belongs to. */
    public Long getEntityId(DataObject approvalDO) throws Exception {
        // The level is what ties the approval to its record, so an approval without a level has no
        // record.
        Object levelId = approvalDO.getFirstValue("ApprovalDetails", "APPROVAL_LEVEL_ID");
        if (levelId == null) {
            return null;
        }
        // Request levels are searched first, and change levels only when that finds nothing; the
        // result is null when neither table holds the level.
        Long entityId = DBUtilities.getInstance().getResultObject("Request_ApprovalLevel", eq("Request_ApprovalLevel", "LEVELID", levelId), "ENTITYID");
        if (entityId == null) {
            entityId = DBUtilities.getInstance().getResultObject("Change_ApprovalLevel", eq("Change_ApprovalLevel", "LEVELID", levelId), "ENTITYID");
        }
        return entityId;
    }

    /** Whether the signed-in user (or the holder of the approval key) approves the request. */
    public boolean isApproverOfRequest(Long workOrderId, String approvalKey) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        Iterator rows = approvalsOf("Request_ApprovalLevel", workOrderId).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // Any approval row of the request's levels counts, whatever its status; the user may
            // appear as APPROVERID or as OBO_APPROVERID.
            if (userId != null && (userId.equals(row.get("APPROVERID")) || userId.equals(row.get("OBO_APPROVERID")))) {
                return true;
            }
            // A matching key alone is enough, so the holder of a mailed key passes even with no
            // user id.
            if (approvalKey != null && approvalKey.equals(row.get("APPROVAL_KEY"))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the request's approval status is approved. */
    public boolean isRequestApproved(Long workOrderId) throws Exception {
        Object status = DBUtilities.getInstance().getResultObject("WorkOrderStates", eq("WorkOrderStates", "WORKORDERID", workOrderId), "APPR_STATUSID");
        // APPR_STATUSID must be a Long equal to APPROVED; a missing row or any other status gives
        // false.
        return APPROVED.equals(status);
    }

    /** Whether the approvals list shows every pending approval (administrators) or only the user's own. */
    public boolean showAllPendingApproval() throws Exception {
        // Decided by role alone: holders of SDAdmin see all pending approvals.
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    /** Removes pending approvals meant for an organisation role whose users were never resolved. */
    public void deleteUnresolvedOrgRoleApprovals(Long orgRoleId) throws Exception {
        // Deletes straight from ApprovalDetails by criteria, limited to rows of the given
        // ORG_ROLEID whose APPROVERID criterion is on null.
        DataAccess.delete(eq("ApprovalDetails", "ORG_ROLEID", orgRoleId).and(eq("ApprovalDetails", "APPROVERID", null)));
    }

    /** Forgets the cached counts of pending approvals. */
    public static void dropPendingApprovalsCountCache(DataObject changedDO) {
        // Removes the single cache entry under PENDING_APPROVALS_COUNT, whatever rows changed, so
        // the next read cannot be served from that entry.
        CacheUtil.removeFromCache("PENDING_APPROVALS_COUNT");
    }

    /**
     * Runs four checks in a fixed order and stops at the first failure. The approval must exist
     * and not be deleted (60001). Its level must be one of the record's levels in levelTable
     * (60002). The caller must hold its key or be its APPROVERID or OBO_APPROVERID (60003). It
     * must still be PENDING (60004). An empty map means it may be acted on. Because of the order,
     * a deleted approval of another record reports 60001, not 60002.
     */
    private HashMap<String, Object> validate(String levelTable, Long approvalId, Long entityId, Long userId, String approvalKey) throws Exception {
        HashMap<String, Object> result = new HashMap<String, Object>();
        Row approval = DBUtilities.getInstance().getTheFirstRow("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId));
        if (approval == null || Boolean.TRUE.equals(approval.get("ISDELETED"))) {
            result.put("errorcode", 60001);
            result.put("message", "The approval does not exist.");
            return result;
        }
        // Keeps a caller from acting, through one record, on an approval that belongs to a
        // different record.
        if (!levelsOf(levelTable, entityId).contains(approval.get("APPROVAL_LEVEL_ID"))) {
            result.put("errorcode", 60002);
            result.put("message", "The approval does not belong to this record.");
            return result;
        }
        boolean byKey = approvalKey != null && approvalKey.equals(approval.get("APPROVAL_KEY"));
        // Either the key or the user id is enough; when both are null the check fails at 60003.
        boolean byUser = userId != null && (userId.equals(approval.get("APPROVERID")) || userId.equals(approval.get("OBO_APPROVERID")));
        if (!byKey && !byUser) {
            result.put("errorcode", 60003);
            result.put("message", "You are not the approver.");
            return result;
        }
        // This is the last check, so reaching it means the caller is allowed and only the status
        // can still fail.
        if (!PENDING.equals(approval.get("STATUSID"))) {
            result.put("errorcode", 60004);
            result.put("message", "The approval has already been acted on.");
        }
        return result;
    }

    /** Empty when the user (or key holder) may act on the request's approval; else errorcode and message. */
    public HashMap<String, Object> validateRequestApproval(Long approvalId, Long workOrderId, Long userId, String approvalKey) throws Exception {
        return validate("Request_ApprovalLevel", approvalId, workOrderId, userId, approvalKey);
    }

    public HashMap<String, Object> validateChangeApproval(Long approvalId, Long changeId, Long userId, String approvalKey) throws Exception {
        // Same checks as for requests, but the approval's level must belong to the change.
        return validate("Change_ApprovalLevel", approvalId, changeId, userId, approvalKey);
    }

    /** Checks the approval the form acts on; empty when it may be acted on. */
    public HashMap validateApprovalDetails(ApprovalBean bean) throws Exception {
        // Ids arrive as strings from the form. A non-numeric one makes Long.valueOf throw
        // NumberFormatException, and a null one stays null.
        Long approvalId = bean.getApprovalId() == null ? null : Long.valueOf(bean.getApprovalId());
        Long entityId = bean.getEntityId() == null ? null : Long.valueOf(bean.getEntityId());
        // Any module other than "change" in any letter case, null included, is checked as a
        // request.
        String table = "change".equalsIgnoreCase(bean.getModule()) ? "Change_ApprovalLevel" : "Request_ApprovalLevel";
        return validate(table, approvalId, entityId, bean.getApproverId(), bean.getApprovalKey());
    }

    /** The approval action posted by the screen, with the level of the approval. */
    public ApprovalBean getApprovalBeanForUpdateAction(HttpServletRequest request, String module) throws Exception {
        ApprovalBean bean = new ApprovalBean();
        bean.setApprovalAction(request.getParameter("approvalAction"));
        bean.setComment(request.getParameter("comment"));
        bean.setApprovalKey(request.getParameter("approvalKey"));
        bean.setApprovalId(request.getParameter("approvalID"));
        bean.setEntityId(request.getParameter("entityID"));
        bean.setModule(module);
        // The approver is always the session user; the posted form cannot choose it.
        bean.setApproverId(ServiceDeskUtil.getInstance().getUserId());
        // Only an all-digit id is looked up, so a missing or malformed approvalID leaves the level
        // unset instead of throwing.
        DataObject approval = bean.getApprovalId() == null || !bean.getApprovalId().matches("\\d+") ? null : getApprovalDetails(Long.valueOf(bean.getApprovalId()));
        // A DataObject without ApprovalDetails leaves the level id null.
        if (approval != null && approval.containsTable("ApprovalDetails")) {
            bean.setApprovalLevelId((Long) approval.getFirstValue("ApprovalDetails", "APPROVAL_LEVEL_ID"));
        }
        return bean;
    }

    /**
     * Approves or denies the user's approval of the request as the approval's approve or reject
     * operation does (the level and the request follow): {status: 200, display_message: the
     * approval's new status} or {status: 400, display_message: why not}.
     */
    public JSONObject requestApprovalAction(boolean approve, String comments, Long entityId, Long levelId, Long approvalId, Long userId) throws Exception {
        JSONObject result = new JSONObject();
        // The key is null here, so only the given user, as APPROVERID or OBO_APPROVERID, may act.
        // Any validate failure returns 400 with its message before anything is changed.
        HashMap<String, Object> errors = validateRequestApproval(approvalId, entityId, userId, null);
        if (!errors.isEmpty()) {
            return result.put("status", "400").put("display_message", errors.get("message"));
        }
        // The action word sent is "approve" or "reject", and the success of the returned call
        // decides between 400 and 200.
        APIRequest action = RequestMLAUtil.getInstance().takeApprovalAction(entityId, levelId, approvalId, approve ? "approve" : "reject", comments, false, userId, false, false, null);
        if (!SDPAPIUtil.isAPICallSuccessfull(action)) {
            JSONObject status = action.result.er.getResultJSON(EntityOperation.UPDATE).optJSONObject("response_status");
            // Takes the first entry of response_status.messages when there is one; otherwise a
            // fixed text is shown.
            JSONObject message = status == null || status.optJSONArray("messages") == null ? null : status.getJSONArray("messages").optJSONObject(0);
            return result.put("status", "400").put("display_message", message == null ? "The approval is not changed." : message.optString("message"));
        }
        // Logged only after success, with the approver's comment included.
        logger.log(Level.INFO, "Approval {0} of {1} {2} by {3}: {4}", new Object[]{approvalId, entityId, approve ? "approved" : "denied", userId, comments});
        // The message is the localized name of APPROVED or DENIED, taken from the action asked for
        // rather than read back from the approval row.
        return result.put("status", "200").put("display_message", getApprovalStatusAsJSON(approve ? APPROVED : DENIED, true).getString("name"));
    }

    // ---- mail texts --------------------------------------------------------------------------

    /** The content with the approval variable replaced by an HTML button to the link. */
    public String getReplaceButtonLink(String content, String variablePattern, String link) {
        if (content == null) {
            return null;
        }
        // Both the link and the label are HTML-escaped before they go into the anchor.
        String button = "<a href=\"" + StringEscapeUtils.escapeHtml4(link) + "\" style=\"padding:6px 12px;background:#2d8ae8;color:#fff;text-decoration:none\">"
                + StringEscapeUtils.escapeHtml4(SDResourceBundle.getDefaultLocaleResourceBundle().getString("sdp.approval.take.action")) + "</a>";
        // variablePattern is a regular expression, and every match is replaced. quoteReplacement
        // keeps any $ or backslash in the button from being read as a group reference.
        return content.replaceAll(variablePattern, java.util.regex.Matcher.quoteReplacement(button));
    }

    /** The approval mail content with $ApprovalLink pointing at the approval of the record. */
    public String getModifiedMailContent(String content, String module, long entityId, Long approvalId, Long userId, String approvalKey) {
        if (content == null) {
            return null;
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // The link adds approvalKey only when one is given. For example, module change, entity 5,
        // approval 9 and no key give ApprovalAction.do?module=change&entityID=5&approvalID=9 after
        // the scheme and host.
        String link = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl() + "/ApprovalAction.do?module=" + module + "&entityID=" + entityId
                + "&approvalID=" + approvalId + (approvalKey == null ? "" : "&approvalKey=" + approvalKey);
        // A plain text replace of every occurrence of $ApprovalLink; the content's other text is
        // left alone.
        return content.replace("$ApprovalLink", link);
    }

    /** A summary of the request's costs for a notification. */
    public String getResourcesSummaryForNotification(DataObject workOrderDO, Boolean showCost) throws Exception {
        // A null DataObject gives null costs, which the other overload prints as 0.
        Object serviceCost = workOrderDO == null ? null : workOrderDO.getFirstValue("WorkOrder", "SERVICE_COST");
        Object totalCost = workOrderDO == null ? null : workOrderDO.getFirstValue("WorkOrder", "TOTAL_COST");
        return getResourcesSummaryForNotification(null, null, serviceCost, totalCost, showCost);
    }

    public String getResourcesSummaryForNotification(Long workOrderId, Long templateId, Object serviceCost, Object totalCost, Boolean showCost) {
        // Only an explicit TRUE shows costs; false and null give an empty string.
        if (!Boolean.TRUE.equals(showCost)) {
            return "";
        }
        SDResourceBundle bundle = SDResourceBundle.getDefaultLocaleResourceBundle();
        String currency = ServiceDeskUtil.getInstance().getDefaultCurrency();
        // For example, service cost 50 and total cost null give the service label, ": ", the
        // currency and 50, then a <br>, then the total label with the currency and 0.
        return bundle.getString("sdp.request.service.cost") + ": " + currency + (serviceCost == null ? "0" : serviceCost) + "<br>"
                + bundle.getString("sdp.request.total.cost") + ": " + currency + (totalCost == null ? "0" : totalCost);
    }
}
