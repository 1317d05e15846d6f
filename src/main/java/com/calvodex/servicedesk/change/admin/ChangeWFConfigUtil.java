/*
 * Adds, edits, reads and deletes change-workflow statuses, and reads change workflow and stage
 * data, mostly from cached query results. A status write runs addStatus or updateStatus, then
 * validateStatusInputs, then addStatusBasicDetails, then addStatusConfigurations. That last step
 * calls addNotification and addRolestoStatus, and every step fills one DataObject that rUtil
 * saves. The "mode" value "edit" switches the status, configuration and notification helpers from
 * adding rows to updating them. Reads go through CacheUtil under named keys registered with the
 * tables they depend on. deleteStatus removes a status, or marks it deleted when removal fails
 * with a DataAccessException.
 */
package com.calvodex.servicedesk.change.admin;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.query.util.HdAdminSelectQueryUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowModuleUtil;
import com.calvodex.sdpod.v3api.utils.WorkflowUtil;
import com.calvodex.servicedesk.change.ChangeAdminUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.common.ReadOnlyMap;
import com.calvodex.servicedesk.utils.ChangeTemplateUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a shared instance obtained through getInstance. The status methods depend on the static
 * helpers that the constructor fills.
 */
public class ChangeWFConfigUtil {

    /**
     * Holds the shared instance that getInstance creates on its first call and returns on every
     * later call.
     */
    private static ChangeWFConfigUtil cwfUtil = null;
    private static Logger logger = Logger.getLogger(ChangeWFConfigUtil.class.getName());
    /**
     * Set by every constructor call. The status methods use it to build, add, update and delete
     * DataObjects.
     */
    private static ResourcesUtil rUtil = null;
    private static ChangeTemplateUtil chgtpltUtil;

    /**
     * Fills the static helper fields, so rUtil is ready only after getInstance or a direct
     * constructor call has run at least once.
     */
    public ChangeWFConfigUtil() throws Exception {
        rUtil = ResourcesUtil.getInstance();
        chgtpltUtil = ChangeTemplateUtil.getInstance();
    }

    /**
     * Creates the instance only while cwfUtil is null. Every later call returns that same object.
     */
    public static ChangeWFConfigUtil getInstance() throws Exception {
        logger.entering("ChangeWFConfigUtil", "getInstance()");
        if (cwfUtil == null) {
            cwfUtil = new ChangeWFConfigUtil();
        }
        logger.exiting("ChangeWFConfigUtil", "getInstance()");
        return cwfUtil;
    }

    //Status
    private DataObject getStatusDetailsAsDO(Object statusID) throws Exception {
        // The cache key is the id's string form; for example, status 12 is stored as "12" under
        // CHANGE_WF_STATUS. The four table names tie the entry to those tables.
        String name = statusID.toString();
        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("changewf_statusconfigurations");
        tableNames.add("changewf_rolesconfigurations");
        tableNames.add("NotificationContent");
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("CHANGE_WF_STATUS", name, tableNames, true);
        // On a cache miss, one query loads the status row, its configuration row, its notification
        // content and its role rows together. The joins go through STATUSID and
        // NOTIFICATIONCONTENTID.
        if (dataObject == null) {
            //Load the status with its configuration, notification content and roles
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
            sql.addSelectColumn(Column.getColumn("NotificationContent", "*"));
            sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));
            sql.addJoin(new Join("Change_StatusDefinition", "changewf_statusconfigurations", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, 1));
            sql.addJoin(new Join("changewf_statusconfigurations", "NotificationContent", new String[]{"NOTIFICATIONCONTENTID"}, new String[]{"NOTIFICATIONCONTENTID"}, 1));
            Criteria statusCrit = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusID, 0);
            sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "*"));
            sql.addJoin(new Join("changewf_statusconfigurations", "changewf_rolesconfigurations", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
            sql.setCriteria(statusCrit);
            dataObject = DataAccessUtil.getInstance().get(sql);
            // The fetched object itself goes into the cache, which is why the return below hands
            // out a clone.
            CacheUtil.addToCache("CHANGE_WF_STATUS", name, dataObject, tableNames);
        }
        // Returns a clone, so callers such as updateStatus can change rows and save them without
        // altering the cached copy.
        return (DataObject) dataObject.clone();
    }

    /**
     * Creates a status with its configuration, notification and role rows in one DataObject and
     * saves them with a single add. Returns the new id and display name.
     */
    public HashMap addStatus(HashMap statusDetails) throws Exception {
        // Parses the numeric ids first, so bad id text fails before any row is built.
        validateStatusInputs(statusDetails);
        DataObject configDO = rUtil.constructDataObject();
        // A "mode" other than "edit" (or none) makes addStatusBasicDetails add a fresh status row
        // to the still-empty configDO.
        addStatusBasicDetails(statusDetails, configDO);
        Row statusRow = configDO.getRow("Change_StatusDefinition");
        // The id held by the new row is written back into statusDetails. The configuration and
        // role rows built next then point at this status.
        Object statusID = statusRow.get("WFSTATUSID");
        statusDetails.put("statusid", statusID);
        // statusDetails must contain "mode", because addStatusConfigurations and addNotification
        // call toString on it.
        addStatusConfigurations(statusDetails, configDO, null);
        rUtil.add(configDO);
        Long statId = (Long) statusRow.get("WFSTATUSID");
        // The audit entry gets no old DataObject, since nothing existed before this add.
        AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(configDO, null, AdminAuditHistoryUtil.getParamMapForAdminAudit("add", "change_status", statId, null));
        HashMap<String, Object> successMap = new HashMap<>();
        successMap.put("statusid", statId);
        successMap.put("statusname", statusRow.get("STATUSDISPLAYNAME"));
        return successMap;
    }

    /**
     * Flattens a status, its notification content and optionally its role ids into one map, read
     * from the cached clone.
     */
    public HashMap getStatusDetailsAsMap(Object statusID, boolean includeRoles) throws Exception {
        HashMap notifyMap = new HashMap();
        DataObject configDO = getStatusDetailsAsDO(statusID);
        Row configRow = configDO.getRow("changewf_statusconfigurations");
        Row statusRow = configDO.getRow("Change_StatusDefinition");
        Row notificationRow = configDO.getFirstRow("NotificationContent");
        notifyMap.put("notifyid", configRow.get("NOTIFICATIONCONTENTID"));
        notifyMap.put("isprominent", statusRow.get("ISPROMINENTACTION"));
        notifyMap.put("isdeleted", statusRow.get("ISDELETED"));
        notifyMap.put("actionname", statusRow.get("ACTIONNAME"));
        notifyMap.put("statusdispname", statusRow.get("STATUSDISPLAYNAME"));
        notifyMap.put("description", statusRow.get("DESCRIPTION"));
        notifyMap.put("notifSubject", notificationRow.get("SUBJECT"));
        notifyMap.put("notifDesc", notificationRow.get("CONTENT"));
        notifyMap.put("notifType", notificationRow.get("NOTIFICATIONTYPE"));

        // Each role id is converted to Long through its string form. The key "rolestonotify" is
        // left out when the status has no role rows, so callers must handle its absence.
        if (includeRoles) {
            Iterator rolesIterator = configDO.getRows("changewf_rolesconfigurations");
            HashSet rolestoNotify = new HashSet();
            while (rolesIterator.hasNext()) {
                Row toNotifyRow = (Row) rolesIterator.next();
                rolestoNotify.add(Long.valueOf(toNotifyRow.get("ROLEID").toString()));
            }
            if (rolestoNotify.size() > 0) {
                notifyMap.put("rolestonotify", rolestoNotify);
            }
        }
        return notifyMap;
    }

    /**
     * Expects "statusid" and "mode" set to "edit" in statusDetails; the update branches in the
     * helpers are taken only for that mode. Any failure is caught, written to the system log and
     * reported as updateStatus false instead of being thrown.
     */
    public HashMap updateStatus(HashMap statusDetails) throws Exception {
        validateStatusInputs(statusDetails);
        Object statusID = statusDetails.get("statusid");
        HashMap<String, Object> responseMap = new HashMap<>();
        try {
            DataObject configDO = getStatusDetailsAsDO(statusID);
            // Snapshot taken before any change, so the audit can compare old and new rows.
            DataObject oldDo = (DataObject) configDO.clone();
            Row statusRow = configDO.getRow("Change_StatusDefinition");
            // In edit mode this call also saves configDO straight away through rUtil.update,
            // before the configuration rows are touched.
            addStatusBasicDetails(statusDetails, configDO);
            DataObject nextConfigDO = null;
            // nextConfigDO stays null; addStatusConfigurations never reads it.
            addStatusConfigurations(statusDetails, configDO, nextConfigDO);
            // This second save carries the configuration, notification and role changes.
            rUtil.update(configDO);
            Long statId = (Long) statusRow.get("WFSTATUSID");
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(configDO, oldDo, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_status", statId, null));
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status", "Id: \"" + statusID + "\" has added/updated.", "", 2, 2);
            responseMap.put("statusid", statId);
            responseMap.put("statusname", statusRow.get("STATUSDISPLAYNAME"));
            responseMap.put("isprominent", statusRow.get("ISPROMINENTACTION"));
            responseMap.put("isdeleted", statusRow.get("ISDELETED"));
            responseMap.put("updateStatus", true);
        } catch (Exception e) {
            e.printStackTrace();
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Change Status", "Error while updating Change status id: " + statusID, e.toString(), 1, 2);
            responseMap.put("updateStatus", false);
        }
        return responseMap;
    }

    /**
     * Writes name, action, stage and description from the map onto the status row. In edit mode it
     * also writes ISDELETED.
     */
    public void addStatusBasicDetails(HashMap statusMap, DataObject configDO) throws Exception {
        String operation = (String) statusMap.get("mode");
        // An empty configDO is treated as an add and gets a new row. Otherwise the existing status
        // row is edited in place.
        Row statusRow = configDO.isEmpty() ? new Row("Change_StatusDefinition") : configDO.getRow("Change_StatusDefinition");
        // Only keys present in the map are written; a missing key leaves that column as it is.
        if (statusMap.get("statusname") != null) {
            Boolean isInternalNameEditable = true;
            // STATUSNAME is set only outside edit mode, so the internal name is fixed at creation.
            // STATUSDISPLAYNAME follows every rename.
            if ("edit".equalsIgnoreCase(operation)) {
                isInternalNameEditable = statusRow.get("ISPROMINENTACTION") != null ? !(Boolean) statusRow.get("ISPROMINENTACTION") : true;
            } else if (isInternalNameEditable) {
                statusRow.set("STATUSNAME", statusMap.get("statusname"));
            }
            statusRow.set("STATUSDISPLAYNAME", statusMap.get("statusname"));
        }
        if (statusMap.get("actionname") != null) {
            statusRow.set("ACTIONNAME", statusMap.get("actionname"));
        }
        if (statusMap.get("stageid") != null) {
            // The stage id is parsed through its string form, so 4 or "4" both become Long 4.
            // Non-numeric text throws NumberFormatException.
            statusRow.set("WFSTAGEID", new Long(statusMap.get("stageid").toString()));
        }
        if (statusMap.get("description") != null) {
            statusRow.set("DESCRIPTION", statusMap.get("description"));
        }
        // The edit path saves immediately. The add path only puts the row into configDO and leaves
        // saving to the caller.
        if ("edit".equalsIgnoreCase(operation)) {
            if (statusMap.get("isdeleted") != null) {
                statusRow.set("ISDELETED", statusMap.get("isdeleted"));
            }
            configDO.updateRow(statusRow);
            rUtil.update(configDO);
        } else {
            configDO.addRow(statusRow);
        }
    }

    /**
     * Converts statusid, stageid, nextstatusid and nextstageid to Long when present. Its only
     * effect is a NumberFormatException for text like "abc", raised before the callers build or
     * save anything; the parsed values are neither stored nor returned.
     */
    public void validateStatusInputs(HashMap statusDetails) throws Exception {
        ServiceDeskException sde = new ServiceDeskException();
        Object nextStatusID = statusDetails.get("nextstatusid");
        Object nextStageID = statusDetails.get("nextstageid");
        Object statusID = statusDetails.get("statusid");
        Object stageID = statusDetails.get("stageid");
        Long stageIDL = stageID != null ? new Long(stageID.toString()) : null;
        Long statusIDL = statusID != null ? new Long(statusID.toString()) : null;
        Long nextStageIDL = nextStageID != null ? new Long(nextStageID.toString()) : null;
        Long nextStatusIDL = nextStatusID != null ? new Long(nextStatusID.toString()) : null;
    }

    /**
     * Builds or updates the configuration row that links a status to its notification content,
     * after refreshing the notification and role rows.
     */
    public void addStatusConfigurations(HashMap statusMap, DataObject configDO, DataObject nextConfigDO) throws RemoteException, Exception {
        Row configRow = new Row("changewf_statusconfigurations");
        String operation = statusMap.get("mode").toString();
        Object notificationID = null;
        Object statusID = statusMap.get("statusid");
        // In edit mode, the existing configuration row is found by STATUSID. If that row is
        // missing or has no notification id, the method throws error code 50014 before anything
        // changes.
        if ("edit".equalsIgnoreCase(operation)) {
            Criteria crit = new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), statusID, 0);
            configRow = configDO != null && !configDO.isEmpty() ? configDO.getRow("changewf_statusconfigurations", crit) : null;
            notificationID = configRow != null ? configRow.get("NOTIFICATIONCONTENTID") : null;
            if (notificationID == null) {
                //Cannot update invalid status
                ServiceDeskException e = new ServiceDeskException();
                e.setErrorCode(50014);
                throw e;
            }
        }
        // The notification is handled first, so the configuration row below can reference its id.
        // The status's role rows are replaced next.
        notificationID = addNotification(statusMap, notificationID, configDO);
        addRolestoStatus(statusMap, configDO);
        // In add mode, configRow is still the fresh row created at the top of the method.
        configRow.set("STATUSID", statusID);
        configRow.set("NOTIFICATIONCONTENTID", notificationID);
        if ("edit".equalsIgnoreCase(operation)) {
            configDO.updateRow(configRow);
        } else {
            configDO.addRow(configRow);
        }
    }

    /**
     * Writes a notification row only when both "subject" and "message" are present. Otherwise it
     * returns notificationID unchanged, which in add mode leaves the configuration row's
     * NOTIFICATIONCONTENTID null.
     */
    public Object addNotification(HashMap statusMap, Object notificationID, DataObject configDO) throws Exception {
        Row notificationRow = new Row("NotificationContent");
        String operation = statusMap.get("mode").toString();
        if (statusMap.get("subject") != null && statusMap.get("message") != null) {
            // With an id, as in edit mode, the existing row is taken from configDO. Without one, a
            // new row is filled.
            if (notificationID != null) {
                Criteria crit = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), notificationID, 0);
                notificationRow = configDO != null && !configDO.isEmpty() ? configDO.getRow("NotificationContent", crit) : new Row("NotificationContent");
            }
            notificationRow.set("NOTIFICATIONTYPE", "Change_Status");
            // Both texts pass through removeJunkInNotification before they are stored.
            String subject = statusMap.get("subject") != null ? StringUtil.removeJunkInNotification((String) statusMap.get("subject")) : null;
            String content = statusMap.get("message") != null ? StringUtil.removeJunkInNotification((String) statusMap.get("message")) : null;
            notificationRow.set("SUBJECT", subject);
            notificationRow.set("CONTENT", content);
            notificationRow.set("ISENABLED", true);
            notificationRow.set("MODULE", "Change");
            // The returned id is the row's own NOTIFICATIONCONTENTID, so a new row contributes
            // whatever id it holds once it is built.
            notificationID = notificationRow.get("NOTIFICATIONCONTENTID");
            // The mode decides between add and update, regardless of whether an id was passed in.
            if ("edit".equalsIgnoreCase(operation)) {
                configDO.updateRow(notificationRow);
            } else {
                configDO.addRow(notificationRow);
            }

            //Handle inline images in the notification content
            content = InlineImageUtil.handleHTMLContent(configDO, "user_notification_template", null, "content", ServiceDeskUtil.getInstance().getUserId(), content, "/user_notification_templates");
            notificationRow.set("CONTENT", content);
            configDO.updateRow(notificationRow);
        }
        return notificationID;
    }

    /**
     * Replaces a status's role rows with the ids listed in the comma-separated "notify_to" value.
     */
    private void addRolestoStatus(HashMap statusMap, DataObject configDO) throws Exception {
        String notify_to = (String) statusMap.get("notify_to");
        Object statusID = statusMap.get("statusid");

        Criteria crit = new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), statusID, 0);
        // If configDO holds role rows for the status, matching rows are deleted in the database
        // right away by criteria, not with the later DataObject save.
        Iterator existingRows = configDO.getRows("changewf_rolesconfigurations", crit);
        if (existingRows.hasNext()) {
            DataAccessUtil.getInstance().delete(crit);
        }
        // A null, blank or "-1" value creates no role rows. For example, "3, -1,7" yields rows for
        // roles 3 and 7, since each piece is trimmed and "-1" pieces are skipped. A non-numeric
        // piece throws NumberFormatException.
        if (!(notify_to == null || notify_to.trim().equals("") || notify_to.equals("-1"))) {
            String[] nid = notify_to.split(",");
            for (int i = 0; i < nid.length; i++) {
                if (!nid[i].trim().equals("-1")) { //Skip the "All" (-1) entry
                    Row newRolesID = new Row("changewf_rolesconfigurations");
                    newRolesID.set("STATUSID", statusID);
                    newRolesID.set("ROLEID", new Long(nid[i].trim()));
                    configDO.addRow(newRolesID);
                }
            }
        }
    }

    /**
     * Returns configuration rows joined with their role rows, cached under CHANGE_WF_NEXTSTATUS
     * with the key wfID_nextStatusID, such as "5_12". wfID only shapes the key, not the query.
     */
    public DataObject getRolesAssociatedWithStatus(Long wfID, Object nextStatusID) throws Exception {
        String name = wfID + "_" + nextStatusID;
        List tableNames = new ArrayList();
        tableNames.add("changewf_statusconfigurations");
        tableNames.add("changewf_rolesconfigurations");
        DataObject dataObject = (DataObject) CacheUtil.getFromCache("CHANGE_WF_NEXTSTATUS", name, tableNames, true);
        if (dataObject == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("changewf_statusconfigurations"));
            sql.addJoin(new Join("changewf_statusconfigurations", "changewf_rolesconfigurations", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
            sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));
            sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "*"));
            Criteria filterCrit = null;
            // filterCrit is still null here, so the filter becomes statusCriteria alone and
            // rolesCriteria is not applied.
            if (nextStatusID != null) {
                Criteria statusCriteria = new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), nextStatusID, 0);
                Criteria rolesCriteria = new Criteria(Column.getColumn("changewf_rolesconfigurations", "STATUSID"), nextStatusID, 0);
                if (filterCrit != null) {
                    filterCrit = filterCrit.and(statusCriteria.and(rolesCriteria));
                } else {
                    filterCrit = statusCriteria;
                }
            }
            // With nextStatusID null, no criteria is set and every configuration row is loaded.
            if (filterCrit != null) {
                sql.setCriteria(filterCrit);
            }

            dataObject = DataAccessUtil.getInstance().get(sql);
            // A clone is cached while the fetched object is returned. Later cache hits return what
            // CacheUtil holds.
            CacheUtil.addToCache("CHANGE_WF_NEXTSTATUS", name, dataObject.clone(), tableNames);
        }
        return dataObject;
    }

    /**
     * Deletes a status together with its notification template and returns its display name. If
     * the database refuses the delete, it soft-deletes the status and always ends with a
     * ServiceDeskException.
     */
    public String deleteStatus(Long statusID) throws RemoteException, DataAccessException, Exception {
        Criteria delCriteria = new Criteria(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), statusID, 0);
        DataObject delDO = DataAccessUtil.getInstance().get("Change_StatusDefinition", delCriteria);
        // The name is read before the try block, so both catch clauses can pass it on.
        String statusname = delDO.getValue("Change_StatusDefinition", "STATUSDISPLAYNAME", delCriteria).toString();
        String wfStageId = null;
        try {
            wfStageId = delDO.getValue("Change_StatusDefinition", "WFSTAGEID", delCriteria).toString();
            String isprominent = delDO.getValue("Change_StatusDefinition", "ISPROMINENTACTION", delCriteria).toString();
            String isdeleted = delDO.getValue("Change_StatusDefinition", "ISDELETED", delCriteria).toString();
            // A status named "Requested" in the stage named "Submission" is handled like a
            // prominent status and cannot be deleted.
            Boolean isSubmissionRequested = "Requested".equalsIgnoreCase(statusname) && "Submission".equalsIgnoreCase(ChangeAdminUtil.getInstance().getStageName(new Long(wfStageId), null));
            // An already soft-deleted status raises a ServiceDeskException with no error code set.
            if ("true".equalsIgnoreCase(isdeleted)) {
                ServiceDeskException sdException = new ServiceDeskException();
                throw sdException;
            }
            // Prominent statuses and the Submission/Requested status raise error code 50004.
            if ("true".equalsIgnoreCase(isprominent) || isSubmissionRequested) {
                ServiceDeskException sdException = new ServiceDeskException();
                sdException.setErrorCode(50004);
                throw sdException;
            }

            // The key format is stage_status; stage 3 and status 12 give "3_12", matching the keys
            // of getAllStageVsStatusDetails. The notification id is read before the rows are
            // removed.
            String id = wfStageId + "_" + statusID;
            TreeMap detailsMap = AccessTheChange.getInstance().getAllStageVsStatusDetails();

            TreeMap statusdetails = (TreeMap) detailsMap.get(id);
            Long notifyId = (Long) statusdetails.get("notifyid");
            // The status rows are removed first. Then the notification template is deleted through
            // the API as the system user, the audit is written, and the workflow is told isDeleted
            // true.
            rUtil.delete(delCriteria);
            SDPAPIUtil.invokeDeleteAPI("notification_template", notifyId, null, ServiceDeskUtil.getInstance().getSystemUser(), false, false, true, null);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(null, delDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("delete", "change_status", statusID, null));
            boolean isDeleted = true;
            WorkflowUtil.getInstance("change").handleStatusDelete(new Long(wfStageId), wfStageId, statusID, statusname, isDeleted);
            return statusname;
        } catch (DataAccessException dae) {
            ServiceDeskException e = new ServiceDeskException();
            dae.printStackTrace();
            logger.log(Level.INFO, "DAE while deleting Status. Setting it to DELETED state");
            Row delRow = delDO.getRow("Change_StatusDefinition");
            if (delRow != null) {
                DataObject oldDO = (DataObject) delDO.clone();
                delRow.set("ISDELETED", true);
                delDO.updateRow(delRow);
                Criteria configCrit = new Criteria(Column.getColumn("changewf_statusconfigurations", "STATUSID"), statusID, 0);
                rUtil.update(delDO);
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(delDO, oldDO, AdminAuditHistoryUtil.getParamMapForAdminAudit("edit", "change_status", statusID, null));
                boolean isDeleted = false;
                WorkflowUtil.getInstance("change").handleStatusDelete(new Long(wfStageId), wfStageId, statusID, statusname, isDeleted);
                // A failure to set ISACTIVE is only logged, so the soft delete stays in effect.
                try {
                    UpdateQuery uquery = new UpdateQueryImpl("CHANGEWF_STATUSCONFIGURATIONS");
                    Criteria c = new Criteria(Column.getColumn("CHANGEWF_STATUSCONFIGURATIONS", "STATUSID"), statusID, 0);
                    uquery.setCriteria(c);
                    uquery.setUpdateColumn("ISACTIVE", "false");
                    DataAccessUtil.getInstance().update(uquery);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Error:::::::::: while disabling the system notificaiotn for closed request cleanup feature.. .{0} ", ex);
                }
                e.setErrorCode(50005);
            } else {
                logger.log(Level.SEVERE, "No row found for :{0} \n Exception while deleting and setting ISDELETED status", new Object[]{statusID});
                e.setErrorCode(50006);
            }
            // This is thrown from inside a catch clause, so the following catch (Exception) does
            // not intercept it.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            ServiceDeskException ex = new ServiceDeskException();
            ex.setErrorCode(50006);
            throw e;
        }
    }

    /**
     * Base query for change-module workflows, selecting all columns sorted by WORKFLOWNAME
     * ascending. Callers below AND extra conditions onto getCriteria(), which relies on this
     * criteria always being set.
     */
    public SelectQueryImpl getWorkflowSQL() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Workflow"));
        sq.addSelectColumn(Column.getColumn("Workflow", "*"));
        sq.addSortColumn(new SortColumn(Column.getColumn("Workflow", "WORKFLOWNAME"), true));
        sq.setCriteria(addModuleCriteriaForWf(null));
        return sq;
    }

    /**
     * Maps the id of every change workflow to its name, deleted ones included. The TreeMap orders
     * the map by id, not by name. The result is cached under ALL_WF_MAP, registered with the
     * Workflow table.
     */
    public ReadOnlyMap<Long, String> getAllWorkflows() throws Exception {
        try {
            TreeMap<Long, String> map = new TreeMap();
            ReadOnlyMap<Long, String> data;
            ArrayList tableNames = new ArrayList();
            tableNames.add("Workflow");
            data = (ReadOnlyMap<Long, String>) CacheUtil.getFromCache("ALL_WF_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = getWorkflowSQL();
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Iterator wfItr = doObj.getRows("Workflow");
                while (wfItr.hasNext()) {
                    Row wfRow = (Row) wfItr.next();
                    map.put((Long) wfRow.get("WORKFLOWID"), (String) wfRow.get("WORKFLOWNAME"));
                }
                data = new ReadOnlyMap<>(map);
                CacheUtil.addToCache("ALL_WF_MAP", data, tableNames);
                logger.log(Level.FINE, "get all workflow do::{0}", new Object[]{data});
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps non-deleted change workflows from id to name. The LinkedHashMap keeps the query's name
     * order, and the map is cached under ACTIVE_WF_MAP.
     */
    public ReadOnlyMap<Long, String> getActiveWorkflows(Long wfID) throws Exception {
        try {
            logger.log(Level.FINE, "getactiveworkflows() wfid::{0}", new Object[]{wfID});
            LinkedHashMap<Long, String> wfData;
            ArrayList tableNames;
            tableNames = new ArrayList();
            tableNames.add("Workflow");
            wfData = (LinkedHashMap<Long, String>) CacheUtil.getFromCache("ACTIVE_WF_MAP", tableNames, true);
            if (wfData == null) {
                wfData = new LinkedHashMap<>();
                SelectQueryImpl sql = getWorkflowSQL();
                Criteria cri = sql.getCriteria();
                sql.setCriteria(cri.and(new Criteria(Column.getColumn("Workflow", "ISDELETED"), false, 0)));
                DataObject wfDO = DataAccessUtil.getInstance().get(sql);
                Iterator wfItr = wfDO.getRows("Workflow");
                while (wfItr.hasNext()) {
                    Row wfRow = (Row) wfItr.next();
                    wfData.put((Long) wfRow.get("WORKFLOWID"), (String) wfRow.get("WORKFLOWNAME"));
                }
                CacheUtil.addToCache("ACTIVE_WF_MAP", wfData, tableNames);
            }
            // If wfID is not among the active workflows, it is added with its name from
            // getAllWorkflows, or null for an unknown id. The cached map is copied first, so the
            // cached entry itself is not changed.
            if (wfID != null) {
                if (wfData.get(wfID) == null) { //Include the requested workflow even if it is not active
                    ReadOnlyMap<Long, String> fullMap = getAllWorkflows();
                    wfData = new LinkedHashMap<>(wfData);
                    wfData.put(wfID, fullMap.get(wfID));
                }
            }
            ReadOnlyMap rWfMap = new ReadOnlyMap<>(wfData);
            logger.log(Level.FINE, "active stage map::{0}", new Object[]{wfData});
            return rWfMap;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Cached DataObject of all change workflows, returned as obtained rather than cloned.
     * getDefaultWFName and isEmergencyWorkflow read rows from it.
     */
    public DataObject getWorkflowDO() throws Exception {
        TreeMap map = new TreeMap();
        DataObject data;
        ArrayList tableNames = new ArrayList();
        tableNames.add("Workflow");
        data = (DataObject) CacheUtil.getFromCache("CHANGE_WF_DO", tableNames, true);
        if (data == null) {
            SelectQueryImpl sq = getWorkflowSQL();
            data = DataAccessUtil.getInstance().get(sq);
            CacheUtil.addToCache("CHANGE_WF_DO", data, tableNames);
        }
        logger.log(Level.FINE, "getworkflowdo() dataobject ::{0}", new Object[]{data});
        return data;
    }

    /**
     * Maps every change workflow whose TYPE is "Emergency" from id to name, deleted ones included
     * and ordered by id. Cached under ALL_EMERGENCY_WF_MAP.
     */
    public ReadOnlyMap getAllEmergencyWorkflows() throws Exception {
        try {
            TreeMap map = new TreeMap();
            ReadOnlyMap data;
            ArrayList tableNames = new ArrayList();
            tableNames.add("Workflow");
            data = (ReadOnlyMap) CacheUtil.getFromCache("ALL_EMERGENCY_WF_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sq = getWorkflowSQL();
                Criteria cri = sq.getCriteria();
                sq.setCriteria(cri.and(new Criteria(Column.getColumn("Workflow", "TYPE"), "Emergency", 0)));
                DataObject doObj = DataAccessUtil.getInstance().get(sq);
                Iterator wfItr = doObj.getRows("Workflow");
                while (wfItr.hasNext()) {
                    Row wfRow = (Row) wfItr.next();
                    map.put(wfRow.get("WORKFLOWID"), wfRow.get("WORKFLOWNAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ALL_EMERGENCY_WF_MAP", data, tableNames);
                logger.log(Level.FINE, "get all emergency workflows::{0}", new Object[]{data});
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Non-deleted emergency workflows by id, with the same extra-id rule as getActiveWorkflows.
     */
    public ReadOnlyMap getActiveEmergencyWorkflows(Long wfID) throws Exception {
        try {
            logger.log(Level.FINE, "getactiveemergencyworkflows() wfid::{0}", new Object[]{wfID});
            ReadOnlyMap data;
            TreeMap map = new TreeMap();
            ArrayList tableNames = new ArrayList();
            tableNames.add("Workflow");
            data = (ReadOnlyMap) CacheUtil.getFromCache("ACTIVE_EMERGENCY_WF_MAP", tableNames, true);
            if (data == null) {
                SelectQueryImpl sql = getWorkflowSQL();
                Criteria cri = sql.getCriteria();
                sql.setCriteria(cri.and((new Criteria(Column.getColumn("Workflow", "ISDELETED"), false, 0)).and(new Criteria(Column.getColumn("Workflow", "TYPE"), "Emergency", 0))));
                DataObject wfDO = DataAccessUtil.getInstance().get(sql);
                Iterator wfItr = wfDO.getRows("Workflow");
                while (wfItr.hasNext()) {
                    Row wfRow = (Row) wfItr.next();
                    map.put(wfRow.get("WORKFLOWID"), wfRow.get("WORKFLOWNAME"));
                }
                data = new ReadOnlyMap(map);
                CacheUtil.addToCache("ACTIVE_EMERGENCY_WF_MAP", data, tableNames);
            }
            // The values are copied into a new TreeMap so adding wfID leaves the cached
            // ReadOnlyMap alone. data is replaced only when an id was actually added.
            map = new TreeMap(data);
            if (wfID != null) {
                if (map.get(wfID) == null) { //Include the requested workflow even if it is not active
                    ReadOnlyMap fullMap = getAllEmergencyWorkflows();
                    map.put(wfID, fullMap.get(wfID));
                    data = new ReadOnlyMap(map);
                }
            }
            logger.log(Level.FINER, "active stage map::{0}", new Object[]{data});
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Reads the row with ISDEFAULT true from the cached workflow DataObject and returns its name
     * as text.
     */
    public String getDefaultWFName() throws Exception {
        try {
            Criteria defCrit = new Criteria(Column.getColumn("Workflow", "ISDEFAULT"), true, 0);
            Row wfRow = getWorkflowDO().getRow("Workflow", defCrit);
            logger.log(Level.FINE, "wfrow in default wf name::{0}", new Object[]{wfRow});
            String defaultWF = wfRow.get("WORKFLOWNAME").toString();
            return defaultWF;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * wId must be numeric text, or new Long throws NumberFormatException. An id that is not a
     * change workflow returns null.
     */
    public String getWorkflowName(String wId) throws Exception {
        try {
            logger.log(Level.FINE, "getworkflowname() wfid::{0}", new Object[]{wId});
            ReadOnlyMap<Long, String> allWFs = getAllWorkflows();
            return allWFs.get(new Long(wId));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Returns true only when TYPE equals "Emergency" exactly; the comparison is case-sensitive.
     */
    public Boolean isEmergencyWorkflow(Long wfId) throws Exception {
        try {
            logger.log(Level.FINE, "isemergencyworkflow() wfid::{0}", new Object[]{wfId});
            Criteria crit = new Criteria(Column.getColumn("Workflow", "WORKFLOWID"), wfId, 0);
            Row wfRow = getWorkflowDO().getRow("Workflow", crit);
            logger.log(Level.FINE, "wfrow in default wf name::{0}", new Object[]{wfRow});
            if (wfRow.get("TYPE").equals("Emergency")) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Builds a table model with one row per status and notified role, carrying aliased status,
     * stage, notification and role columns. Rows are sorted by WFSTATUSID, so all rows of one
     * status sit next to each other, which getAllStageVsStatusDetails relies on to merge roles.
     * The model is cached under ALLSTAGEVSSTATUS_DETAILS.
     */
    public CVTableModel getStageStatusModel() throws Exception {
        List tableNames = new ArrayList();
        tableNames.add("Change_StatusDefinition");
        tableNames.add("changewf_statusconfigurations");
        tableNames.add("ChangeRoles");
        tableNames.add("Change_StageDefinition");
        tableNames.add("changewf_rolesconfigurations");
        CVTableModel cvmodel = (CVTableModel) CacheUtil.getFromCache("ALLSTAGEVSSTATUS_DETAILS", tableNames, true);
        if (cvmodel == null) {
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Change_StatusDefinition"));
            sql.addJoin(new Join("Change_StatusDefinition", "changewf_statusconfigurations", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, 1));
            sql.addJoin(new Join("changewf_statusconfigurations", "changewf_rolesconfigurations", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
            sql.addJoin(new Join("changewf_rolesconfigurations", "ChangeRoles", new String[]{"ROLEID"}, new String[]{"ID"}, 1));
            sql.addJoin(new Join("Change_StatusDefinition", "Change_StageDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 1));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISDELETED", "isdeleted"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ACTIONNAME", "actionname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID", "currentstatusid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSNAME", "currentstatusname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME", "currentstatusdispname"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "ISPROMINENTACTION", "isprominent"));
            sql.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "NOTIFICATIONCONTENTID", "notifyid"));
            sql.addSelectColumn(Column.getColumn("Change_StatusDefinition", "DESCRIPTION", "description"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "WFSTAGEID", "currentstageid"));
            sql.addSelectColumn(Column.getColumn("Change_StageDefinition", "NAME", "currentstagename"));
            sql.addSelectColumn(Column.getColumn("changewf_rolesconfigurations", "ROLEID"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "ID", "notify_currentstatusid"));
            sql.addSelectColumn(Column.getColumn("ChangeRoles", "DISPLAYNAME", "notify_currentstatusname"));
            SortColumn sc = new SortColumn(Column.getColumn("Change_StatusDefinition", "WFSTATUSID"), true);
            sql.addSortColumn(sc);
            sql.setRange(new Range(1, 0));
            cvmodel = HdAdminSelectQueryUtil.getInstance().getCVModel(sql);
            logger.log(Level.FINE, "getStagestatusmodel() sql info ::{0}", new Object[]{RelationalAPI.getInstance().getSelectSQL(sql)});

            CacheUtil.addToCache("ALLSTAGEVSSTATUS_DETAILS", cvmodel, tableNames);
        }
        return cvmodel;
    }

    /**
     * Turns the model into a TreeMap keyed "stageid_statusid". Each value is a TreeMap holding
     * that status's columns, with its role names and ids merged into single strings.
     */
    public TreeMap getAllStageVsStatusDetails() throws Exception {
        try {
            TreeMap hash = new TreeMap();
            CVTableModel cvmodel = getStageStatusModel();
            HashMap hp = new HashMap();
            TreeMap clone1 = new TreeMap();
            TreeMap innerHash = new TreeMap();
            for (int i = 0; i < cvmodel.getRowCount(); i++) {
                innerHash = new TreeMap();
                hp = (HashMap) cvmodel.getRow(i);
                Set set = hp.keySet();
                Iterator itr = set.iterator();
                while (itr.hasNext()) {
                    Object obj = itr.next();
                    // Only keys containing a space are kept, renamed to their second
                    // space-separated word; for example, "x notifyid" becomes "notifyid". A null
                    // or blank value is stored as "".
                    if (obj.toString().indexOf(" ") != -1) {
                        String[] key = obj.toString().split(" ");
                        String key1 = key[1];
                        Object value = hp.get(obj.toString());
                        if (hp.get(obj) != null && !hp.get(obj).toString().trim().equals("")) {
                            innerHash.put(key1, hp.get(obj));
                        } else {
                            innerHash.put(key1, "");
                        }
                    }
                }
                // When this row has the same status as the previous row, role names are joined
                // with ", " and role ids with ",". For example, previous ids "3" and this row's
                // "7" give "3,7". A value already contained in the previous string is not appended
                // again.
                if (innerHash.get("currentstatusid") != null && clone1.get("currentstatusid") != null && innerHash.get("currentstatusid").equals(clone1.get("currentstatusid"))) {
                    String ctrolename = "";
                    if (innerHash.get("notify_currentstatusname") != null && !clone1.get("notify_currentstatusname").equals(innerHash.get("notify_currentstatusname"))) {
                        String cc = (String) clone1.get("notify_currentstatusname");
                        String hh = innerHash.get("notify_currentstatusname").toString();
                        if (cc.indexOf(hh) == -1) {
                            ctrolename = (String) clone1.get("notify_currentstatusname") + ", " + (String) innerHash.get("notify_currentstatusname");
                        } else {
                            ctrolename = (String) clone1.get("notify_currentstatusname");
                        }
                    } else {
                        ctrolename = (String) clone1.get("notify_currentstatusname");
                    }
                    innerHash.put("notify_currentstatusname", ctrolename);
                    String ctroleid = "";
                    if (innerHash.get("notify_currentstatusid") != null && !clone1.get("notify_currentstatusid").toString().equals(innerHash.get("notify_currentstatusid").toString())) {
                        String cc = clone1.get("notify_currentstatusid").toString();
                        String hh = innerHash.get("notify_currentstatusid").toString();
                        if (cc.indexOf(hh) == -1) {
                            ctroleid = clone1.get("notify_currentstatusid").toString() + "," + innerHash.get("notify_currentstatusid").toString();
                        } else {
                            ctroleid = clone1.get("notify_currentstatusid").toString();
                        }
                    } else if (clone1.get("notify_currentstatusid") != null) {
                        ctroleid = clone1.get("notify_currentstatusid").toString();
                    }
                    innerHash.put("notify_currentstatusid", ctroleid);
                }
                // The processed row is remembered for comparison with the next row. A later row of
                // the same status overwrites the earlier entry under the same key, so the last
                // entry holds the merged roles.
                clone1 = (TreeMap) innerHash.clone();
                Long statusid = (Long) innerHash.get("currentstatusid");
                String key = innerHash.get("currentstageid").toString() + "_" + statusid.toString();
                hash.put(key, innerHash);
            }
            logger.log(Level.FINE, "Treemap in getAllStageVsStatusDetails:{0}", new Object[]{hash});
            return hash;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Loads non-deleted stages joined with their non-deleted statuses and configuration rows,
     * sorted by stage id. The result is cached under STAGE_STATUS_MODEL.
     */
    public DataObject getStageStatusModelforutil() throws Exception {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StageDefinition");
            tableNames.add("Change_StatusDefinition");
            DataObject stageStatDO = null;
            stageStatDO = (DataObject) CacheUtil.getFromCache("STAGE_STATUS_MODEL", tableNames, true);
            if (stageStatDO == null) {
                //STAGE vs STATUS
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
                Join join1 = new Join("Change_StageDefinition", "Change_StatusDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 2);
                stageSQL.addJoin(join1);
                Join join2 = new Join("Change_StatusDefinition", "changewf_statusconfigurations", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, 2);
                stageSQL.addJoin(join2);

                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));

                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), false, 0);
                cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
                stageSQL.setCriteria(cri);

                SortColumn stageSort = new SortColumn("Change_StageDefinition", "WFSTAGEID", true);
                stageSQL.addSortColumn(stageSort);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache("STAGE_STATUS_MODEL", stageStatDO, tableNames);
            }
            logger.log(Level.FINE, "do in stagestatusmodel for util::{0}", new Object[]{stageStatDO});
            return stageStatDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Same query as above, but toAllowDeleted true keeps deleted statuses. Deleted stages are
     * still left out. Without deleted statuses it shares the cache key STAGE_STATUS_MODEL with the
     * method above; with them it uses a separate key.
     */
    public DataObject getStageStatusModelforutil(Boolean toAllowDeleted) throws Exception {
        try {
            ArrayList tableNames = new ArrayList();
            tableNames.add("Change_StageDefinition");
            tableNames.add("Change_StatusDefinition");
            DataObject stageStatDO = null;
            // A null argument also selects the STAGE_STATUS_MODEL key.
            String cacheKey = Boolean.TRUE.equals(toAllowDeleted) ? "STAGE_STATUS_MODEL_WITH_DELETED" : "STAGE_STATUS_MODEL";
            stageStatDO = (DataObject) CacheUtil.getFromCache(cacheKey, tableNames, true);
            if (stageStatDO == null) {
                //STAGE vs STATUS
                SelectQuery stageSQL = new SelectQueryImpl(Table.getTable("Change_StageDefinition"));
                Join join1 = new Join("Change_StageDefinition", "Change_StatusDefinition", new String[]{"WFSTAGEID"}, new String[]{"WFSTAGEID"}, 2);
                stageSQL.addJoin(join1);
                Join join2 = new Join("Change_StatusDefinition", "changewf_statusconfigurations", new String[]{"WFSTATUSID"}, new String[]{"STATUSID"}, 2);
                stageSQL.addJoin(join2);

                stageSQL.addSelectColumn(Column.getColumn("Change_StageDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("Change_StatusDefinition", "*"));
                stageSQL.addSelectColumn(Column.getColumn("changewf_statusconfigurations", "*"));

                Criteria cri = new Criteria(Column.getColumn("Change_StageDefinition", "ISDELETED"), false, 0);
                // This unboxes toAllowDeleted, so a null argument throws NullPointerException
                // whenever the cache misses.
                if (!toAllowDeleted) {
                    cri = cri.and(new Criteria(Column.getColumn("Change_StatusDefinition", "ISDELETED"), false, 0));
                }
                stageSQL.setCriteria(cri);

                SortColumn stageSort = new SortColumn("Change_StageDefinition", "WFSTAGEID", true);
                stageSQL.addSortColumn(stageSort);
                stageStatDO = DataAccessUtil.getInstance().get(stageSQL);
                CacheUtil.addToCache(cacheKey, stageStatDO, tableNames);
            }
            logger.log(Level.FINE, "do in stagestatusmodel for util::{0}", new Object[]{stageStatDO});
            return stageStatDO;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Restricts a query to workflows whose MODULEID is the "change" module's id. The given
     * criteria is ANDed with that condition, or the condition is returned alone when none is
     * given.
     */
    private Criteria addModuleCriteriaForWf(Criteria criteria) {
        Criteria moduleCriteria = new Criteria(Column.getColumn("Workflow", "MODULEID"), WorkflowModuleUtil.getModuleId("change"), 0);
        if (criteria == null) {
            return moduleCriteria;
        }
        return criteria.and(moduleCriteria);
    }

    /**
     * Deletes every ChangeWorkflowStatement row for the change. A failure is only printed, and the
     * caller is not told.
     */
    public void resetChangeWorkflowStatement(Long changeId) {
        Criteria delCriteria = new Criteria(Column.getColumn("ChangeWorkflowStatement", "CHANGEID"), changeId, 0);
        try {
            DataAccessUtil.getInstance().delete(delCriteria);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
