/*
 * Links incidents (work orders) to changes and unlinks them, records each link or unlink in the
 * change history, and notifies the people involved. Associating calls
 * getidStringForIncidentsToChangeAssociation and dissociating calls
 * getidStringforDissociatingIncidentsFromChange. Each of these writes the mapping rows, history
 * rows and work-order flags, and returns a comma-joined id list. The caller puts that list into an
 * email for each requester and the change technician. The same `module` string chooses the table
 * family: "causedbychange" uses IncidentCausedByChange and the HASCAUSEDBYCHANGE flag, and any
 * other value uses IncidentToChangeMapping and HASCHANGE. The query helpers read these mapping
 * tables and their Arc_ counterparts to find the change for an incident or to count incidents.
 */
package com.calvodex.servicedesk.change;

import com.adventnet.client.util.LookUpUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.change.ChangeManagementUtil;
import com.adventnet.servicedesk.common.ProblemAndChangeUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.changes.listener.ChangeApprovalListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A lazily created single instance, reached through getInstance, whose constructor also fills the
 * shared static helper references.
 */
public class ChangeWorkorderAssociationUtil {

    /**
     * Set by the private constructor; all instance methods rely on it having run first.
     */
    private static ChangeManagementUtil cmUtil = null;
    private static ChangeWorkorderAssociationUtil cWOUtil = null;
    private static Logger logger = Logger.getLogger(ChangeWorkorderAssociationUtil.class.getName());

    /**
     * Instance field, unlike the other helpers, so it is available only through the object
     * returned by getInstance.
     */
    private ProblemAndChangeUtil pcUtil = null;

    /**
     * Public and static, but assigned only when the constructor runs, so it stays null until
     * getInstance has been called at least once.
     */
    public static com.adventnet.servicedesk.helpdesk.util.NotificationUtil nUtil = null;

    public static com.adventnet.servicedesk.utils.WorkOrderUtil woUtil = null;

    /**
     * Obtains each helper through its own getInstance; any exception from them propagates out of
     * getInstance and no instance is stored.
     */
    private ChangeWorkorderAssociationUtil() throws Exception {
        cmUtil = ChangeManagementUtil.getInstance();
        pcUtil = ProblemAndChangeUtil.getInstance();
        nUtil = NotificationUtil.getInstance();
        woUtil = WorkOrderUtil.getInstance();
    }

    /**
     * The first call builds the instance and later calls return the same object, along with the
     * static helpers it set.
     */
    public static ChangeWorkorderAssociationUtil getInstance() throws Exception {
        logger.entering("ChangeManagementUtil", "getInstance()");
        if (cWOUtil == null) {
            cWOUtil = new ChangeWorkorderAssociationUtil();
        }
        logger.exiting("ChangeManagementUtil", "getInstance()");
        return cWOUtil;
    }
    
    

    /**
     * Stores the links first and only then sends the optional "ChangeIncidentAssociated" email.
     * Each requester of the given incidents gets one email, and the change technician gets one
     * more if they have an email address. A failed send to one recipient is logged, and the loop
     * moves on to the next recipient.
     */
    public void associateIncidentsToChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        try {
            // With null or empty input nothing is written and no notification is sent.
            if (incidents == null || incidents.length == 0) {
                return;
            }
            
            logger.log(Level.FINEST, "associateIncidentToChange() args: ChangeID:" + changeId + " to associate to incidentIds:" + Arrays.asList(incidents) + " for user:" + userId + " for module:" + module);            
            
            // Persists the mapping and history rows and sets the work-order flags before any email
            // is sent. For incidents {"12","15"} this returns "12,15," including the trailing
            // comma.
            String idString = getidStringForIncidentsToChangeAssociation(changeId, incidents, userId, module);
            // When this notification type is disabled the links stay stored and only the email
            // step is skipped.
            if (nUtil.isNotificationEnabled("ChangeIncidentAssociated")) {
                DataObject notDO = nUtil.getNotificationDetails("ChangeIncidentAssociated");
                Row notRow = notDO.getRow("NotificationContent");
                // The change data object supplies the technician id and the values for the
                // template placeholders below.
                DataObject chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
                Long techId = (Long) chgDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                String techEmailId = HdServiceDeskUtil.getInstance().getUserEMailID(techId);
                // Parses each incident id again, so a non-numeric id would already have failed
                // inside the persisting call above.
                Long[] woIds = new Long[incidents.length];
                for (int i = 0; i < incidents.length; i++) {
                    woIds[i] = new Long(incidents[i]);
                }
                // One requester id per work order is assumed. The recipient arrays are sized from
                // this result, not from the incident count.
                Long[] reqUserIds = woUtil.getRequesterIds(woIds);
                String[] allEmailIds = null;
                Long[] allUserIds = null;
                // Leaves one extra slot for the technician only when an address exists. For
                // example, 3 requesters plus a technician address gives arrays of length 4, and
                // the technician goes at index 3.
                if (techEmailId == null || techEmailId.equals("")) {
                    allEmailIds = new String[reqUserIds.length];
                    allUserIds = new Long[reqUserIds.length];
                } else {
                    allEmailIds = new String[reqUserIds.length + 1];
                    allUserIds = new Long[reqUserIds.length + 1];
                }
                int j;
                // After this loop j equals reqUserIds.length, which is exactly the spare slot
                // filled below.
                for (j = 0; j < reqUserIds.length; j++) {
                    allEmailIds[j] = HdServiceDeskUtil.getInstance().getUserEMailID(reqUserIds[j]);
                    allUserIds[j] = reqUserIds[j];
                }
                // The same test as the sizing branch, so the extra slot is written only when it
                // was allocated.
                if (techEmailId != null && !techEmailId.equals("")) {
                    allEmailIds[j] = techEmailId;
                    allUserIds[j] = techId;
                }
                logger.log(Level.FINEST, " Associating incident to change: " + changeId + "Ids and Email ids to be notified" + allUserIds.toString() + " Email: " + allEmailIds.toString());
                // The array was always assigned above, so this check only skips sending when there
                // are no requesters and no technician address.
                if (allEmailIds != null && allEmailIds.length != 0) {
                    for (int k = 0; k < allEmailIds.length; k++) {
                        // The template is read fresh for each recipient because the replacements
                        // below work on a copy. The local `subject` actually holds the CONTENT
                        // text of the notification.
                        String title = (String) notRow.get("SUBJECT");
                        String subject = (String) notRow.get("CONTENT");

                        // "$IncidentsCount" must be replaced before "$Incidents". "$Incidents" is
                        // a prefix of the longer placeholder, so the reverse order would turn
                        // "$IncidentsCount" into the id list followed by "Count".
                        title = title.replaceAll("\\$IncidentsCount", (incidents.length) + "");
                        title = title.replaceAll("\\$Incidents", idString);
                        // The title fills change placeholders through NotificationUtil, while the
                        // content below uses ChangeManagementUtil's variant with an extra null
                        // argument.
                        title = nUtil.getReplacedString(title, chgDO, nUtil.getReplaceListForChange(), true);
                        title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                        subject = subject.replaceAll("\\$IncidentsCount", (incidents.length) + "");
                        subject = subject.replaceAll("\\$Incidents", idString);
                        subject = cmUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange(), null, true);
                        // Builds recipient-specific links using that recipient's user id. The
                        // resulting table's "subject" and "content" entries are what is actually
                        // mailed.
                        Hashtable ht = cmUtil.replaceLink(title, subject, allUserIds[k], new Long(changeId));

                        // Catching here keeps one bad address or mail failure from stopping the
                        // emails to the other recipients.
                        try {
                            pcUtil.sendNotification(new Long(changeId), allEmailIds[k], ((String) ht.get("subject")), ((String) ht.get("content")), new Long(1), null, "CH_NOT_TECH", "Change");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "Associate Incident to Change " + changeId + "Error sending mail" + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Prints the stack trace and rethrows, so callers still receive the original exception
            // after the console trace.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Mirrors associateIncidentsToChange but checks access first, unlinks the incidents, and uses
     * the "ChangeIncidentDetached" notification. The recipient building and email loop are the
     * same as in the attach path.
     */
    public void dissociateIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        try {
            if (incidents == null || incidents.length == 0) {
                return;
            }
            
             // Both conditions must hold: the user must be associated with the change and must
             // have "edit" permission on the change's "Planning" stage. Failing either one raises
             // an SDPAPIException with code 4002 before anything is changed. userId must be a Long
             // for these casts.
             if (!AccessTheChange.getInstance().isUserAssociatedToChange(Long.valueOf(changeId), (Long) userId) ||             
                !AccessTheChange.getInstance().isUserHasSpecificPermission(null, changeId, ChangeAdminUtil.getInstance().getStageId("Planning").toString(), userId.toString(), "edit")) { // NO I18N
            throw new SDPAPIException("sdp.common.noprivilege", 4002);//NO I18N
            }
             
             
            logger.log(Level.FINEST, "dissociateIncidentToChange() args: ChangeID:" + changeId + " to dissociate to incidentIds:" + Arrays.asList(incidents) + " for user:" + userId + " for module:" + module);
            
            // Deletes the mapping rows and records the detach history before notifying. For
            // {"12","15"} this returns "12 , 15 , ", which uses a different separator from the
            // attach path.
            String idString = getidStringforDissociatingIncidentsFromChange(changeId, incidents, userId, module);
            // Here the notification details are loaded after the recipients are built, while the
            // attach path loads them first. The order has no effect on the result.
            if (nUtil.isNotificationEnabled("ChangeIncidentDetached")) {

                DataObject chgDO = ChangeApprovalListener.getInstance().getChangeDOWithSiteRule(changeId);
                Long techId = (Long) chgDO.getFirstValue("ChangeDetails", "TECHNICIANID");
                String techEmailId = HdServiceDeskUtil.getInstance().getUserEMailID(techId);
                Long[] woIds = new Long[incidents.length];
                for (int i = 0; i < incidents.length; i++) {
                    woIds[i] = new Long(incidents[i]);
                }
                Long[] reqUserIds = woUtil.getRequesterIds(woIds);
                String[] allEmailIds = null;
                Long[] allUserIds = null;
                // Same sizing rule as in association: one slot per requester plus one for a
                // technician who has an email address.
                if (techEmailId == null || techEmailId.equals("")) {
                    allEmailIds = new String[reqUserIds.length];
                    allUserIds = new Long[reqUserIds.length];
                } else {
                    allEmailIds = new String[reqUserIds.length + 1];
                    allUserIds = new Long[reqUserIds.length + 1];
                }
                int j;
                for (j = 0; j < reqUserIds.length; j++) {
                    allEmailIds[j] = HdServiceDeskUtil.getInstance().getUserEMailID(reqUserIds[j]);
                    allUserIds[j] = reqUserIds[j];
                }
                if (techEmailId != null && !techEmailId.equals("")) {
                    allEmailIds[j] = techEmailId;
                    allUserIds[j] = techId;
                }
                logger.log(Level.FINEST, "Dis Associating incident to change: " + changeId + "Ids and Email ids to be notified" + allUserIds.toString() + " Email: " + allEmailIds.toString());
                // Only the notification type differs from the attach path; the placeholder order
                // and recipient-specific links below work the same way.
                DataObject notDO = nUtil.getNotificationDetails("ChangeIncidentDetached");
                Row notRow = notDO.getRow("NotificationContent");
                if (allEmailIds != null && allEmailIds.length != 0) {
                    for (int k = 0; k < allEmailIds.length; k++) {
                        String title = (String) notRow.get("SUBJECT");
                        String subject = (String) notRow.get("CONTENT");

                        // The count placeholder again goes first, so that it is not consumed by
                        // the shorter "$Incidents" replacement.
                        title = title.replaceAll("\\$IncidentsCount", (incidents.length) + "");
                        title = title.replaceAll("\\$Incidents", idString);
                        title = nUtil.getReplacedString(title, chgDO, nUtil.getReplaceListForChange(), true);
                        title = pcUtil.replaceLink(title, new Long(changeId), "Change");
                        subject = subject.replaceAll("\\$IncidentsCount", (incidents.length) + "");
                        subject = subject.replaceAll("\\$Incidents", idString);
                        subject = cmUtil.getReplacedString(subject, chgDO, nUtil.getReplaceListForChange(), null, true);
                        Hashtable ht = cmUtil.replaceLink(title, subject, allUserIds[k], new Long(changeId));

                        try {
                            pcUtil.sendNotification(new Long(changeId), allEmailIds[k], ((String) ht.get("subject")), ((String) ht.get("content")), new Long(1), null, "CH_NOT_TECH", "Change");
                        } catch (Exception e) {
                            logger.log(Level.SEVERE, "DisAssociate Incident to Change " + changeId + "Error sending mail" + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The send failures caught inside the loop never reach this point; only earlier
            // failures, including the access check, are rethrown from here.
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Finds the changes linked to one work order. It joins ChangeDetails to the mapping table
     * chosen by `module` and filters on that table's WORKORDERID. The result holds the rows from
     * ChangeDetails and the mapping table.
     */
    public DataObject getChangeDOforWOID(String workorderId, String module) throws Exception {
        logger.log(Level.FINER, "getchangedoforwoid() workorderid::" + workorderId + " module::" + module);
        logger.entering("ChangeManagementUtil", "getChangeDOforWO", new Object[]{workorderId, module});
        // The start time feeds the duration logged after the query at FINEST level.
        long start = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ChangeDetails"));
        sql.addSelectColumn(Column.getColumn("ChangeDetails", "*"));
        String pkCol[] = {"CHANGEID"};
        Criteria crit = null;
        // Matching ignores case. "change" and "causedbychange" use the live mapping tables, and
        // the "arc" variants use the Arc_ tables. For any other module no join is added and crit
        // stays null.
        if ("change".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "*"));
            sql.addJoin(new Join("ChangeDetails", "IncidentToChangeMapping", pkCol, new String[]{"CHANGEID"}, 1));
            crit = new Criteria(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"), new Long(workorderId), 0);
        } else if ("causedbychange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "*"));
            sql.addJoin(new Join("ChangeDetails", "IncidentCausedByChange", pkCol, new String[]{"CHANGEID"}, 1));
            crit = new Criteria(Column.getColumn("IncidentCausedByChange", "WORKORDERID"), new Long(workorderId), 0);
        } else if ("arcchange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("Arc_InciToChangeMapping", "*"));
            sql.addJoin(new Join("ChangeDetails", "Arc_InciToChangeMapping", pkCol, new String[]{"CHANGEID"}, 1));
            crit = new Criteria(Column.getColumn("Arc_InciToChangeMapping", "WORKORDERID"), new Long(workorderId), 0);
        } else if ("arccausedbychange".equalsIgnoreCase(module)) {
            sql.addSelectColumn(Column.getColumn("Arc_InciCausedByChange", "*"));
            sql.addJoin(new Join("ChangeDetails", "Arc_InciCausedByChange", pkCol, new String[]{"CHANGEID"}, 1));
            crit = new Criteria(Column.getColumn("Arc_InciCausedByChange", "WORKORDERID"), new Long(workorderId), 0);
        }
        // The criteria from the chosen branch is applied once here, so each branch only has to
        // build its own join and filter.
        sql.setCriteria(crit);
        logger.log(Level.FINER, "getchangedoforwoid() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        // Runs the select through the persistence layer and returns the result to the caller as it
        // is.
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        long end = System.currentTimeMillis();
        logger.log(Level.FINEST, "Time Taken : getChangeDOforWO : $0 ms", new Object[]{Long.valueOf(end - start)});

        logger.exiting("ChangeManagementUtil", "getChangeDOforWO", new Object[]{workorderId, module});
        logger.log(Level.FINER, "getchangedoforwoid() do::" + dataObject);
        return dataObject;
    }    

    public Long getIncidentsCount(Long changeId) throws Exception {
        return getIncidentsCount(changeId, null);
    }
    
    /**
     * Counts the incidents linked to a change. Null or any module other than "causedbychange"
     * counts IncidentToChangeMapping. Only rows whose joined WorkOrder has ISPARENT set to true
     * are counted.
     */
    public Long getIncidentsCount(Long changeId, String module) throws Exception {
        logger.log(Level.FINER, "getincidentscount() changeid::" + changeId + " module::" + module);
        Long count = new Long("0");
        String tableName = "IncidentToChangeMapping";
        // The null check is redundant with equalsIgnoreCase, but keeps the default table for the
        // one-argument overload.
        if (module != null) {
            if ("causedbychange".equalsIgnoreCase(module)) {
                tableName = "IncidentCausedByChange";
            }
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        // The WorkOrder columns are selected so the ISPARENT filter below can be applied through
        // the join on WORKORDERID.
        sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        sql.addSelectColumn(Column.getColumn("WorkOrder", "ISPARENT"));
        sql.addJoin(new Join(tableName, "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 2));
        Criteria crit = new Criteria(Column.getColumn(tableName, "CHANGEID"), new Long(changeId.longValue()), 0);
        // Restricting to ISPARENT true means a mapping whose work order is not a parent is not
        // counted.
        crit = crit.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), (Object) true, 0));
        sql.setCriteria(crit);
        logger.log(Level.FINER, "getincidentscount() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        // Counts the mapping-table rows in the result. With no matches the initial value of 0 is
        // returned.
        if (dataObject.size(tableName) > 0) {
            count = new Long(dataObject.size(tableName));
        }
        logger.log(Level.FINER, "getincidentscount() count::" + count);
        return count;
    }

    public Long getArcIncidentsCount(Long changeId) throws Exception {
        return getArcIncidentsCount(changeId, null);
    }
    
    /**
     * Archive counterpart of getIncidentsCount. It reads Arc_InciToChangeMapping, or
     * Arc_InciCausedByChange for "causedbychange", and has no WorkOrder join or ISPARENT filter,
     * so every archived mapping for the change is counted.
     */
    public Long getArcIncidentsCount(Long changeId, String module) throws Exception {
        logger.log(Level.FINER, "getarcincidentscount() changeid::" + changeId + " module::" + module);
        Long count = new Long("0");
        String tableName = "Arc_InciToChangeMapping";
        if (module != null) {
            if ("causedbychange".equalsIgnoreCase(module)) {
                tableName = "Arc_InciCausedByChange";
            }
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        // CHANGEID is the only filter, so the count equals the number of archived mapping rows for
        // this change.
        sql.setCriteria(new Criteria(Column.getColumn(tableName, "CHANGEID"), new Long(changeId.longValue()), 0));
        logger.log(Level.FINER, "getarcincidentscount() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        if (dataObject.size(tableName) > 0) {
            count = new Long(dataObject.size(tableName));
        }
        logger.log(Level.FINER, "getarcincidentscount() count::" + count);
        return count;
    }

    /**
     * Builds one data object holding an ATTACH history row, and a mapping row plus a history diff
     * row for each incident. It stores them in a single add and then sets each work order's
     * HASCHANGE or HASCAUSEDBYCHANGE flag to true. A per-incident notification is sent along the
     * way.
     */
    public String getidStringForIncidentsToChangeAssociation(String changeId, String[] incidents, Object userId, String module) throws Exception {
        logger.log(Level.FINER, "associateincidentstochange() changeid::" + changeId + " incidents::" + incidents + " userid::" + userId + " module::" + module);
        // Throws NumberFormatException for a non-numeric change id before anything is built.
        Long changeIdL = new Long(changeId);
        DataObject mappingDO = ResourcesUtil.getInstance().constructDataObject();
        // A single history row covers the whole batch; each incident's diff row points back to it
        // through HISTORYID.
        Row historyRow = new Row("ChangeHistory");
        historyRow.set("CHANGEID", changeIdL);
        historyRow.set("OPERATIONOWNERID", (Long) userId);
        historyRow.set("OPERATIONTIME", Long.valueOf(System.currentTimeMillis()));
        historyRow.set("OPERATION", "ATTACH");
        mappingDO.addRow(historyRow);
        // Starts empty and gains "id," for each incident, so the result always ends with a comma
        // when any incidents are given.
        String idString = "";
        // The locale of the current session user, which may differ from userId, selects the
        // language of the per-incident notification text.
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        for (int count = 0; count < incidents.length; count++) {
            Row mappingRow = null;
            // Decided per incident but from the same module value, so every row in a batch goes to
            // the same table.
            if ("causedbychange".equalsIgnoreCase(module)) {
                mappingRow = new Row("IncidentCausedByChange");
            } else {
                mappingRow = new Row("IncidentToChangeMapping");
            }

            Long incidentL = new Long(incidents[count]);
            mappingRow.set("CHANGEID", changeIdL);
            mappingRow.set("WORKORDERID", incidentL);
            mappingDO.addRow(mappingRow);
            // Plain string concatenation keeps the incidents in input order. Duplicate ids appear
            // twice and also produce two mapping rows.
            idString = idString + incidents[count] + ",";
            // The diff has an empty previous value and the incident id as the current value, which
            // records the incident as newly attached.
            Row historyDiffRow = new Row("ChangeHistoryDiff");
            historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID"));
            historyDiffRow.set("COLUMNNAME", "Incident");
            historyDiffRow.set("PREV_VALUE", "");
            historyDiffRow.set("CURRENT_VALUE", incidents[count]);            
            mappingDO.addRow(historyDiffRow);
            // The message is filled with the incident id and then the change id. It is sent for
            // this incident alone, before the rows are stored by the add call below.
            String operationDetail = bnd.getString("sdp.notification.request.associateChange", new Object[]{incidentL, changeId});
            ArrayList woIds = new ArrayList();
            woIds.add(incidentL);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null,operationDetail);
        }
        logger.log(Level.FINER, "associateincidentstochange() mappingdo::" + mappingDO);
        // All mapping and history rows are written in this one call, after the loop has sent every
        // incident's notification.
        ResourcesUtil.getInstance().add(mappingDO);
        // The flags are updated only after the rows are stored, so a failure in add leaves the
        // flags unchanged.
        for (int count = 0; count < incidents.length; count++) {
            if ("causedbychange".equalsIgnoreCase(module)) {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCAUSEDBYCHANGE", true, new Long(incidents[count]).longValue());
            } else {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCHANGE", true, new Long(incidents[count]).longValue());
            }
        }
        logger.log(Level.FINER, "associateincidentstochange() module::" + module);
        logger.log(Level.FINER, "associateincidentstochange() idstring::" + idString);
        return idString;
    }

    /**
     * Loads every existing mapping row for the change and adds a DETACH history row. It deletes
     * each requested incident's mapping row and adds a diff row, then saves all of it with one
     * update. Finally it clears each work order's HASCHANGE or HASCAUSEDBYCHANGE flag.
     */
    public String getidStringforDissociatingIncidentsFromChange(String changeId, String[] incidents, Object userId, String module) throws Exception {
        logger.log(Level.FINER, "dissociateincidentsfromchange() changeid::" + changeId + " incidents::" + incidents + " userid::" + userId + " module::" + module);
        Long changeIdL = new Long(changeId);
        SelectQueryImpl sql = null;
        // Only CHANGEID and WORKORDERID are selected, which is enough to match and delete rows by
        // those two values.
        if ("causedbychange".equalsIgnoreCase(module)) {
            sql = new SelectQueryImpl(Table.getTable("IncidentCausedByChange"));
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("IncidentCausedByChange", "WORKORDERID"));
            sql.setCriteria(new Criteria(Column.getColumn("IncidentCausedByChange", "CHANGEID"), (Object) changeIdL, 0));
        } else {
            sql = new SelectQueryImpl(Table.getTable("IncidentToChangeMapping"));
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "CHANGEID"));
            sql.addSelectColumn(Column.getColumn("IncidentToChangeMapping", "WORKORDERID"));   
            sql.setCriteria(new Criteria(Column.getColumn("IncidentToChangeMapping", "CHANGEID"), (Object) changeIdL, 0));
        }
         logger.log(Level.FINER, "dissociateincidentsfromchange() sql::" + RelationalAPI.getInstance().getSelectSQL(sql));
        // The loaded rows form the base data object, so the deletions and history rows below are
        // recorded against it.
        DataObject dataObject = LookUpUtil.getPersistence().get(sql);
        // The history row comes from ProblemAndChangeUtil's helper here, while the attach path
        // builds its ChangeHistory row by hand.
        Row historyRow = pcUtil.createHistoryRow(changeIdL, (Long) userId, "DETACH", "Change");
        dataObject.addRow(historyRow);
        String idString = "";
        Long userID = ServiceDeskUtil.getInstance().getUserId();
        Locale locale = ResourcesUtil.getInstance().getLocale(userID);
        SDResourceBundle bnd = new SDResourceBundle(locale);
        // Each pass builds a template row with CHANGEID and the incident id, and uses it to look
        // up the matching loaded row.
        for (int count = 0; count < incidents.length; count++) { 
            Row mappingRow = null;
            if ("causedbychange".equalsIgnoreCase(module)) {
                mappingRow = new Row("IncidentCausedByChange");
            } else {
                mappingRow = new Row("IncidentToChangeMapping");
            }

            Long incidentL = new Long(incidents[count]);
            mappingRow.set("CHANGEID", changeIdL);
            mappingRow.set("WORKORDERID", incidentL);

            // The lookup uses the same table choice as the query, so the template and the loaded
            // rows belong to the same table.
            Row reqRow = null;
            if ("causedbychange".equalsIgnoreCase(module)) {
                reqRow = dataObject.getRow("IncidentCausedByChange", mappingRow);
            } else {
                reqRow = dataObject.getRow("IncidentToChangeMapping", mappingRow);
            }
            logger.log(Level.FINER, "dissociateincidentsfromchange() deleterow::" + reqRow);
            logger.log(Level.FINER, "dissociateincidentsfromchange() module::" + module);
            // Marks the row deleted within the data object; the removal reaches storage only with
            // the update after the loop.
            dataObject.deleteRow(reqRow);
            dataObject.addRow(pcUtil.createHistoryDiffRow(historyRow.get("HISTORYID"), "Incident", "", incidents[count], "Change"));
            // Uses " , " as the separator, so the dissociation list differs in format from the
            // attach list.
            idString = idString + incidents[count] + " , ";

            String operationDetail = null;
                // The same resource key gets its arguments in a different order depending on the
                // license. It receives change id then incident id under an MSP license, and
                // incident id then change id otherwise.
                if(ServiceDeskUtil.getInstance().isMSPLicense()){
                    operationDetail = bnd.getString("sdp.notification.request.dissociateChange", new Object[]{changeId , incidentL});          
                }
                else{
                    operationDetail = bnd.getString("sdp.notification.request.dissociateChange", new Object[]{incidentL , changeId});          
                }
            ArrayList woIds = new ArrayList();
            woIds.add(incidentL);
            WorkOrderAPIUtil.getInstance().sendNotificationUsingAPI(null, null, woIds, null, "EditQueueReqTechNotify", null, operationDetail);
        }
        logger.log(Level.FINER, "dissociateincidentsfromchange() do::" + dataObject);
        // One update stores the deleted mapping rows together with the new history and diff rows.
        ResourcesUtil.getInstance().update(dataObject);
        // The flags are cleared only after a successful update; each listed work order gets the
        // flag set to false.
        for (int count = 0; count < incidents.length; count++) {
            if ("causedbychange".equalsIgnoreCase(module)) {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCAUSEDBYCHANGE", false, new Long(incidents[count]).longValue());
            } else {
                WorkOrderUtil.getInstance().updateWorkOrder_MappedFields("HASCHANGE", false, new Long(incidents[count]).longValue());
            }
        }
        logger.log(Level.FINER, "dissociateincidentsfromchange() idstring::" + idString);
        return idString;
    }
}
