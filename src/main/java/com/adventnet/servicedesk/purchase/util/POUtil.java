/*
 * Reads and updates purchase orders and the approvals attached to them, for notification and
 * approval flows. Most lookups go through the private po helper, which fetches the first
 * PurchaseOrder row for an id and yields null when there is none, so the public methods return an
 * empty or null result for an unknown order. Approval details, approver addresses and validation
 * read ApprovalDetails rows keyed by their level. updatePOStatus and addWOEventToPOHistory write
 * one POHistory row per order, stamped with the current time.
 */
package com.adventnet.servicedesk.purchase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Purchase orders (PurchaseOrder, POStatus, POHistory) and their approvals (Purchase_ApprovalLevel
 * with ApprovalDetails): details for notifications, approvers, status changes and history.
 */
public class POUtil {

    /**
     * Used only by addWOEventToPOHistory, which logs failures instead of throwing them.
     */
    private static Logger logger = Logger.getLogger(POUtil.class.getName());

    private static POUtil poUtil = null;

    /**
     * Public, so callers can build their own instances besides the shared one from getInstance.
     */
    public POUtil() {
    }

    public static synchronized POUtil getInstance() {
        if (poUtil == null) {
            poUtil = new POUtil();
        }
        return poUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    private Row po(Long poId) throws Exception {
        return DBUtilities.getInstance().getTheFirstRow("PurchaseOrder", eq("PurchaseOrder", "PURCHASEORDERID", poId));
    }

    public Long getPOStatusId(String statusName) throws Exception {
        // Matches the status by STATUSNAME; updatePOStatus skips changing the order's status when
        // this yields null.
        return DBUtilities.getInstance().getResultObject("POStatus", new Criteria(Column.getColumn("POStatus", "STATUSNAME"), statusName, QueryConstants.EQUAL, false), "STATUSID");
    }

    public String getPurchaseOrderStatus(Long poId) throws Exception {
        Row row = po(poId);
        // Takes two lookups: the order's STATUSID, then that status's name; the result is null
        // when the order does not exist.
        return row == null ? null : (String) DBUtilities.getInstance().getResultObject("POStatus", eq("POStatus", "STATUSID", row.get("STATUSID")), "STATUSNAME");
    }

    /** The order's values for notification variables: PONAME, POID, POCUSTOMID, Status, Owner. */
    public Properties getPurchaseOrderDetails(Long poId) throws Exception {
        Properties values = new Properties();
        Row row = po(poId);
        // An unknown order gives an empty Properties rather than null, so callers can read keys
        // without a null check.
        if (row == null) {
            return values;
        }
        values.setProperty("POID", String.valueOf(poId));
        // String.valueOf turns a missing PONAME or POCUSTOMID into the text "null", while Status
        // and Owner below fall back to an empty string because Properties cannot hold a null
        // value.
        values.setProperty("PONAME", String.valueOf(row.get("PONAME")));
        values.setProperty("POCUSTOMID", String.valueOf(row.get("POCUSTOMID")));
        String status = getPurchaseOrderStatus(poId);
        values.setProperty("Status", status == null ? "" : status);
        String owner = row.get("OWNERID") == null ? null : ServiceDeskUtil.getInstance().getUserName((Long) row.get("OWNERID"));
        values.setProperty("Owner", owner == null ? "" : owner);
        return values;
    }

    public String getPOOwnerMailID(String poId) throws Exception {
        Row row = po(Long.valueOf(poId));
        // Null when the order is missing or has no owner; a non-numeric poId throws
        // NumberFormatException.
        return row == null || row.get("OWNERID") == null ? null : ServiceDeskUtil.getInstance().getUserEMailID((Long) row.get("OWNERID"));
    }

    /** Addresses of the approvers of the order's approval level, comma separated. */
    public String getPOApproverMailIDs(Long poId, Long levelId) throws Exception {
        StringBuilder mails = new StringBuilder();
        Iterator rows = DataAccess.get("ApprovalDetails", eq("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId)).getRows("ApprovalDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A row's own EMAIL wins over the address of its APPROVERID user, and rows that yield
            // neither are skipped.
            String mail = row.get("EMAIL") != null ? (String) row.get("EMAIL") : ServiceDeskUtil.getInstance().getUserEMailID((Long) row.get("APPROVERID"));
            if (mail != null) {
                // The comma goes only between entries, so addresses A, none and B give "A,B", and
                // no rows give an empty string.
                mails.append(mails.length() == 0 ? "" : ",").append(mail);
            }
        }
        return mails.toString();
    }

    /**
     * Shared by the purchase order and purchase request variants, which differ only in the level
     * table that supplies ENTITYID for the approval's level; an unknown approval gives an empty
     * map.
     */
    private HashMap approvalMap(Long approvalId, String levelTable) throws Exception {
        HashMap map = new HashMap();
        Row approval = DBUtilities.getInstance().getTheFirstRow("ApprovalDetails", eq("ApprovalDetails", "APPROVALID", approvalId));
        if (approval == null) {
            return map;
        }
        map.put("APPROVALID", approvalId);
        map.put("APPROVAL_LEVEL_ID", approval.get("APPROVAL_LEVEL_ID"));
        map.put("APPROVERID", approval.get("APPROVERID"));
        map.put("OBO_APPROVERID", approval.get("OBO_APPROVERID"));
        map.put("STATUSID", approval.get("STATUSID"));
        map.put("ENTITYID", DBUtilities.getInstance().getResultObject(levelTable, eq(levelTable, "LEVELID", approval.get("APPROVAL_LEVEL_ID")), "ENTITYID"));
        return map;
    }

    /** The purchase order approval's details (approval, level, approver, status, order). */
    public HashMap getPOApprovalDetailsMap(Long approvalId) throws Exception {
        return approvalMap(approvalId, "Purchase_ApprovalLevel");
    }

    /** The purchase request approval's details. */
    public HashMap getPurchaseApprovalDetailsMap(Long approvalId) throws Exception {
        return approvalMap(approvalId, "PR_ApprovalLevel");
    }

    /** Empty when the approver may act on the order's approval level; else errorcode and message. */
    public HashMap validatePOApproval(Long levelId, Long poId, Long approverId, Long oboApproverId) throws Exception {
        HashMap result = new HashMap();
        // The order is checked first, so a missing order reports 60001 even when the approver
        // check would also fail.
        if (po(poId) == null) {
            result.put("errorcode", 60001);
            result.put("message", "The purchase order does not exist.");
            return result;
        }
        // When acting on behalf of someone, the approval row must belong to oboApproverId, not to
        // approverId.
        Criteria c = eq("ApprovalDetails", "APPROVAL_LEVEL_ID", levelId).and(eq("ApprovalDetails", "APPROVERID", oboApproverId != null ? oboApproverId : approverId));
        Row approval = DBUtilities.getInstance().getTheFirstRow("ApprovalDetails", c);
        if (approval == null) {
            result.put("errorcode", 60003);
            result.put("message", "You are not an approver of this purchase order.");
        } else if (!Long.valueOf(2L).equals(approval.get("STATUSID"))) {
            result.put("errorcode", 60004);
            result.put("message", "The approval has already been acted on.");
        }
        return result;
    }

    /**
     * Sets the order's status from the approval ("approved" or "rejected"), records it in the history
     * and mails the given addresses.
     */
    public void updatePOStatus(Long poId, String approvalStatus, Object statusId, Long approverId, String comments, String notifyEmailIds, String mailSubject,
            String scheme, boolean notify, Long levelId, Object helpdeskId, String module) throws Exception {
        // An explicit statusId, of any type whose toString is a number, takes precedence over
        // looking up approvalStatus by name; when neither resolves, the status stays as it is, but
        // the history row and mail still follow.
        Long newStatus = statusId != null ? Long.valueOf(statusId.toString()) : getPOStatusId(approvalStatus);
        if (newStatus != null) {
            DBUtilities.getInstance().updateColumnStatus("PurchaseOrder", "STATUSID", newStatus, eq("PurchaseOrder", "PURCHASEORDERID", poId));
        }
        // The status update and the history insert are separate writes, so a failure here leaves
        // the new status in place and sends no mail.
        DataObject history = DataAccess.constructDataObject();
        Row row = new Row("POHistory");
        row.set("PURCHASEORDERID", poId);
        row.set("OPERATIONOWNERID", approverId);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        history.addRow(row);
        DataAccess.add(history);
        // Mail goes out only when notify is set and at least one address is given, and null
        // comments are sent as an empty body.
        if (notify && notifyEmailIds != null && !notifyEmailIds.isEmpty()) {
            NotificationFactory.getInstance().sendMailNotification(notifyEmailIds, mailSubject, comments == null ? "" : comments);
        }
    }

    /** Records in the history of each order that the request's event happened. */
    public void addWOEventToPOHistory(Long[] poIds, String event) {
        try {
            // Each order gets its own DataObject and insert, so an exception stops the loop but
            // keeps the rows already added for earlier orders.
            for (Long poId : poIds) {
                DataObject history = DataAccess.constructDataObject();
                Row row = new Row("POHistory");
                row.set("PURCHASEORDERID", poId);
                row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
                row.set("OPERATIONTIME", System.currentTimeMillis());
                history.addRow(row);
                DataAccess.add(history);
            }
        } catch (Exception e) {
            // Failures, including a null poIds array, are logged at SEVERE and swallowed, so
            // callers never see them; event appears only in this message.
            logger.log(Level.SEVERE, "Could not record " + event + " in the purchase order history", e);
        }
    }
}
