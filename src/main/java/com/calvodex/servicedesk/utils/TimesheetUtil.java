/*
 * Manages technician timesheets built from worklog charges. Configuration is read through a cached
 * DataObject. Each period's charges are grouped per entity and day into Timecard and
 * TimecardDetails rows, and status changes are recorded in TimesheetApprovalHistory and announced
 * by mail. addOrUpdateTimesheet is the core path: it runs a live and an archive aggregation query
 * for the logged-in technician and loads the raw charges once. It then calls addTimeCardDetails
 * for each aggregated row, which calls addTimeCardToCharge, before the whole DataObject is added
 * or updated in one write. recalculateTimesheet deletes a sheet's day details before rerunning
 * that path, and the worklog hooks at the end either mark timecards dirty or reject worklog
 * changes once a sheet is submitted or approved.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Operation;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.Period;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The charge queries and the timesheet a new sheet is created for take the technician from
 * ServiceDeskUtil's logged-in user, not from a parameter, so those callers must run in that
 * technician's own request context.
 */
public class TimesheetUtil {
    /**
     * Filled lazily by getInstance. Whichever object the first call stores is returned to every
     * later caller, whether it is a registered override or a plain TimesheetUtil.
     */
    private static TimesheetUtil timesheetUtil = null;
    private static Logger logger = Logger.getLogger(TimesheetUtil.class.getName());
    /**
     * Timesheet STATUSID values that the permission and worklog checks below compare rows against.
     * When a row is created or changed, the ID is instead looked up by status name through
     * getTimesheetStatusId, for example "Unsubmitted".
     */
    public static final Long UNSUBMITTED = 1L;
    public static final Long SUBMITTED = 2L;
    public static final Long RECALLED = 3L;
    public static final Long REJECTED = 4L;
    public static final Long APPROVED = 5L;

    /**
     * An instance registered with ServiceDeskUtil under TIMESHEET_UTIL takes precedence over the
     * plain class. This lets the protected query and transform methods below be replaced, while
     * every internal getInstance call reaches the same object.
     */
    public static TimesheetUtil getInstance() throws Exception {
        if (timesheetUtil == null) {
            ServiceDeskUtil.getInstance();
            timesheetUtil = (TimesheetUtil) ServiceDeskUtil.getUtilClassInstance("TIMESHEET_UTIL", null);
            if (timesheetUtil == null) {
                timesheetUtil = new TimesheetUtil();
            }
        }
        return timesheetUtil;
    }

    /**
     * Compares both STARTTIME and ENDTIME of the technician's timesheets against the one instant
     * startDate and returns the single matching ID. Worklog code passes a worklog's start time
     * here to find the sheet that the worklog would count toward.
     */
    public Long getTechnicianTimesheetId(Long startDate, Long techId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Timesheet", "STARTTIME"), startDate, 6);
        crit = crit.and(new Criteria(Column.getColumn("Timesheet", "ENDTIME"), startDate, 4));
        crit = crit.and(new Criteria(Column.getColumn("Timesheet", "TECHNICIANID"), techId, 0));
        return (Long) DBUtilities.getInstance().getResultObject("Timesheet", crit, "ID");
    }

    /**
     * Reads every configuration row straight from the database, skipping the cache.
     * updateTimesheetConfigs uses this so that its edits start from the stored rows and not from a
     * cached copy.
     */
    private DataObject getTimesheetConfigDOFromDB() throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TimesheetConfiguration"));
        sq.addSelectColumn(Column.getColumn("TimesheetConfiguration", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Read path for all configuration lookups. On a cache miss the rows are loaded and cached
     * under TIMESHEET_CONFIG, registered against the TimesheetConfiguration table name, and later
     * calls reuse that same DataObject.
     */
    public DataObject timesheetConfigDO() throws Exception {
        DataObject timeSheetConfigDO = (DataObject) CacheUtil.getFromCache("TIMESHEET_CONFIG", false);
        if (timeSheetConfigDO == null) {
            timeSheetConfigDO = getTimesheetConfigDOFromDB();
            ArrayList tableNames = new ArrayList(1);
            tableNames.add("TimesheetConfiguration");
            CacheUtil.addToCache("TIMESHEET_CONFIG", timeSheetConfigDO, tableNames);
        }
        return timeSheetConfigDO;
    }

    /**
     * Builds the configuration JSON that clients see, one key per NAME row with its VALUE string.
     * exclude_technicians is the exception and becomes a list of id and name objects.
     */
    public JSONObject getTimesheetConfiguration() throws Exception {
        DataObject dob = timesheetConfigDO();
        Iterator configIter = dob.getRows("TimesheetConfiguration");
        Row configRow = null;
        JSONObject configJson = new JSONObject();
        while (configIter.hasNext()) {
            configRow = (Row) configIter.next();
            String name = (String) configRow.get("NAME");
            // exclude_technicians is always returned, but getTechniciansJsonArray trims it to the
            // caller's own entry unless the caller is an SD admin.
            if ("exclude_technicians".equals(name)) {
                configJson.put(name, getTechniciansJsonArray((String) configRow.get("VALUE")));
            } else if (HdServiceDeskUtil.getInstance().isSDAdmin() || "start_of_period".equals(name) || "period".equals(name) || "add_worklog_after_timesheet_approval".equals(name) || "total_hours_per_period".equals(name) || "total_hours_per_day".equals(name)) {
                configJson.put(name, (String) configRow.get("VALUE"));
                // Written again for each admitted row, always with the same value. A non-admin
                // whose stored rows include none of the whitelisted names therefore gets no
                // config_start_of_period.
                configJson.put("config_start_of_period", getConfiguredStartDay());
            }
        }
        return configJson;
    }

    /**
     * Looks the NAME up inside the cached DataObject, so no query runs per call. Callers compare
     * the result with string literals such as "true", "false" or day names.
     */
    public String getTimesheetConfigValue(String name) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TimesheetConfiguration", "NAME"), name, 0);
        DataObject timeSheetConfigDO = timesheetConfigDO();
        if (timeSheetConfigDO != null) {
            return (String) timeSheetConfigDO.getValue("TimesheetConfiguration", "VALUE", crit);
        } else {
            return null;
        }
    }

    /**
     * Parses the stored exclusion list back into Long technician IDs. An empty stored value gives
     * an empty list.
     */
    public ArrayList getExcludeTechList() throws Exception {
        ArrayList techsArray = new ArrayList();
        String value = getTimesheetConfigValue("exclude_technicians");
        if (!"".equals(value)) {
            // The separator must match the ", " that getTechIdsString writes. For example, "5, 7"
            // becomes [5, 7].
            String techs[] = value.split(", ");
            for (String tech : techs) {
                techsArray.add(Long.valueOf(tech));
            }
        }
        return techsArray;
    }

    /**
     * The argument only decides whether anything is returned at all. The IDs themselves are reread
     * from the stored configuration through getExcludeTechList, and their names come from the
     * all-technician table.
     */
    public JSONArray getTechniciansJsonArray(String techs) throws Exception {
        JSONArray techArray = new JSONArray();
        if (!"".equals(techs)) {
            Hashtable techTable = ServiceDeskUtil.getInstance().getAllTechnician();
            ArrayList excludedTechList = getExcludeTechList();
            int excludedTechListSize = excludedTechList.size();
            JSONObject techObj = null;
            Long userId = null;
            // A non-admin sees at most one entry, themselves, and only when they are on the
            // exclusion list. Otherwise the array stays empty.
            if (!HdServiceDeskUtil.getInstance().isSDAdmin()) {
                userId = ServiceDeskUtil.getInstance().getUserId();
                if (excludedTechList.contains(userId)) {
                    techObj = new JSONObject();
                    techObj.put("id", userId);
                    techObj.put("name", techTable.get(userId));
                    techArray.put(techObj);
                }
            } else {
                // Admins get every excluded technician, in stored order. A name is whatever
                // getAllTechnician holds for that ID, so an ID missing from the table gets no
                // name.
                for (int i = 0; i < excludedTechListSize; i++) {
                    userId = (Long) excludedTechList.get(i);
                    techObj = new JSONObject();
                    techObj.put("id", userId);
                    techObj.put("name", techTable.get(userId));
                    techArray.put(techObj);
                }
            }
        }
        return techArray;
    }

    /**
     * Only the first object of inputData is read. Each of its keys overwrites the VALUE of the
     * configuration row with the same NAME, and the changed rows are saved in one update.
     */
    public JSONObject updateTimesheetConfigs(JSONArray inputData) throws Exception {
        logger.log(Level.INFO, "updating Timesheet settings............");
        JSONObject timesheetSettingsObj = inputData.getJSONObject(0);
        DataObject timesheetConfigDO = getTimesheetConfigDOFromDB();
        Iterator keys = timesheetSettingsObj.keys();
        String key = null, val = null;
        Criteria crit = null;
        Row timesheetConfigRow = null;
        while (keys.hasNext()) {
            key = (String) keys.next();
            val = null;
            if ("exclude_technicians".equals(key)) {
                // The client sends exclusions as id objects. They are stored as the
                // comma-separated string that getExcludeTechList parses, with unknown technician
                // IDs dropped.
                val = getTechIdsString(timesheetSettingsObj.getJSONArray(key));
            } else {
                val = timesheetSettingsObj.getString(key);
            }
            crit = new Criteria(Column.getColumn("TimesheetConfiguration", "NAME"), key, 0);
            // Each incoming key is expected to name an existing configuration row, because the row
            // is fetched and changed in place; no new row is created here.
            timesheetConfigRow = timesheetConfigDO.getRow("TimesheetConfiguration", crit);
            timesheetConfigRow.set("VALUE", val);
            timesheetConfigDO.updateRow(timesheetConfigRow);
        }
        ResourcesUtil.getInstance().update(timesheetConfigDO);
        // The result is rebuilt through timesheetConfigDO, so what the caller sees comes from the
        // cache path, not from the rows just written.
        return getTimesheetConfiguration();
    }

    /**
     * Joins only IDs that are present in the all-technician table. For example, ids 5, 9 and 7
     * where 9 is not a technician give "5, 7".
     */
    public String getTechIdsString(JSONArray techArray) throws Exception {
        StringBuilder techs = new StringBuilder();
        int size = techArray.length();
        if (size > 0) {
            Hashtable allTechTable = ServiceDeskUtil.getInstance().getAllTechnician();
            JSONObject obj = techArray.getJSONObject(0);
            Long id = obj.getLong("id");
            if (allTechTable.containsKey(id)) {
                techs.append(id);
            }
            for (int i = 1; i < size; i++) {
                obj = techArray.getJSONObject(i);
                id = obj.getLong("id");
                if (allTechTable.containsKey(id)) {
                    // The separator goes in only once something is already written. A dropped
                    // first ID therefore leaves no leading ", ".
                    if (techs.length() > 0) {
                        techs.append(", ");
                    }
                    techs.append(id);
                }
            }
        }
        return techs.toString();
    }

    /**
     * Returns the ID of the timesheet that the charge is linked to through its timecard, or null
     * when the charge is not on any timesheet yet.
     */
    public Long getWorklogTimesheetId(Long chargeId) throws Exception {
        DataObject dob = getWorklogTimesheetDo(chargeId);
        if (!dob.isEmpty()) {
            return (Long) dob.getRow("Timesheet").get("ID");
        }
        return null;
    }

    /**
     * Reaches the timesheet from a charge through Timecard and TimecardToCharge, filtered on
     * CHARGEID. The Timecard rows in the result are those linked to this charge, which
     * markTimeCardRowAsDirty relies on when it is given no explicit row.
     */
    public DataObject getWorklogTimesheetDo(Long chargeId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Timesheet"));
        sq.addJoin(new Join("Timesheet", "Timecard", new String[]{"ID"}, new String[]{"TIMESHEETID"}, 2));
        sq.addJoin(new Join("Timecard", "TimecardToCharge", new String[]{"ID"}, new String[]{"TIMECARDID"}, 2));
        Criteria crit = new Criteria(Column.getColumn("TimecardToCharge", "CHARGEID"), chargeId, 0);
        sq.addSelectColumn(Column.getColumn("Timesheet", "*"));
        sq.addSelectColumn(Column.getColumn("Timecard", "*"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Issues one UPDATE of APPROVERID for the given sheet without loading it first, so a missing
     * ID simply changes no rows.
     */
    public void updateApprover(Long timesheetId, Long approverId) throws Exception {
        UpdateQueryImpl query = new UpdateQueryImpl("Timesheet");
        Criteria updateCrit = new Criteria(Column.getColumn("Timesheet", "ID"), timesheetId, 0);
        query.setCriteria(updateCrit);
        query.setUpdateColumn("APPROVERID", approverId);
        ResourcesUtil.getInstance().update(query);
    }

    /**
     * Sends one configured mail for a timesheet event. Subject and body templates come from the
     * notification type, and placeholders are filled from timeSheetDo. Nothing is sent when the
     * type is disabled, userId is null or the user has no e-mail address.
     */
    public void notifyOnTimeSheet(Long entityId, Long userId, String notificationType, DataObject timeSheetDo, Long loggedinuserId) {
        try {
            Boolean notificationEnabled = NotificationUtil.getInstance().isNotificationEnabled(notificationType);

            if (notificationEnabled) {

                String title = NotificationStringParser.getInstance().getSubjectConfiguration(notificationType);
                String content = NotificationStringParser.getInstance().getContentConfiguration(notificationType);

                // timeSheetDo has to contain the tables that the template refers to. notifyUser
                // loads it with getTimesheetSQL(id, true), which adds the technician and approver
                // user rows.
                content = NotificationStringParser.getInstance().getNotificationString(timeSheetDo, content, false, null, "Timesheet");

                String toAddress = null;
                String messageID = null;
                if (userId != null) {
                    toAddress = NotificationFactory.getInstance().getNotifyToAddress(userId, "E-Mail");
                    if (toAddress != null && !toAddress.equals("")) {
                        logger.log(Level.FINE, "Notifying to " + toAddress + " title " + title + " content " + content);
                        // The global notification setting chooses between an HTML send and a
                        // plain-text send; both take the same title and content.
                        if (HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                            messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null);
                        } else {
                            messageID = NotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Every exception inside the method is logged here and not rethrown, so a notification
            // failure does not reach the caller that changed the timesheet.
            logger.log(Level.SEVERE, "Exception while trying  to send notification.", e);
        }
    }

    /**
     * Moves the sheet to the status whose name is action and records the transition with the old
     * and new IDs and the comment. An empty DataObject changes nothing.
     */
    public void updateTimeSheetStatus(DataObject dob, String action, String comment) throws Exception {
        if (!dob.isEmpty()) {
            Row timeSheetRow = dob.getRow("Timesheet");
            Long timeSheetId = (Long) timeSheetRow.get("ID");
            if (timeSheetRow != null) {
                Long oldStatusId = (Long) timeSheetRow.get("STATUSID");
                // The action string is looked up as a status NAME, for example "Approved" or
                // "Rejected", so it must match a row in TimesheetStatusDefinition.
                Long newStatusId = getTimesheetStatusId(action);
                timeSheetRow.set("STATUSID", newStatusId);
                dob.updateRow(timeSheetRow);
                // History goes into a separate DataObject because dob is written with update and
                // the history row needs an add. The timesheet update runs first, then the history
                // insert.
                DataObject histDob = ResourcesUtil.getInstance().constructDataObject();
                addTimeSheetHistory(histDob, timeSheetId, oldStatusId, newStatusId, comment);
                ResourcesUtil.getInstance().update(dob);
                ResourcesUtil.getInstance().add(histDob);
            }
        }
    }

    /**
     * Loads the notification data for a sheet and then either queues a mail job or sends directly.
     * Any failure is logged and swallowed so the caller's action still completes.
     */
    public void notifyUser(Long timeSheetId, Long userId, String notifyType) {
        logger.log(Level.INFO, "in notifyOnTimesheet for timeSheetId " + timeSheetId + " notType: " + notifyType);
        try {
            SelectQueryImpl sq = getTimesheetSQL(timeSheetId, true);
            // For a rejection mail the history rows are joined in, but only entries whose TOSTATUS
            // is REJECTED. They are ordered by history ID, so the template can reach the rejection
            // entries and their comments.
            if ("notifyTimesheetRejectionToTechnician".equals(notifyType)) {
                sq.addJoin(new Join("Timesheet", "TimesheetApprovalHistory", new String[]{"ID"}, new String[]{"TIMESHEETID"}, 1));
                sq.addSelectColumn(Column.getColumn("TimesheetApprovalHistory", "*"));
                sq.addSortColumn(new SortColumn(Column.getColumn("TimesheetApprovalHistory", "ID"), false));
                Criteria crit = sq.getCriteria();
                crit = crit.and(new Criteria(Column.getColumn("TimesheetApprovalHistory", "TOSTATUS"), REJECTED, 0));
                sq.setCriteria(crit);
            }
            DataObject timeSheetDo = DataAccessUtil.getInstance().get(sq);

            // When the job scheduler runs, the mail goes out asynchronously. The job input carries
            // the IDs, the notify type and the current logged-in user, because the job runs
            // outside this request.
            if (JobScheduler.isJobSchedulerRunning()) {
                long t1 = System.currentTimeMillis();
                JSONObject jobInputJson = new JSONObject();
                jobInputJson.put("ENTITY_NAME", "TIMESHEET");
                jobInputJson.put("ENTITY_ID", timeSheetId);
                jobInputJson.put("USER_ID", userId);
                jobInputJson.put("LOGGED_IN_USER_ID", ServiceDeskUtil.getInstance().getUserId());
                jobInputJson.put("NOTIFY_TYPE", notifyType);
                jobInputJson.put("NOTIFY_FROM", "TIMESHEETUTIL");
                JobInputObjectStore jobInputObjectStore = new JobInputObjectStore();
                // The already loaded DataObject travels in the object store under TIMESHEET_DO, so
                // the job can use the same rows without querying again.
                if (timeSheetDo != null) {
                    jobInputObjectStore.addObject("TIMESHEET_DO", timeSheetDo);
                }
                JobInput jobInput = new JobInput(jobInputJson);
                JobQueue.addOneTimeJobToQueue(jobInput, jobInputObjectStore, JobExecutorEnum.MAIL_NOTIFICATION_JOB);
                logger.log(Level.INFO, "Job Scheduled SuccessFully");
                Long t2 = System.currentTimeMillis();
                logger.log(Level.FINE, "ASYNC:::TIME_TAKEN::" + (t2 - t1));
            } else {
                // Without a running scheduler the mail goes out synchronously on this thread, with
                // the same data the job would have received.
                notifyOnTimeSheet(timeSheetId, userId, notifyType, timeSheetDo, ServiceDeskUtil.getInstance().getUserId());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while sending notification [" + notifyType + "] to user [" + userId + "] for Timesheet [" + timeSheetId + "]", e);
            e.printStackTrace();
        }
    }

    /**
     * Loads the plain sheet with its timecards, day details and charge links, without the user
     * rows that notifications need.
     */
    public DataObject getTimeSheetDO(Long timeSheetId) throws Exception {
        return getTimeSheetDO(timeSheetId, false);
    }

    /**
     * Shared query for one sheet with its Timecard, TimecardDetails and TimecardToCharge rows.
     * notifyUser extends the returned query before running it, which is why the query is returned
     * rather than executed.
     */
    public SelectQueryImpl getTimesheetSQL(Long timesheetId, boolean forNotification) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Timesheet"));
        sq.addJoin(new Join("Timesheet", "Timecard", new String[]{"ID"}, new String[]{"TIMESHEETID"}, 1));
        sq.addJoin(new Join("Timecard", "TimecardDetails", new String[]{"ID"}, new String[]{"ID"}, 1));
        sq.addJoin(new Join("Timecard", "TimecardToCharge", new String[]{"ID"}, new String[]{"TIMECARDID"}, 1));
        if (forNotification) {
            // AaaUser is joined twice under the aliases TimesheetTechnician and TimesheetApprover.
            // This lets notification templates refer to the technician and the approver
            // separately.
            sq.addJoin(new Join("Timesheet", "AaaUser", new String[]{"TECHNICIANID"}, new String[]{"USER_ID"}, "Timesheet", "TimesheetTechnician", 1));
            sq.addJoin(new Join("Timesheet", "AaaUser", new String[]{"APPROVERID"}, new String[]{"USER_ID"}, "Timesheet", "TimesheetApprover", 1));
            sq.addSelectColumn(Column.getColumn("TimesheetApprover", "*"));
            sq.addSelectColumn(Column.getColumn("TimesheetTechnician", "*"));
        }
        Criteria crit = new Criteria(Column.getColumn("Timesheet", "ID"), timesheetId, 0);
        sq.addSelectColumn(Column.getColumn("Timesheet", "*"));
        sq.addSelectColumn(Column.getColumn("Timecard", "*"));
        sq.addSelectColumn(Column.getColumn("TimecardDetails", "*"));
        sq.addSelectColumn(Column.getColumn("TimecardToCharge", "*"));
        sq.setCriteria(crit);
        return sq;
    }

    public DataObject getTimeSheetDO(Long timeSheetId, boolean forNotification) throws Exception {
        SelectQueryImpl sq = getTimesheetSQL(timeSheetId, forNotification);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Appends one history row to dob but does not save it. The caller decides when dob is
     * persisted. TIME is the current clock and OPERATIONOWNERID is the logged-in user.
     */
    public void addTimeSheetHistory(DataObject dob, Long timeSheetId, Long oldStatusId, Long newStatusId, String comment) throws Exception {
        Row histRow = new Row("TimesheetApprovalHistory");
        histRow.set("TIMESHEETID", timeSheetId);
        histRow.set("TIME", System.currentTimeMillis());
        histRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
        histRow.set("FROMSTATUS", oldStatusId);
        histRow.set("TOSTATUS", newStatusId);
        histRow.set("COMMENTS", comment);
        dob.addRow(histRow);
    }

    /**
     * Translates a status name into its ID through TimesheetStatusDefinition. An unknown name
     * yields whatever getResultObject returns for no match.
     */
    public Long getTimesheetStatusId(String statusName) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("TimesheetStatusDefinition", "NAME"), statusName, 0);
        return (Long) DBUtilities.getInstance().getResultObject("TimesheetStatusDefinition", crit, "ID");
    }

    /**
     * Builds the live aggregation for the logged-in technician: charges in the range, summed per
     * entity and per calendar day. Request, problem, change and task (with project) columns come
     * through outer joins, so each result row has the IDs of only the entity types the charge is
     * linked to.
     */
    public SelectQueryImpl getSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("WorkOrderToCharge", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        sq.addJoin(new Join("WorkOrderToCharge", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        sq.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("ProblemToCharge", "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));
        sq.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("ChangeToCharge", "ChangeDetails", new String[]{"CHANGEID"}, new String[]{"CHANGEID"}, 1));
        sq.addJoin(new Join("ChangeDetails", "Change_StatusDefinition", new String[]{"WFSTATUSID"}, new String[]{"WFSTATUSID"}, 1));
        sq.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("TaskToCharge", "TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        sq.addJoin(new Join("TaskDetails", "TaskToProjects", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        sq.addJoin(new Join("TaskToProjects", "ProjectDetails", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, 1));
        // Both bounds apply to the charge's TS_STARTTIME. A charge is therefore counted by when it
        // started, however long it ran.
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startDate, 4);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endDate, 6));
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0));
        // These aliases are the exact map keys that getTimesheetData reads, so renaming one breaks
        // the transform.
        Column woId = Column.getColumn("WorkOrder", "WORKORDERID", "WorkOrder Id");
        sq.addSelectColumn(woId);
        Column woTitle = Column.getColumn("WorkOrder", "TITLE", "WorkOrder Title");
        sq.addSelectColumn(woTitle);
        Column woStatusId = Column.getColumn("WorkOrderStates", "STATUSID", "WorkOrder StatusId");
        sq.addSelectColumn(woStatusId);
        Column woSiteId = Column.getColumn("WorkOrder", "SITEID", "WorkOrder SiteId");
        sq.addSelectColumn(woSiteId);
        Column problemId = Column.getColumn("Problem", "PROBLEMID", "Problem Id");
        sq.addSelectColumn(problemId);
        Column problemTitle = Column.getColumn("Problem", "TITLE", "Problem Title");
        sq.addSelectColumn(problemTitle);
        Column problemStatusId = Column.getColumn("Problem", "STATUSID", "Problem StatusId");
        sq.addSelectColumn(problemStatusId);
        Column problemSiteId = Column.getColumn("Problem", "SITEID", "Problem SiteId");
        sq.addSelectColumn(problemSiteId);
        Column changeId = Column.getColumn("ChangeDetails", "CHANGEID", "Change Id");
        sq.addSelectColumn(changeId);
        Column changeStatus = Column.getColumn("Change_StatusDefinition", "STATUSDISPLAYNAME", "Change Status");
        sq.addSelectColumn(changeStatus);
        Column changeTitle = Column.getColumn("ChangeDetails", "TITLE", "Change Title");
        sq.addSelectColumn(changeTitle);
        Column changeSiteId = Column.getColumn("ChangeDetails", "SITEID", "Change SiteId");
        sq.addSelectColumn(changeSiteId);
        Column taskId = Column.getColumn("TaskDetails", "TASKID", "Task Id");
        sq.addSelectColumn(taskId);
        Column taskSiteId = Column.getColumn("TaskDetails", "SITEID", "Task SiteId");
        sq.addSelectColumn(taskSiteId);
        Column taskStatusId = Column.getColumn("TaskDetails", "STATUSID", "Task StatusId");
        sq.addSelectColumn(taskStatusId);
        Column taskTitle = Column.getColumn("TaskDetails", "TITLE", "Task Title");
        sq.addSelectColumn(taskTitle);
        Column projectId = Column.getColumn("ProjectDetails", "PROJECTID", "Project Id");
        sq.addSelectColumn(projectId);
        Column projectTitle = Column.getColumn("ProjectDetails", "TITLE", "Project Title");
        sq.addSelectColumn(projectTitle);

        // TIMESPENT is summed across all charges sharing the group-by values below, so one row is
        // the total time one entity received on one day.
        Column timeSpent = new Column("ChargesTable", "TIMESPENT", "Timespent").summation();
        timeSpent.setColumnAlias("Timespent");
        sq.addSelectColumn(timeSpent);
        // TS_STARTTIME is in milliseconds and TO_TIMESTAMP takes epoch seconds, hence the
        // division: 1,700,000,000,000 ms becomes 1,700,000,000 s. EXTRACT then takes the day,
        // month and year in the database's own time conversion, not in getCalendarInstance's zone.
        Column date = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("ChargesTable", "TS_STARTTIME"), new Integer(1000));
        date.setDataType("BIGINT");
        Column day = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Day")});
        day.setDataType("INTEGER");
        day.setColumnAlias("Day");
        sq.addSelectColumn(day);
        Column month = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Month")});
        month.setDataType("INTEGER");
        month.setColumnAlias("Month");
        sq.addSelectColumn(month);
        Column year = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Year")});
        year.setDataType("INTEGER");
        year.setColumnAlias("Year");
        sq.addSelectColumn(year);
        // Grouping on every selected entity column plus the three date parts gives one row per
        // entity per day. Titles and statuses have to be grouped too, because they are selected
        // without aggregation.
        ArrayList<Column> grpByColumns = new ArrayList<>();
        grpByColumns.add(woId);
        grpByColumns.add(woTitle);
        grpByColumns.add(woStatusId);
        grpByColumns.add(woSiteId);
        grpByColumns.add(problemId);
        grpByColumns.add(problemTitle);
        grpByColumns.add(problemStatusId);
        grpByColumns.add(problemSiteId);
        grpByColumns.add(changeId);
        grpByColumns.add(changeStatus);
        grpByColumns.add(changeTitle);
        grpByColumns.add(changeSiteId);
        grpByColumns.add(taskId);
        grpByColumns.add(taskSiteId);
        grpByColumns.add(taskStatusId);
        grpByColumns.add(taskTitle);
        grpByColumns.add(projectId);
        grpByColumns.add(projectTitle);
        grpByColumns.add(day);
        grpByColumns.add(month);
        grpByColumns.add(year);
        sq.addGroupByColumns(grpByColumns);
        sq.setCriteria(crit);
        // MDHSettings gets the finished query last, after the criteria are set, and may adjust it
        // before it is returned.
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        return sq;
    }

    /**
     * Scans the preloaded charges in memory, not the database. It keeps charges whose TS_STARTTIME
     * falls in the day window and whose baseTable link row has baseColumn equal to entityId, and
     * returns their CHARGEID values.
     */
    public ArrayList getEntityChargesList(Long startTime, Long endTime, String baseTable, String baseColumn, Long entityId, DataObject timesheetChargesDo) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startTime, 4);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endTime, 6));
        ArrayList chargesList = new ArrayList();
        Iterator entityChargesIter = timesheetChargesDo.getRows("ChargesTable", crit);
        Row chargeRow = null;
        while (entityChargesIter.hasNext()) {
            chargeRow = (Row) entityChargesIter.next();

            // getRow with the charge row finds the link row in baseTable that is related to this
            // charge inside the DataObject. It is null when the charge is not linked through that
            // table.
            Row entityRow = timesheetChargesDo.getRow(baseTable, chargeRow);
            if (entityRow != null) {
                if (!"TaskToCharge".equals(baseTable)) {
                    // charges that also belong to a task are counted under the task
                    Row taskRow = timesheetChargesDo.getRow("TaskToCharge", chargeRow);
                    if (taskRow == null) {
                        if (entityId.equals((Long) entityRow.get(baseColumn))) {
                            chargesList.add(entityRow.get("CHARGEID"));
                        }
                        continue;
                    }
                    continue;
                }
                // Only task links reach this point, so a charge linked to both a request and a
                // task appears here under its task, matching how addOrUpdateTimesheet picks Task
                // first.
                if (entityId.equals((Long) entityRow.get(baseColumn))) {
                    chargesList.add(entityRow.get("CHARGEID"));
                }
            }

        }

        return chargesList;
    }

    /**
     * Links every charge of this entity on this day to the timecard. In update mode it first looks
     * for an existing link row, so recalculating adds no duplicate links. The caller's Calendar is
     * modified and left at the end of the day.
     */
    public void addTimeCardToCharge(DataObject dob, Row timeCardRow, String baseTable, String baseColumn, Long entityId, Calendar date, DataObject timesheetChargesDo, Boolean isUpdate) throws Exception {
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        // The window runs from 00:00:00.000 to 23:59:59.999 of the given day, in the calendar's
        // own time zone.
        Long startTime = date.getTimeInMillis();

        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        date.set(Calendar.SECOND, 59);
        date.set(Calendar.MILLISECOND, 999);
        Long endTime = date.getTimeInMillis();
        ArrayList chargesList = getEntityChargesList(startTime, endTime, baseTable, baseColumn, entityId, timesheetChargesDo);
        Iterator chargesIter = chargesList.iterator();
        Long chargeId = null;
        Object timeCardId = null;
        // Existing links can only be looked up for a card that already has an ID. For a new card
        // timeCardId stays null and the lookup finds nothing, so every charge gets a fresh link
        // row.
        if (isUpdate && timeCardRow.get("ID") != null) {
            timeCardId = timeCardRow.get("ID");
        }
        while (chargesIter.hasNext()) {
            Row cardToChargeRow = null;
            chargeId = (Long) chargesIter.next();
            if (isUpdate) {
                Criteria crit = new Criteria(Column.getColumn("TimecardToCharge", "TIMECARDID"), timeCardId, 0);
                crit = crit.and(new Criteria(Column.getColumn("TimecardToCharge", "CHARGEID"), chargeId, 0));
                cardToChargeRow = dob.getRow("TimecardToCharge", crit);
            }
            if (cardToChargeRow == null) {
                cardToChargeRow = new Row("TimecardToCharge");
                // The link uses whatever ID the timecard row carries. New cards and their links
                // reach the database together when addOrUpdateTimesheet saves the whole
                // DataObject.
                cardToChargeRow.set("TIMECARDID", timeCardRow.get("ID"));
                cardToChargeRow.set("CHARGEID", chargeId);
                dob.addRow(cardToChargeRow);
            }

        }
    }

    /**
     * Handles one aggregated row: it finds or creates the entity's Timecard and sets its display
     * fields. It then adds one TimecardDetails row for the day and links the day's charges. One
     * card exists per entity and type for the whole sheet, with one detail row per day.
     */
    public void addTimeCardDetails(DataObject dob, Row timeSheetRow, Long entityId, Long typeId, String title, String status, String projectName,
                                   Calendar date, Long timeSpent, String baseTable, String baseColumn, DataObject timesheetChargesDo,
                                   String accountName, Boolean isUpdate, ArrayList existingTimecards) throws Exception {

        // A timecard is identified by ENTITYID together with TYPEID, because request, task, change
        // and problem IDs come from different tables and can coincide.
        Criteria crit = new Criteria(Column.getColumn("Timecard", "ENTITYID"), entityId, 0);
        crit = crit.and(new Criteria(Column.getColumn("Timecard", "TYPEID"), typeId, 0));

        Row timeCardRow = dob.getRow("Timecard", crit);
        Long startDate = (Long) timeSheetRow.get("STARTTIME");
        Object timeCardId = null;
        boolean addRow = false;
        if (timeCardRow == null) {
            addRow = true;
            timeCardRow = new Row("Timecard");
            timeCardRow.set("TIMESHEETID", timeSheetRow.get("ID"));
            timeCardRow.set("ENTITYID", entityId);
            timeCardRow.set("TYPEID", typeId);
        } else {
            // Taking the card off existingTimecards marks it as still backed by charges. Cards
            // left on the list are deleted when addOrUpdateTimesheet finishes recalculating.
            existingTimecards.remove(timeCardRow.get("ID"));

            // Rebuilding a card from current charges settles its pending changes, so a dirty card
            // becomes clean and unreviewed again.
            if(timeCardRow.get("ISDIRTY") != null && (Boolean)timeCardRow.get("ISDIRTY")) {
                timeCardRow.set("ISDIRTY", false);
                timeCardRow.set("ISREVIEWED", false);
            }
        }

        timeCardRow.set("TITLE", title);
        timeCardRow.set("STATUS", status);
        timeCardRow.set("PROJECT", projectName);
        ServiceDeskUtil.getInstance();
        if (ServiceDeskUtil.isMSPOrSCP()) {
            timeCardRow.set("ACCOUNT", accountName);
        }

        // The sheet start is read in the same calendar zone as date, so the two midnights are
        // comparable.
        Calendar cal = getCalendarInstance();
        cal.setTimeInMillis(startDate);

        // Whole days between the sheet's first midnight and this row's midnight. For a row two
        // days after the start this is 172,800,000 / 86,400,000 = 2. It must run before
        // addTimeCardToCharge, which moves date to 23:59:59.999.
        Long dayOffSet = (date.getTimeInMillis() - cal.getTimeInMillis()) / 86400000L;
        Row timeCardDetailsRow = null;

        // A new detail row is always added. Recalculation therefore depends on
        // deleteTimecardDetails having removed the old ones first.
        timeCardDetailsRow = new Row("TimecardDetails");
        timeCardDetailsRow.set("ID", timeCardRow.get("ID"));
        timeCardDetailsRow.set("DAYOFFSET", dayOffSet);
        timeCardDetailsRow.set("TOTALTIME", timeSpent);

        addTimeCardToCharge(dob, timeCardRow, baseTable, baseColumn, entityId, date, timesheetChargesDo, isUpdate);
        if (addRow) {
            dob.addRow(timeCardRow);
        } else {
            dob.updateRow(timeCardRow);
        }
        dob.addRow(timeCardDetailsRow);
    }

    /**
     * Records the submission as a move from Unsubmitted to whatever STATUSID the row now holds, so
     * the caller sets the new status before calling. Without a Timesheet row in dob nothing is
     * added.
     */
    public void addTimeSheetApprovalHistoryForSubmit(DataObject dob) throws Exception {
        Row histRow = new Row("TimesheetApprovalHistory");

        Row timeSheetRow = dob.getRow("Timesheet");
        if (timeSheetRow != null) {
            histRow.set("TIMESHEETID", timeSheetRow.get("ID"));
            histRow.set("TIME", System.currentTimeMillis());
            histRow.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserId());
            histRow.set("FROMSTATUS", getTimesheetStatusId("Unsubmitted"));
            histRow.set("TOSTATUS", timeSheetRow.get("STATUSID"));

            dob.addRow(histRow);
        }
    }

    /**
     * Collects the IDs of all the sheet's timecards. addOrUpdateTimesheet uses this list to find
     * cards that no longer have charges.
     */
    public ArrayList getTimeCardsList(Long timesheetId) throws Exception {
        ArrayList timecards = new ArrayList();

        DataObject dob = getTimeSheetDO(timesheetId);
        Iterator iter = dob.getRows("Timecard");
        Row timeCardRow = null;
        while (iter.hasNext()) {
            timeCardRow = (Row) iter.next();
            timecards.add(timeCardRow.get("ID"));
        }

        return timecards;
    }

    public Long getTotalBillableTimeSpent(Long startTime, Long endTime) throws Exception {
        return null;
    }

    /**
     * Maps timecard type names to their IDs. The names used elsewhere in this class are Task,
     * Request, Change and Problem, and a missing name maps to null.
     */
    public HashMap getTimecardTypeNameIdMap() throws Exception {
        HashMap<String, Long> map = new HashMap<String, Long>();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TimecardType"));
        sq.addSelectColumn(Column.getColumn("TimecardType", "*"));
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        if (!dob.isEmpty()) {
            Iterator timeCardTypeRows = dob.getRows("TimecardType");
            while (timeCardTypeRows.hasNext()) {
                Row row = (Row) timeCardTypeRows.next();
                map.put((String) row.get("NAME"), (Long) row.get("ID"));
            }
        }

        return map;
    }

    /**
     * Returns the REPORTINGTO user of the given SDUser. getTechnicianTimesheetApprover delegates
     * here, so the reporting manager becomes the approver.
     */
    public Long getTechnicianReportedTo(Long userId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), userId, 0);
        return (Long) DBUtilities.getInstance().getResultObject("SDUser", crit, "REPORTINGTO");
    }

    public Long getTechnicianTimesheetApprover(Long userId) throws Exception {
        return getTechnicianReportedTo(userId);
    }

    /**
     * Reads only STATUSID, without loading the sheet. The worklog checks call this for their
     * submitted-or-approved test.
     */
    public Long getTimesheetStatus(Long timesheetId) throws Exception {
        Criteria crit = new Criteria(Column.getColumn("Timesheet", "ID"), timesheetId, 0);
        return (Long) DBUtilities.getInstance().getResultObject("Timesheet", crit, "STATUSID");
    }

    /**
     * Rebuilds an open sheet from current charges when its own technician opens it. Submitted and
     * approved sheets are never rebuilt here.
     */
    public void handleGetForUnsubmittedTimesheets(Long timesheetId) throws Exception {
        DataObject timesheetDO = getTimeSheetDO(timesheetId);
        Row timesheetRow = timesheetDO.getRow("Timesheet");
        Long statusId = (Long) timesheetRow.get("STATUSID");
        Long techId = (Long) timesheetRow.get("TECHNICIANID");
        Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
        // Recalculation also needs either add_worklog_after_timesheet_approval to be "false" or
        // the sheet to still be UNSUBMITTED. For example, a RECALLED sheet is rebuilt only when
        // that setting is "false".
        if (!SUBMITTED.equals(statusId) && !APPROVED.equals(statusId) && loggedInUser.equals(techId) && ("false".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval")) || UNSUBMITTED.equals(statusId))) {
            recalculateTimesheet(timesheetId);
        }
    }

    /**
     * The technician always sees their own sheet. Anyone else needs the sheet to be past
     * UNSUBMITTED and must be its approver or hold the ViewTimesheet role. A missing sheet gives
     * false.
     */
    public boolean isUserAllowedToViewTimesheet(Long timesheetId) throws Exception {
        DataObject timesheetDo = TimesheetUtil.getInstance().getTimeSheetDO(timesheetId);
        if (!timesheetDo.isEmpty()) {
            Row timesheetRow = timesheetDo.getRow("Timesheet");
            Long approverId = (Long) timesheetRow.get("APPROVERID");
            Long technicianId = (Long) timesheetRow.get("TECHNICIANID");
            Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
            Long statusId = (Long) timesheetRow.get("STATUSID");
            if (loggedInUserId.equals(technicianId) || (!UNSUBMITTED.equals(statusId) && (loggedInUserId.equals(approverId) || ServiceDeskUtil.getInstance().isUserContainsRole("ViewTimesheet")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the logged-in technician's raw charges in the range together with their request, task,
     * change and problem link rows. getEntityChargesList then filters this set in memory instead
     * of querying per row.
     */
    public DataObject getTimesheetChargesDo(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ChargesTable"));
        sq.addJoin(new Join("ChargesTable", "WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("ChargesTable", "ChangeToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("ChargesTable", "ProblemToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), startDate, 4);
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), endDate, 6));
        crit = crit.and(new Criteria(Column.getColumn("ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0));
        sq.addSelectColumn(Column.getColumn("ChargesTable", "*"));
        sq.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("TaskToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("ChangeToCharge", "*"));
        sq.addSelectColumn(Column.getColumn("ProblemToCharge", "*"));
        sq.setCriteria(crit);
        return DataAccessUtil.getInstance().get(sq);

    }

    /**
     * Clears the sheet's day details first, reloads it, and then reruns addOrUpdateTimesheet on
     * the loaded DataObject, which switches that method into update mode.
     */
    public void recalculateTimesheet(Long timesheetId) throws Exception {
        deleteTimecardDetails(timesheetId);
        // The reload happens after the delete, so the loaded DataObject holds no old detail rows
        // and the details added next replace rather than join them.
        DataObject timesheetDo = getTimeSheetDO(timesheetId);
        if (!timesheetDo.isEmpty()) {
            Row timesheetRow = timesheetDo.getRow("Timesheet");
            Long startDate = (Long) timesheetRow.get("STARTTIME");
            Long endDate = (Long) timesheetRow.get("ENDTIME");
            addOrUpdateTimesheet(startDate, endDate, timesheetDo);
        }

    }

    /**
     * Deletes directly in the database every TimecardDetails row whose ID is among the IDs
     * returned by a subquery of this sheet's timecards. The Timecard rows themselves stay.
     */
    public void deleteTimecardDetails(Long timesheetId) throws Exception {
        SelectQuery subquery = new SelectQueryImpl(Table.getTable("Timecard"));
        subquery.addSelectColumn(Column.getColumn("Timecard", "ID"));
        Criteria subCrit = new Criteria(Column.getColumn("Timecard", "TIMESHEETID"), timesheetId, 0);
        subquery.setCriteria(subCrit);
        DerivedColumn column = new DerivedColumn("ID", subquery);
        Criteria c2 = new Criteria(Column.getColumn("TimecardDetails", "ID"), column, 8);
        DataAccessUtil.getInstance().delete(c2);
    }

    /**
     * Creates a new sheet for the range; passing null as the DataObject selects the insert path.
     */
    public Long addOrUpdateTimesheet(Long startDate, Long endDate) throws Exception {
        return addOrUpdateTimesheet(startDate, endDate, null);
    }

    /**
     * Returns true, meaning blocked, when the user is on the stored exclusion list.
     */
    public boolean validateExcludeTechs(Long userId) throws Exception {
        ArrayList excludeTechs = getExcludeTechList();
        if (excludeTechs.contains(userId)) {
            logger.log(Level.INFO, "Cannot Create Timesheet For Exclude Techincians");
            return true;
        }
        return false;
    }

    /**
     * Maps the configured day name to Calendar's DAY_OF_WEEK numbering, from Calendar.SUNDAY (1)
     * to Calendar.FRIDAY (6). Every other value, including "Saturday", unset or misspelt, becomes
     * 7, which is Calendar.SATURDAY.
     */
    public int getConfiguredStartDay() throws Exception {
        String value = getTimesheetConfigValue("start_of_period");
        if ("Sunday".equals(value)) {
            return 1;
        } else if ("Monday".equals(value)) {
            return 2;
        } else if ("Tuesday".equals(value)) {
            return 3;
        } else if ("Wednesday".equals(value)) {
            return 4;
        } else if ("Thursday".equals(value)) {
            return 5;
        } else if ("Friday".equals(value)) {
            return 6;
        } else {
            return 7;
        }
    }

    /**
     * Returns true when the range does not fit the configured period. Daily needs start and end on
     * the same calendar day. Week and 2 Weeks need exactly 7 or 14 local days, starting on the
     * configured weekday. Other period values pass.
     */
    public boolean validateTimeperiod(Calendar startDate, Calendar endDate) throws Exception {
        Long startLong = startDate.getTimeInMillis();
        Long endLong = endDate.getTimeInMillis();

        String timePeriod = getTimesheetConfigValue("period");
        logger.log(Level.INFO, "Validating timeperiod for startLong:{0}, endLong:{1} & timeperiod:{2}", new Object[]{startLong, endLong, timePeriod});

        if ("Daily".equals(timePeriod)) {
            int startDay = startDate.get(Calendar.DAY_OF_MONTH);
            int endDay = endDate.get(Calendar.DAY_OF_MONTH);
            int startMonth = startDate.get(Calendar.MONTH);
            int endMonth = endDate.get(Calendar.MONTH);
            int startYear = startDate.get(Calendar.YEAR);
            int endYear = endDate.get(Calendar.YEAR);
            if (startDay != endDay || startMonth != endMonth || startYear != endYear) {
                return true;
            }
        } else if ("Week".equals(timePeriod) || "2 Weeks".equals(timePeriod)) {

            // Counts inclusive local days between the two dates in their own zones. A week
            // starting on a Monday and ending the following Sunday gives 6 days between plus 1 =
            // 7.
            long days = Period.between(LocalDateTime.ofInstant(startDate.toInstant(), startDate.getTimeZone().toZoneId()).toLocalDate(), LocalDateTime.ofInstant(endDate.toInstant(), endDate.getTimeZone().toZoneId()).toLocalDate()).getDays() + 1;
            if (("Week".equals(timePeriod) && days != 7) || ("2 Weeks".equals(timePeriod) && days != 14)) {
                return true;
            }

            // The start must also fall on the configured start day. A correctly sized week
            // starting on the wrong weekday is therefore still rejected.
            int dayOfWeek = startDate.get(Calendar.DAY_OF_WEEK);
            int configDay = getConfiguredStartDay();
            if (dayOfWeek != configDay) {
                logger.log(Level.INFO, "Invalid timeperiod. Configured start day of the week is not matching with given input");
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the user's timesheets by testing STARTTIME or ENDTIME against startLong and STARTTIME
     * or ENDTIME against endLong. Both pairs must hold, and the sheet must be the user's.
     */
    public DataObject getTimesheetsInBetween(Long startLong, Long endLong, Long userId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Timesheet"));
        Criteria crit1 = new Criteria(new Column("Timesheet", "STARTTIME"), startLong, 4);
        crit1 = crit1.or(new Criteria(new Column("Timesheet", "ENDTIME"), startLong, 4));
        Criteria crit2 = new Criteria(new Column("Timesheet", "STARTTIME"), endLong, 6);
        crit2 = crit2.or(new Criteria(new Column("Timesheet", "ENDTIME"), endLong, 6));
        crit1 = crit1.and(crit2);
        crit1 = crit1.and(new Criteria(new Column("Timesheet", "TECHNICIANID"), userId, 0));
        sq.addSelectColumn(new Column("Timesheet", "*"));
        sq.setCriteria(crit1);
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Returns true, meaning blocked, when the query above finds any existing sheet for the user
     * within the range.
     */
    public boolean validateTimesheetOverlap(Long startLong, Long endLong, Long userId) throws Exception {
        DataObject dob = getTimesheetsInBetween(startLong, endLong, userId);
        if (!dob.isEmpty()) {
            logger.log(Level.INFO, "Cannot Create Timesheet. Time period overlapping with another timesheet");
            return true;
        }
        return false;
    }

    /**
     * Runs the creation checks in order: excluded technician, period shape, overlap with an
     * existing sheet, then whether there are any charges. It returns the message key of the first
     * failure, or null when the sheet may be created.
     */
    public String validateCreateTimesheet(Calendar startDate, Calendar endDate) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (validateExcludeTechs(userId)) {
            return "sdp.msp.api.v3.timesheet.create.failuremsg.excludeTechs";
        }
        if (validateTimeperiod(startDate, endDate)) {
            return "sdp.msp.api.v3.timesheet.create.failuremsg.timeperiod";
        }
        Long startLong = startDate.getTimeInMillis();
        Long endLong = endDate.getTimeInMillis();
        if (validateTimesheetOverlap(startLong, endLong, userId)) {
            return "sdp.msp.api.v3.timesheet.create.failuremsg.timesheet.overlap";
        }
        // A range with no charges for the technician is refused, so no empty sheet is created.
        DataObject timesheetChargesDo = getTimesheetChargesDo(startLong, endLong);
        if (timesheetChargesDo.isEmpty()) {
            return "sdp.msp.api.v3.timesheet.create.failuremsg.timesheet.nodata";
        }
        return null;
    }

    /**
     * Turns each result row of the live query into a LinkedHashMap keyed by the column aliases and
     * returns the rows as a mutable list. addOrUpdateTimesheet appends the archive rows to this
     * same list.
     */
    protected ArrayList getTimesheetData(final SelectQuery query) throws Exception {
        Map timesheetData = new HashMap();
        timesheetData = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while (rs.next()) {
                    Map rows = new LinkedHashMap<>();
                    rows.put("Day", rs.getValue("Day"));
                    rows.put("Month", rs.getValue("Month"));
                    rows.put("Year", rs.getValue("Year"));
                    rows.put("Task Id", rs.getValue("Task Id"));
                    rows.put("Task StatusId", rs.getValue("Task StatusId"));
                    rows.put("Task Title", rs.getValue("Task Title"));
                    rows.put("Task SiteId", rs.getValue("Task SiteId"));
                    rows.put("Project Title", rs.getValue("Project Title"));
                    rows.put("Project Id", rs.getValue("Project Id"));
                    rows.put("WorkOrder Id", rs.getValue("WorkOrder Id"));
                    rows.put("WorkOrder StatusId", rs.getValue("WorkOrder StatusId"));
                    rows.put("WorkOrder Title", rs.getValue("WorkOrder Title"));
                    rows.put("WorkOrder SiteId", rs.getValue("WorkOrder SiteId"));
                    rows.put("Change Id", rs.getValue("Change Id"));
                    rows.put("Change Status", rs.getValue("Change Status"));
                    rows.put("Change Title", rs.getValue("Change Title"));
                    rows.put("Change SiteId", rs.getValue("Change SiteId"));
                    rows.put("Problem Id", rs.getValue("Problem Id"));
                    rows.put("Problem StatusId", rs.getValue("Problem StatusId"));
                    rows.put("Problem Title", rs.getValue("Problem Title"));
                    rows.put("Problem SiteId", rs.getValue("Problem SiteId"));
                    rows.put("Timespent", rs.getValue("Timespent"));
                    // Account ID keys are read only in MSP or SCP mode, where addOrUpdateTimesheet
                    // resolves them into account names.
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        rows.put("Task AccountId", rs.getValue("Task AccountId"));
                        rows.put("WorkOrder AccountId", rs.getValue("WorkOrder AccountId"));
                        rows.put("Problem AccountId", rs.getValue("Problem AccountId"));
                        rows.put("Change AccountId", rs.getValue("Change AccountId"));
                    }
                    data.add(rows);
                }
                returnMap.put("TimesheetData", data);
                return returnMap;
            }
        });
        return (ArrayList) timesheetData.get("TimesheetData");
    }

    /**
     * Builds or rebuilds a sheet from the aggregated charges. With a null timesheetDo it creates
     * an UNSUBMITTED sheet for the logged-in technician, with their reporting manager as approver;
     * otherwise it updates the given sheet. Any exception is logged, and the method then returns
     * null instead of an ID.
     */
    public Long addOrUpdateTimesheet(Long startDate, Long endDate, DataObject timesheetDo) throws Exception {
        SelectQueryImpl sql = getSQLForTimesheetTechnicianView(startDate, endDate);
        SelectQueryImpl arcsql = getArchiveSQLForTimesheetTechnicianView(startDate, endDate);
        // Live and archived charges are read the same way and merged into one row list, so
        // archived work still counts toward the sheet's timecards and totals.
        ArrayList data = new ArrayList();
        ResourcesUtil.getInstance().constructDataObject();
        Long timesheetId = null;
        Long approverId = null;
        ArrayList existingTimeCards = new ArrayList();
        try {
            data = getTimesheetData(sql);
            data.addAll(getarcTimesheetData(arcsql));
            Iterator dataIter = data.iterator();
            Map row = null;
            HashMap timecardTypeMap = getTimecardTypeNameIdMap();
            Long entityId = null;
            Long typeId = null;
            Long siteId = null;
            Long accountId = null;
            String accountName = null;
            String projectName = null;
            String title = null;
            Long statusId = null;
            String status = null;
            Long timeSpent = null;
            Long totalTimeSpent = 0L;
            String baseTable = null;
            String baseColumn = null;
            Long techId = ServiceDeskUtil.getInstance().getUserId();
            approverId = getTechnicianTimesheetApprover(techId);
            Integer day = null, month = null, year = null;
            // Update mode is chosen purely by whether a DataObject was passed. It decides whether
            // existing timecards are looked up and reused, and whether stale cards are deleted.
            boolean isRecalculating = true;
            Row timeSheetRow = null;
            if (timesheetDo == null) {
                timesheetDo = ResourcesUtil.getInstance().constructDataObject();
                timeSheetRow = new Row("Timesheet");
                timeSheetRow.set("STARTTIME", startDate);
                timeSheetRow.set("ENDTIME", endDate);
                timeSheetRow.set("CREATEDTIME", System.currentTimeMillis());
                timeSheetRow.set("TECHNICIANID", techId);
                timeSheetRow.set("STATUSID", getTimesheetStatusId("Unsubmitted"));
                timeSheetRow.set("APPROVERID", approverId);
                isRecalculating = false;
            } else {
                timeSheetRow = timesheetDo.getRow("Timesheet");
                // Starts with every current card ID. addTimeCardDetails removes each card it
                // revisits, so only cards without charges remain.
                existingTimeCards = getTimeCardsList((Long) timeSheetRow.get("ID"));
            }
            DataObject timesheetChargesDo = getTimesheetChargesDo(startDate, endDate);
            while (dataIter.hasNext()) {
                row = (Map) dataIter.next();
                projectName = null;
                status = null;
                day = (Integer) row.get("Day");
                month = (Integer) row.get("Month");
                year = (Integer) row.get("Year");
                // The row's date parts become a midnight in getCalendarInstance's zone. Calendar
                // months are zero-based, so Month 3 becomes Calendar.MONTH 2.
                Calendar date = getCalendarInstance();
                date.set(Calendar.DAY_OF_MONTH, day);
                date.set(Calendar.MONTH, month - 1);
                date.set(Calendar.YEAR, year);
                date.set(Calendar.HOUR_OF_DAY, 0);
                date.set(Calendar.MINUTE, 0);
                date.set(Calendar.SECOND, 0);
                date.set(Calendar.MILLISECOND, 0);

                // Entity types are tried in a fixed order: Task, then request, then change, then
                // problem. This matches getEntityChargesList counting a charge that also has a
                // task link under the task.
                if (row.get("Task Id") != null) {
                    entityId = (Long) row.get("Task Id");
                    // Archive rows carry a status name directly, while live rows carry only a
                    // status ID, which is turned into a name with "-" as the fallback.
                    if (row.get("Task StatusName") != null) {
                        status = (String) row.get("Task StatusName");
                    }
                    if (status == null) {
                        statusId = (Long) row.get("Task StatusId");
                        status = SDUtil.getInstance().getStatusName(statusId, "-");
                    }
                    title = (String) row.get("Task Title");
                    siteId = (Long) row.get("Task SiteId");
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        accountId = (Long) row.get("Task AccountId");
                    }
                    typeId = (Long) timecardTypeMap.get("Task");
                    if (row.get("Project Id") != null) {
                        projectName = (String) row.get("Project Title");
                    }
                    baseTable = "TaskToCharge";
                    baseColumn = "TASKID";
                } else if (row.get("WorkOrder Id") != null) {
                    entityId = (Long) row.get("WorkOrder Id");
                    if (row.get("WorkOrder StatusName") != null) {
                        status = (String) row.get("WorkOrder StatusName");
                    }
                    if (status == null) {
                        statusId = (Long) row.get("WorkOrder StatusId");
                        status = SDUtil.getInstance().getStatusName(statusId, "-");
                    }
                    title = (String) row.get("WorkOrder Title");
                    siteId = (Long) row.get("WorkOrder SiteId");
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        accountId = (Long) row.get("WorkOrder AccountId");
                    }
                    typeId = (Long) timecardTypeMap.get("Request");
                    baseTable = "WorkOrderToCharge";
                    baseColumn = "WORKORDERID";
                } else if (row.get("Change Id") != null) {
                    entityId = (Long) row.get("Change Id");
                    status = (String) row.get("Change Status");
                    title = (String) row.get("Change Title");
                    siteId = (Long) row.get("Change SiteId");
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        accountId = (Long) row.get("Change AccountId");
                    }
                    typeId = (Long) timecardTypeMap.get("Change");
                    baseTable = "ChangeToCharge";
                    baseColumn = "CHANGEID";
                } else if (row.get("Problem Id") != null) {
                    entityId = (Long) row.get("Problem Id");
                    statusId = (Long) row.get("Problem StatusId");
                    status = SDUtil.getInstance().getStatusName(statusId, "-");
                    title = (String) row.get("Problem Title");
                    siteId = (Long) row.get("Problem SiteId");
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        accountId = (Long) row.get("Problem AccountId");
                    }
                    typeId = (Long) timecardTypeMap.get("Problem");
                    baseTable = "ProblemToCharge";
                    baseColumn = "PROBLEMID";
                }

                // Each row's summed time goes both to its day detail and to the sheet total.
                timeSpent = (Long) row.get("Timespent");
                totalTimeSpent += timeSpent;
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    // In MSP or SCP mode the account ID becomes a display name, and "-" is used
                    // when no name is found.
                    accountName = MSPFactory.getAccountUtil().getAccountName(accountId);
                    if (accountName == null) {
                        accountName = "-";
                    }
                }
                addTimeCardDetails(timesheetDo, timeSheetRow, entityId, typeId, title, status, projectName, date, timeSpent, baseTable, baseColumn, timesheetChargesDo, accountName, isRecalculating, existingTimeCards);
            }
            timeSheetRow.set("TOTALTIME", totalTimeSpent);
            ServiceDeskUtil.getInstance();
            if (ServiceDeskUtil.isMSPOrSCP()) {
                Long billableTime = getTotalBillableTimeSpent(startDate, endDate);
                timeSheetRow.set("BILLABLETIME", billableTime);
                timeSheetRow.set("NONBILLABLETIME", totalTimeSpent - billableTime);
            }
            DataObject resultDo = null;
            // On recalculation the cards that got no charges are removed before one update writes
            // the sheet, the cards, the details and the links. A new sheet is written with one add
            // instead.
            if (isRecalculating) {
                timesheetDo.updateRow(timeSheetRow);
                Criteria crit = new Criteria(new Column("Timecard", "ID"), existingTimeCards.toArray(), 8);
                timesheetDo.deleteRows("Timecard", crit);
                resultDo = ResourcesUtil.getInstance().update(timesheetDo);
            } else {
                timesheetDo.addRow(timeSheetRow);
                resultDo = ResourcesUtil.getInstance().add(timesheetDo);
            }
            // The ID is read from the DataObject that the write returns, so a newly created
            // sheet's generated ID reaches the caller.
            timesheetId = (Long) resultDo.getRow("Timesheet").get("ID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred", e);
        }
        return timesheetId;
    }

    /**
     * Archive counterpart of getTimesheetData. Its rows only carry request and task keys, with
     * status names instead of status IDs, which the status branches in addOrUpdateTimesheet handle
     * by checking for a name first.
     */
    protected ArrayList getarcTimesheetData(SelectQuery query) throws Exception {
        Map timesheetData = new HashMap();
        RelationalAPI.getInstance().getSelectSQL(query);
        timesheetData = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<Map>() {
            @Override
            public Map transform(DataSet rs) throws SQLException {
                Map returnMap = new HashMap();
                ArrayList data = new ArrayList();
                while (rs.next()) {
                    Map rows = new LinkedHashMap();
                    rows.put("Day", rs.getValue("Day"));
                    rows.put("Month", rs.getValue("Month"));
                    rows.put("Year", rs.getValue("Year"));
                    rows.put("WorkOrder Id", rs.getValue("WorkOrder Id"));
                    rows.put("WorkOrder StatusName", rs.getValue("WorkOrder StatusName"));
                    rows.put("WorkOrder Title", rs.getValue("WorkOrder Title"));
                    rows.put("Task Id", rs.getValue("Task Id"));
                    rows.put("Task StatusName", rs.getValue("Task StatusName"));
                    rows.put("Task Title", rs.getValue("Task Title"));
                    rows.put("Timespent", rs.getValue("Timespent"));
                    if (ServiceDeskUtil.isMSPOrSCP()) {
                        rows.put("WorkOrder AccountId", rs.getValue("WorkOrder AccountId"));
                    }
                    data.add(rows);
                }
                returnMap.put("TimesheetData", data);
                return returnMap;
            }
        });
        return (ArrayList) timesheetData.get("TimesheetData");
    }

    /**
     * Same per-entity, per-day aggregation as the live query, run on the Arc_ tables and covering
     * only requests and tasks. The selected status columns are names.
     */
    protected SelectQueryImpl getArchiveSQLForTimesheetTechnicianView(Long startDate, Long endDate) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Arc_ChargesTable"));
        sq.addJoin(new Join("Arc_ChargesTable", "Arc_WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("Arc_WorkOrderToCharge", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
        sq.addJoin(new Join("Arc_ChargesTable", "Arc_TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, 1));
        sq.addJoin(new Join("Arc_TaskToCharge", "Arc_TaskDetails", new String[]{"TASKID"}, new String[]{"TASKID"}, 1));
        Criteria crit = new Criteria(Column.getColumn("Arc_ChargesTable", "TS_STARTTIME"), startDate, 4);
        crit = crit.and(new Criteria(Column.getColumn("Arc_ChargesTable", "TS_STARTTIME"), endDate, 6));
        crit = crit.and(new Criteria(Column.getColumn("Arc_ChargesTable", "TECHNICIANID"), ServiceDeskUtil.getInstance().getUserId(), 0));
        Column woId = Column.getColumn("Arc_WorkOrder", "WORKORDERID", "WorkOrder Id");
        sq.addSelectColumn(woId);
        Column woTitle = Column.getColumn("Arc_WorkOrder", "TITLE", "WorkOrder Title");
        sq.addSelectColumn(woTitle);
        Column woStatusId = Column.getColumn("Arc_WorkOrder", "STATUSNAME", "WorkOrder StatusName");
        sq.addSelectColumn(woStatusId);
        Column taskId = Column.getColumn("Arc_TaskDetails", "TASKID", "Task Id");
        sq.addSelectColumn(taskId);
        Column taskStatusId = Column.getColumn("Arc_TaskDetails", "STATUSNAME", "Task StatusName");
        sq.addSelectColumn(taskStatusId);
        Column taskTitle = Column.getColumn("Arc_TaskDetails", "TITLE", "Task Title");
        sq.addSelectColumn(taskTitle);
        Column timeSpent = new Column("Arc_ChargesTable", "TIMESPENT", "Timespent").summation();
        timeSpent.setColumnAlias("Timespent");
        sq.addSelectColumn(timeSpent);
        Column date = Column.createOperation(Operation.operationType.DIVIDE, Column.getColumn("Arc_ChargesTable", "TS_STARTTIME"), new Integer(1000));
        date.setDataType("BIGINT");
        Column day = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Day")});
        day.setDataType("INTEGER");
        day.setColumnAlias("Day");
        sq.addSelectColumn(day);
        Column month = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Month")});
        month.setDataType("INTEGER");
        month.setColumnAlias("Month");
        sq.addSelectColumn(month);
        Column year = Column.createFunction("EXTRACT", new Object[]{Column.createFunction("TO_TIMESTAMP", new Object[]{date}), new Function.ReservedParameter("Year")});
        year.setDataType("INTEGER");
        year.setColumnAlias("Year");
        sq.addSelectColumn(year);
        ArrayList<Column> grpByColumns = new ArrayList<>();
        grpByColumns.add(woId);
        grpByColumns.add(woTitle);
        grpByColumns.add(woStatusId);
        grpByColumns.add(taskId);
        grpByColumns.add(taskStatusId);
        grpByColumns.add(taskTitle);
        grpByColumns.add(day);
        grpByColumns.add(month);
        grpByColumns.add(year);
        sq.addGroupByColumns(grpByColumns);
        sq.setCriteria(crit);
        MDHSettings.getInstance().updateHelpdeskCriteria(sq);
        return sq;
    }

    /**
     * Loads the user's timesheets from the first of the month three months back up to now, the
     * same window that getAllowedStartDates walks.
     */
    public DataObject getTimesheetDoForStartDates() throws Exception {
        Calendar cal = getCalendarInstance();
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 3);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        Long startDate = cal.getTimeInMillis();
        Long endDate = System.currentTimeMillis();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return getTimesheetsInBetween(startDate, endDate, userId);
    }

    /**
     * Lists period start instants from about three months back for which the user has no timesheet
     * and whose period has fully ended. Each period is checked against the preloaded sheets in
     * memory. When the is_enabled setting is "false" the list is empty.
     */
    public ArrayList getAllowedStartDates() throws Exception {
        ArrayList allowedValues = new ArrayList();
        if ("false".equals(getTimesheetConfigValue("is_enabled"))) {
            return allowedValues;
        }
        DataObject timesheetsDo = getTimesheetDoForStartDates();
        int skipInterval = 1;

        Calendar cal = getCalendarInstance();
        // The lenient Calendar lets the month go negative. Run in February (MONTH 1), the month is
        // set to -2, which resolves to November of the previous year.
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) - 3);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        String timePeriod = getTimesheetConfigValue("period");
        if ("Daily".equals(timePeriod)) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
        } else {
            int startDay = getConfiguredStartDay();
            // For weekly periods the walk starts on the first configured weekday of that month,
            // and each step then moves skipInterval weeks on.
            cal.set(Calendar.DAY_OF_WEEK, startDay);
            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
            if ("2 Weeks".equals(timePeriod)) {
                skipInterval = 2;
                if (Calendar.WEEK_OF_YEAR % 2 == 0) {
                    cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 2);
                }
            }
        }

        long startDate = 0, nextStartDate = 0;
        // Each pass takes the current period as startDate to nextStartDate minus one millisecond,
        // then advances. A DAY_OF_WEEK_IN_MONTH beyond the month's last occurrence rolls into the
        // next month because the calendar is lenient.
        while (nextStartDate < System.currentTimeMillis()) {
            startDate = cal.getTimeInMillis();
            if ("Daily".equals(timePeriod)) {
                cal.set(Calendar.DAY_OF_MONTH, cal.get(Calendar.DAY_OF_MONTH) + 1);
            } else {
                cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, cal.get(Calendar.DAY_OF_WEEK_IN_MONTH) + skipInterval);
            }
            nextStartDate = cal.getTimeInMillis();
            // Checks the preloaded sheets with the same start-or-end tests as
            // getTimesheetsInBetween, applied to this one period.
            Criteria crit1 = new Criteria(new Column("Timesheet", "STARTTIME"), startDate, 4);
            crit1 = crit1.or(new Criteria(new Column("Timesheet", "ENDTIME"), startDate, 4));
            Criteria crit2 = new Criteria(new Column("Timesheet", "STARTTIME"), nextStartDate - 1, 6);
            crit2 = crit2.or(new Criteria(new Column("Timesheet", "ENDTIME"), nextStartDate - 1, 6));
            crit1 = crit1.and(crit2);

            Iterator iter = timesheetsDo.getRows("Timesheet", crit1);
            // A start is offered only when no sheet matches and the period's last millisecond is
            // not after now, so the period still running is never listed.
            if (!iter.hasNext() && startDate <= System.currentTimeMillis() && ((nextStartDate - 1) <= System.currentTimeMillis())) {
                allowedValues.add(startDate);
            }
        }

        return allowedValues;
    }

    /**
     * Flags a card for review after its worklogs change. With no row given it takes the first
     * Timecard in the DataObject. The whole DataObject is then saved.
     */
    public void markTimeCardRowAsDirty(DataObject timesheetDO, Row timeCardRow) throws Exception {
        Row timesheetRow = timesheetDO.getRow("Timesheet");

        Long status = (Long) timesheetRow.get("STATUSID");
        if(timeCardRow == null) {
            timeCardRow = timesheetDO.getRow("Timecard");
        }

        // RECALLED and REJECTED sheets lose the card's reviewed mark. Any status other than
        // UNSUBMITTED or APPROVED sets ISDIRTY, so a REJECTED sheet gets both changes and a
        // SUBMITTED one only the dirty flag.
        if(TimesheetUtil.RECALLED.equals(status) || TimesheetUtil.REJECTED.equals(status)) {
            timeCardRow.set("ISREVIEWED", false);
        }
        if(!TimesheetUtil.UNSUBMITTED.equals(status) && !TimesheetUtil.APPROVED.equals(status)) {
            timeCardRow.set("ISDIRTY", true);
        }

        timesheetDO.updateRow(timeCardRow);

        ResourcesUtil.getInstance().update(timesheetDO);
    }

    /**
     * Maps the lower-case entity type from the worklog API to its timecard type. If the sheet
     * already has a card for that entity, the card is marked dirty. An unrecognised type leaves
     * the type ID null in the criterion.
     */
    public void handleAddWorklogForTimesheet(Long timesheetId, Long entityId, String entityType) throws Exception {
        if(timesheetId != null) {
            DataObject timesheetDo = getTimeSheetDO(timesheetId);
            HashMap map = getTimecardTypeNameIdMap();

            Long entityTypeId = null;
            if("request".equals(entityType)) {
                entityTypeId = (Long) map.get("Request");
            } else if("problem".equals(entityType)) {
                entityTypeId = (Long) map.get("Problem");
            } else if("change".equals(entityType)) {
                entityTypeId = (Long) map.get("Change");
            } else if("task".equals(entityType)) {
                entityTypeId = (Long) map.get("Task");
            }

            Criteria crit = new Criteria(Column.getColumn("Timecard", "ENTITYID"), entityId, 0);
            crit = crit.and(new Criteria(Column.getColumn("Timecard", "TYPEID"), entityTypeId, 0));
            Row timeCardRow = timesheetDo.getRow("Timecard",crit);

            if(timeCardRow != null) {
                markTimeCardRowAsDirty(timesheetDo, timeCardRow);
            }
        }
    }

    /**
     * Returns true only for a timecard whose sheet is SUBMITTED. The lookup goes through
     * getTimesheetDOForTimecard and its technician criterion.
     */
    public boolean isUserAllowedToEditTimecard(Long timeCardId) throws Exception {
        DataObject dob = getTimesheetDOForTimecard(timeCardId);
        Long timesheetStatus = null;
        if(dob != null && !dob.isEmpty()) {
            timesheetStatus = (Long) dob.getRow("Timesheet").get("STATUSID");
            if(TimesheetUtil.SUBMITTED.equals(timesheetStatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the sheet and card for one timecard ID. The result is further limited by a criterion
     * that compares the sheet's TECHNICIANID with the logged-in user.
     */
    public DataObject getTimesheetDOForTimecard(Long timecardId) throws Exception {
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Timesheet"));
        sq.addJoin(new Join("Timesheet", "Timecard", new String[]{"ID"}, new String[]{"TIMESHEETID"}, 2));

        Criteria crit = new Criteria(Column.getColumn("Timecard", "ID"), timecardId, 0);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria crit1 = new Criteria(Column.getColumn("Timesheet", "TECHNICIANID"), userId, 1);
        crit = crit.and(crit1);

        sq.addSelectColumn(Column.getColumn("Timesheet", "*"));
        sq.addSelectColumn(Column.getColumn("Timecard", "*"));
        sq.setCriteria(crit);

        return DataAccessUtil.getInstance().get(sq);
    }

    /**
     * Calendar used for every day boundary in this class: the logged-in user's own time zone when
     * the timezone setting is "true", otherwise the JVM default zone.
     */
    public static Calendar getCalendarInstance() throws Exception {
        Calendar cal = null;
        if("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("timezone"))) {
            Long loggedInUser = ServiceDeskUtil.getInstance().getUserId();
            TimeZone userTimeZone = TimeZone.getTimeZone(ResourcesUtil.getInstance().getUserTimeZone(loggedInUser));
            logger.log(Level.FINE,"Creating calendar instance based on tech timezone - {0} ",new Object[]{userTimeZone});
            cal = Calendar.getInstance(userTimeZone);
        } else {
            cal =  Calendar.getInstance();
        }
        return cal;
    }

    /**
     * Validates a worklog before it is saved and throws SDPAPIException to block it. A worklog
     * without both start and end time passes unchecked.
     */
    public void checkIsAllowedToAddOrUpdateWorklog(EntityBeanObject currentBean, Map<String, FieldDiff> diff) throws Exception {
        WorklogBean bean = (WorklogBean) currentBean;
        Long startDate = bean.getStartTimeValue();
        Long endDate = bean.getEndTimeValue();

        Long techId = bean.getOwnerID();
        if (startDate != null && endDate != null) {
            // Uses the JVM default zone directly, not getCalendarInstance, to decide whether start
            // and end fall on the same day.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(startDate);
            int startDay = cal.get(Calendar.DAY_OF_MONTH);
            int startMonth = cal.get(Calendar.MONTH);
            int startYear = cal.get(Calendar.YEAR);

            cal.setTimeInMillis(endDate);
            int endDay = cal.get(Calendar.DAY_OF_MONTH);
            int endMonth = cal.get(Calendar.MONTH);
            int endYear = cal.get(Calendar.YEAR);

            // A worklog spanning days is refused with code 4001 unless multiday_worklog_addition
            // is "true".
            if ((startDay != endDay || startMonth != endMonth || startYear != endYear) && !"true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("multiday_worklog_addition"))) {
                throw new SDPAPIException("sdp.msp.worklog.add.multiday", 4001);
            }
            Long chargeId = bean.getId();
            // Two sheets matter here: the one the new start time falls into, and, for an existing
            // worklog, the one its charge is already linked to.
            Long techTimesheetId = TimesheetUtil.getInstance().getTechnicianTimesheetId(startDate, techId);

            Long chargeTimesheetId = null;
            if (chargeId != null) {
                chargeTimesheetId = TimesheetUtil.getInstance().getWorklogTimesheetId(chargeId);
            }

            boolean modifyPostTimesheetSubmissionOrApproval = Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("add_worklog_after_timesheet_approval"));
            if (!modifyPostTimesheetSubmissionOrApproval) {
                boolean throwTimesheetApprovedEx = false;
                // A worklog already on a submitted or approved sheet is blocked only if start,
                // end, time spent or owner changed, so editing just its description passes. A
                // worklog not on such a sheet is blocked when its start lands in one.
                if (checkIsTimesheetSubmittedOrApproved(chargeTimesheetId)) {
                    if (isTimesheetRelatedFieldsChanged(diff)) {
                        throwTimesheetApprovedEx = true;
                    }
                } else if (checkIsTimesheetSubmittedOrApproved(techTimesheetId)) {
                    throwTimesheetApprovedEx = true;
                }

                if (throwTimesheetApprovedEx) {
                    APIRequest apiRequest = APIContext.getAPIRequest();
                    // The same 4002 block uses an add or update message key depending on the
                    // current API operation.
                    if (apiRequest.operation.equals(EntityOperation.ADD)) {
                        throw new SDPAPIException("sdp.msp.worklog.add.timesheet.submit", 4002);
                    } else {
                        throw new SDPAPIException("sdp.msp.worklog.update.timesheet.submit", 4002);
                    }
                }
            }
        }
    }

    /**
     * Lists the worklog fields whose change alters timesheet totals or ownership. A null diff
     * counts as unchanged.
     */
    private boolean isTimesheetRelatedFieldsChanged(Map<String, FieldDiff> diff) throws Exception {
        if(diff != null && (diff.containsKey("start_time") || diff.containsKey("end_time") || diff.containsKey("time_spent") || diff.containsKey("owner"))) {
            return true;
        }
        return false;
    }

    /**
     * True for an APPROVED or SUBMITTED sheet. A null ID, meaning no sheet, is false.
     */
    public boolean checkIsTimesheetSubmittedOrApproved(Long timesheetId) throws Exception {
        if (timesheetId != null) {
            Long statusId = TimesheetUtil.getInstance().getTimesheetStatus(timesheetId);
            if (TimesheetUtil.APPROVED.equals(statusId) || TimesheetUtil.SUBMITTED.equals(statusId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after a worklog is written. An add marks the card in the sheet that covers the new
     * start time. An update or delete marks the card of the old worklog's sheet when the worklog
     * was deleted, its billability changed, or its time spent changed.
     */
    public void handleTimeSheetPostWorklogDBEvent(EntityEvent event, NavigationInfo navigationInfo, String parentEntityName, WorklogBean worklogNewBean) throws Exception {
        WorklogBean worklogOldBean = (WorklogBean) event.old_ro_beanobj;
        if (event.getType().equals(EventType.ADD)) {
            Long startTime = worklogNewBean.getStartTimeValue();
            Long technicianId = worklogNewBean.getOwnerID();
            Long techTimesheetId = getTechnicianTimesheetId(startTime, technicianId);
            if (techTimesheetId != null) {
                handleAddWorklogForTimesheet(techTimesheetId, navigationInfo.getParentId(), parentEntityName);
            }
        } else if (event.getType().equals(EventType.UPDATE) || event.getType().equals(EventType.DELETE)) {
            // The sheet is found through the old bean's charge ID, because an update may already
            // have moved the start time elsewhere.
            DataObject dob = TimesheetUtil.getInstance().getWorklogTimesheetDo(worklogOldBean.getId());
            Long oldTimespent = worklogOldBean.getTimeSpentMilliSec();
            Long newTimespent = null;

            boolean isWorklogBillabilityChanged = false;
            if (event.getType().equals(EventType.UPDATE)) {
                if (ServiceDeskUtil.isMSPOrSCP()) {
                    isWorklogBillabilityChanged = WorklogUtil.getInstance().getIsWorklogBillabilityChanged(worklogOldBean, worklogNewBean);
                }
                newTimespent = worklogNewBean.getTimeSpentMilliSec();
            }

            // For a delete newTimespent stays null. The mark only happens when a timecard is
            // linked to this charge, and a billability change counts only in MSP or SCP mode.
            if (dob.containsTable("Timecard") && (event.getType().equals(EventType.DELETE) || isWorklogBillabilityChanged || !oldTimespent.equals(newTimespent))) {
                markTimeCardRowAsDirty(dob, null);
            }
        }
    }

    /**
     * Blocks deleting a worklog whose charge sits on a submitted or approved sheet, using code
     * 4002. Unlike add and update, this check ignores the add_worklog_after_timesheet_approval
     * setting.
     */
    public void isAllowedToDeleteWorklog(EntityEvent event) throws Exception {
        WorklogBean oldBean = (WorklogBean) event.old_ro_beanobj;
        Long timesheetId = getWorklogTimesheetId(oldBean.getId());
        if (oldBean != null) {
            if (checkIsTimesheetSubmittedOrApproved(timesheetId)) {
                logger.log(Level.SEVERE, "Cannot delete worklog as its associated timesheet has been submitted or approved.");
                throw new SDPAPIException("sdp.msp.worklog.delete.timesheet.submit", 4002);
            }
        }
    }
}
