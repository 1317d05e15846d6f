/*
 * Builds the links and side records that request notifications need. The web address comes from
 * ServiceDeskUtil's scheme and host, and the request link is built on it. A close link gets a
 * fresh random key written into the request's WorkOrder row. Escalations take their recipients
 * from NotificationFactory and leave a WorkOrderHistory entry, and change roles yield $ variables
 * for templates. One lazily created instance, holding one SecureRandom, serves all callers.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Request notifications: links in them (web address, request link, the requester's close link),
 * who an escalation goes to, its history entry, and the change roles' variables.
 */
public class HdNotificationUtil {

    private static HdNotificationUtil hdNotificationUtil = null;

    /**
     * One generator per instance, reused for every close key.
     */
    private final SecureRandom random = new SecureRandom();

    private HdNotificationUtil() {
    }

    public static synchronized HdNotificationUtil getInstance() {
        if (hdNotificationUtil == null) {
            hdNotificationUtil = new HdNotificationUtil();
        }
        return hdNotificationUtil;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /** The service desk's web address (scheme://host:port). */
    public String getWebURL(Object helpdeskId) {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        return sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl();
    }

    public String getRequestLinkForNotifcaiton(String baseUrl, Long workOrderId, Long helpdeskId) {
        return (baseUrl == null ? getWebURL(helpdeskId) : baseUrl) + "/WorkOrder.do?woMode=viewWO&woID=" + workOrderId;
    }

    /** A new key that lets the requester close the request from the mail (kept in WorkOrder.CLOSEAUTHKEY). */
    public String addCloseRequestLink(Long workOrderId, Map params) throws Exception {
        long key = Math.abs(random.nextLong());
        // Overwrites CLOSEAUTHKEY, so each new link replaces the key stored for that request by
        // the previous one.
        DBUtilities.getInstance().updateColumnStatus("WorkOrder", "CLOSEAUTHKEY", key, eq("WorkOrder", "WORKORDERID", workOrderId));
        return String.valueOf(key);
    }

    /** The users an escalation goes to: user id to address. */
    public Hashtable getUsersToNofity1(Long escalateToId, Long workOrderId, String mode, String module) throws Exception {
        return NotificationFactory.getInstance().getUsersToNofity(escalateToId, mode);
    }

    /** Records the escalation in the request's history. */
    public void createHistoryForEscalationNotification(Long level, String escalationType, Vector users, Object workOrderId) throws Exception {
        if (workOrderId == null) {
            return;
        }
        DataObject history = DataAccess.constructDataObject();
        Row row = new Row("WorkOrderHistory");
        // The id may come as any object; its string form is parsed, so a non-numeric value throws
        // NumberFormatException.
        row.set("WORKORDERID", Long.valueOf(workOrderId.toString()));
        row.set("OPERATION", "ESCALATION");
        // Entered under the system user rather than the signed-in one, stamped with the current
        // time.
        row.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getSystemUser());
        row.set("OPERATIONTIME", System.currentTimeMillis());
        // The users appear in Vector's list form, so level 2 sent to two users reads "...
        // escalation level 2 sent to [a, b]".
        row.set("DESCRIPTION", escalationType + " escalation level " + level + " sent to " + users);
        history.addRow(row);
        // Written at once as a new row; nothing is added when workOrderId is null.
        DataAccess.add(history);
    }

    /** "$Role" variable to display name of each change role in use. */
    public Map<String, String> getActiveChangeRolesVariables() throws Exception {
        Map<String, String> variables = new LinkedHashMap<String, String>();
        // Reads every ChangeRoles row, and the map keeps them in read order.
        Iterator rows = DataAccess.get("ChangeRoles", null).getRows("ChangeRoles");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            // A null ISDELETED counts as in use.
            if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
                // A repeated NAME keeps its first position but takes the later display name; a
                // null DISPLAYNAME becomes the text "null".
                variables.put("$" + row.get("NAME"), String.valueOf(row.get("DISPLAYNAME")));
            }
        }
        return variables;
    }
}
