/*
 * Finds an approver's current backup in BackupApproverDetails and resends the approvals still
 * pending with that approver. movePendingIfRequired first checks that the given backup is in force
 * now. It then calls movePendingApprovalsToAppropriateApprover, which pages through
 * getPendingApprovalsForBackupConfig 100 at a time and passes each approval to
 * movePurchaseApprovalsToAppropriateApprover. The subclass returned by getInstance can override
 * these steps. All API calls run as the system user.
 */
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup approvers: while an approver is away (a BackupApproverDetails row with USER_ID, BACKUP_APPROVERID,
 * FROM_DATE and TO_DATE), approvals pending with him are sent to his backup. The product's own subclass
 * (SDBackupApproverUtil) adds the request and change approvers and handles the modules.
 */
public class BackupApproverUtil
{
    private static Logger logger = Logger.getLogger(BackupApproverUtil.class.getName());
    /** Tables whose change invalidates the cached approver lists. */
    protected static Set<String> tablesForApproverCache = new HashSet<>();

    static {
        // Filled once when the class loads; because the set is protected and static, subclasses
        // share it and can add their own tables to it.
        tablesForApproverCache.add("BackupApproverDetails");
    }

    /** The product's backup approver handling. */
    public static BackupApproverUtil getInstance() throws Exception
    {
        // Returns whatever SDBackupApproverUtil.getInstance gives; no instance of this class is
        // created here.
        return SDBackupApproverUtil.getInstance();
    }

    /** The backup of the approver while the approver is away now, or null. */
    public Long getBackupApproverID(Long approverId) throws Exception
    {
        // One reading of the clock serves both bounds, so the row must cover that single instant.
        // Dates compare as milliseconds, and a null FROM_DATE or TO_DATE leaves that end open:
        // FROM_DATE null with TO_DATE still ahead means the backup is in force now.
        long now = System.currentTimeMillis();
        try (Connection con = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT \"BACKUP_APPROVERID\" FROM \"BACKUPAPPROVERDETAILS\" WHERE \"USER_ID\" = ?"
                        + " AND (\"FROM_DATE\" IS NULL OR \"FROM_DATE\" <= ?) AND (\"TO_DATE\" IS NULL OR \"TO_DATE\" >= ?)")) {
            // setLong takes a primitive, so a null approverId throws NullPointerException here,
            // before the query runs.
            ps.setLong(1, approverId);
            ps.setLong(2, now);
            ps.setLong(3, now);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read. If several rows of the approver are in force, the
                // backup comes from whichever row the database returns first.
                return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
            }
        }
    }

    /** The users who approve (the base knows none; the product's subclass adds them). */
    public ArrayList getApproversList() throws Exception
    {
        return new ArrayList();
    }

    /** All users who can approve. */
    public ArrayList getAllApproversList() throws Exception
    {
        return getApproversList();
    }

    /**
     * One page (100 from startIndex) of the approvals pending with the approver: {"approvals": [...],
     * "list_info": {has_more_rows}}.
     */
    protected JSONObject getPendingApprovalsForBackupConfig(Long approverId, Long cancelledApproverId, Long startIndex) throws Exception
    {
        JSONObject criteria = RuleParser.getCriteriaObject("approver.id", approverId, 0);
        criteria = RuleParser.combine(criteria, RuleParser.getCriteriaObject("status.id", MultiLevelApprovalUtil.pending, 0), "AND");
        // row_count 100 must match the step of 100 in movePendingApprovalsToAppropriateApprover;
        // changing one without the other makes the paging skip or repeat approvals.
        JSONObject listInfo = new JSONObject().put("start_index", startIndex).put("row_count", 100).put("get_total_count", true).put("search_criteria", criteria);
        APIRequest request = SDPAPIUtil.invokeListAPICall("approval", listInfo, null, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.TRUE, Boolean.FALSE);
        // A failed call yields an empty object. The defaults below turn it into no approvals and
        // has_more_rows false, so the paging loop ends instead of throwing.
        JSONObject result = SDPAPIUtil.isAPICallSuccessfull(request) ? request.result.getResultJSON(EntityOperation.GET) : new JSONObject();
        if (!result.has("approvals")) {
            result.put("approvals", new JSONArray());
        }
        if (!result.has("list_info")) {
            result.put("list_info", new JSONObject().put("has_more_rows", false));
        }
        return result;
    }

    /** Sends a pending purchase approval's notification again, so that it reaches the approver's backup. */
    protected void movePurchaseApprovalsToAppropriateApprover(JSONObject pendingApproval, Long approverId) throws Exception
    {
        // The approval's associated_entity picks the API entity for the update. The update on the
        // approval's own id with the send_notification action makes its notification go out again.
        // The result is only logged, so a failed resend does not stop the other approvals.
        String entityName = MultiLevelApprovalUtil.getInstance().getApprovalEntityName(pendingApproval.getString("associated_entity"));
        APIRequest request = SDPAPIUtil.invokeAPICall(entityName, pendingApproval.getLong("id"), EntityOperation.UPDATE, new JSONObject().put("ids", pendingApproval.getLong("id")),
                null, "send_notification", Boolean.TRUE, ServiceDeskUtil.getInstance().getSystemUser(), Boolean.FALSE, null);
        logger.log(Level.INFO, "Purchase approval {0} of {1} resent: {2}", new Object[] { pendingApproval.get("id"), approverId, SDPAPIUtil.isAPICallSuccessfull(request) });
    }

    /** Sends the approvals pending with the approver again, each to whoever must approve it now. */
    public void movePendingApprovalsToAppropriateApprover(Long approverId, Long cancelledApproverId) throws Exception
    {
        // start_index begins at 1 and grows by 100, so the pages asked for start at 1, 101, 201
        // and so on, until a page reports has_more_rows false.
        long start = 1;
        boolean more;
        do {
            JSONObject page = getPendingApprovalsForBackupConfig(approverId, cancelledApproverId, start);
            JSONArray approvals = page.getJSONArray("approvals");
            for (int i = 0; i < approvals.length(); i++) {
                movePurchaseApprovalsToAppropriateApprover(approvals.getJSONObject(i), approverId);
            }
            more = page.getJSONObject("list_info").optBoolean("has_more_rows", false);
            start += 100;
        }
        while (more);
    }

    /** When the backup configuration is in force now, the approver's pending approvals go to the backup. */
    public void movePendingIfRequired(Long approverId, Long configId, Long backupApproverId) throws Exception
    {
        // Nothing moves unless the backup in force right now equals backupApproverId. A
        // configuration whose window has not begun gives null here, and a different backup found
        // first also stops the move. configId is passed on as cancelledApproverId.
        Long currentBackup = getBackupApproverID(approverId);
        if (currentBackup != null && currentBackup.equals(backupApproverId)) {
            movePendingApprovalsToAppropriateApprover(approverId, configId);
        }
        else {
            logger.log(Level.FINE, "Backup {0} of {1} not in force now; nothing moved", new Object[] { backupApproverId, approverId });
        }
    }
}
