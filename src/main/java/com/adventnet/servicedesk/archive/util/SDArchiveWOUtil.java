/*
 * Reads archived requests and their notifications for the archive screens, querying Arc_WorkOrder,
 * Arc_Notify_WorkOrder and Arc_Notification through DBUtilities and checking users through
 * ServiceDeskUtil. Each method is a single lookup keyed by request or notification id, and nothing
 * is stored between calls.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Archived requests (Arc_WorkOrder) and their notifications (Arc_Notification, Arc_Notify_WorkOrder).
 */
public class SDArchiveWOUtil {

    private static SDArchiveWOUtil sdArchiveWOUtil = null;

    private SDArchiveWOUtil() {
    }

    public static synchronized SDArchiveWOUtil getInstance() {
        if (sdArchiveWOUtil == null) {
            sdArchiveWOUtil = new SDArchiveWOUtil();
        }
        return sdArchiveWOUtil;
    }

    /**
     * Shorthand for an equality condition on one column, used by every lookup here.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** Whether the signed-in user may see the archived request: a technician, or its requester. */
    public boolean checkUserAccessPersmission(Long workOrderId) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Row row = DBUtilities.getInstance().getTheFirstRow("Arc_WorkOrder", eq("Arc_WorkOrder", "WORKORDERID", workOrderId));
        // A request with no archived row gives false even to a technician. Otherwise technicians
        // always pass, and other users pass only when their id equals the row's REQUESTERID.
        return row != null && (sdUtil.isTechnician() || sdUtil.getUserId().equals(row.get("REQUESTERID")));
    }

    /** The archived request this one was merged into (none are kept). */
    public Long getMergedArchivedRequest(Long workOrderId) {
        return null;
    }

    /** The archived request of the id (its Arc_WorkOrder row), or null when the request is not archived. */
    public Long getParentArchivedRequest(Long workOrderId) throws Exception {
        // The lookup selects WORKORDERID by WORKORDERID, so the result is the given id itself
        // whenever an Arc_WorkOrder row exists.
        return DBUtilities.getInstance().getResultObject("Arc_WorkOrder", eq("Arc_WorkOrder", "WORKORDERID", workOrderId), "WORKORDERID");
    }

    /** The archived request's notifications: [notification id]. */
    public ArrayList getRequestConversationDetails(String workOrderId, boolean includeSystem) throws Exception {
        // The id arrives as text, and Long.valueOf throws NumberFormatException for anything that
        // is not a number.
        return new ArrayList(DBUtilities.getInstance().getResultVector("Arc_Notify_WorkOrder", eq("Arc_Notify_WorkOrder", "WORKORDERID", Long.valueOf(workOrderId)), "NOTIFICATIONID"));
    }

    /** The archived notification's sender and title: {SENDERID, NOTIFICATIONTITLE, NOTIFICATIONTYPE}. */
    public Hashtable getArcNotificationRecipientDetails(Long notificationId, boolean withNames) throws Exception {
        Hashtable details = new Hashtable();
        Row row = DBUtilities.getInstance().getTheFirstRow("Arc_Notification", eq("Arc_Notification", "NOTIFICATIONID", notificationId));
        if (row != null) {
            // Hashtable refuses null values, so columns that are null in the row are left out of
            // the table rather than put in.
            for (String column : new String[]{"SENDERID", "NOTIFICATIONTITLE", "NOTIFICATIONTYPE"}) {
                if (row.get(column) != null) {
                    details.put(column, row.get(column));
                }
            }
            if (withNames && row.get("SENDERID") != null) {
                // The sender's name is added only when asked for and only when a sender id exists;
                // a notification with no matching row returns an empty table.
                details.put("SENDERNAME", ServiceDeskUtil.getInstance().getUserName((Long) row.get("SENDERID")));
            }
        }
        return details;
    }
}
