/*
 * Builds the history rows, notes, query criteria, user joins and notification mail that problems
 * and changes share, picking tables and id columns from a module string. The helpers `baseTable`
 * and `idColumn` send "Problem" (in any case) to the problem tables and every other value to the
 * change tables. Notes and notifications are read in two steps: ids from a mapping table, then the
 * rows themselves with one IN query. The restriction methods return Criteria for callers to merge
 * into their own queries, and null means no filter. Mail is composed from the record's own row,
 * then handed to NotificationFactory by the `sendNotification` overloads, which default the mode
 * to "E-Mail" and sync to TRUE.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * What problems and changes share: history rows, notes, site and group restriction, user columns
 * added to queries, and composing and sending their notifications.
 */
public class ProblemAndChangeUtil {

    /**
     * Created lazily by getInstance; the method is synchronized so that two first calls at once
     * still build only one instance.
     */
    private static ProblemAndChangeUtil problemAndChangeUtil = null;

    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private ProblemAndChangeUtil() {
    }

    public static synchronized ProblemAndChangeUtil getInstance() {
        if (problemAndChangeUtil == null) {
            problemAndChangeUtil = new ProblemAndChangeUtil();
        }
        return problemAndChangeUtil;
    }

    /**
     * Shorthand for an equality term; it is also used below with a null value for the "no site"
     * and "no group" alternatives.
     */
    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
    }

    /**
     * Any module other than "Problem" (case ignored) gives the change table, so "Change", "change"
     * and null all give ChangeDetails.
     */
    private static String baseTable(String module) {
        return "Problem".equalsIgnoreCase(module) ? "Problem" : "ChangeDetails";
    }

    /**
     * Uses the same test as baseTable, so a module always gets a table and an id column that
     * belong together.
     */
    private static String idColumn(String module) {
        return "Problem".equalsIgnoreCase(module) ? "PROBLEMID" : "CHANGEID";
    }

    // ---- history -----------------------------------------------------------------------------

    /** A new history row of the problem or change (module "Problem" or "Change"). */
    public Row createHistoryRow(Long entityId, Long userId, String operation, String module) {
        // The row is only built here, not stored; the caller adds and persists it.
        Row row = new Row("Problem".equalsIgnoreCase(module) ? "ProblemHistory" : "ChangeHistory");
        row.set(idColumn(module), entityId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", userId);
        // The operation time is taken in epoch milliseconds when the row is built, not when it is
        // saved.
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /** A new history diff row: the column's previous and current values under the history row. */
    public Row createHistoryDiffRow(Object historyId, String columnName, String previousValue, String currentValue, String module) {
        // HISTORYID ties the diff row to its history row, so the caller must pass the same module
        // it used for createHistoryRow.
        Row row = new Row("Problem".equalsIgnoreCase(module) ? "ProblemHistoryDiff" : "ChangeHistoryDiff");
        row.set("HISTORYID", historyId);
        row.set("COLUMNNAME", columnName);
        row.set("PREV_VALUE", previousValue);
        row.set("CURRENT_VALUE", currentValue);
        return row;
    }

    // ---- notes -------------------------------------------------------------------------------

    /** Adds the posted note ("notesText") to the record; returns the note's id. */
    public Long addNote(Long entityId, HttpServletRequest request, String module, Long userId) throws Exception {
        // The note is added on its own first, so that the NOTESID read back from the row
        // afterwards can fill in the mapping row.
        DataObject noteDO = DataAccess.constructDataObject();
        Row note = new Row("Notes");
        // The text is taken from the request parameter exactly as posted.
        note.set("NOTESTEXT", request.getParameter("notesText"));
        note.set("CREATEDBY", userId);
        note.set("CREATEDTIME", System.currentTimeMillis());
        // NOTESTYPE holds the module string exactly as passed.
        note.set("NOTESTYPE", module);
        noteDO.addRow(note);
        DataAccess.add(noteDO);
        Long notesId = (Long) note.get("NOTESID");
        DataObject mapDO = DataAccess.constructDataObject();
        // Unlike the helpers above, this tests for "change", so a module that is neither name
        // picks the problem mapping table.
        Row map = new Row("change".equalsIgnoreCase(module) ? "ChangeToNotes" : "ProblemToNotes");
        map.set("NOTESID", notesId);
        map.set(idColumn(module), entityId);
        mapDO.addRow(map);
        DataAccess.add(mapDO);
        return notesId;
    }

    /** The record's notes: [{NOTESID, NOTESTEXT, CREATEDBY, CREATEDTIME}]. */
    public List getNotesFor(Long entityId, String module) throws Exception {
        String mapTable = "change".equalsIgnoreCase(module) ? "ChangeToNotes" : "ProblemToNotes";
        // Step one reads the note ids from the mapping table; step two fetches every note in a
        // single IN query.
        Vector ids = DBUtilities.getInstance().getResultVector(mapTable, eq(mapTable, idColumn(module), entityId), "NOTESID");
        List notes = new ArrayList();
        // Returning early means no IN criteria is ever built with an empty id list.
        if (ids.isEmpty()) {
            return notes;
        }
        Iterator rows = DataAccess.get("Notes", new Criteria(Column.getColumn("Notes", "NOTESID"), ids.toArray(), QueryConstants.IN)).getRows("Notes");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap note = new HashMap();
            // Only these four columns are copied into a plain map per note; no sorting is done
            // here, so the list keeps the order DataAccess returns.
            for (String column : new String[]{"NOTESID", "NOTESTEXT", "CREATEDBY", "CREATEDTIME"}) {
                note.put(column, row.get(column));
            }
            notes.add(note);
        }
        return notes;
    }

    /** Plain text made fit for an HTML description. */
    public String getModifiedDescription(String description) {
        return ServiceDeskUtil.getInstance().getModifiedDescForHTMLArea(description);
    }

    // ---- restrictions ------------------------------------------------------------------------

    /** Criteria of the records of the user's sites on the table; null when the user is not restricted. */
    public Criteria getSiteRestrictionCriteria(Long userId, String tableAlias) throws Exception {
        // Uses IN and includes records that have no site.
        return getSiteRestrictionCritWithOper(userId, tableAlias, "IN", true);
    }

    public Criteria getSiteRestrictionCritWithOper(Long userId, String tableAlias, String oper) throws Exception {
        return getSiteRestrictionCritWithOper(userId, tableAlias, oper, true);
    }

    /** The table's records in ("IN") or out of ("NOT_IN") the user's sites; with includeNoSite, IN takes records of no site too. */
    public Criteria getSiteRestrictionCritWithOper(Long userId, String tableAlias, String oper, boolean includeNoSite) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Users without restricted access get null, which callers must read as "no site filter".
        // The check is made on "SDP_REQUEST" for problems and changes alike.
        if (!sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            return null;
        }
        Vector sites = sdUtil.getUserSiteMappingCache(userId);
        // Only the exact, case-sensitive "NOT_IN" excludes; "not_in" or any other value is treated
        // as IN.
        boolean in = !"NOT_IN".equals(oper);
        Criteria c = new Criteria(Column.getColumn(tableAlias, "SITEID"), sites.toArray(), in ? QueryConstants.IN : QueryConstants.NOT_IN);
        // The no-site alternative is added only for IN. For example, with sites {1, 2}, IN and
        // includeNoSite, the result is SITEID IN (1, 2) OR SITEID = null. NOT_IN returns the bare
        // NOT IN term.
        return includeNoSite && in ? c.or(eq(tableAlias, "SITEID", null)) : c;
    }

    public boolean checkSiteRestriction(String module, Long entityId) throws Exception {
        // Checks on behalf of the signed-in user.
        return checkSiteRestriction(module, entityId, ServiceDeskUtil.getInstance().getUserId());
    }

    /** Whether the user may reach the record as far as sites go. */
    public boolean checkSiteRestriction(String module, Long entityId, Long userId) throws Exception {
        // Boolean.TRUE.equals turns a null result into false.
        return Boolean.TRUE.equals(checkSiteRestriction(module, entityId, userId, null));
    }

    public Boolean checkSiteRestriction(String module, Long entityId, Long userId, DataObject recordDO) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (!sdUtil.isRestrictedAccess("SDP_REQUEST", userId)) {
            return Boolean.TRUE;
        }
        String table = baseTable(module);
        // When the given DataObject already holds the base table, the site is read from it and no
        // query is made; otherwise SITEID is looked up by the record id.
        Object site = recordDO != null && recordDO.containsTable(table) ? recordDO.getFirstValue(table, "SITEID")
                : DBUtilities.getInstance().getResultObject(table, eq(table, idColumn(module), entityId), "SITEID");
        // A record with no site is open to every restricted user; otherwise its site must be in
        // the user's cached site list.
        return site == null || sdUtil.getUserSiteMappingCache(userId).contains(site);
    }

    /** Criteria of the changes of the signed-in technician's groups; null for an administrator. */
    /** The group restriction of the problem list: a problem's group is its queue (ProblemToQueue). */
    public Criteria getGroupRestrictionCriteria() throws Exception {
        // For problems, the group is the QUEUEID of ProblemToQueue.
        return getGroupRestrictionCriteria("ProblemToQueue", "QUEUEID");
    }

    public Criteria getGroupRestrictionCriteria(String tableAlias) throws Exception {
        // Other tables are filtered on their GROUPID column.
        return getGroupRestrictionCriteria(tableAlias, "GROUPID");
    }

    private Criteria getGroupRestrictionCriteria(String tableAlias, String column) throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        // Holders of the SDAdmin role get null, meaning no group filter.
        if (sdUtil.isUserContainsRole("SDAdmin")) {
            return null;
        }
        ArrayList groups = sdUtil.getGroupsForTechnician(sdUtil.getUserId());
        // An empty group list is swapped for {-1} so that the IN list is never empty. The OR null
        // term keeps records with no group or queue, so a technician with no groups still sees
        // those records.
        return new Criteria(Column.getColumn(tableAlias, column), groups.isEmpty() ? new Long[]{-1L} : groups.toArray(), QueryConstants.IN)
                .or(eq(tableAlias, column, null));
    }

    /** Criteria of the module's records whose title contains the search text. */
    public Criteria getSearchCriteria(String module, String searchText) {
        // Null or empty text gives null, meaning no search filter; a text of spaces is not trimmed
        // and is searched as it is.
        if (searchText == null || searchText.isEmpty()) {
            return null;
        }
        return new Criteria(Column.getColumn(baseTable(module), "TITLE"), searchText, QueryConstants.CONTAINS, false);
    }

    // ---- queries -----------------------------------------------------------------------------

    /** Joins the user (AaaUser, under the alias) of the table's column into the query. */
    public void addAaaUserToSQL(SelectQueryImpl query, String column, String tableAlias, String userAlias) {
        // A left join keeps rows that have no user. The first name is selected under userAlias +
        // "_NAME"; for example, the alias "owner" gives "owner_NAME".
        query.addJoin(new Join(Table.getTable(tableAlias), Table.getTable("AaaUser", userAlias), new String[]{column}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(userAlias, "FIRST_NAME", userAlias + "_NAME"));
    }

    /** Joins the user (SDUser, under the alias) of the table's column into the query. */
    public void addSdUserToSQL(SelectQueryImpl query, String column, String tableAlias, String userAlias) {
        // Works like addAaaUserToSQL but joins SDUser on USERID and selects FIRSTNAME.
        query.addJoin(new Join(Table.getTable(tableAlias), Table.getTable("SDUser", userAlias), new String[]{column}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(userAlias, "FIRSTNAME", userAlias + "_NAME"));
    }

    // ---- notifications -----------------------------------------------------------------------

    public String replaceLink(String text, Long entityId, String module) {
        return NotificationUtil.getInstance().replaceLink(text, entityId, module);
    }

    public HashMap composeNotificationMail(String module, String notificationType, Long entityId, Long userId) throws Exception {
        // Fetches the template for the notification type; element 0 is used as the subject and
        // element 1 as the body.
        String[] content = NotificationFactory.getInstance().getNotificationContent(notificationType, null);
        return composeNotificationMail(module, notificationType, entityId, userId, content[0], content[1]);
    }

    /** The notification's subject and content with the record's values and link filled in: {SUBJECT, DESCRIPTION}. */
    public HashMap<String, String> composeNotificationMail(String module, String notificationType, Long entityId, Long userId, String subject, String content) throws Exception {
        // Loads the record's row by id; its values fill the template variables.
        DataObject recordDO = DataAccess.get(baseTable(module), eq(baseTable(module), idColumn(module), entityId));
        NotificationUtil util = NotificationUtil.getInstance();
        // Problems and changes each use their own list of replaceable variables.
        ArrayList variables = "Problem".equalsIgnoreCase(module) ? util.getReplaceListForProblem() : util.getReplaceListForChange();
        HashMap<String, String> mail = new HashMap<String, String>();
        // The subject is replaced with the flag false and the description with true. Links are
        // replaced only after the variables have been filled in.
        mail.put("SUBJECT", replaceLink(util.getReplacedString(subject, recordDO, variables, false), entityId, module));
        mail.put("DESCRIPTION", replaceLink(util.getReplacedString(content, recordDO, variables, true), entityId, module));
        return mail;
    }

    /** The record's notifications: [{NOTIFICATIONID, NOTIFICATIONTITLE, NOTIFICATIONDATE}]. */
    public List getNotificationDetails(Long entityId, String module, Long userId) throws Exception {
        List list = new ArrayList();
        String table = "Problem".equalsIgnoreCase(module) ? "Notify_Problem" : "Notify_Change";
        // Reads in two steps, like getNotesFor: the notification ids come from Notify_Problem or
        // Notify_Change, then the Notification rows are fetched with one IN query.
        Vector ids = DBUtilities.getInstance().getResultVector(table, eq(table, idColumn(module), entityId), "NOTIFICATIONID");
        if (ids.isEmpty()) {
            return list;
        }
        Iterator rows = DataAccess.get("Notification", new Criteria(Column.getColumn("Notification", "NOTIFICATIONID"), ids.toArray(), QueryConstants.IN)).getRows("Notification");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            HashMap notification = new HashMap();
            notification.put("NOTIFICATIONID", row.get("NOTIFICATIONID"));
            notification.put("NOTIFICATIONTITLE", row.get("NOTIFICATIONTITLE"));
            notification.put("NOTIFICATIONDATE", row.get("NOTIFICATIONDATE"));
            list.add(notification);
        }
        return list;
    }

    public void sendNotification(Long entityId, String to, String subject, String content, long senderId, Object attachments, String notificationType, String module) throws Exception {
        // This overload discards the result and always sends by e-mail with sync TRUE.
        sendNotification(entityId, to, subject, content, senderId, attachments, notificationType, module, "E-Mail", Boolean.TRUE);
    }

    public Long sendNotification(Long entityId, String to, String subject, String content, Long senderId, String attachments, String notificationType, String module, Object mode) throws Exception {
        // A null mode falls back to "E-Mail"; any other object is used through its toString.
        return sendNotification(entityId, to, subject, content, senderId, attachments, notificationType, module, mode == null ? "E-Mail" : mode.toString(), Boolean.TRUE);
    }

    /** Sends the notification of the record by mail or SMS; returns 1 when sent, else null. */
    public Long sendNotification(Long entityId, String to, String subject, String content, Long senderId, Object attachments, String notificationType, String module, String mode, Boolean sync) throws Exception {
        String messageId;
        // Only "SMS" (case ignored) sends a text message; every other mode sends the content as
        // text/html mail.
        if ("SMS".equalsIgnoreCase(mode)) {
            messageId = NotificationFactory.getInstance().sendSMSNotification(module, entityId, to, subject, content, senderId);
        } else {
            messageId = NotificationFactory.getInstance().sendMailNotification(null, to, subject, content, null, "text/html", attachments, senderId,
                    null, null, null, module, entityId, false);
        }
        // Returns the marker 1L rather than the message id; null means the factory returned no
        // message id.
        return messageId == null ? null : 1L;
    }
}
