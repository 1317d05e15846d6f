/*
 * Keeps a timeline of status, technician and group periods for each work order in WO_Assessment
 * and its child tables, and turns that timeline into chart JSON. workOrderAssessment receives a
 * work order's pending changes. getRequiredDataAsHashMap and addInfoToMap turn those changes into
 * old and new values and change flags. The insert and update methods then close the open period
 * (null ENDTIME), its hold rows and its SLA sub-rows, and open the next period. Durations come
 * from getTimeSpent, which caches the work order's SLA and site in fields of the shared instance.
 * getAllValueAsJsonObject reads the tables back and computes open periods up to now without
 * writing them.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Records work order assessment data (group, status and SLA periods) when a work order
 * is inserted or updated, and collects the request data that drives that decision.
 */
public class WOAssessmentUtil {

    /**
     * The single shared instance. getInstance creates it on first use, and every caller then
     * shares its cache fields.
     */
    private static WOAssessmentUtil assessmentUtil = null;
    /**
     * Used to look up resource bundles for the current HTTP request, so the labels in the chart
     * JSON follow the viewer's language.
     */
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    /**
     * These are the keys of the map built by getRequiredDataAsHashMap and addInfoToMap. Most other
     * methods read the same keys as string literals such as "StatusId" and "IsPending". A changed
     * value here has to be changed in those literals too, or the casts to Boolean will meet null
     * and throw.
     */
    private static final String KEY_STATUS_ID = "StatusId";
    private static final String KEY_TECH_ID = "TechId";
    private static final String KEY_OLD_TECH_ID = "OldtechId";
    private static final String KEY_OLD_STATUS_ID = "OldstatusId";
    private static final String KEY_WORKORDER_ID = "WOId";
    private static final String KEY_IS_PENDING = "IsPending";
    private static final String KEY_IS_TIMER_STOPPED = "IsTimerStopped";
    private static final String KEY_GROUP_ID = "GroupId";
    private static final String KEY_OLD_GROUP_ID = "OldgroupId";
    private static final String KEY_IS_PENDING_OLD = "IsPendingOld";
    private static final String KEY_IS_TIMER_NOT_STOPPED_FOR_OLD = "IsTimerNotStopedOld";
    /**
     * getRequiredDataAsHashMap classifies the old and the new status with these two values. A move
     * from Closed to Active is what sets the IsReopened flag.
     */
    private static final String STATUS_TYPE_ACTIVE = "Active";
    private static final String STATUS_TYPE_CLOSED = "Closed";
    private static final String KEY_IS_REOPENED = "IsReopened";
    private static final String KEY_IS_REOPENED_RESOLVED = "IsReopenFromResolved";
    private static final String KEY_IS_GROUP_CHANGED = "IsGroupChanged";
    private static final String KEY_IS_TECH_CHANGED = "IsTechChanged";
    private static final String KEY_IS_STATUS_CHANGED = "IsStatusChanged";
    /**
     * These are the names of the keys in the JSON that the chart builders below produce. The
     * builders write the same names as literals, so the two must match.
     */
    private static final String JSON_KEY_NAME = "name";
    private static final String JSON_KEY_TIME = "time";
    private static final String JSON_KEY_COMMENTS = "comments";
    private static final String JSON_KEY_TIME_IN_MINUTES = "timeInMinutes";
    private static final String JSON_KEY_START_TIME = "sTime";
    private static final String JSON_KEY_END_TIME = "eTime";
    private static final String JSON_KEY_COLOR = "color";
    private static final String JSON_KEY_SUPPORT_REP = "SRep";
    private static final String JSON_KEY_GROUP = "Group";
    private static final String STRING_HYPHEN = "-";
    private static final String JSON_KEY_SLA = "SLA";
    private static final String JSON_KEY_OVERDUE = "Overdue";
    private static final String JSON_KEY_FR_SLA = "FR_SLA";
    private static final String JSON_KEY_FR_OVERDUE = "FR_Overdue";
    private static final String JSON_KEY_IS_CLOSED = "isClosed";
    private static final String JSON_KEY_CLOSED_COLOR = "closedColor";
    private static final String JSON_KEY_CLOSED_NAME = "closedName";
    private static final String JSON_KEY_OTHER_INFO = "otherInfo";
    private static final String JSON_KEY_GROUP_INFO = "GroupChartInfo";
    private static final String JSON_KEY_TECH_CHART_INFO = "TechChartInfo";
    private static final String JSON_KEY_STATUS_CHART_INFO = "StatusChartInfo";
    private static final String JSON_KEY_TECH_SUMMATION = "techSumation";
    private static final String JSON_KEY_GROUP_SUMMATION = "groupSumation";
    private static final String JSON_KEY_REAL_TIME = "realTime";
    private static final String JSON_KEY_LABEL = "label";
    /**
     * Holds the same text as the literal "timespent" key, which the individual maps and
     * getSummationArray use for the span of each period.
     */
    public static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";
    private static final String TECHNICIAN = "technician";
    private static final String GROUP = "group";
    private static final String JSON_KEY_ID = "id";
    /**
     * These three keys hold whether the work order's SLAID changed in this save, and its old and
     * new values. The old value is passed to getTimeSpent, so a span that closes now is measured
     * under the SLA that was in force while it ran.
     */
    private static final String IS_SLA_CHANGED = "isSLAChanged";
    private static final String OLD_SLA_ID = "oldSLAId";
    private static final String SLA_ID = "slaId";
    /**
     * These fields cache the work order's SLA and site for getTimeSpent. Null means the value has
     * not been looked up yet. -1 means it was looked up and found empty, which saves a query on
     * the next call.
     */
    private Long slaForRequest = null;
    private Long siteForRequest = null;
    /**
     * The work order whose SLA and site are currently cached. When getTimeSpent is called for a
     * different id, both caches are cleared first.
     */
    private Long woIdForRequest = null;
    
    /**
     * The constructor is private, so the only instance comes from getInstance.
     */
    private WOAssessmentUtil() throws Exception {
        logger.log(Level.INFO, "Inside WOAssessmentUtil ..."); //No I18N
        rUtil = ResourcesUtil.getInstance();
    }
    /**
     * Creates the instance on first use under the class lock. On every call it clears the SLA and
     * site caches, so the next getTimeSpent call queries them again even for the same work order.
     * woIdForRequest is left as it is.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
        if (assessmentUtil == null) {
            assessmentUtil = new WOAssessmentUtil();
        }
        synchronized (assessmentUtil) {
            assessmentUtil.siteForRequest = null;
            assessmentUtil.slaForRequest = null;
        }
        return assessmentUtil;
    }
    
    /**
     * This is the entry point for a work order save. It acts only when the object carries
     * WorkOrderStates or WorkOrder_Queue rows. It then picks the insert path or the update path
     * from the pending actions, and finally always refreshes the on-hold, unassigned and overdue
     * columns.
     */
    public void workOrderAssessment(DataObject woDObj)
            throws Exception {
        if ((woDObj.containsTable("WorkOrderStates") ||
             (woDObj.containsTable("WorkOrder_Queue")))) {//No I18N
            // The cast assumes the caller passed a WritableDataObject. Any other DataObject type
            // throws a ClassCastException, which goes back to the caller.
            WritableDataObject wDObj = (WritableDataObject)woDObj;
            // getActionsFor maps table names to their pending insert or update actions. The code
            // treats null as "no actions of that kind".
            HashMap<String, String> insertMap = wDObj.getActionsFor("insert");//No I18N
            HashMap<String, String> updateMap = wDObj.getActionsFor("update");//No I18N
            // Insert actions take precedence. When any insert is pending, update actions are not
            // looked at. An inserted WorkOrderStates row means a new request and starts its first
            // assessment. An insert of only WorkOrder_Queue means a group was added to an existing
            // request.
            if (insertMap != null) {
                if (insertMap.containsKey("WorkOrderStates")) {//No I18N
                    getAssessmentDataOnInsert(woDObj);
                } else if (insertMap.containsKey("WorkOrder_Queue")) {//No I18N
                    this.insertOnlyGroupForAssessment(woDObj);
                }
            } else if ((updateMap != null) &&
                  
                       (updateMap.containsKey("WorkOrderStates") || updateMap.containsKey("WorkOrder_Queue") || updateMap.containsKey("WorkOrder")) ) {//No I18N
                    getAssessmentDataOnUpdate(woDObj);
            }
            // This runs after either path and also when neither branch matched. It keeps the
            // WorkOrder summary columns in step with the timeline just written.
            this.updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(woDObj);
        }       
    }

    // Closes the open group periods of the request and, if the status is pending, opens a new one for the new group.
private void insertOnlyGroupForAssessment(DataObject woDObj)
            throws Exception {
        // One timestamp closes the old group period and opens the new one, so the two periods meet
        // with no gap and no overlap.
        Long systemTime = System.currentTimeMillis();
        try {
            if (woDObj != null && !woDObj.isEmpty()) {
                Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");//No I18N
                Long woId = null;
                Long groupId = null;
                if (wo_queueRow != null){                    
                    woId = (Long) wo_queueRow.get("WORKORDERID");//No I18N
                    groupId = (Long) wo_queueRow.get("QUEUEID");//No I18N
                    // A queue-only insert carries no WorkOrderStates row, so the current status is
                    // read from the stored request. It decides whether a new group period opens
                    // and whether its clock runs.
                    Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");//No I18N
                    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
                    // Loads every group period of this work order together with its hold rows and
                    // SLA sub-rows. All of the bookkeeping below then works in memory on this one
                    // object, which is written back at the end.
                    SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
                    Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.INNER_JOIN);
                    sqi.addJoin(join);
                    join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
                    sqi.addJoin(join);
                    Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, Join.LEFT_JOIN);
                    sqi.addJoin(slaJoin);
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
                    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
                    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));//No I18N
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));//No I18N
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));//No I18N
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));//No I18N
                    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));//No I18N
                    sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));//No I18N
                    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);//No I18N
                    sqi.setCriteria(crit);
                    DataObject assessDO = DataAccessUtil.getInstance().get(sqi);
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, QueryConstants.EQUAL);//No I18N
                    crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, QueryConstants.EQUAL);//No I18N
                    // With the criteria in force, only group periods whose ENDTIME is still null
                    // are taken, that is, the periods that are still open.
                    Iterator<Row> itr = assessDO.getRows("WO_Group_Info", crit);//No I18N
                    while (itr.hasNext()) {
                        Row woGroupInfoRow = itr.next();
                        Long assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");//No I18N
                        Long endTime = (Long) woGroupInfoRow.get("ENDTIME");//No I18N
                        long timeSpent = 0l;
                        // The parent WO_Assessment row gives EXECUTEDTIME, which is when this
                        // group period started.
                        crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                        Row assessmentRow = assessDO.getRow("WO_Assessment", crit);//No I18N
                        Long executionTime = (Long) assessmentRow.get("EXECUTEDTIME");//No I18N
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                        Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
                        // Periods that have no SLA sub-rows are measured as the span since the
                        // start minus the holds. Periods that have SLA sub-rows are measured as
                        // the sum of those sub-rows instead.
                        if(slaRow == null){
                            crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                            crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, QueryConstants.EQUAL));//No I18N
                            // Only the hold period still open, with no HOLD_OFF_TIME, is closed;
                            // it is then subtracted from the group time with the earlier holds.
                            Row timerStoppedPeriodRow = assessDO.getRow("Hold_Period_Group", crit);//No I18N
                            if (timerStoppedPeriodRow != null) {
                                Long timerStoppedTime = (Long) timerStoppedPeriodRow.get("HOLD_TIME");//NO I18N
                                // The three-argument getTimeSpent passes 0 as the SLA, which makes
                                // it look up and cache the work order's current SLA.
                                timeSpent =  this.getTimeSpent(woId,timerStoppedTime, systemTime);  
                                timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);//No I18N
                                timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);//No I18N
                                assessDO.updateRow(timerStoppedPeriodRow);                       
                            }
                            // Without SLA rows the group period is the span since the assessment
                            // ran minus all its holds, the one just closed among them, e.g. a span
                            // of 60 with holds of 20 and 10 records 30.
                            timeSpent = 0l;
                            Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group", new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL));//No I18N
                            while (holdRows.hasNext()) {
                                timeSpent += (Long) holdRows.next().get("HOLD_PERIOD");//No I18N
                            }
                            timeSpent = this.getTimeSpent(woId,executionTime, systemTime) - timeSpent;
                        } else {
                            // Each SLA sub-row with a null TIMESPENT is still running. It is
                            // closed at systemTime, and every sub-row is then summed. For example,
                            // closed sub-rows of 15 and 20 plus one running for 5 give 40.
                            Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                            while(slaRows.hasNext()){
                                Row slaGroupRow = slaRows.next();
                                Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
                                if (slaTimeSpent == null) {
                                    Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
                                    slaTimeSpent = this.getTimeSpent(woId,slaStartTime, systemTime);  
                                    slaGroupRow.set("ENDTIME", systemTime);
                                    slaGroupRow.set("TIMESPENT", slaTimeSpent);
                                    assessDO.updateRow(slaGroupRow);                      
                                }
                                timeSpent += slaTimeSpent;
                            }
                        }
                        // Only a period that was still open records the group that follows it and
                        // the user who made the change. When no user is in context, the system
                        // user is recorded as the owner.
                        if (endTime == null) {
                            woGroupInfoRow.set("NEXTGROUPID", groupId);//No I18N
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            if (userId == null) {
                                userId = ServiceDeskUtil.getInstance().getSystemUser();
                            }
                            woGroupInfoRow.set("OPERATIONOWNERID", userId);//No I18N
                        }
                        woGroupInfoRow.set("ENDTIME", systemTime);//No I18N
                        woGroupInfoRow.set("TIMESPENT", timeSpent);//No I18N
                        assessDO.updateRow(woGroupInfoRow);
                        // The whole assessDO is written on each pass through the loop, so rows
                        // changed in earlier passes are written again together with the current
                        // one.
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                                                                               
                    // A new group period is opened only while the status is pending. When the
                    // status stops the clock, the period starts with a hold already running.
                    // Otherwise it starts with an SLA sub-row, so its time is counted from now.
                    if (isPending) {
                        DataObject newAssessDO = DataAccessUtil.getInstance().constructDataObject();
                        Row woAssessRow = new Row("WO_Assessment");//No I18N
                        woAssessRow.set("WORKORDERID", woId);//No I18N
                        woAssessRow.set("EXECUTEDTIME", systemTime);//No I18N
                        newAssessDO.addRow(woAssessRow);
                        Row woGroupInfoNewRow = new Row("WO_Group_Info");//No I18N
                        // The child rows copy the ASSESSMENTID value that the new WO_Assessment
                        // row holds before it is added. They are all added together in one call,
                        // which links them to that row.
                        woGroupInfoNewRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));//No I18N
                        woGroupInfoNewRow.set("GROUPID", groupId);//No I18N
                        newAssessDO.addRow(woGroupInfoNewRow);
                        if (isClockStop) {
                            Row timerStoppedPeriodGroupRow = new Row("Hold_Period_Group");//No I18N
                            timerStoppedPeriodGroupRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));//No I18N
                            timerStoppedPeriodGroupRow.set("HOLD_TIME", systemTime);//No I18N
                            newAssessDO.addRow(timerStoppedPeriodGroupRow);
                        } else {
                            Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");//No I18N
                            woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));//No I18N
                            woSLAGroupInfoRow.set("STARTTIME", systemTime);//No I18N
                            newAssessDO.addRow(woSLAGroupInfoRow);
                        }
                        DataAccessUtil.getInstance().add(newAssessDO);
                    }
                }
            }

        } catch (Exception ex) {
            // Failures are printed and swallowed here. The caller's save continues, and the group
            // timeline may be left unchanged.
            ex.printStackTrace();
        }

    }
    
    /**
     * Builds the map that drives the update logic. New values come from the pending rows and old
     * values from getOriginalValue. Rows that are not part of the save are read from the database.
     * It also derives the pending, clock and reopen flags for both the old and the new status.
     */
    public HashMap<String, Object> getRequiredDataAsHashMap(DataObject woDObj)throws Exception{
        HashMap<String, Object> map = new HashMap<>();
        
        try{
            Long woId = null;
            if (woDObj != null && !woDObj.isEmpty()) {
                Row wosRow = woDObj.getRow("WorkOrderStates");//No I18N
                Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");//No I18N
                Row woRow = woDObj.getRow("WorkOrder");//No I18N
                Long slaId = null;
                Long oldSLAId = null;
                Long statusId = null;
                Long oldStatusId = null;
                Long groupId = null;
                Long oldGroupId = null;
                Long technicianId = null;
                Long oldTechnicianId = null;
                // Starting values: both clock flags are true and isPending is false. isPendingOld
                // stays null until a row supplies it, which lets the queue branch below tell
                // whether the status row already set it.
                boolean isTimerNotStoped = Boolean.TRUE;
                boolean isTimerNotStopedOld = Boolean.TRUE;
                boolean isPending = Boolean.FALSE;
                Boolean isPendingOld = null;
                if (wosRow != null) {
                    woId = (Long) wosRow.get("WORKORDERID");//No I18N
                    technicianId = (Long) wosRow.get("OWNERID");//No I18N
                    // getOriginalValue gives each column's value from before the pending change.
                    // Comparing it with get() is how technician and status changes are detected.
                    oldTechnicianId = (Long) wosRow.getOriginalValue("OWNERID");//No I18N
                    statusId = (Long) wosRow.get("STATUSID");//No I18N
                    oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");//No I18N
                    // When there is no old status, as on the first save, the new status also
                    // stands in as the old one. No transition is then seen.
                    if (oldStatusId != null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
                        // The clock flags hold what isCompletedStatus returns. For a pending
                        // status that is its stop-clock flag. For a non-pending status it is true
                        // unless the status is the one named Closed.
                        isTimerNotStopedOld = this.isCompletedStatus(oldStatusId);
                    } else {
                        try {
                            isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                            isTimerNotStopedOld = this.isCompletedStatus(statusId);
                        } catch (Exception ex) {
                            logger.log(Level.SEVERE, "status id is null for first time", ex);
                        }
                    }
                    map.put(KEY_STATUS_ID, statusId);
                    map.put(KEY_TECH_ID, technicianId);
                    map.put(KEY_OLD_TECH_ID, oldTechnicianId);
                    map.put(KEY_OLD_STATUS_ID, oldStatusId);
                }
                // A queue-only change carries no status row, so the work order id and the status
                // are taken from the queue row and the stored WorkOrderStates.
                if (wo_queueRow != null) {
                    groupId = (Long) wo_queueRow.get("QUEUEID");//No I18N
                    oldGroupId = (Long) wo_queueRow.getOriginalValue("QUEUEID");//No I18N
                    if (wosRow == null) {
                        woId = (Long) wo_queueRow.get("WORKORDERID");//No I18N
                        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);//No I18N
                        statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");//No I18N
                    }
                    // The old flags are filled from the current status only if the status row did
                    // not set them. A group change alone therefore never counts as a status
                    // transition.
                    if (isPendingOld == null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                        isTimerNotStopedOld = this.isCompletedStatus(statusId);
                    }
                }
                // If the status cannot be read, for example because it is null, the exception is
                // only logged. The request is then treated as not pending with its clock running.
                try {
                    isTimerNotStoped = this.isCompletedStatus(statusId);
                    isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "status id is null while geting value from cache.  {0}", e);
                }
                // When the save does not touch WorkOrder, the SLA is read from the stored request
                // and recorded as unchanged. If no request row is found, the exception is caught
                // below and the map is returned as far as it was filled.
                if(woRow == null){
                    woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder",woId);//No I18N
                    slaId = (Long) woRow.get("SLAID");//No I18N
                    map.put(SLA_ID, slaId);
                    map.put(OLD_SLA_ID, slaId);
                    map.put(IS_SLA_CHANGED,Boolean.FALSE);
                } else {
                    slaId = (Long) woRow.get("SLAID");//No I18N
                    oldSLAId = (Long) woRow.getOriginalValue("SLAID");//No I18N
                    Boolean isSLAChanged = Boolean.FALSE;
                    // The test works in both directions. null to 5, 5 to null and 5 to 7 all count
                    // as a change, while null to null does not.
                    if ((slaId != null && !slaId.equals(oldSLAId)) || (oldSLAId != null && !oldSLAId.equals(slaId))) {
                        isSLAChanged = Boolean.TRUE;
                    }
                    map.put(IS_SLA_CHANGED, isSLAChanged);
                    map.put(OLD_SLA_ID, oldSLAId);
                    map.put(SLA_ID, slaId);
                }
                map.put(KEY_WORKORDER_ID, woId);
                map.put(KEY_IS_PENDING, isPending);
                map.put(KEY_IS_TIMER_STOPPED, isTimerNotStoped);
                map.put(KEY_GROUP_ID, groupId);
                map.put(KEY_OLD_GROUP_ID, oldGroupId);
                map.put(KEY_IS_PENDING_OLD, isPendingOld);
                map.put(KEY_IS_TIMER_NOT_STOPPED_FOR_OLD, isTimerNotStopedOld);
                // The old type starts as Active and the new type as Closed. Example 1: an old
                // pending status stays Active. Example 2: an old non-pending, non-Closed status
                // also stays Active, but it sets isReopenFromResolved. Example 3: the old Closed
                // status becomes Closed. A new status becomes Active when it is pending or
                // isCompletedStatus is true. IsReopened is set only for Closed to Active.
                String oldStatusType = STATUS_TYPE_ACTIVE;
                String statusType = STATUS_TYPE_CLOSED;
                boolean isReopenFromResolved = false;
                // isPendingOld is unboxed here. If neither the status row nor the queue row set
                // it, a NullPointerException is thrown, and the catch below returns the map
                // without the reopen keys.
                if (!isPendingOld) {
                    if (isTimerNotStopedOld) {
                        isReopenFromResolved = true;
                    } else {
                         oldStatusType = STATUS_TYPE_CLOSED;
                    }
                }
                if (isPending) {
                    statusType = STATUS_TYPE_ACTIVE;
                } else if (isTimerNotStoped) {
                    statusType = STATUS_TYPE_ACTIVE;
                } 
                if (STATUS_TYPE_CLOSED.equals(oldStatusType) && STATUS_TYPE_ACTIVE.equals(statusType)) {
                    map.put(KEY_IS_REOPENED, Boolean.TRUE);
                } else {
                    map.put(KEY_IS_REOPENED, Boolean.FALSE);
                }
                map.put(KEY_IS_REOPENED_RESOLVED, isReopenFromResolved);
                
            } 

        }catch(Exception ex){
            // The error is logged and a partial map is returned. Callers that unbox a missing
            // Boolean key from that map will then throw inside their own try blocks.
            logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
        }
        return map;
    }

    /**
     * Records the first assessment of a newly created request. One WO_Assessment row carries its
     * status, group and technician periods, plus SLA sub-rows or hold rows chosen by the status's
     * pending and stop-clock flags.
     */
    public void getAssessmentDataOnInsert(DataObject woDObj)throws Exception{
        try{
        HashMap <String, Object> map = getRequiredDataAsHashMap(woDObj);
        Long woId =(Long) map.get("WOId");
        Long technicianId = (Long) map.get("TechId");
        Long groupId = (Long) map.get("GroupId");
        Long currTime = System.currentTimeMillis();
        Long statusId = (Long) map.get("StatusId");
        // The "IsTimerStopped" entry holds isCompletedStatus for the new status. For a pending
        // status that is the stop-clock flag. An empty map from an empty object makes this
        // unboxing throw, and the catch below absorbs it.
        boolean isTimerStoped = (Boolean) map.get("IsTimerStopped");
        boolean isPending = (Boolean) map.get("IsPending");
        if(woDObj != null && !woDObj.isEmpty()){
            DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
            //WO_Assessment
            Row woAssessRow = new Row("WO_Assessment");
            woAssessRow.set("WORKORDERID", woId);
            woAssessRow.set("EXECUTEDTIME", currTime);
            assessDO.addRow(woAssessRow);
            
            Row woStatusInfoRow = new Row("WO_Status_Info");
            woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woStatusInfoRow.set("STATUSID", statusId);
            // A request created directly as Closed gets a status period that is closed at once
            // with zero time and with itself as the next status. Any other status starts an SLA
            // status sub-row, so its time runs from creation.
            if(SDUtil.getStatusInternalName(statusId,"").equals("Closed")){
                woStatusInfoRow.set("NEXTSTATUSID", statusId);
                 Long userId = ServiceDeskUtil.getInstance().getUserId();
                 if( userId == null ){
                    userId =  ServiceDeskUtil.getInstance().getSystemUser(); 
                 }
                woStatusInfoRow.set("OPERATIONOWNERID", userId);
                woStatusInfoRow.set("ENDTIME", currTime);
                woStatusInfoRow.set("TIMESPENT",0L);
            }
            else
            {
                Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLAStatusInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLAStatusInfoRow);
            }
            assessDO.addRow(woStatusInfoRow);
        
            //WO_Group_Info
            Row woGroupInfoRow = new Row("WO_Group_Info");
            Row woTechInfoRow = new Row("WO_Tech_Info");
        
            woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woGroupInfoRow.set("GROUPID", groupId);
        
            // A status that is not pending closes the group and technician periods at creation
            // with zero time, because no work time should accrue.
            if(!isPending){
                woGroupInfoRow.set("ENDTIME", currTime);
                woGroupInfoRow.set("TIMESPENT", 0L);
            }
            assessDO.addRow(woGroupInfoRow);
            // Pending with a running clock starts SLA sub-rows for both group and technician.
            // Pending with a stopped clock starts hold rows instead. A non-pending status gets
            // neither.
            if(isPending && !isTimerStoped){
                Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
                woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLAGroupInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLAGroupInfoRow);
            }
        
            woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woTechInfoRow.set("TECHNICIANID", technicianId);
            if(!isPending){
                woTechInfoRow.set("ENDTIME", currTime);
                woTechInfoRow.set("TIMESPENT", 0L);
        
            }
            assessDO.addRow(woTechInfoRow);
        
            if(isPending && !isTimerStoped){
                Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
                woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLATechInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLATechInfoRow);
        
            }
            if(isTimerStoped && isPending)
            {
                Row timerStoppedPeriod_GroupRow = new Row("Hold_Period_Group");
                Row timerStoppedPeriod_TechRow = new Row("Hold_Period_Tech");
                timerStoppedPeriod_GroupRow.set("ASSESSMENTID",woGroupInfoRow.get("ASSESSMENTID"));
                // The group hold takes a fresh clock reading instead of currTime, so it may start
                // a few milliseconds after the technician hold.
                timerStoppedPeriod_GroupRow.set("HOLD_TIME",System.currentTimeMillis());
                assessDO.addRow(timerStoppedPeriod_GroupRow);
                timerStoppedPeriod_TechRow.set("ASSESSMENTID",woTechInfoRow.get("ASSESSMENTID"));
                timerStoppedPeriod_TechRow.set("HOLD_TIME",currTime);
                assessDO.addRow(timerStoppedPeriod_TechRow);
            }
        
            // All the rows go in one add, so the assessment and its children are stored together.
            ResourcesUtil.getInstance().add(assessDO);
        }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Handles a saved change to an existing request. The status period is updated first, and its
     * result tells the technician and group updaters whether the status moved. Pending requests
     * then go to the clock-stopped or clock-running updaters, and requests that left pending have
     * their open periods closed.
     */
    public void getAssessmentDataOnUpdate(DataObject woDObj)throws Exception{
        try{
            Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);
            // addInfoToMap adds the IsTechChanged, IsGroupChanged and IsStatusChanged flags that
            // the updaters below read.
            assessmentMap = addInfoToMap( assessmentMap);
            boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
            boolean isPending = (Boolean) assessmentMap.get("IsPending");
            boolean isPendingOld =(Boolean) assessmentMap.get("IsPendingOld");
            boolean isTimerStopedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");
            boolean isStatusUpdated = false;
            Boolean isSLAChanged = (Boolean) (assessmentMap.get("isSLAChanged")); // Change in SLA values
            // Action 1 is the default when no status row is in the save. getStatusAction returns
            // the following. 1 means the new status is not pending and is Closed. 3 means it is
            // not pending and not Closed. 2 means it is pending and differs from the last recorded
            // status. 4 means it is pending and unchanged or already recorded.
            int actionOnStatus = 1;
            if(woDObj.containsTable("WorkOrderStates")){
                actionOnStatus = getStatusAction(woDObj, assessmentMap);
            }
        
            switch(actionOnStatus){
                    case 1:
                        // Case 1 passes false for isClosed, so after closing the old status period
                        // updateStatusAssessment also opens one for the new status.
                        isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                        break;
        
        
                    case 2:
                        isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                        break;
        
                    case 3:
                        // The result is not kept. isStatusUpdated is only read on the pending
                        // branch, and action 3 is only returned for statuses that are not pending.
                        updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long)assessmentMap.get("StatusId"),"").equals("Closed"));
                        break;
        
                    default:
                        // Action 4 and any other value touch the status timeline only when the SLA
                        // changed. In that case the running SLA status sub-row is split at the
                        // moment of change.
                        if(isSLAChanged){
                            updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long)assessmentMap.get("StatusId"),"").equals("Closed"));
                        }
                        break;
                }
            // While pending, the clock-stop flag decides which updater pair runs. Each
            // clock-stopped updater has its own try, so a failure on the technician side does not
            // stop the group side.
            if(isPending){
                if(isTimerStoped) {
                    try{
                        updateTechTimerStopAssessment(assessmentMap, isStatusUpdated);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for technician   {0}", e);
        
                    }
                    try{
                        updateGroupTimerStopAssessment(assessmentMap, isStatusUpdated);
        
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for group  {0}", e);
        
                    }
                }
                else{
                    updateTechTimerRunningAssessment(assessmentMap, isStatusUpdated);
                    updateGroupTimerRunningAssessment(assessmentMap, isStatusUpdated);
                }
            }
            else { // request is no longer pending
                // A request that just left pending has its open technician and group periods
                // closed. Its status period was already handled above.
                if(woDObj.containsTable("WorkOrderStates") || !woDObj.containsTable("WorkOrder_Queue")){
                if(isPendingOld){
                    setTechAsFinished(assessmentMap);
                    setGroupAsFinished(assessmentMap);
                }
                }
                else if(!woDObj.containsTable("WorkOrderStates") && woDObj.containsTable("WorkOrder_Queue")){
                    // A group change on a request that is not pending goes to this narrower
                    // updater, which only moves the group period.
                    updateOnlyGroupTimerRunningAssessment( woDObj);
                }
        
            }
        }
		catch(Exception ex){
		    logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Moves the group period of a request that is not pending when only its queue changed. The
     * latest group period is closed at the moment of change, and a new period for the new group is
     * opened through addGroupInfo. It returns true whenever a group period exists, even if nothing
     * changed.
     */
    private boolean updateOnlyGroupTimerRunningAssessment(DataObject woDObj)throws Exception{
        Long woId =null;
        Long groupId =null;
        Long oldGroupId =null;
        if(woDObj != null && !woDObj.isEmpty()){
            Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
            if(wo_queueRow !=null){
            woId =(Long) wo_queueRow.get("WORKORDERID");
            groupId = (Long)wo_queueRow.get("QUEUEID");
            oldGroupId= (Long)wo_queueRow.getOriginalValue("QUEUEID");
            
                }
        }
        Map<String,Object> assessmentMap = new HashMap<String, Object>();
        assessmentMap.put("WOId",woId);
        assessmentMap.put("GroupId",groupId);
        assessmentMap.put("OldgroupId",oldGroupId);
        String oldGroupStr = null;
        String groupStr = null;
        if(oldGroupId !=null)
            oldGroupStr = oldGroupId.toString();
        if(groupId !=null){
            groupStr = groupId.toString();
        }
        // The ids are compared as strings, so null against null counts as equal, and so as "no
        // change", without unboxing.
        if(StringUtil.equals(groupStr, oldGroupStr)){
            assessmentMap.put("IsGroupChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsGroupChanged",Boolean.TRUE);
        }
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join1 = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
        sqi.addJoin(join1);
        join1 = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
        sqi.addJoin(join1);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sqi.setCriteria(crit);        
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        // The descending sort is relied on so that the first WO_Group_Info, Hold_Period_Group and
        // WO_Assessment rows read by getRow belong to the latest assessment.
        sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID") , false)); 
        DataObject assessDO = DataAccessUtil.getInstance().get(sqi);
        if(assessDO != null){
                Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            if(woGroupInfoRow !=null)
            {
                Long endTime = System.currentTimeMillis();
                // Only the first hold row read is used. Its span from HOLD_TIME to now is recorded
                // as closed and then subtracted from the group time.
                Row timerStoppedPeriod_GroupRow = assessDO.getRow("Hold_Period_Group");
                boolean isGroupChanged = (Boolean) assessmentMap.get("IsGroupChanged");
                if(isGroupChanged){
                    Long stoppedTimerTimePeriod = null;
                    if(timerStoppedPeriod_GroupRow !=null){
                        Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                        stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime);
                    timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME",endTime);
                    timerStoppedPeriod_GroupRow.set("HOLD_PERIOD",stoppedTimerTimePeriod);
                    assessDO.updateRow(timerStoppedPeriod_GroupRow);
                    }
                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                    // The group time is the span from the assessment start to now, minus that
                    // hold. For example, a span of 60 minutes with a 15-minute hold records 45.
                    Long timeSpent = getTimeSpent(woId, actualStartTime, endTime); 
                    if(stoppedTimerTimePeriod !=null){
                        timeSpent = timeSpent - stoppedTimerTimePeriod;
                    }
                    woGroupInfoRow.set("NEXTGROUPID", groupId);
                    woGroupInfoRow.set("ENDTIME", endTime);                   
                    woGroupInfoRow.set("TIMESPENT", timeSpent);
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if( userId == null ){
                        userId =  ServiceDeskUtil.getInstance().getSystemUser(); 
                    }
                    woGroupInfoRow.set("OPERATIONOWNERID", userId);
                    assessDO.updateRow(woGroupInfoRow);
                    ResourcesUtil.getInstance().update(assessDO);
                    try{
                        // If opening the new period fails, the error is only logged. The old
                        // period stays closed and the request has no open group period.
                        addGroupInfo(assessmentMap, endTime);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while updating timespent  {0} ", e);            
                    }
                }
                return true;
            }        
        }
        return false;
        
    }

    /**
     * Compares the new and old technician, group and status ids in the same null-tolerant string
     * form, and stores each result as a Boolean flag. It changes the map it is given and returns
     * that same map.
     */
    private Map<String,Object> addInfoToMap(Map<String,Object> assessmentMap)throws Exception{
        Long techId = (Long) assessmentMap.get("TechId");
        Long oldTechId = (Long) assessmentMap.get("OldtechId");
        String oldTechStr = null;
        String techStr = null;
        if(oldTechId !=null)
            oldTechStr = oldTechId.toString();
        if(techId !=null){
            techStr = techId.toString();
        }
        if(StringUtil.equals(techStr, oldTechStr)){
            assessmentMap.put("IsTechChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsTechChanged",Boolean.TRUE);
        }
        Long groupId = (Long) assessmentMap.get("GroupId");
        Long oldGroupId = (Long) assessmentMap.get("OldgroupId");
        String oldGroupStr = null;
        String groupStr = null;
        if(oldGroupId !=null)
            oldGroupStr = oldGroupId.toString();
        if(groupId !=null){
            groupStr = groupId.toString();
        }
        if(StringUtil.equals(groupStr, oldGroupStr)){
            assessmentMap.put("IsGroupChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsGroupChanged",Boolean.TRUE);
        }
        Long statusId = (Long) assessmentMap.get("StatusId");
        Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
        String oldStautsStr = null;
        String statusStr= null;
        if(oldStatusId !=null)
            oldStautsStr = oldStatusId.toString();
        if(statusId !=null){
            statusStr = statusId.toString();
        }
        if(StringUtil.equals(statusStr, oldStautsStr)){
            assessmentMap.put("IsStatusChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsStatusChanged",Boolean.TRUE);
        }
        return assessmentMap;
        
    }

    /**
     * Closes the open technician period when a request leaves pending. Any holds still running are
     * closed and summed. The period's time is then the sum of its SLA sub-rows if it has any, or
     * else the span since its start minus the holds. All of it is measured under the SLA that
     * applied before this save.
     */
    private void setTechAsFinished( Map<String, Object> assessProp)throws Exception{
        Long woId = (Long) assessProp.get("WOId");
        Long slaId = (Long) assessProp.get("slaId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        
        
       Long currentTime = System.currentTimeMillis();
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
       Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
       sql.addJoin(join);
       join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
       sql.addJoin(join);
       Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
       sql.addJoin(slaJoin);
       // The criteria keep only an assessment whose technician period has neither a successor nor
       // an end time, which is the open one. Any hold rows loaded therefore belong to that
       // assessment.
       Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
       crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, 0));
       crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, 0));
       sql.setCriteria(crit);        
       sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
       sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
       
       DataObject assessDO = DataAccessUtil.getInstance().get(sql);
       if(assessDO != null){
        Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
        Long assessmentId = null;
        if(woTechInfoRow !=null){
            try {
                assessmentId = (Long)woTechInfoRow.get("ASSESSMENTID");
            } catch (Exception e) {
                 logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
        
            }
            // Every hold is added to the total. A hold that is still open is closed now and its
            // span is computed first.
            long totalHoldPeriod = 0;
            Iterator itrHold = assessDO.getRows("Hold_Period_Tech");
            while(itrHold.hasNext())
            {
                Row techHoldRow = (Row) itrHold.next();
                Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
                if(holdOffTime == null)
                {
                    Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
                    holdPeriod = getTimeSpent(woId, holdTime, currentTime, oldSLAId);
                    techHoldRow.set("HOLD_OFF_TIME",currentTime);
                    techHoldRow.set("HOLD_PERIOD",holdPeriod);
                    assessDO.updateRow(techHoldRow);
                }
                totalHoldPeriod += holdPeriod;
            }
            
            Row woAssessRow =assessDO.getRow("WO_Assessment");
            Long startTime =(Long)woAssessRow.get("EXECUTEDTIME");
            Long assessId = (Long)woAssessRow.get("ASSESSMENTID");
            Long timeSpent = 0L;
            
            Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),assessId,0);
            Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Tech_Info",slaCriteria);
            // When SLA sub-rows exist they take precedence, and the hold total is not used.
            // Example: with no sub-rows, a start at 9:00, now at 11:00 and holds of 30 minutes
            // give 90 minutes.
            if(slaRows.hasNext())
            {
                while(slaRows.hasNext()){
                    Row slaRow = slaRows.next();
                    Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                    if(slaTimeSpent ==null){
                        Long slaStartTime = (Long) slaRow.get("STARTTIME");
                        slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime, oldSLAId);
                        slaRow.set("ENDTIME",currentTime);
                        slaRow.set("TIMESPENT",slaTimeSpent);
                        assessDO.updateRow(slaRow);
                    }
                    timeSpent = timeSpent + slaTimeSpent;
                }
            }
            else{
                timeSpent = getTimeSpent(woId, startTime, currentTime, oldSLAId) - totalHoldPeriod;
            }
            woTechInfoRow.set("ENDTIME", currentTime);
            woTechInfoRow.set("TIMESPENT", timeSpent);
            assessDO.updateRow(woTechInfoRow);
            // Hold rows, SLA sub-rows and the period row are written together in one update.
            ResourcesUtil.getInstance().update(assessDO);
        }
        
       }
    
    }

  /**
     * This Method is used to set the open GROUP assessment of the WO as finished,
     * closing its open hold periods and SLA entries.
     *
     * @throws Exception
     */
    private void setGroupAsFinished(Map<String, Object> assessProp)throws Exception{
        // This is the group counterpart of setTechAsFinished. It selects the period with no next
        // group and no end time, closes its open holds, and then totals its time in the same way.
        Long woId = (Long)assessProp.get("WOId");
        Long slaId= (Long)assessProp.get("slaId");
        Long oldSLAId = (Long)assessProp.get("oldSLAId");
        Long currentTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);
        Join slaJoin = new Join("WO_Group_Info","WO_SLA_Group_Info",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sql.addJoin(slaJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
        crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
        crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null){
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            Long assessmentId = null;
            if (woGroupInfoRow != null){
                try{
                    assessmentId = (Long)woGroupInfoRow.get("ASSESSMENTID");
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while getting assessment id");
                }
                long totalHoldPeriod = 0;
                Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group");
                while(itrHold.hasNext()){
                    Row grpHoldRow  = (Row)itrHold.next();
                    Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
                    Long holdPeriod = (Long)grpHoldRow.get("HOLD_PERIOD");
                    if (holdOffTime == null){
                        Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
                        Long holdPeriodId = (Long)grpHoldRow.get("HOLD_PERIOD_ID");
                        // An open hold is measured from HOLD_TIME to now under the old SLA and
                        // stored as closed before being added to the total.
                        holdPeriod = getTimeSpent(woId, holdTime, currentTime, oldSLAId);
                        grpHoldRow.set("HOLD_OFF_TIME", currentTime);
                        grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                        assessDO.updateRow(grpHoldRow);
                    }
                    totalHoldPeriod = totalHoldPeriod + holdPeriod;
                }
                Row woAssessRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long)woAssessRow.get("EXECUTEDTIME");
                Long assessId = (Long)woAssessRow.get("ASSESSMENTID");
                Long timeSpent = 0L;
                Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId,0);
                Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                // SLA sub-rows, when present, replace the start-minus-holds calculation. Open
                // sub-rows are closed now, and all of them are summed.
                if(slaRows.hasNext()){
                    while(slaRows.hasNext()){
                        Row slaRow = slaRows.next();
                        Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                        if(slaTimeSpent == null){
                            Long slaStartTime = (Long)slaRow.get("STARTTIME");
                            slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime, oldSLAId);
                            slaRow.set("ENDTIME", currentTime);
                            slaRow.set("TIMESPENT", slaTimeSpent);
                            assessDO.updateRow(slaRow);
                        }
                        timeSpent = timeSpent + slaTimeSpent;
                    }
                }
                else{
                    timeSpent = getTimeSpent(woId, startTime, currentTime, oldSLAId) - totalHoldPeriod;
                }
                woGroupInfoRow.set("ENDTIME",currentTime);
                woGroupInfoRow.set("TIMESPENT",timeSpent);
                assessDO.updateRow(woGroupInfoRow);
                ResourcesUtil.getInstance().update(assessDO);
            }
        }
    }

    /**
     * This method is used to add a new status in the assessment table
     *
     * @throws Exception
     */
    private void addStatusInfo(Map<String, Object> map, Long currentTime) throws Exception {
        // A null time means "now". Callers pass their own end time so that the new period starts
        // exactly when the previous one ended.
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long statusId = (Long)map.get("StatusId");
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        // Nothing is stored when there is no status id. The WO_Assessment row built above is then
        // discarded.
        if(statusId != null){
            Row woStatusInfoRow = new Row("WO_Status_Info");
            woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woStatusInfoRow.set("STATUSID", statusId);
            assessDO.addRow(woStatusInfoRow);
            Row woSLAStatusRow = new Row("WO_SLA_Status_Info");
            woSLAStatusRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLAStatusRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLAStatusRow);
            DataAccessUtil.getInstance().add(assessDO);
        }
    }

    /**
     * This method is used to add a new technician in the assessment table
     *
     * @return assessment id of the added technician entry
     * @throws Exception
     */
    private Long addTechInfo(Map<String, Object> map, Long currentTime) throws Exception {
        // Opens a technician period starting at currentTime. If the map carries no status, the
        // stored status is read so that the stop-clock check has a value.
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long techId = (Long)map.get("TechId");
        Long statusId = (Long)map.get("StatusId");
        if(statusId==null)
        {
            statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
        }
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        Row woTechInfoRow = new Row("WO_Tech_Info");
        woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woTechInfoRow.set("TECHNICIANID", techId);
        assessDO.addRow(woTechInfoRow);
        // A status that stops the clock gets no SLA sub-row. Callers that stop the clock open a
        // hold on the returned assessment instead.
        if(!(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)))
        {
            Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
            woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLATechInfoRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLATechInfoRow);
        }
        // The id is read back from the object returned by add, which carries the stored
        // ASSESSMENTID. Callers attach hold rows to that id.
        DataObject techDObj = DataAccessUtil.getInstance().add(assessDO);
        Row techRow = techDObj.getRow("WO_Tech_Info");
        Long assessmentId = (Long)techRow.get("ASSESSMENTID");
        return assessmentId;
    }

    /**
     * This method is used to add a new Group in the assessment table
     *
     * @return assessment id of the added group entry
     * @throws Exception
     */
    private Long addGroupInfo(Map<String, Object> map, Long currentTime) throws Exception {
        // This is the group counterpart of addTechInfo. It opens a period for map["GroupId"],
        // which may be null for an unassigned request, starting at currentTime.
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long groupId = (Long)map.get("GroupId");
        Long statusId = (Long)map.get("StatusId");
        if(statusId==null)
        {
            statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
        }
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        Row woGroupInfoRow = new Row("WO_Group_Info");
        woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woGroupInfoRow.set("GROUPID", groupId);
        assessDO.addRow(woGroupInfoRow);

        // As with technicians, an SLA sub-row is added only while the clock runs. Clock-stopping
        // callers add a hold row to the returned id.
        if(!(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)))
        {
            Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
            woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLAGroupInfoRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLAGroupInfoRow);
        }
        DataObject grpDObj = DataAccessUtil.getInstance().add(assessDO);
        Row groupRow = grpDObj.getRow("WO_Group_Info");
        Long assessmentId = (Long)groupRow.get("ASSESSMENTID");
        return assessmentId;
    }

    
    /**
     * Returns the action code (1 to 4) for the status change held in the WorkOrderStates row.
     */
    private int getStatusAction(DataObject dobj, Map<String, Object> assessMap) throws Exception{
    	
    	// Without a status row in the save the method falls through and returns 4, meaning "no
    	// status action".
    	Row woStatesRow = dobj.getRow("WorkOrderStates");
    	
    	if(woStatesRow != null){
    		
    		Long oldStatusId = (Long)woStatesRow.getOriginalValue("STATUSID");
    		Long statusId = (Long)woStatesRow.get("STATUSID");
    		
    		boolean isPending = (Boolean)assessMap.get("IsPending");
    		boolean isTimerStopped = (Boolean)assessMap.get("IsTimerStopped");
    		
    		// For a status that is not pending, IsTimerStopped is false only for the Closed
    		// status, because isCompletedStatus returns true for every other non-pending status.
    		// Closed gives 1 and any other gives 3.
    		if(!isPending){//The status is not a stop clock status
    			if(isTimerStopped){
    				return 1;
    			}
    			else{
    				return 3;
    			}
    		}
    		else{
    			
    			Long woId = (Long)assessMap.get("WOId");
        		
    			Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
    	        SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    	        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
    	        sqi.addJoin(join);
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
                
                // The descending sort puts the latest status period first, so getFirstRow gives
                // the most recent record.
                sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"), false));
                
                sqi.setCriteria(crit);
                
                DataObject statusIdDObj = DataAccessUtil.getInstance().get(sqi);
                
                Long currentStatusId = null;
                
                if(statusIdDObj != null && statusIdDObj.containsTable("WO_Status_Info")){
                	Row rowInDObj = statusIdDObj.getFirstRow("WO_Status_Info");
                	// The latest recorded status is that period's NEXTSTATUSID if it was closed,
                	// or its STATUSID if it is still open.
                	currentStatusId = ((Long)rowInDObj.get("NEXTSTATUSID") == null) ? (Long)rowInDObj.get("STATUSID") : (Long)rowInDObj.get("NEXTSTATUSID");
                }
    			
                // Example: the record shows 5 and the change is 5 to 7, so the result is 2. If an
                // earlier pass already recorded 7, 7 equals currentStatusId and the result is 4,
                // which keeps the same change from being applied twice.
                if(oldStatusId.equals(statusId) || statusId.equals(currentStatusId)){
                	return 4;
                }
                else if(!oldStatusId.equals(statusId)){
                	return 2;
                }
    		}
    	}
    	
    	return 4;
    }

    
    /**
     * This method is used to update assessment when status gets changed
     *
     * @throws Exception
     */
    private boolean updateStatusAssessment( Map<String, Object> assessProp,boolean isClosed)throws Exception{
        // Updates the status timeline in one of three ways. A reopen writes the closed interval
        // and opens a new period. A status change closes the open period and opens the next unless
        // the request is closed. An SLA change alone splits the running SLA sub-row. It returns
        // true only for the first two.
        Long woId = (Long)assessProp.get("WOId");
        Long statusId = (Long)assessProp.get("StatusId");
        Long slaId= (Long)assessProp.get("slaId");
        Long oldSLAId = (Long)assessProp.get("oldSLAId");
        Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
        Long endTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Join slaStatusJoin = new Join("WO_Status_Info","WO_SLA_Status_Info",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sql.addJoin(slaStatusJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
        // The newest assessment comes first, so getRow returns the latest status period, whether
        // it is still open or was closed when the request closed.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null){
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null){
                boolean isReopened = (Boolean)assessProp.get("IsReopened");
                boolean isStatusChanged = (Boolean)assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long)woAssessmentRow.get("EXECUTEDTIME");
                // This starting value is the span of the latest period. Each branch below
                // recomputes it before storing.
                Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId);
                // The pending status comment is taken and then removed, so it is attached to one
                // status period only and a later call does not pick it up again.
                String statusComment = (String)WorkOrderUtil.STATUS_CHANGE_COMMENTS.get();
                WorkOrderUtil.STATUS_CHANGE_COMMENTS.remove();
                // A reopen writes two assessments. The first covers the time spent closed, from
                // the stored close time to now, with the closed status moving to the new one. The
                // second opens a period for the new status with a running SLA sub-row. Example:
                // closed at 10:00 and reopened at 12:00 gives a record from 10:00 to 12:00.
                if(isReopened){    //Here reopening the request
                    Long lastNxtStatusId = (Long)woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccessUtil.getInstance().constructDataObject();
                    if(statusId != null){
                        Long closedTime = (Long)woStatusInfoRow.get("ENDTIME");
                        Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                        timeSpent = getTimeSpent(woId, closedTime, endTime, oldSLAId);
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        // The closed-interval record starts at the close time rather than now, so
                        // the timeline has no gap between closing and reopening.
                        woAssessRow.set("EXECUTEDTIME", closedTime);
                        reopenDO.addRow(woAssessRow);
                        Row woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", lastNxtStatusId);
                        woStatusInfoReopenRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoReopenRow.set("ENDTIME", endTime);
                        woStatusInfoReopenRow.set("TIMESPENT", timeSpent);
                        woStatusInfoReopenRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        if(userId == null){
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoReopenRow.set("OPERATIONOWNERID", userId);
                        reopenDO.addRow(woStatusInfoReopenRow);
                        woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", endTime);
                        reopenDO.addRow(woAssessRow);
                        woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", statusId);
                        Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                        woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woSLAStatusInfoRow.set("STARTTIME",endTime);
                        reopenDO.addRow(woSLAStatusInfoRow);
                        reopenDO.addRow(woStatusInfoReopenRow);
                    }
                    DataAccessUtil.getInstance().add(reopenDO);
                    return true;
                }
                else if(isStatusChanged){     //Here Status changes
                	// Reading ENDTIME is guarded separately. If it fails, the end time is treated
                	// as null and the period is closed as if it were open.
                	Long statusEndTime = null;
                	try{
                		statusEndTime = (Long)woStatusInfoRow.get("ENDTIME");
                	}
                	catch(Exception e){
                		logger.log(Level.SEVERE, "Exception while getting status end time");
                	}
                    // Only a period that is still open is closed here. If it was already closed,
                    // it keeps its values and only the new period below is added.
                    if (statusEndTime == null){
                        Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId,0);
                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Status_Info", slaCriteria);
                        // When the period has SLA sub-rows, its time becomes their sum, with open
                        // sub-rows closed now. Otherwise the full span since the assessment
                        // started is kept.
                        if(slaRows.hasNext()){
                            timeSpent = 0L;
                            while(slaRows.hasNext()){
                                Row slaStatusRow = slaRows.next();
                                Long slaTimeSpent = (Long)slaStatusRow.get("TIMESPENT");
                                if(slaTimeSpent == null){
                                    Long slaStartTime = (Long)slaStatusRow.get("STARTTIME");
                                    slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                                    slaStatusRow.set("ENDTIME", endTime);
                                    slaStatusRow.set("TIMESPENT", slaTimeSpent);
                                    assessDO.updateRow(slaStatusRow);
                                }
                                timeSpent = timeSpent + slaTimeSpent;
                            }
                        }
                        woStatusInfoRow.set("TIMESPENT", timeSpent);
                        woStatusInfoRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        if(userId == null){
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoRow.set("OPERATIONOWNERID", userId);
                        assessDO.updateRow(woStatusInfoRow);
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                    // A change into Closed ends the timeline. The closed status stays recorded as
                    // the last NEXTSTATUSID, and no new open period is added.
                    if(!isClosed){       //If the Request is not closed then set the new status Info
                        addStatusInfo(assessProp,endTime);
                    }
                    return true;
                }
                else if(isSLAChanged && !isClosed)
                {
                    Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId,0);
                    slaCriteria=slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Status_Info", "ENDTIME"), null,0));
                    Row slaRow = assessDO.getRow("WO_SLA_Status_Info", slaCriteria);
                   // If there is no open sub-row, one is filled in to cover the period from its
                   // start to now, so the time before the change is still counted.
                   if(slaRow != null) {
                         Long slaStartTime = (Long)slaRow.get("STARTTIME");
                         Long slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                         slaRow.set("ENDTIME", endTime);
                         slaRow.set("TIMESPENT", slaTimeSpent);
                         assessDO.updateRow(slaRow);
                   }
                   else{
                         slaRow = new Row("WO_SLA_Status_Info");
                    	 slaRow.set("ASSESSMENTID", assessId);
                         slaRow.set("STARTTIME", startTime);
                         slaRow.set("ENDTIME", endTime);
                         Long slaTimeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId);
                         slaRow.set("TIMESPENT", slaTimeSpent);
                         assessDO.addRow(slaRow);
                   }
                  Row newSLARow = new Row("WO_SLA_Status_Info");
                  newSLARow.set("ASSESSMENTID", assessId);
                  newSLARow.set("STARTTIME", endTime);
                  assessDO.addRow(newSLARow);
                  DataAccessUtil.getInstance().update( assessDO);
                    
                }
            }

        }
        return false;
    }

	/*
	 * Updates the group info, hold period and SLA group rows of the work order's
	 * assessments when its group, status or SLA changes. Returns true when a group
	 * info row was found for the work order.
	 */
	private boolean updateGroupTimerRunningAssessment(Map<String, Object> assessProp,
			boolean isStatusUpdated) throws Exception {
			// The method reads the work order, the group, the old SLA, the SLA change flag and the
			// status from the map. Time already spent is measured under the old SLA.
			Long woId = (Long)assessProp.get("WOId");
			Long groupId = (Long)assessProp.get("GroupId");
			Long oldSLAId = (Long)assessProp.get("oldSLAId");
			Long slaId = (Long)assessProp.get("slaId");
			Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
			Long statusId = (Long)assessProp.get("StatusId");
		 SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("WO_Assessment"));
		  Join join = new Join("WO_Assessment", "WO_Group_Info",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		    sql.addJoin(join);
		    join = new Join("WO_Group_Info", "Hold_Period_Group",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		    sql.addJoin(join);
		    join = new Join("WO_Assessment", "WorkOrder_Queue",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		    sql.addJoin(join);
		    Join slaGroupJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		    sql.addJoin(slaGroupJoin);
		    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		    sql.setCriteria(crit);
			sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
			sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
			sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
			sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
			sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
			sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
			sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
			sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
			sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
			sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
			sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
			sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
			sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
			sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
			// The descending sort makes getRow and getFirstRow return the latest group period and
			// its assessment, which is the one all the changes below apply to.
			sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"),false));
		    DataObject assessDO= DataAccessUtil.getInstance().get(sql);
		    if(assessDO != null){
		    Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
		    Row assessRow = assessDO.getFirstRow("WO_Assessment");
		    if(woGroupInfoRow != null){
			boolean isGroupChanged = (boolean)assessProp.get("IsGroupChanged");
			boolean isReopened = (boolean)assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean)assessProp.get("IsReopenFromResolved");
		    Long groupInfoGroupId = (Long)woGroupInfoRow.get("GROUPID");
		    // When the map reports no group change, the new group is compared with the group on
		    // the latest period instead, so a stored timeline that fell out of step is still
		    // corrected.
		    if(isGroupChanged == false){
			 if(groupInfoGroupId!=groupId){
				 isGroupChanged=true;
			 }
			 // A save without a queue row gives a null group, so the current WorkOrder_Queue row
			 // is used. The value is written back to the map so that addGroupInfo later opens the
			 // period for that group.
			 if(groupId == null){
				 Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
				 try{
				 groupId = (Long)group_QueueRow.get("QUEUEID");
				 }catch(Exception e){
					 logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
				 }
			    assessProp.put("GroupId",groupId);
			 }
			 String groupIdStr = null;
				if(groupId!=null){
					groupIdStr = groupId.toString();
				 }
			 String groupInfoGroupIdStr =null;
				if(groupInfoGroupId!=null){
					groupInfoGroupIdStr=groupInfoGroupId.toString();
				}
			 boolean isEqual = StringUtil.equals(groupIdStr,groupInfoGroupIdStr);
				if(isEqual){
					isGroupChanged=false;
				}
				else{
					isGroupChanged = true;
				}
			}
		      // One end time closes holds, SLA sub-rows and the period, and also starts the next
		      // period, so all of them meet at the same instant.
		      Long endTime = System.currentTimeMillis();
		    // A group change closes every hold still running on any loaded assessment, marks the
		    // latest period with its successor and owner, and closes it if it is open. It records
		    // any closed interval after a reopen and then opens a new group period.
		    if(isGroupChanged == true ){
		      long totalHoldPeriod = 0L;
		      for (Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group"); itrHold.hasNext();){
		    	  Row grpHoldRow = (Row)itrHold.next();
		        Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
		        Long holdPeriod = (Long)grpHoldRow.get("HOLD_PERIOD");
		        if (holdOffTime == null){
		          Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
		          Long holdPeriodId = (Long)grpHoldRow.get("HOLD_PERIOD_ID");
		          holdPeriod = getTimeSpent(woId, holdTime, endTime,oldSLAId);
		          grpHoldRow.set("HOLD_OFF_TIME", endTime);
		          grpHoldRow.set("HOLD_PERIOD", holdPeriod);
		          assessDO.updateRow(grpHoldRow);
		        }
		        totalHoldPeriod += holdPeriod;
		      }
			woGroupInfoRow.set("NEXTGROUPID", groupId);
			Long userId=ServiceDeskUtil.getInstance().getUserId(); 
			 if(userId==null){
				 userId=ServiceDeskUtil.getInstance().getSystemUser();
			 }
			woGroupInfoRow.set("OPERATIONOWNERID", userId);
			Long oldEndTime = (Long)woGroupInfoRow.get("ENDTIME");
	        // A period that is already closed, for example because the request was closed or
	        // resolved, keeps its stored ENDTIME and TIMESPENT. Only its successor and owner are
	        // set.
	        if (oldEndTime == null){
	        	  Row wo_AssessRow = assessDO.getRow("WO_Assessment");
	        	  Long timeSpent = 0L;
	        	  Long actualStartTime = (Long)wo_AssessRow.get("EXECUTEDTIME");
	        	  Long currentAssessId = (Long)wo_AssessRow.get("ASSESSMENTID");
	      		  Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), currentAssessId, 0);
	      		  Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info",slaCriteria);
	      		  // The period's time is the sum of its SLA sub-rows when it has any. Otherwise it
	      		  // is the span since its start minus the holds of this assessment only. Example:
	      		  // 120 minutes with holds of 20 and 10 gives 90.
	      		  if(slaGroupRows.hasNext()){
	      		  while(slaGroupRows.hasNext()){
	      			  Row slaGroupRow = slaGroupRows.next();
	      		  Long slaTimeSpent = (Long)slaGroupRow.get("TIMESPENT");
	      		  if(slaTimeSpent == null){
	      			Long slaStartTime = (Long)slaGroupRow.get("STARTTIME");
	      			slaTimeSpent =  getTimeSpent(woId, slaStartTime, endTime,oldSLAId);
	      			slaGroupRow.set("TIMESPENT", slaTimeSpent);
	      			slaGroupRow.set("ENDTIME",endTime);
	      			assessDO.updateRow(slaGroupRow);
	      		  }
	      		  timeSpent = timeSpent + slaTimeSpent;
	      		  } 
	      		  }else{
	      		  Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), currentAssessId, 0);
		          Long holdTimeSpent = 0L;
	        	  Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Group",holdCrit);
	        	  while(holdPeriodItr.hasNext()){
	        	  Row holdPeriodGroupRow = (Row)holdPeriodItr.next();
	        	  Long localHoldTimeSpent = (Long)holdPeriodGroupRow.get("HOLD_PERIOD");
				  holdTimeSpent = holdTimeSpent + localHoldTimeSpent; 
				  }
		        timeSpent = getTimeSpent(woId, actualStartTime, endTime,oldSLAId);
		        timeSpent = timeSpent - holdTimeSpent;
	      		  }
	      		  woGroupInfoRow.set("ENDTIME", endTime);
	      		  woGroupInfoRow.set("TIMESPENT",timeSpent);
	        }
			assessDO.updateRow(woGroupInfoRow);
			// On a reopen, or on a reopen from resolved when the status was also updated, the time
			// the request spent closed is recorded as a hold on the latest period.
			if(isReopened || (isReopenFromResolved && isStatusUpdated == true)){
				Long closeStartTime = null;
				Long lastAssessmentId = null;
				Row wo_Group_InfoRow = assessDO.getRow("WO_Group_Info");
				if(wo_Group_InfoRow != null){
					closeStartTime = (Long)wo_Group_InfoRow.get("ENDTIME");
					lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
				}
				 // The loop keeps the assessment id of the last hold row read. It shows whether
				 // the latest period already has hold rows.
				 Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				 Row timerStopRow = null;
				 Long lastOnHoldAssessmentId = null;
				while(itr.hasNext()){
					 timerStopRow = (Row)itr.next();
					lastOnHoldAssessmentId = (Long)timerStopRow.get("ASSESSMENTID"); 
				}
				Long timeSpent = getTimeSpent(woId, closeStartTime, endTime,oldSLAId);
				String lastOnHoldAssessmentIdStr = null;
				if(lastOnHoldAssessmentId!=null){
					lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
				}
				boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr,lastAssessmentId.toString());
				// If the latest period already has holds, any hold still open is closed now.
				// Otherwise a closed hold covering the interval from the close time to now is
				// added as its own row.
				if(isEqual==true){
					 for (Iterator<?> holdItr = assessDO.getRows("Hold_Period_Group"); holdItr.hasNext();){
				    	  Row grpHoldRow = (Row)holdItr.next();
				        Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
				        if (holdOffTime == null){
				          Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
				          Long holdPeriod = getTimeSpent(woId, holdTime, endTime,oldSLAId);
				          grpHoldRow.set("HOLD_OFF_TIME", endTime);
				          grpHoldRow.set("HOLD_PERIOD", holdPeriod);
				          assessDO.updateRow(grpHoldRow);
				        }
					 }
				}
				else{
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
					timerStopNewRow.set("HOLD_TIME", closeStartTime);
					timerStopNewRow.set("HOLD_OFF_TIME", endTime);
					timerStopNewRow.set("HOLD_PERIOD", timeSpent);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
			}
			ResourcesUtil.getInstance().update(assessDO);
	      // Opening the new group period comes after the update, so the closed period is already
	      // stored when the new one starts at the same end time.
	      addGroupInfo(assessProp, endTime);
		 }else if(isStatusUpdated){
				if(!isReopened && !isReopenFromResolved){
					Long stoppedTimerTimePeriod = null;
				  Long oldStatusId = (Long)assessProp.get("OldstatusId");
				  for (Iterator<?> itr = assessDO.getRows("Hold_Period_Group"); 
						  itr.hasNext();){
					  Row timerStoppedPeriod_GroupRow = (Row)itr.next();
					  Long holdOffTime = (Long)timerStoppedPeriod_GroupRow.get("HOLD_OFF_TIME"); 
					  if(holdOffTime == null){
		              Long timerStopStartTime = (Long)timerStoppedPeriod_GroupRow.get("HOLD_TIME");
					  stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime,oldSLAId);
					  timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
					  timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);
					  assessDO.updateRow(timerStoppedPeriod_GroupRow);
				  }
				  }
				}else{
					Long lastAssessmentId = null;
					Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
					Long closedTime = null;
					if(wo_Group_InfoRow != null){
					    lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
					     closedTime = (Long)wo_Group_InfoRow.get("ENDTIME");
					}
					// The end time being cleared is the moment the period was closed. It becomes
					// the start of the hold that covers the closed interval.
					Long closeStartTime = (Long)woGroupInfoRow.get("ENDTIME");
					 woGroupInfoRow.set("ENDTIME", null);
				 	 assessDO.updateRow(woGroupInfoRow);
				 	Long timeSpent = getTimeSpent(woId, closedTime, System.currentTimeMillis(),oldSLAId); 
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
					timerStopNewRow.set("HOLD_TIME", closeStartTime);
					timerStopNewRow.set("HOLD_OFF_TIME", endTime);
					timerStopNewRow.set("HOLD_PERIOD", timeSpent);
					assessDO.addRow(timerStopNewRow);
				}
				Long oldStatusId = (Long)assessProp.get("OldstatusId");
				
				
			    			// The SLA bookkeeping below works on the latest group period.
			    			Long assessId = (Long)assessDO.getFirstValue("WO_Group_Info", "ASSESSMENTID");
			    			Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info",new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0));
			    			// If the period has no SLA sub-rows yet, one is filled in covering its
			    			// start to now minus holds, so later time can be counted in SLA
			    			// sub-rows alone. Example: a start at 9:00, now at 11:00 and 30
			    			// minutes of holds give 90.
			    			if(slaGroupRow == null){
			    				Long startTime = (Long)assessRow.get("EXECUTEDTIME");
			    		    	Long totalHoldPeriod = 0l;
			    		    	Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, 0);
			    		    	Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
			    		    	while(holdRows.hasNext()){
			    		    		Row holdRow = holdRows.next();
			    		    		Long holdPeriod = (Long)holdRow.get("HOLD_PERIOD");
			    		    		totalHoldPeriod = totalHoldPeriod + holdPeriod;
			    		    	}
					        	Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);  
			    		    	timeSpent = timeSpent - totalHoldPeriod;
			    				Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
			    		      	oldSLAGroupRow.set("ASSESSMENTID", assessId);
			    		      	oldSLAGroupRow.set("STARTTIME", startTime);
			    		      	oldSLAGroupRow.set("ENDTIME", endTime);
			    		      	oldSLAGroupRow.set("TIMESPENT", timeSpent);
			    		      	assessDO.addRow(oldSLAGroupRow);
			    			}
					    	      // When the previous status was not pending or had stopped the
					    	      // clock, the clock starts again now, so a new SLA sub-row opens
					    	      // at the end time.
					    	      if(oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)|| HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))){
							      	Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
							      	woSLAGroupInfoRow.set("ASSESSMENTID", assessId);
							      	woSLAGroupInfoRow.set("STARTTIME", endTime);
							      	assessDO.addRow(woSLAGroupInfoRow);
					    	  }
					      ResourcesUtil.getInstance().update(assessDO);
		      }else if(isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)){
		    	Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
		    	Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
		    	Long startTime = (Long)woAssessRow.get("EXECUTEDTIME");
		    	Long lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
		    	Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessmentId, 0);
		    	Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info",slaCriteria);
		    	if(slaGroupRow == null){
		    		Long totalHoldPeriod = 0l;
		    		Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), lastAssessmentId, 0);
		    		Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
		    		while(holdRows.hasNext()){
		    			Row holdRow = holdRows.next();
		    			Long holdPeriod = (Long)holdRow.get("HOLD_PERIOD");
		    			totalHoldPeriod = totalHoldPeriod + holdPeriod;
		    		}
		        	Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);  
	        	    timeSpent = timeSpent - totalHoldPeriod;
		    		Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
		          	oldSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
		          	oldSLAGroupRow.set("STARTTIME", startTime);
		          	oldSLAGroupRow.set("ENDTIME", endTime);
		          	oldSLAGroupRow.set("TIMESPENT", timeSpent);
		          	assessDO.addRow(oldSLAGroupRow);
		    	}else { 
				slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
		    	slaGroupRow =  assessDO.getRow("WO_SLA_Group_Info",slaCriteria);
		    	if(slaGroupRow != null){
		    		startTime = (Long)slaGroupRow.get("STARTTIME");
		    		slaGroupRow.set("ENDTIME",endTime);
		    		Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);
		  		  	slaGroupRow.set("TIMESPENT",timeSpent);
		    		assessDO.updateRow(slaGroupRow);
		    	}
		    	}
    	      	Row newSLAGroupRow = new Row("WO_SLA_Group_Info");
    	      	newSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
    	      	newSLAGroupRow.set("STARTTIME", endTime);
    	      	assessDO.addRow(newSLAGroupRow);
	    	      DataAccessUtil.getInstance().update(assessDO);
		      }
		    // The result is true whenever a group period was found, whichever branch ran,
		    // including when nothing needed changing.
		    return true;
		    }
		}
            return false;
		}

    // Closes the running technician timer of a work order when the technician, the status or the SLA changes.
    private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        // This is the technician counterpart of updateGroupTimerRunningAssessment, run while the
        // status is pending and the clock is running. It handles technician changes, status
        // changes and reopens, and SLA changes, in that order of priority.
        Long woId = (Long) assessProp.get("WOId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        Long slaId = (Long) assessProp.get("slaId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        Long statusId = (Long) assessProp.get("StatusId");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        // Here the hold rows are joined on the assessment rather than on the technician period.
        // Hold rows are keyed by ASSESSMENTID either way.
        join = new Join("WO_Assessment", "Hold_Period_Tech", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);

        Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(slaTechJoin);

        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));

        sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null) {
            Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
            Row assessRow = assessDO.getFirstRow("WO_Assessment");
            if (woTechInfoRow != null) {
                boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
                Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
                Long techId = (Long) assessProp.get("TechId");
                // When the map reports no technician change, the new technician is compared with
                // the one on the latest period, in the null-tolerant string form.
                if (!isTechChanged) {
                    String techIdStr = null;

                    if (techId != null) {
                        techIdStr = techId.toString();
                    }
                    String techInfoTechIdStr = null;
                    if (techInfoTechId != null) {
                        techInfoTechIdStr = techInfoTechId.toString();
                    }
                    boolean isEqual = StringUtil.equals(techIdStr, techInfoTechIdStr);
                    if (isEqual) {
                        isTechChanged = false;
                    } else {
                        isTechChanged = true;
                    }
                }
                Long endTime = System.currentTimeMillis();
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
                // A technician change closes running holds, totals the latest period from its SLA
                // sub-rows, or from its start minus its own holds, and records the successor and
                // owner. The period is closed only if it was open, and a new technician period is
                // opened at the same end time.
                if (isTechChanged) {
                    long totalHoldPeriod = 0;
                    Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
                    while (itrHold.hasNext()) {
                        Row techHoldRow = (Row) itrHold.next();
                        Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                        Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
                        if (holdOffTime == null) {
                            Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
                            Long holdPeriodId = (Long) techHoldRow.get("HOLD_PERIOD_ID");
                            holdPeriod = getTimeSpent(woId, holdTime, endTime, oldSLAId);
                            techHoldRow.set("HOLD_OFF_TIME", endTime);
                            techHoldRow.set("HOLD_PERIOD", holdPeriod);
                            assessDO.updateRow(techHoldRow);
                        }
                        totalHoldPeriod += holdPeriod;
                    }
                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                    Long currentAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
                    Long timeSpent = 0L;
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), currentAssessId, 0);
                    Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
                    if (slaTechRows.hasNext()) {
                        while (slaTechRows.hasNext()) {
                            Row slaTechRow = slaTechRows.next();
                            Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaTechRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                                slaTechRow.set("TIMESPENT", slaTimeSpent);
                                slaTechRow.set("ENDTIME", endTime);
                                assessDO.updateRow(slaTechRow);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), currentAssessId, 0);
                        Long holdTimeSpent = 0L;
                        Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Tech", holdCrit);
                        while (holdPeriodItr.hasNext()) {
                            Row holdPeriodTechRow = (Row) holdPeriodItr.next();
                            Long localHoldTimeSpent = (Long) holdPeriodTechRow.get("HOLD_PERIOD");
                            holdTimeSpent += localHoldTimeSpent;
                        }
                        timeSpent = getTimeSpent(woId, actualStartTime, endTime, oldSLAId) - holdTimeSpent;
                    }
                    Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
                    woTechInfoRow.set("NEXTTECHNICIANID", techId);
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if (userId == null) {
                        userId = ServiceDeskUtil.getInstance().getSystemUser();
                    }
                    woTechInfoRow.set("OPERATIONOWNERID", userId);
                    if (oldEndTime == null) {
                        woTechInfoRow.set("ENDTIME", endTime);
                        woTechInfoRow.set("TIMESPENT", timeSpent);
                    }
                    assessDO.updateRow(woTechInfoRow);
                    // Unlike the group version, a reopen from resolved counts here even when
                    // isStatusUpdated is false. The closed interval is then recorded as a hold on
                    // the latest technician period.
                    if (isReopened || isReopenFromResolved) {
                        Long closeStartTime = null;
                        Long lastAssessmentId = null;
                        Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");
                        if (wo_Tech_InfoRow != null) {
                            closeStartTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
                            lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
                        }
                        Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
                        Row timerStopRow = null;
                        Long lastOnHoldAssessmentId = null;
                        while (itr.hasNext()) {
                            timerStopRow = (Row) itr.next();
                            lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
                        }
                        timeSpent = getTimeSpent(woId, closeStartTime, endTime, oldSLAId);
                        String lastOnHoldAssessmentIdStr = null;
                        if (lastOnHoldAssessmentId != null) {
                            lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
                        }
                        boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr, lastAssessmentId.toString());
                        if (isEqual) {
                            Iterator<?> holdItr = assessDO.getRows("Hold_Period_Tech");
                            while (holdItr.hasNext()) {
                                Row techHoldRow = (Row) holdItr.next();
                                Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                                if (holdOffTime == null) {
                                    Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
                                    Long holdPeriod = getTimeSpent(woId, holdTime, endTime, oldSLAId);
                                    techHoldRow.set("HOLD_OFF_TIME", endTime);
                                    techHoldRow.set("HOLD_PERIOD", holdPeriod);
                                    assessDO.updateRow(techHoldRow);
                                }
                            }
                        } else {
                            DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
                            Row timerStopNewRow = new Row("Hold_Period_Tech");
                            timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                            timerStopNewRow.set("HOLD_TIME", closeStartTime);
                            timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                            timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                            holdPeriodDO.addRow(timerStopNewRow);
                            DataAccessUtil.getInstance().add(holdPeriodDO);
                        }
                    }
                    ResourcesUtil.getInstance().update(assessDO);
                    addTechInfo(assessProp, endTime);
                } else if (isStatusUpdated) {
                    // A status change with the same technician closes running holds so the clock
                    // resumes. On a reopen it clears the latest period's ENDTIME and adds a hold
                    // covering the closed interval.
                    if (!isReopened && !isReopenFromResolved) {
                        Long holdTimePeriod = 0L;
                        Iterator<?> itr = assessDO.getRows("Hold_Period_Tech");
                        while (itr.hasNext()) {
                            Row holdPeriodTechRow = (Row) itr.next();
                            Long holdOffTime = (Long) holdPeriodTechRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                Long holdTime = (Long) holdPeriodTechRow.get("HOLD_TIME");
                                Long holdPeriodId = (Long) holdPeriodTechRow.get("HOLD_PERIOD_ID");
                                holdTimePeriod = getTimeSpent(woId, holdTime, endTime, oldSLAId);
                                holdPeriodTechRow.set("HOLD_OFF_TIME", endTime);
                                holdPeriodTechRow.set("HOLD_PERIOD", holdTimePeriod);
                                assessDO.updateRow(holdPeriodTechRow);
                            }
                        }
                    } else {
                        Long lastAssessmentId = null;
                        Row wo_Tech_InfoRow = assessDO.getFirstRow("WO_Tech_Info");
                        Long closedTime = null;
                        if (wo_Tech_InfoRow != null) {
                            lastAssessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
                            closedTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
                        }

                        Long closeStartTime = (Long) woTechInfoRow.get("ENDTIME");
                        woTechInfoRow.set("ENDTIME", null);
                        assessDO.updateRow(woTechInfoRow);

                        Row timerStopNewRow = new Row("Hold_Period_Tech");
                        Long timeSpent = getTimeSpent(woId, closedTime, endTime, oldSLAId);
                        timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
                        timerStopNewRow.set("HOLD_TIME", closedTime);
                        timerStopNewRow.set("HOLD_OFF_TIME", endTime);
                        timerStopNewRow.set("HOLD_PERIOD", timeSpent);
                        assessDO.addRow(timerStopNewRow);
                    }
                    Long oldStatusId = (Long) assessProp.get("OldstatusId");
                    Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");
                    Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0));
                    // If the latest period has no SLA sub-rows, one is filled in covering its
                    // start to now minus holds, so SLA sub-rows alone can measure it from here on.
                    if (slaTechRow == null) {
                        Long startTime = (Long) assessRow.get("EXECUTEDTIME");
                        Long totalHoldPeriod = 0L;
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);
                        Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);
                        while (holdRows.hasNext()) {
                            Row holdRow = holdRows.next();
                            Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                            totalHoldPeriod += holdPeriod;
                        }
                        Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId) - totalHoldPeriod;
                        Row oldSLATechRow = new Row("WO_SLA_Tech_Info");
                        oldSLATechRow.set("ASSESSMENTID", assessId);
                        oldSLATechRow.set("STARTTIME", startTime);
                        oldSLATechRow.set("ENDTIME", endTime);
                        oldSLATechRow.set("TIMESPENT", timeSpent);
                        assessDO.addRow(oldSLATechRow);
                    }
                    // The clock restarts now when the previous status was not pending or had
                    // stopped the clock, so a new SLA sub-row opens at the end time.
                    if (oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))) {
                        Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
                        woSLATechInfoRow.set("ASSESSMENTID", assessId);
                        woSLATechInfoRow.set("STARTTIME", endTime);
                        assessDO.addRow(woSLATechInfoRow);
                    }
                    ResourcesUtil.getInstance().update(assessDO);
                } else if (isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
                    Row woTechRow = assessDO.getFirstRow("WO_Tech_Info");
                    Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
                    Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
                    Long lastAssessmentId = (Long) woTechRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), lastAssessmentId, 0);
                    Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);
                    if (slaTechRow == null) {
                        Long totalHoldPeriod = 0L;
                        Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), lastAssessmentId, 0);
                        Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);
                        while (holdRows.hasNext()) {
                            Row holdRow = holdRows.next();
                            Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
                            totalHoldPeriod += holdPeriod;
                        }
                        Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId) - totalHoldPeriod;
                        Row oldSLATechRow = new Row("WO_SLA_Tech_Info");
                        oldSLATechRow.set("ASSESSMENTID", lastAssessmentId);
                        oldSLATechRow.set("STARTTIME", startTime);
                        oldSLATechRow.set("ENDTIME", endTime);
                        oldSLATechRow.set("TIMESPENT", timeSpent);
                        assessDO.addRow(oldSLATechRow);
                    } else {
                        slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"), null, 0));
                        slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaCriteria);
                        if (slaTechRow != null) {
                            startTime = (Long) slaTechRow.get("STARTTIME");
                            slaTechRow.set("ENDTIME", endTime);
                            Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId);
                            slaTechRow.set("TIMESPENT", timeSpent);
                            assessDO.updateRow(slaTechRow);
                        }
                    }
                    Row newSLATechRow = new Row("WO_SLA_Tech_Info");
                    newSLATechRow.set("ASSESSMENTID", lastAssessmentId);
                    newSLATechRow.set("STARTTIME", endTime);
                    assessDO.addRow(newSLATechRow);
                    DataAccessUtil.getInstance().update(assessDO);
                }
                return true;
            }
        }
        return false;
    }

	/*
	 * This method will update below tables.
	 *  1) Hold_Period_Tech
	 *  2) WO_Tech_Info
	 *  3) WO_SLA_Tech_Info
	 */
	private void updateTechTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception{
		// Runs when the request is pending and its status stops the clock. It may close the
		// technician period or reopen it, record any closed interval after a reopen as a hold, and
		// always leaves a hold running from now on the technician's current period.
		Long woId = (Long) assessProp.get("WOId");
		Long slaId = (Long) assessProp.get("slaId");
		Long oldSLAId = (Long) assessProp.get("oldSLAId");
		Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment")); 
		Join join = new Join("WO_Assessment", "WO_Tech_Info",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},2);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},1);
		sql.addJoin(join);
		Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},1);
		sql.addJoin(slaTechJoin);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
		// Only periods without a successor technician are loaded. The latest such period is the
		// one this method updates.
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), (Object)null, 0));
		sql.setCriteria(crit);

		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));//0
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));//1

		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));//2
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));//3
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));//4
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));//5
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));//6

		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));//7
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));//8
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));//9
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));//10
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));//11

		sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));//12

		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		DataObject assessDO = DataAccessUtil.getInstance().get(sql);
		if(assessDO!= null && assessDO.containsTable("WO_Tech_Info")){
			Long currTimeAsEndTime =  System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woTechInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			// Outside a reopen, the open period (null ENDTIME) is preferred. Failing that, the
			// last row the iterator yields is used.
			if(!isReopened && !isReopenFromResolved){
				crit = new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"),
						null, 0);
				woTechInfoRow = assessDO.getRow("WO_Tech_Info",crit);
				if(woTechInfoRow == null){
					Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
					while(itr.hasNext()){
						woTechInfoRow = (Row)itr.next();
					}
				}
			}
			else{
				// On a reopen, the last row read gives both the period and the time it was closed.
				// That time is where the hold covering the closed interval starts.
				Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
				while(itr.hasNext()){
					woTechInfoRow = (Row) itr.next();
					closeOrResolvedTime = (Long) woTechInfoRow.get("ENDTIME");
					assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
				}
			}
			boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
			Long techId = (Long) assessProp.get("TechId");
			Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
			// when a tech id is given, treat it as a change only if it differs from the current tech
			if(!isTechChanged){
				String techIdStr = null;
				if(techId != null){
					techIdStr = techId.toString();
				}
				String techInfoTechIdStr = null;
				if(techInfoTechId != null){
					techInfoTechIdStr = techInfoTechId.toString();
				}
				boolean isEqual = StringUtil.equals(techIdStr,techInfoTechIdStr);
				// This comparison only overrides the flag when the map carries a TechId key, which
				// getRequiredDataAsHashMap adds whenever the save has a status row.
				if(assessProp.containsKey("TechId")){
					if(isEqual){
						isTechChanged = false;
					}
					else{
						isTechChanged = true;
					}
				}
			}
			// For a new technician, the holds of the current period are closed and summed, and the
			// period is closed with its successor and owner. The closed interval is recorded if
			// this is a reopen. A new technician period then starts with a hold running.
			if(isTechChanged){
				long totalHoldPeriod = 0;
				Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
						woTechInfoRow.get("ASSESSMENTID"), 0);
				Iterator<?>  itr = assessDO.getRows("Hold_Period_Tech",assessmentCriteria);
				while(itr.hasNext()){
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					if(holdOffTime == null){
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpent(woId,holdTime,currTimeAsEndTime,oldSLAId);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod = totalHoldPeriod + holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long lastAssessmentId  = (Long)woAssessRow.get("ASSESSMENTID");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				if(userId == null){
					userId = ServiceDeskUtil.getInstance().getSystemUser();
				}
				woTechInfoRow.set("OPERATIONOWNERID", userId);
				Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				// Only a period that is still open gets an end and a time. For a period closed
				// earlier, only its successor and owner change.
				if(oldEndTime == null){
					Long startTime = null;
					startTime = (Long) woAssessRow.get("EXECUTEDTIME");

					Long timeSpent = 0L;
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),
							lastAssessmentId, 0);
					Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
					if(slaTechRows.hasNext()){
						while(slaTechRows.hasNext()){
							Row slaTechRow = slaTechRows.next();
							Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");
							if(slaTimeSpent == null){
								Long slaStartTime = (Long) slaTechRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime,oldSLAId);
								slaTechRow.set("TIMESPENT", slaTimeSpent);
								slaTechRow.set("ENDTIME", currTimeAsEndTime);
								assessDO.updateRow(slaTechRow);
							}
							timeSpent = timeSpent + slaTimeSpent;
						}
					}else{
						timeSpent = getTimeSpent(woId,startTime,currTimeAsEndTime,oldSLAId) - totalHoldPeriod;
					}
					woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
					woTechInfoRow.set("TIMESPENT", timeSpent);
				}
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().update(assessDO);

				// the period the ticket stayed closed or resolved is recorded as a hold period
				if(isReopenFromResolved || isReopened){
					Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
				// addTechInfo opens the next period. It adds no SLA sub-row because the current
				// status stops the clock, so the hold added just below holds the clock at zero
				// from this moment.
				Long assessId = addTechInfo(assessProp,currTimeAsEndTime);
				DataObject timerStoppedPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
				Row techHoldRow = new Row("Hold_Period_Tech");
				techHoldRow.set("ASSESSMENTID", assessId);
				techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(techHoldRow);
				DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
			}else if(isStatusUpdated){
				Iterator<?>  itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext()){
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null){
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpent(woId,holdTime,currTimeAsEndTime,oldSLAId);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(techHoldRow);
					}
				}
				if(isReopened || isReopenFromResolved){
					woTechInfoRow.set("ENDTIME", null);
					Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}

				Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");
				Criteria slaTechCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),
						assessId, 0);
				Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
				
				// A period with no SLA sub-rows gets one covering its start to now minus its
				// holds, so its working time up to the stop is kept in SLA form.
				if(slaTechRow == null){
					Row assessRow =  assessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId,0));
					Long startTime = (Long) assessRow.get("EXECUTEDTIME");
					Row oldSLARow = new Row("WO_SLA_Tech_Info");
					oldSLARow.set("ASSESSMENTID", assessId);
					oldSLARow.set("STARTTIME", startTime);
					oldSLARow.set("ENDTIME", currTimeAsEndTime);
					Long totalHoldPeriod = 0L;
					Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
							assessId, 0);
					Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);
					while(holdRows.hasNext()){
						Row holdRow = holdRows.next();
						Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
						totalHoldPeriod = totalHoldPeriod + holdPeriod;
					}
					Long timeSpent = getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId) - totalHoldPeriod;
					oldSLARow.set("TIMESPENT", timeSpent);
					assessDO.addRow(oldSLARow);
				}else{
					slaTechCriteria = slaTechCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"),
							(Object)null, 0));
					Row woSLATechInfoRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
					if(woSLATechInfoRow != null){
						Long slaStartTime = (Long) woSLATechInfoRow.get("STARTTIME");
						woSLATechInfoRow.set("ENDTIME", currTimeAsEndTime);
						Long timeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime,oldSLAId);
						woSLATechInfoRow.set("TIMESPENT", timeSpent);
						assessDO.updateRow(woSLATechInfoRow);
					}
				}
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				// A new hold starts now on the current period, because the new status stops the
				// clock.
				DataObject timerStoppedPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
				Row timerStoppedPeriod_Row = new Row("Hold_Period_Tech");
				timerStoppedPeriod_Row.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
				timerStoppedPeriod_Row.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(timerStoppedPeriod_Row);
				DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
			}
		}
	}

	/**
	 * This is the group counterpart of updateTechTimerStopAssessment. For a pending status that
	 * stops the clock, it closes or moves the group period, records any closed interval after a
	 * reopen, and leaves a hold running from now on the current group period.
	 */
	private void updateGroupTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
		Long woId = (Long)assessProp.get("WOId");
		Long groupId = (Long)assessProp.get("GroupId");
		Long slaId = (Long)assessProp.get("slaId");
		Long oldSLAId= (Long) assessProp.get("oldSLAId");
		Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(join);
		join = new Join("WO_Assessment","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sql.addJoin(join);
		Join slaGroupJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(slaGroupJoin);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		// Only group periods without a successor group are loaded. The latest of them is the
		// current one.
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));	
		DataObject assessDO = DataAccessUtil.getInstance().get(sql);
		if(assessDO != null){
			Long currTimeAsEndTime = System.currentTimeMillis();
			boolean isReopened = (Boolean)assessProp.get("IsReopened");
			boolean isReopenFromResolved = (Boolean)assessProp.get("IsReopenFromResolved");
			Row woGroupInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			// Outside a reopen, the open group period is preferred, otherwise the last row read.
			// On a reopen, the last row read also supplies the close time and the assessment for
			// the closed-interval hold.
			if(!(isReopened  || isReopenFromResolved )){
				crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
				woGroupInfoRow = assessDO.getRow("WO_Group_Info",crit);
				if(woGroupInfoRow == null){
					Iterator<?> itr = assessDO.getRows("WO_Group_Info");
					while(itr.hasNext()){
						woGroupInfoRow = (Row)itr.next();
					}
				}
			}else{
				Iterator<?> itr = assessDO.getRows("WO_Group_Info");
				while(itr.hasNext()){
					woGroupInfoRow = (Row)itr.next();
					closeOrResolvedTime = (Long) woGroupInfoRow.get("ENDTIME");
					assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
				}
			}
			boolean isGroupChanged = (Boolean)assessProp.get("IsGroupChanged");
			Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");

			// With no change reported, a missing group is taken from the current queue row and
			// stored in the map for addGroupInfo. It is then compared with the group on the
			// current period.
			if(!isGroupChanged){
				if(groupId == null){
					Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
					try {
						groupId = (Long) group_QueueRow.get("QUEUEID");
					}catch (Exception ex) {
						// the request may have no queue row
						logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
					}
					assessProp.put("GroupId",groupId);
				}
				String groupIdStr = null;
				if(groupId !=  null){
					groupIdStr = groupId.toString();
				}
				String groupInfoGroupIdStr = null;
				if(groupInfoGroupId != null){
					groupInfoGroupIdStr = groupInfoGroupId.toString();
				}
				boolean isEqual = StringUtil.equals(groupIdStr, groupInfoGroupIdStr);
				if(isEqual){
					isGroupChanged = false;
				}
				else{
					isGroupChanged = true;
				}
			}
			// A group change closes the current period's holds and the period itself, records the
			// closed interval if this is a reopen, and opens a new group period that starts with a
			// hold running.
			if(isGroupChanged){
				long totalHoldPeriod = 0;
				Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), woGroupInfoRow.get("ASSESSMENTID"), 0);
				Iterator<?> itr = assessDO.getRows("Hold_Period_Group", assessmentCriteria);
				while(itr.hasNext()){
					Row grpHoldRow = (Row)itr.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
					if(holdOffTime == null){
						Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpent(woId,holdTime,currTimeAsEndTime, oldSLAId);
						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(grpHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}

				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long lastAssessmentId = (Long)woAssessRow.get("ASSESSMENTID");

				woGroupInfoRow.set("NEXTGROUPID",groupId);
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				if(userId == null){
					userId = ServiceDeskUtil.getInstance().getSystemUser();
				}
				woGroupInfoRow.set("OPERATIONOWNERID",userId);
				Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");

				if(oldEndTime == null){
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					Long timeSpent = 0l;
					// The period's time is the sum of its SLA sub-rows if any exist. Otherwise it
					// is the span since its start minus its holds. Example: 120 minutes with 45
					// minutes of holds gives 75.
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info","ASSESSMENTID"), lastAssessmentId,0);
					Iterator<?> slaGroupRows =assessDO.getRows("WO_SLA_Group_Info",slaCriteria);
					if(slaGroupRows.hasNext()){
						while(slaGroupRows.hasNext()){
							Row slaGroupRow =(Row) slaGroupRows.next();
							Long slaTimeSpent = (Long)slaGroupRow.get("TIMESPENT");
							if(slaTimeSpent == null){
								Long slaStartTime = (Long)slaGroupRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime, oldSLAId);
								slaGroupRow.set("TIMESPENT",slaTimeSpent);
								slaGroupRow.set("ENDTIME",currTimeAsEndTime);
								assessDO.updateRow(slaGroupRow);
							}
							timeSpent =timeSpent+ slaTimeSpent;
						}
					}
					else{
						timeSpent= getTimeSpent( woId,  startTime,  currTimeAsEndTime, oldSLAId) - totalHoldPeriod;
					}
					woGroupInfoRow.set("ENDTIME",currTimeAsEndTime);
					woGroupInfoRow.set("TIMESPENT",timeSpent);
				}
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				if((isReopenFromResolved) || (isReopened) ){
					Long closedOrResolvedPeriod = getTimeSpent(woId,closeOrResolvedTime,currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow =new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID",assessmentId);
					timerStopNewRow.set("HOLD_TIME",closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME",currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD",closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
				// addGroupInfo opens the new period without an SLA sub-row because the status
				// stops the clock. The hold added next records that stopped clock from now.
				Long assessId = addGroupInfo(assessProp,currTimeAsEndTime);
				DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
				Row grpHoldRow = new Row("Hold_Period_Group");
				grpHoldRow.set("ASSESSMENTID",assessId);
				grpHoldRow.set("HOLD_TIME",currTimeAsEndTime);
				holdPeriodDO.addRow(grpHoldRow);
				DataAccessUtil.getInstance().add(holdPeriodDO);
			}
			else if(isStatusUpdated){
				Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				while(itr.hasNext()){
					Row grpHoldRow = (Row)itr.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null){
						Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpent(woId,holdTime,currTimeAsEndTime, oldSLAId);
						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(grpHoldRow);
					}
				}
				if((isReopened  || isReopenFromResolved )){
					woGroupInfoRow.set("ENDTIME", null);
					Long closedOrResolvedPeriod = getTimeSpent(woId,closeOrResolvedTime,currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow =new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID",assessmentId);
					timerStopNewRow.set("HOLD_TIME",closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME",currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD",closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}

				Long assessId= (Long) assessDO.getFirstValue("WO_Group_Info","ASSESSMENTID");
				Criteria slaGroupCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"),assessId, 0);
				Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info", slaGroupCriteria);
				// Filling in a sub-row for a period that has none keeps its working time up to
				// now. It covers the start to now minus holds under the old SLA.
				if(slaGroupRow==null){
					Row assessRow = assessDO.getRow("WO_Assessment",new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"),assessId, 0));
					Long startTime = (Long) assessRow.get("EXECUTEDTIME");
					Row oldSLARow = new Row("WO_SLA_Group_Info");
					oldSLARow.set("ASSESSMENTID",assessId);
					oldSLARow.set("STARTTIME",startTime);
					oldSLARow.set("ENDTIME",currTimeAsEndTime);
					Long totalHoldPeriod = 0l;
					Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId,0);
					Iterator<Row>holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
					while(holdRows.hasNext()){
						Row holdRow = holdRows.next();
						Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
						totalHoldPeriod= totalHoldPeriod+holdPeriod;
					}
					Long timeSpent = getTimeSpent(woId,startTime,currTimeAsEndTime, oldSLAId)-totalHoldPeriod;
					oldSLARow.set("TIMESPENT",timeSpent);
					assessDO.addRow(oldSLARow);
				}
				else{
					slaGroupCriteria = slaGroupCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
					Row woSLAGroupInfoRow = assessDO.getRow("WO_SLA_Group_Info",slaGroupCriteria);
					if(woSLAGroupInfoRow != null){
						Long slaStartTime = (Long)woSLAGroupInfoRow.get("STARTTIME");
						woSLAGroupInfoRow.set("ENDTIME",currTimeAsEndTime);
						Long timeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime, oldSLAId);
						woSLAGroupInfoRow.set("TIMESPENT",timeSpent);
						assessDO.updateRow(woSLAGroupInfoRow);
					}
				}
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
				Row holdPeriodRow=new Row("Hold_Period_Group");
				holdPeriodRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
				holdPeriodRow.set("HOLD_TIME", currTimeAsEndTime);
				holdPeriodDO.addRow(holdPeriodRow);
				DataAccessUtil.getInstance().add(holdPeriodDO);
			}
		}
	}

	
	/**
	 * Passing 0 as the SLA makes the four-argument form look up the work order's current SLA and
	 * cache it.
	 */
	public long getTimeSpent(Long woId, Long startTime,Long endTime) throws Exception{
    	return getTimeSpent(woId, startTime, endTime, 0L);	
    }

	/**
	 * Returns the time between two instants counted under the work order's SLA and site. A value
	 * of 0 for slaIdValue means "use the work order's SLA". Any other value, including null, is
	 * passed on as given. Zero or negative results are returned as 0.
	 */
	public long getTimeSpent(Long woId, Long startTime,Long endTime, Long slaIdValue) throws Exception{
		long timeSpent = 0;
		Long slaID = slaIdValue;
		Long siteID = null;
		// The lock keeps the cache fields consistent when several callers share the instance. The
		// time calculation itself runs outside the lock.
		synchronized (this) {
		// A call for another work order, or with a null id, clears both caches so that values are
		// never used for the wrong request.
		if (woId == null || !woId.equals(this.woIdForRequest)) {
			this.woIdForRequest = woId;
			this.slaForRequest = null;
			this.siteForRequest = null;
		}
		// Example: the first call for work order 42 with 0 finds no SLA and stores -1. Later calls
		// for 42 then pass a null SLA without querying again.
		if (slaIdValue != null && slaIdValue.equals(0L) ) {
            if (this.slaForRequest == null) {
                slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
                if (slaID == null) {
                    slaForRequest = -1L;
                } else {
                    slaForRequest = slaID;
                }
            } else {
                slaID = (slaForRequest == -1L) ? null : slaForRequest;
            }
        }
        // The site is cached the same way; both cached values belong to the work order held in
        // woIdForRequest.
        if (this.siteForRequest == null) {
            Criteria siteCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
            sql.setCriteria(siteCriteria);
            DataObject dataObj = DataAccessUtil.getInstance().get(sql);
            siteID = (Long) dataObj.getFirstValue("WorkOrder", "SITEID");
            if (siteID == null) {
                siteForRequest = -1L;
            } else {
                siteForRequest = siteID;
            }
        } else {
            siteID =  (siteForRequest == -1L) ? null : siteForRequest;
        }
		}
		// The false argument and the SLA and site ids are passed straight to WorkOrderTimerUtil,
		// which does the actual calculation.
		timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime,endTime,woId, siteID,slaID, Boolean.FALSE);
		if(timeSpent > 0){
			return timeSpent;
		}
		return 0;
	}

    /**
     * Returns an empty list when the work order has no assessments. getAllValueAsJsonObject takes
     * that as "no data" and skips the other charts.
     */
    private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, HttpServletRequest request) throws Exception {
        DataObject statusDObj = getStatusDObj(woId);
        if (!statusDObj.containsTable("WO_Assessment")) {
            return new ArrayList<>();
        }
        return getStatusObject(statusDObj, request, woId);
    }

  /**
   * Loads every status period in time order. The query brings in each period's status definition,
   * the work order's due and completion times, its SLA definition, its current state and overdue
   * flags, and its SLA sub-rows, which covers everything getStatusObject and getSLAObject read.
   */
  private DataObject getStatusDObj(Long woId) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment","WORKORDERID"),woId,0);
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Status_Info", "StatusDefinition", new String[] {"STATUSID"},new String[] {"STATUSID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Assessment", "WorkOrder", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Status_Info", "WO_SLA_Status_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);
    join = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
    sqi.addJoin(join);
    join = new Join("WorkOrder", "SLADefinition", new String[] {"SLAID"},new String[] {"SLAID"},1);
    sqi.addJoin(join);
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "COMMENTS"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSCOLOR"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESOLVEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYDAYS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYHOURS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYMINUTES"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
    // The ascending sort lists the periods oldest first, which is the order the chart shows them
    // in.
    sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }

  
  /**
   * Loads every technician period in time order with its hold rows and SLA sub-rows. The AaaUser
   * join supplies the first name that the charts show for each technician.
   */
  private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(join);
    join = new Join("WO_Tech_Info", "AaaUser", new String[] {"TECHNICIANID"},new String[] {"USER_ID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);

    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
    sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
    
    sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }

  
  /**
   * Loads every group period, ordered by assessment and then by hold id. It includes the hold
   * rows, SLA sub-rows and the queue name and site used to label each group.
   */
  public DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
	  
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(join);
    join = new Join("WO_Group_Info", "QueueDefinition", new String[] {"GROUPID"},new String[] {"QUEUEID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);
    
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
    
    List sortList = new ArrayList(2);
    SortColumn assessmentsort = new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true);
    sortList.add(assessmentsort);        
    SortColumn holdSort = new SortColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"), true);
    sortList.add(holdSort);
    
    sqi.addSortColumns(sortList);
    
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
    
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }

  
  /**
   * Builds one JSON object per status period, oldest first, with its name, formatted and raw
   * times, comment, start and end, and color. getSLAObject then appends the summary object. An
   * open period is measured up to now for display only, and nothing is written back.
   */
  public ArrayList<JSONObject> getStatusObject(DataObject statusDObj,HttpServletRequest request,Long woId) throws Exception{
    ArrayList<JSONObject> jsonList = new ArrayList<>();
    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
    Iterator<?> it = statusDObj.getRows("WO_Status_Info");
    while(it.hasNext()){
      JSONObject json = new JSONObject(); 
      Row woStatusInfosRow = (Row) it.next();
      Long assessId = (Long)woStatusInfosRow.get("ASSESSMENTID");
      Long statusId = (Long)woStatusInfosRow.get("STATUSID");
      Long endTime = (Long)woStatusInfosRow.get("ENDTIME");
      Long timeSpent = (Long)woStatusInfosRow.get("TIMESPENT");
      String comments = (String)woStatusInfosRow.get("COMMENTS"); 
      Long timeSpentInMinutes = 0l;
      // A period with no status id is labeled as unassigned and shown in the default color.
      String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
      Criteria crit = null;
      String color = "#478c2f";
      if(timeSpent != null){
        timeSpentInMinutes = timeSpent;
      }
      // An open period is measured live. Its SLA sub-rows are summed, with running ones counted up
      // to now, or, if it has none, the whole span since the period started is used.
      if(endTime == null) {
        endTime = System.currentTimeMillis();
        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
        Iterator<Row> slaRows = statusDObj.getRows("WO_SLA_Status_Info", slaCriteria);
        if(slaRows.hasNext()) {
          timeSpentInMinutes = 0l;
          while(slaRows.hasNext()) {
            Row slaRow = slaRows.next();
            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
            if(slaTimeSpent == null){
              Long slaStartTime = (Long) slaRow.get("STARTTIME");
              slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime);
            }
            timeSpentInMinutes += slaTimeSpent;
          }
        } else {
          crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
          Row wo_assessmentRow = statusDObj.getRow("WO_Assessment", crit);
          Long exeDate = (Long)wo_assessmentRow.get("EXECUTEDTIME");
          timeSpentInMinutes = this.getTimeSpent(woId,exeDate,endTime);
        }
      }

      String statusEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
      
      
      if (statusId != null) {
    	  crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0);
          Row statusRow = statusDObj.getRow("StatusDefinition", crit); 
        statusName = (String) statusRow.get("STATUSNAME");
        String statusColor = (String) statusRow.get("STATUSCOLOR");
        boolean isPending = (Boolean) statusRow.get("ISPENDING");
        boolean statusStopClock = (Boolean) statusRow.get("STATUSSTOPCLOCK");
        // The status's own color wins. Otherwise the fallback color depends on whether the status
        // is pending, stops the clock, or both.
        if(statusColor != null && !statusColor.trim().equals("")){
          color = statusColor;
        }else if(isPending){
          if(statusStopClock){
            color = "#f3ba4a"; // Pending & Stop Clock
          }else {
            color = "#246db8"; // Pending
          }
        }else if(statusStopClock){
          color = "#a0bf62"; // Stop Clock
        }
      }

      crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
      Row woAssessRow = statusDObj.getRow("WO_Assessment", crit);
      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
      String statusStartTime = "";
      if (executionTime != null) {
        statusStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
      }

      // The time values are in milliseconds. timeInMinutes divides by 60000, so 5,400,000 ms gives
      // 90.
      String timePeriod = getFormattedTimeSpent(timeSpentInMinutes);
      json.put("name", statusName);
      json.put("time", timePeriod);
      json.put("comments", comments);
      json.put("timeInMinutes", timeSpentInMinutes / 60000);
      json.put("sTime", statusStartTime);
      json.put("eTime", statusEndTime);
      json.put("color", color);
      jsonList.add(json);
    }
    return getSLAObject(jsonList,statusDObj,request,woId);
  }

  
  /**
   * Builds one JSON object per technician period, oldest first, with the periods shaded in two
   * alternating greys. The final element holds only SRep, the total time of periods that had a
   * technician, which getAllValueAsJsonObject reads and the chart builder skips.
   */
  public ArrayList<JSONObject> getTechObject(DataObject techDObj,HttpServletRequest request) throws Exception{
    ArrayList<JSONObject> jsonList = new ArrayList<>();
    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
    long totalTimeSpentByAllTechs = 0;
    int noOfTech = 0;
    String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
    Iterator<?> it = techDObj.getRows("WO_Tech_Info");
    
    while(it.hasNext()){
      JSONObject json = new JSONObject();
      Row woTechInfosRow = (Row) it.next();
      Long assessId = (Long)woTechInfosRow.get("ASSESSMENTID");
      Long techId = (Long)woTechInfosRow.get("TECHNICIANID");
      Long endTime = (Long)woTechInfosRow.get("ENDTIME");
      Long timeSpent = (Long)woTechInfosRow.get("TIMESPENT");
      Long timeSpentInMinutes = 0l;
      String userName = unassigned;
      Criteria crit;

      crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
      Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
      String techStartTime = "";
      if (executionTime != null) {
        techStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
      }
      long longTimeSpent = 0;
      if(timeSpent != null){
        timeSpentInMinutes = timeSpent;
        longTimeSpent = timeSpentInMinutes;
      }
      // An open period is measured up to now from its SLA sub-rows if it has any. Otherwise it is
      // the span since its start minus its holds, with a running hold counted up to now.
      if(endTime == null) {
        endTime = System.currentTimeMillis();
        Long woId = (Long)woAssessRow.get("WORKORDERID");
        Criteria slaCriteria =  new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
        Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", slaCriteria);
        if(slaRows.hasNext()) {
          while(slaRows.hasNext()) {
            Row slaRow = slaRows.next();
            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
            if(slaTimeSpent == null){
              Long slaStartTime = (Long) slaRow.get("STARTTIME");
              slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime);
            }
            longTimeSpent += slaTimeSpent ;
            timeSpentInMinutes += slaTimeSpent;
          } 
        } else {
          timeSpentInMinutes = this.getTimeSpent(woId, executionTime, endTime);
          long totalHoldPeriod = 0;
          crit =  new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);
          Iterator<?> itr = techDObj.getRows("Hold_Period_Tech",crit);
          while(itr.hasNext()) {
            Row holdPeriodRow = (Row)itr.next();
            Long holdTime = (Long)holdPeriodRow.get("HOLD_TIME");
            Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
            if(holdOffTime == null)
              holdOffTime = endTime;
            
            totalHoldPeriod += this.getTimeSpent(woId, holdTime, holdOffTime);
          }
          timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
          longTimeSpent = timeSpentInMinutes;
        }
      }
      
      
      // Unassigned periods keep the unassigned label and are left out of the total.
      if(techId != null) {
    	  crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
         Row aaaUserRow = techDObj.getRow("AaaUser",crit); 
        userName = (String)aaaUserRow.get("FIRST_NAME");
        totalTimeSpentByAllTechs += longTimeSpent;
      }

      String techEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
      String timePeriod = getFormattedTimeSpent(longTimeSpent);
      String color = "#7a7a7a";
      if((noOfTech % 2)!=0){
        color =  "#a3a3a3";
      }
      json.put("name",userName);
      json.put("time", timePeriod);
      json.put("timeInMinutes", timeSpentInMinutes / 60000);
      json.put("sTime",techStartTime);
      json.put("eTime", techEndTime);
      json.put("color", color);
      jsonList.add(json);
      noOfTech++;
    }
    String totalTimePeriodByAllTechs = getFormattedTimeSpent(totalTimeSpentByAllTechs);
    JSONObject json = new JSONObject();
    // When the only period was unassigned, SRep shows a hyphen instead of a zero total.
    if(noOfTech == 1 && jsonList.get(0).get("name").equals(unassigned)){
      json.put("SRep", "-");
    }else{
      json.put("SRep", totalTimePeriodByAllTechs);
    }
    jsonList.add(json);
    return jsonList;
  }

    
   
    /**
     * This is the group counterpart of getTechObject. Names come from the queue definition with
     * the site name appended. The labels use the bundle of the current user rather than the
     * request's. The last element carries the Group total.
     */
    public ArrayList<JSONObject> getGroupObject(DataObject groupDObj) throws Exception {
        ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        long totalTimeSpentByAllGroups = 0;
        int noOfGroup = 0;
        String unassigned = bnd.getString("sdp.common.unAssign");
        Iterator<?> it = groupDObj.getRows("WO_Group_Info");
        while (it.hasNext()) {
            JSONObject json = new JSONObject();
            Row woGroupInfosRow = (Row) it.next();
            Long assessId = (Long) woGroupInfosRow.get("ASSESSMENTID");
            Long groupId = (Long) woGroupInfosRow.get("GROUPID");
            Long endTime = (Long) woGroupInfosRow.get("ENDTIME");
            Long timeSpent = (Long) woGroupInfosRow.get("TIMESPENT");
            Long timeSpentInMinutes = 0L;
            String groupName=bnd.getString("sdp.common.unAssign");
            Criteria crit = null;
            long longTimeSpent = 0;
            if (timeSpent != null) {
                longTimeSpent = timeSpentInMinutes = timeSpent;
            }
            
            crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
            Row woAssessRow = groupDObj.getRow("WO_Assessment", crit);
            Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
            String groupStartTime = "";
            if (executionTime != null) {
                groupStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
            }
            // An open group period is computed up to now in the same way as a technician period:
            // SLA sub-rows if present, otherwise the span since its start minus its holds.
            if (endTime == null) {
                endTime = System.currentTimeMillis();
                Long woId = (Long) woAssessRow.get("WORKORDERID");
                Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
                Iterator<Row> slaRows = groupDObj.getRows("WO_SLA_Group_Info", slaCriteria);
                if(slaRows.hasNext()){
                    while(slaRows.hasNext()){
                        Row slaRow = slaRows.next();
                        Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                        if(slaTimeSpent==null){
                            Long slaStartTime = (Long)slaRow.get("STARTTIME");
                            slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
                        }
                        longTimeSpent += slaTimeSpent;
                        timeSpentInMinutes += slaTimeSpent;
                    }
                }else{
                    timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime);
                    
                    long totalHoldPeriod = 0;
                    crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
                    Iterator<?> itr = groupDObj.getRows("Hold_Period_Group", crit);
                    while (itr.hasNext()) {
                        Row holdPeriodRow = (Row) itr.next();
                        Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                        Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                        if (holdOffTime == null) {
                            holdOffTime = endTime;
                        }
                        totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
                    }
                    longTimeSpent = timeSpentInMinutes -= totalHoldPeriod;
                }
            }
            // Only periods with a group add to the total. A period without a group shows the
            // unassigned label.
            if (groupId != null) {
                crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
                Row queDefRow = groupDObj.getRow("QueueDefinition", crit);
                groupName = (String) queDefRow.get("QUEUENAME");
                Long siteId = (Long) queDefRow.get("SITEID");
                if (siteId != null) {
                    groupName = groupName + "," + HdServiceDeskUtil.getInstance().getSiteName(siteId);
                }
                
                totalTimeSpentByAllGroups += longTimeSpent;
            }
            String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
            String timePeriod = getFormattedTimeSpent(longTimeSpent);
            String color = "#7a7a7a";
            if (noOfGroup % 2 != 0) {
                color = "#a3a3a3";
            }
            json.put("name", groupName);
            json.put("time", timePeriod);
            json.put("timeInMinutes", timeSpentInMinutes / (60 * 1000));
            json.put("sTime", groupStartTime);
            json.put("eTime", groupEndTime);
            json.put("color", color);
            jsonList.add(json);
            noOfGroup++;
        }
        String totalTimePeriodByAllGroups = getFormattedTimeSpent(totalTimeSpentByAllGroups);

        JSONObject json = new JSONObject();
        
        // A timeline made of a single unassigned period shows a hyphen instead of a total.
        if(noOfGroup==1 && jsonList.get(0).get("name").equals(unassigned)){
            json.put("Group", "-");
        }else{
            json.put("Group", totalTimePeriodByAllGroups);
        }
        jsonList.add(json);
        return jsonList;
    }

    /**
     * Appends the summary object to the status list. It holds the SLA and first-response targets
     * as text, how far each was overrun, and, when the request is in the Closed status, the Closed
     * status's name and color.
     */
    public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList, DataObject slaDObj, HttpServletRequest request, Long woId) throws Exception {
        JSONObject json = new JSONObject();
        Long createdTime = null;
        Long respondedTime = null;
        Long resolvedTime = null;
        Long dueByTime = null;
        Long frDueByTime = null;
        Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
        Long siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isServiceRequest(woId);
        // Overdue time runs to now unless the request has a completion time. A resolved time also
        // counts as completed, which affects the first-response message below.
        Long closedTime = System.currentTimeMillis();
        boolean isFRViolated=false, isSLAViolated=false;
        Long closeStatusId=null;
        boolean isCompleted=false;
        Row woRow = slaDObj.getRow("WorkOrder");
        if (woRow != null) {
            createdTime = (Long) woRow.get("CREATEDTIME");
            respondedTime = (Long) woRow.get("RESPONDEDTIME");
            resolvedTime = (Long) woRow.get("RESOLVEDTIME");
            dueByTime = (Long) woRow.get("DUEBYTIME");
            frDueByTime = (Long) woRow.get("FR_DUETIME");
            Long completedTime = (Long)woRow.get("COMPLETEDTIME");
            if(completedTime!=null && completedTime>0){
                closedTime = completedTime;
                isCompleted = true;
            }
            if(resolvedTime!=null && resolvedTime > 0 ){
                isCompleted = true;
            }
        }
        
        Row wosRow = slaDObj.getRow("WorkOrderStates");
        if(wosRow!=null){
            isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
            isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
            closeStatusId = (Long)wosRow.get("STATUSID");
        }
        String isClosedOrResolved = "";
        // isClosed holds a label only when the current status has the internal name Closed. An
        // empty string means "not closed".
        if (SDUtil.getStatusInternalName(closeStatusId, "").equals("Closed")) {
            isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");
        }
        String sladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
        String frSladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
        String slaOverDuePeriod = ""; 
        String frSlaOverDuePeriod = "";
        // A due time of -1 or null means there is no SLA, so the "no SLA" labels stay and no
        // overdue text is produced.
        if ((frDueByTime != null && frDueByTime != -1) || (dueByTime != null && dueByTime != -1)) {
            Row slaDefRow = slaDObj.getRow("SLADefinition");
            Long slaTime = 0L;
            Long frSlaTime = 0L;
            Long sladefinitionTime = 0L;
            Long frSladefinitionTime = 0L;
            if (slaDefRow != null) {
                // slaTime is the allowed window measured from creation to the due time. The
                // defined period comes from the SLA details and the site's operational hours.
                slaTime = getTimeSpent(woId, createdTime, dueByTime);
                HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID,siteId,"SLA",null,isCatalogTemplate);
                HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(OperationalHourUtil.getOperData(siteId), siteId, createdTime, ServiceDeskUtil.getInstance().getTimeZone(siteId), (Boolean)slaDetails.get("IS24HourSLA"));
                sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,operationalDetails);
                if(sladefinitionTime>0){
                    sladefinitionPeriod = getFormattedTimeSpent(sladefinitionTime);
                }
                slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID,siteId,"FR_SLA",null, isCatalogTemplate);
                frSlaTime = getTimeSpent(woId, createdTime, frDueByTime);
                frSladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,operationalDetails);
                if(frSladefinitionTime>0){
                    frSladefinitionPeriod = getFormattedTimeSpent(frSladefinitionTime);
                }
            }
            // A first-response overrun is the time from creation to response minus the allowed
            // window. Example: 5 hours to respond against a 4-hour window gives 1 hour. A request
            // that completed without a response gets the "not done" message instead. Only positive
            // overruns are shown.
            if (isFRViolated) {
                Long overDueTime = null;
                    if(respondedTime!=null && respondedTime > 0){
                        overDueTime = getTimeSpent(woId, createdTime, respondedTime) - frSlaTime;
                    }else if(isCompleted){
                        overDueTime = 0L;
                        frSlaOverDuePeriod = rUtil.getResourceBundle(request).getString("sdp.admin.response.not.done");
                    }else{
                        overDueTime = getTimeSpent(woId, createdTime, closedTime) - frSlaTime;
                    }
                    if(overDueTime>0){
                        frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime);
                    }
            }
            // A resolution overrun is the time from creation to resolution, or to completion or
            // now, minus the allowed window. Only positive values are shown.
            if (isSLAViolated) {
                Long overDueTime = null;
                    if(resolvedTime!=null && resolvedTime > 0){
                        overDueTime = getTimeSpent(woId, createdTime, resolvedTime)-slaTime;
                    }else{
                        overDueTime = getTimeSpent(woId, createdTime, closedTime)-slaTime;
                    }
                    if(overDueTime>0){
                        slaOverDuePeriod = getFormattedTimeSpent(overDueTime);
                    }
            }
        }
        
        json.put("SLA", sladefinitionPeriod);
        json.put("Overdue", slaOverDuePeriod);
        json.put("FR_SLA", frSladefinitionPeriod);
        json.put("FR_Overdue", frSlaOverDuePeriod);
        if(!isClosedOrResolved.equals("")){
            DataObject statusDefDO =  HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.EQUAL);
            Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);
            String statusColor = (String)statusRow.get("STATUSCOLOR");
            String statusName = (String)statusRow.get("STATUSNAME");
            json.put("closedColor",statusColor);
            json.put("closedName", statusName);
        }
        json.put("isClosed", isClosedOrResolved);
        
        
        jsonArrayList.add(json);
        
        return jsonArrayList;
    }

    /**
     * Formats milliseconds as hours and leftover minutes. 5,400,000 gives 1 hour and 30 minutes.
     * 60,000 uses the singular-minute message. Anything under a minute, including null, gives the
     * less-than-a-unit label.
     */
    private String getFormattedTimeSpent(Long time) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        long longTime = 0;
        if (time != null) {
            longTime = time;
        }
        // Minutes are taken modulo 60, so whole hours never show up again as minutes.
        long hrs = longTime / (60 * 60 * 1000);
        long mins = (longTime / (60 * 1000)) % 60;
        StringBuilder sb = new StringBuilder();
        
        if (hrs == 1) {
            sb.append(hrs);
            sb.append(" ");
            sb.append(bnd.getString("sdp.requests.requestcost.addnewhour").toLowerCase());
            sb.append(" ");
        } else if (hrs > 1) {
            sb.append(hrs);
            sb.append(" ");
            sb.append(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
            sb.append(" ");
        }
        if (mins > 1) {
            sb.append(mins);
            sb.append(" ");
            sb.append(bnd.getString("sdp.admin.sla.addsla.minutes").toLowerCase());
        } else if (mins == 1) {
            sb.append(" ");
            sb.append(MessageFormat.format(bnd.getString("sdp.request.assessment.minute"), mins));
        }
        
        if("".equals(sb.toString())){
            sb.append(bnd.getString("sdp.request.assessment.less.unit"));
        }
        
        return sb.toString();
    }

    /**
     * Builds the full assessment JSON for the woID request parameter. Requesters get null. A work
     * order with no status periods gets an empty otherInfo, and the other charts are skipped. A
     * non-numeric woID throws when it is converted to Long.
     */
    public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception {
        /* This method is used to get the Assessment JSON object for chart build    */
        
        if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester")){
            return null;
        }
        
        String woId = request.getParameter("woID");
        JSONObject json = new JSONObject();
        ArrayList<JSONObject> statusList = getRowForStatusAssessment(new Long(woId), request);
        if (statusList.size() > 0) {
            DataObject techDoj = getTechAssessmentDataObject(new Long(woId));
            ArrayList<JSONObject> techList = getTechObject(techDoj, request);
            DataObject groupDoj = getGroupAssessmentDataObject(new Long(woId));
            ArrayList<JSONObject> groupList = getGroupObject(groupDoj);

            JSONObject otherInfoJsonObj = new JSONObject();
            /* The last entry of each list holds the summary info */
            JSONObject tmpObj = statusList.get(statusList.size() - 1);
            otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
            otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
            otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
            otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
            otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
            if(!tmpObj.isNull("closedColor")){
                otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
                otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
            }
            
            // The last entry of the technician and group lists is their summary object, so it
            // supplies the SRep and Group totals.
            tmpObj = techList.get(techList.size() - 1);
            otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));
            tmpObj = groupList.get(groupList.size() - 1);
            otherInfoJsonObj.put("Group", tmpObj.get("Group"));

            json.put("otherInfo", otherInfoJsonObj);

            /* To get the grouplist json*/
            String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
            json.put("GroupChartInfo", getChartInfoJsonArr(label, groupList, request));

            /* To get the techlist json*/
            label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
            json.put("TechChartInfo", getChartInfoJsonArr(label, techList, request));

            /* To get the statuslist json */
            label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
            json.put("StatusChartInfo", getChartInfoJsonArr(label, statusList, request));
            /* Tech Summation */
            LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = getTechIndividualMap(techDoj, request);
            JSONArray summationJSONArray = getSummationArray(new Long(woId), map, "technician");
            json.put("techSumation", summationJSONArray);

            /* Group Summation */
            map = getGroupIndividualMap(groupDoj);
            summationJSONArray = getSummationArray(new Long(woId), map, "group");
            json.put("groupSumation", summationJSONArray);
        } else {
            json.put("otherInfo", "");
        }
        return json;
    }

    /**
     * Turns all entries except the last, which is the summary, into chart data sets. "time"
     * carries whole minutes and "realTime" the formatted text. Unassigned entries are drawn in
     * white.
     */
    private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list, HttpServletRequest request) throws Exception {
        JSONArray dataSetArr = new JSONArray();

        int size = list.size();
        String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
        for (int i = 0; i < (size - 1); i++) {
            JSONObject jsonObj = list.get(i);
            JSONObject dataSetObj = new JSONObject();
            String name = (String) jsonObj.get("name");
            String color = (String) jsonObj.get("color");
            String comment = "";
            if(jsonObj.has("comments")){
                comment = (String)jsonObj.get("comments");
            }
            Long timeSpentInMinutes = (Long) jsonObj.get("timeInMinutes");

            if (name.equals(unassigned)) {
                color = "#FFFFFF";
            }

            dataSetObj.put("name", name);
            dataSetObj.put("sTime", jsonObj.get("sTime"));
            dataSetObj.put("eTime", jsonObj.get("eTime"));
            dataSetObj.put("realTime", jsonObj.get("time"));
            dataSetObj.put("time", timeSpentInMinutes);
            dataSetObj.put("color", color);
            dataSetObj.put("label", label);
            dataSetObj.put("comments", comment);
            dataSetArr.put(dataSetObj);
        }
        return dataSetArr;
    }

    /**
     * Groups the group periods by group id in first-seen order, using -1 for no group. Each entry
     * holds the period's start, end and time in milliseconds as strings. Open periods are measured
     * up to now. An error is logged and the map built so far is returned.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroupIndividualMap(DataObject groupDoj) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            new SDResourceBundle(userId);
            Iterator<?> it = groupDoj.getRows("WO_Group_Info");
            while (it.hasNext()) {
                Row wo_Group_InfoRow = (Row) it.next();
                Long groupId = (Long) wo_Group_InfoRow.get("GROUPID");
                Long timeSpent = (Long) wo_Group_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");

                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                Long startTime = (Long) groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                // An open period ends now for display. Its time is the sum of its SLA sub-rows, or
                // the span since its start minus its holds, with a running hold counted up to now.
                if (endTime == null) {
                    endTime = currentTime;
                    
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                    Iterator<Row> slaRows = groupDoj.getRows("WO_SLA_Group_Info", slaCriteria);
                    if(slaRows.hasNext()){
                        timeSpent = 0L;
                        while(slaRows.hasNext()){
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                            if(slaTimeSpent==null){
                                Long slaStartTime = (Long)slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    }else{
                        
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime);

                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                        Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }

                keyMap.put("eTime", endTime.toString());

                if (timeSpent == null) {
                    timeSpent = 0l;
                }

                keyMap.put("timespent", timeSpent.toString());
                keyMap.put("summationTime", timeSpent.toString());

                list.add(keyMap);
                
                if(groupId==null){
                    groupId = -1L;
                }
                // A group that was held more than once gets all its periods in one list, in time
                // order.
                if (map.containsKey(groupId.toString())) {
                    ArrayList<HashMap<String, String>> processList = map.get(groupId.toString());
                    processList.add(keyMap);
                    map.put(groupId.toString(), processList);
                } else {
                    map.put(groupId.toString(), list);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting group map  {0}", e);
        }
        return map;
    }

	/**
	 * This is the technician counterpart of getGroupIndividualMap, keyed by first name. Two
	 * technicians who share a first name are merged into one entry, and a period without a name
	 * falls under the unassigned label.
	 */
	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> getTechIndividualMap(DataObject techDoj, HttpServletRequest request) {
		LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		Long currentTime = System.currentTimeMillis();
		try {
			Iterator<?> it = techDoj.getRows("WO_Tech_Info");
			while (it.hasNext()) {
				Row wo_Tech_InfoRow = (Row) it.next();
				Long techId = (Long) wo_Tech_InfoRow.get("TECHNICIANID");
				Long timeSpent = (Long) wo_Tech_InfoRow.get("TIMESPENT");
				Long endTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
				Long assessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
				Long startTime = (Long) techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long) techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> keyMap = new HashMap<String, String>();
				keyMap.put("sTime", startTime.toString());

				// Open period: compute the time spent up to now
				if (endTime == null) {
					endTime = currentTime;
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessmentId, 0);
					Iterator<Row> slaRows = techDoj.getRows("WO_SLA_Tech_Info", slaCriteria);
					if (slaRows.hasNext()) {
						timeSpent = 0L;
						while (slaRows.hasNext()) {
							Row slaRow = slaRows.next();
							Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
							if (slaTimeSpent == null) {
								Long slaStartTime = (Long) slaRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
							}
							timeSpent = timeSpent + slaTimeSpent;
						}
					} else {
						long totalTimeSpent = getTimeSpent(woId, startTime, currentTime);
						long totalHoldPeriod = 0;
						crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, 0);
						Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
						while (itr.hasNext()) {
							Row holdPeriodRow = (Row) itr.next();
							Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
							if (holdOffTime == null) {
								holdOffTime = currentTime;
							}
							totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
						}
						timeSpent = totalTimeSpent - totalHoldPeriod;
					}
				}

				keyMap.put("eTime", endTime.toString());
				if (timeSpent == null) {
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
				String techName = (String) techDoj.getValue("AaaUser", "FIRST_NAME", crit);
				String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				if (techName == null) {
					techName = unAssigned;
				}

				if (map.containsKey(techName)) {
					ArrayList<HashMap<String, String>> processList = map.get(techName);
					processList.add(keyMap);
					map.put(techName, processList);

				} else {
					map.put(techName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception  while geting tech map  {0}", e);
		}
		return map;
	}

	/**
	 * Turns an individual map into JSON. Each entry gets a name, a total and a formatted line per
	 * period. For groups, the names are resolved through the queue cache, and OLA data is added
	 * from the work order's stored OLA rows and its current state.
	 */
	private JSONArray getSummationArray(Long woId, HashMap<String, ArrayList<HashMap<String, String>>> map, String forField) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray jsonArr = new JSONArray();
		Iterator<?> it = map.entrySet().iterator();
		try {
			DataObject woGroupOLADO = null;
			DataObject woDO = null;
			HashMap allQueues = null;
			// The OLA rows and the current queue and status are loaded only for groups, and only
			// when the work order has OLA rows. Without them addOLAInformation returns early.
			if ("group".equals(forField) && map.size() > 0) {
				allQueues = QueueUtil.getInstance().getAllQueuesWithSite();
				SelectQueryImpl woGroupOlaQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
				woGroupOlaQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
				Criteria woCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
				woGroupOlaQry.setCriteria(woCriteria);
				woGroupOLADO = DataAccessUtil.getInstance().get(woGroupOlaQry);

				if (woGroupOLADO.containsTable("WO_Group_OLA_Info")) {
					SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
					Join woGroupJoin = new Join("WorkOrderStates", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
					woQuery.addJoin(woGroupJoin);
					woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
					woQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
					woDO = DataAccessUtil.getInstance().get(woQuery);
				}
			}
			SDResourceBundle bnd = new SDResourceBundle(userId);
			while (it.hasNext()) {
				Map.Entry mapRow = (Map.Entry) it.next();
				String key = (String) mapRow.getKey();
				String name = null;
				ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) mapRow.getValue();
				JSONArray localJsonArr = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				if ("group".equals(forField)) {
					Long id = new Long(key);
					jsonObj.put("id", id);
					if (id.equals(-1L)) {
						name = bnd.getString("sdp.common.unAssign");
					} else if (allQueues != null && allQueues.containsKey(id)) {
						StringBuffer queueName = (StringBuffer) allQueues.get(id);
						name = queueName.toString();
					} else {
						String queueName = QueueUtil.getInstance().getQueueName(id);
						Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
						name = queueName;
						if (siteId != null) {
							String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
							name = queueName + ", " + siteName;
						}
					}
				} else {
					name = key;
				}
				Boolean unassigned = Boolean.FALSE;
				// Any name that contains the unassigned label is reduced to that label and
				// flagged, so no OLA data is added for it.
				if (name != null && name.indexOf(bnd.getString("sdp.common.unAssign")) > -1) {
					name = bnd.getString("sdp.common.unAssign");
					unassigned = Boolean.TRUE;
				}
				jsonObj.put("name", name);
				long totalTime = 0;
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, String> localMap = list.get(i);
					String timSpent = localMap.get("timespent");
					String startTime = localMap.get("sTime");
					String endTime = localMap.get("eTime");
					String summationTime = localMap.get("summationTime");
					// The total adds up each period's time in milliseconds. Example: periods of 30
					// and 45 minutes give 75.
					totalTime = totalTime + (new Long(summationTime));

					String groupStartTime = ServiceDeskUtil.getTimeAsString(userId, (new Long(startTime)), "");
					String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, (new Long(endTime)), "");

					JSONObject detailsJsonObj = new JSONObject();
					detailsJsonObj.put("sTime", groupStartTime);
					detailsJsonObj.put("eTime", groupEndTime);
					String timePeriod = getFormattedTimeSpent(new Long(timSpent));
					detailsJsonObj.put("period", timePeriod);
					localJsonArr.put(detailsJsonObj);
				}
				jsonObj.put("detailsinfo", localJsonArr);
				String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime));
				jsonObj.put("time", totalTimePeriod);
				if ("group".equals(forField) && !unassigned) {
					addOLAInformation(woDO, jsonObj, woGroupOLADO, new Long(totalTime));
				}
				jsonArr.put(jsonObj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception  while sheping to map {0} ", e);
		}
		return jsonArr;
	}

	/**
	 * Returns whether the last status period read has a pending status. With no periods the status
	 * is null, and the outcome depends on how getIsPending treats null.
	 */
	private boolean getStatusInfoDataObject(Long woId) throws Exception {
		Long statusId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		DataObject woStatusInfoObj = DataAccessUtil.getInstance().get(sql);
		Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
		while (itr.hasNext()) {
			Row woStatusInfoRow = (Row) itr.next();
			statusId = (Long) woStatusInfoRow.get("STATUSID");
		}
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if (!isPending) {
			return false;
		}
		return true;
	}

	/**
	 * Ends the current group period of a pending request and starts an unassigned one at the same
	 * moment. A hold starts right away if the status stops the clock. Nothing changes when the
	 * latest period already has no group or the request is not pending.
	 */
	public void updateGroupInfoAssessment(Long woId) throws Exception {
		DataObject assessDO = getDataObjectToUpdate(woId);
		if (assessDO != null && assessDO.containsTable("WO_Assessment")) {
			Row woStatesRow = assessDO.getRow("WorkOrderStates");
			Long statusId = (Long) woStatesRow.get("STATUSID");
			boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			if (isPending) {
				Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
				if (woGroupInfoRow != null) {
					Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
					Long endTime = System.currentTimeMillis();
					HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
					assessmentMap.put("WOId", woId);
					assessmentMap.put("GroupId", null);
					assessmentMap.put("WOId", woId); // No I18N
					assessmentMap.put("StatusId", statusId);
					String prevGroupIdStr = null;
					if (prevValue != null) {
						prevGroupIdStr = prevValue.toString();
					}
					// The new group is always null here, so the test is true only when the
					// previous group was null too.
					boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
					if (!isNewNOldIdSame) {
						long totalHoldPeriod = 0;
						Long timeSpent = 0L;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
						while (itr.hasNext()) {
							Row grpHoldRow = (Row) itr.next();
							Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
							Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
							if (holdOffTime == null) {
								Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
								holdPeriod = getTimeSpent(woId, holdTime, endTime);
								grpHoldRow.set("HOLD_OFF_TIME", endTime);
								grpHoldRow.set("HOLD_PERIOD", holdPeriod);
								assessDO.updateRow(grpHoldRow);
							}
							totalHoldPeriod += holdPeriod;
						}
						Row wo_AssessRow = assessDO.getRow("WO_Assessment");
						Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
						Long lastAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
						Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessId, 0);
						Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
						// Without SLA sub-rows the period's time is the span since its start minus
						// its holds. With them it is their sum, and running sub-rows are closed
						// now.
						if (slaRow == null) {
							timeSpent = getTimeSpent(woId, actualStartTime, endTime) - totalHoldPeriod;
						} else {
							Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
							while (slaRows.hasNext()) {
								Row slaGroupRow = slaRows.next();
								Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
								if (slaTimeSpent == null) {
									Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
									slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
									slaGroupRow.set("ENDTIME", endTime);
									slaGroupRow.set("TIMESPENT", slaTimeSpent);
									assessDO.updateRow(slaGroupRow);
								}
								timeSpent = timeSpent + slaTimeSpent;
							}
						}

						woGroupInfoRow.set("NEXTGROUPID", null);
						woGroupInfoRow.set("ENDTIME", endTime);
						woGroupInfoRow.set("TIMESPENT", timeSpent);
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						if (userId == null) {
							userId = ServiceDeskUtil.getInstance().getSystemUser();
						}
						woGroupInfoRow.set("OPERATIONOWNERID", userId);
						assessDO.updateRow(woGroupInfoRow);
						ResourcesUtil.getInstance().update(assessDO);
						// In spite of its name, this variable holds the stop-clock flag. True
						// means the new unassigned period starts with a hold running.
						boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
						if (isPending) {
							Long assessId = addGroupInfo(assessmentMap, endTime);
							if (isTimerNotStoped) {
								Row holdGroupRow = new Row("Hold_Period_Group");
								DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
								holdGroupRow.set("ASSESSMENTID", assessId);
								holdGroupRow.set("HOLD_TIME", endTime);
								holdPeriodDO.addRow(holdGroupRow);
								DataAccessUtil.getInstance().add(holdPeriodDO);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the first hold still running in the given object at the current time. It stores its
	 * span and returns the same object for the caller to write.
	 */
	private DataObject checkNUpdateStoppedGroupPeriod(DataObject assessDO, Map<String, Object> assessmentMap) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, 0);
		Row holdGroupRow = assessDO.getRow("Hold_Period_Group", crit);
		if (holdGroupRow != null) {
			Long woId = (Long) assessmentMap.get("WOId");
			Long endTime = System.currentTimeMillis();
			Long timerStopStartTime = (Long) holdGroupRow.get("HOLD_TIME");
			Long holdPeriod = getTimeSpent(woId, timerStopStartTime, endTime);
			holdGroupRow.set("HOLD_OFF_TIME", endTime);
			holdGroupRow.set("HOLD_PERIOD", holdPeriod);
			assessDO.updateRow(holdGroupRow);
		}
		return assessDO;
	}

	/**
	 * Loads the group periods newest first with their holds, SLA sub-rows and current status, so
	 * that getRow returns the latest period.
	 */
	private DataObject getDataObjectToUpdate(Long woId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sql.addJoin(join);
		Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(slaJoin);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * Returns the stop-clock flag for a pending status. For a non-pending status it returns true
	 * unless the status is the one named Closed. Example: a pending stop-clock status gives true,
	 * a pending running status gives false, a resolved status gives true, and Closed gives false.
	 */
	private boolean isCompletedStatus(Long statusId) throws Exception {
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		boolean isClosedStatus = false;
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if (isPending) {
			return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		} else {
			Row row = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", 0));
			if (row != null) {
				Long closedId = (Long) row.get("STATUSID");
				if (closedId.equals(statusId)) {
					isClosedStatus = true;
				}
			}
			return !isClosedStatus;
		}
	}

	
	/**
	 * Adds OLA data to a group's JSON: the allowed time, the time spent, the violation flag and a
	 * text about the difference. It does nothing unless both objects are present and the work
	 * order has OLA rows.
	 */
	private void addOLAInformation(DataObject woDO, JSONObject groupJson, DataObject woGroupOLADO, Long timeSpent) throws Exception{
		if(woDO == null || woGroupOLADO == null || woDO.isEmpty() || groupJson == null || !woGroupOLADO.containsTable("WO_Group_OLA_Info")){
			return;
		}
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		Long queueId = groupJson.optLong("id");
		QueueUtil.getInstance().getQueueName(queueId);
		
		Long currentGroupId = woDO.containsTable("WorkOrder_Queue")?((Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID")):null;		
		Long statusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
		HdServiceDeskUtil.getInstance().getSiteForGroup(queueId);
		Boolean isPendingState = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		
		
		Row groupOLAInfoRow = woGroupOLADO.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, QueryConstants.EQUAL));
		if(groupOLAInfoRow != null){
			Long olaDeltaTime = (Long)groupOLAInfoRow.get("ALLOWED_TIME");
			String olaTime = getFormattedTimeSpent(olaDeltaTime);
			Boolean isViolated = (Boolean)groupOLAInfoRow.get("IS_VIOLATED");
			
			// The difference is the allowed time minus the time spent. Example: 4 hours allowed
			// and 5 spent gives -1 hour.
			Long timeDiff = olaDeltaTime - timeSpent;
			
			String groupStatus = "";
			if(timeDiff < 0L){
				String formattedDiff = getFormattedTimeSpent(timeDiff * -1);
				// An overrun reads in the present tense while the group is still current and the
				// request is pending, and in the past tense otherwise. Time still remaining is
				// shown only for the current pending group.
				if(currentGroupId!=null && currentGroupId.equals(queueId) && isPendingState){
					groupStatus = bnd.getString("sdp.requests.view.delayby")+" "+formattedDiff;
				}else{
					groupStatus = bnd.getString("sdp.requests.view.delayedby")+" "+formattedDiff;
				}
			}else{
				if(currentGroupId!=null && currentGroupId.equals(queueId) && isPendingState){
					String formattedDiff = getFormattedTimeSpent(timeDiff);
					groupStatus = bnd.getString("sdp.requests.view.duein")+" "+formattedDiff;
				}
			}
			groupJson.put("ola_time", olaTime);
			groupJson.put("time_elapsed", timeSpent);
			groupJson.put("is_violated", isViolated);
			groupJson.put("diff_status", groupStatus);
		}
	}

	
	  /**
	   * Sums the time the work order spent without an assigned technician.
	   * @param woId work order id
	   * @return total unassigned time
	   * @throws Exception
	   */
	  public long getTotalTechUnassignedTime(Long woId) throws Exception{
	    // Adds up the time of every technician period without a technician. Open periods are
	    // measured up to now: SLA sub-rows if present, otherwise the span since their start minus
	    // their holds.
	    DataObject techDObj = getTechAssessmentDataObject(woId);
	    
	    long totalTechUnassignedTime = 0;
	    
	    Iterator<?> it = techDObj.getRows("WO_Tech_Info");
	    while(it.hasNext()){
	      Row woTechInfosRow = (Row)it.next();
	      Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
	      Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
	      Long endTime = (Long) woTechInfosRow.get("ENDTIME");
	      Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
	      
	      long timeSpentInSeconds = 0;
	      Long timeSpentInMinutes = 0L;
	      Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	      Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
	      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
	      // A closed period keeps its stored time. An open period's stored value is null, so it is
	      // computed below.
	      if(timeSpent != null) {
	        timeSpentInSeconds = timeSpent.longValue();
	        timeSpentInMinutes = timeSpent;
	      }
	      // Open assessment: compute the time spent up to now
	      if(endTime == null) {
	        endTime = System.currentTimeMillis();
	        crit = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	        Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", crit);
	        if(!slaRows.hasNext()){
	        	timeSpentInMinutes = getTimeSpent(woId,executionTime,endTime);
	          long totalHoldPeriod = 0;
	          crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	          Iterator<?> itr = techDObj.getRows("Hold_Period_Tech", crit);
	          while(itr.hasNext()){
	            Row holdPeriodRow = (Row)itr.next();
	            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
	            
	            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
	            if(holdOffTime == null) holdOffTime = endTime;
	            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
	          }
	          timeSpentInSeconds = timeSpentInMinutes - totalHoldPeriod;
	          timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
	        }else {
	          while(slaRows.hasNext()) {
	            Row slaRow = slaRows.next();
	            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
	            if(slaTimeSpent == null) {
	              Long slaStartTime = (Long) slaRow.get("STARTTIME");
	              slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
	            }
	            timeSpentInSeconds += slaTimeSpent;
	            timeSpentInMinutes += slaTimeSpent;
	          }
	        }
	      }
	      // Only periods with no technician count. Example: unassigned periods of 20 and 15
	      // minutes give 35.
	      if(techId == null) {
	        totalTechUnassignedTime += timeSpentInSeconds;
	      }
	    }
	    return totalTechUnassignedTime;
	  }

	 
	  
	  
	
	  /**
	   * After a status change, refreshes the summary columns of the WorkOrder row. ONHOLDTIME is
	   * set when the old status was pending with the clock stopped. TOTALUNASSIGNEDTIME and the
	   * overdue ages are set when the request leaves pending. All of them are written once at the
	   * end.
	   */
	  public void updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(DataObject woDObj) {
	      try {
	          DataObject workorderDo = null;
	          Row workorderRow = null;
	          Map<String, Object> assessmentMap = this.getRequiredDataAsHashMap(woDObj);
	          Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
	          Long nextStatus = (Long) assessmentMap.get("StatusId");
	          Long woId = (Long) assessmentMap.get("WOId");
	          long timeSpent = 0L;
	          boolean workorderDoCreated = false;
	          // Nothing changes unless the status actually moved. On a first save the old status
	          // is null, so the update is skipped.
	          if (oldStatusId != null && nextStatus != null && !oldStatusId.equals(nextStatus)) {
	              // Leaving a pending stop-clock status sets ONHOLDTIME to the sum of all status
	              // periods whose status is pending with the clock stopped. The sum includes the
	              // period just closed.
	              if (HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)) {
	                  SelectQuery assessmentQuery = new SelectQueryImpl(Table.getTable("WO_Assessment"));
	                  assessmentQuery.addJoin(new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2));
	                  assessmentQuery.addJoin(new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
	                  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
	                  crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, QueryConstants.EQUAL));
	                  crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL));
	                  assessmentQuery.setCriteria(crit);
	                  DataObject assessDo = DataAccessUtil.getInstance().get(assessmentQuery);
	                  if (assessDo != null && assessDo.containsTable("WO_Status_Info")) {
	                      Iterator<?> itr = assessDo.getRows("WO_Status_Info");
	                      while(itr.hasNext()) {
	                          Row assessRow = (Row)itr.next();
	                          Long tsR = assessRow.getLong("TIMESPENT");
	                          timeSpent += tsR != null ? tsR : 0L;
	                      }
	                  }
	                  SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "ONHOLDTIME"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	                  workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	                  workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	                  workorderRow = workorderDo.getRow("WorkOrder");
	                  workorderRow.set("ONHOLDTIME", timeSpent);
	                  workorderDo.updateRow(workorderRow);
	                  workorderDoCreated = true;
	              }
	              // Leaving pending for a non-pending status sets the unassigned time and the
	              // overdue ages. The WorkOrder row is loaded here if the on-hold step did not
	              // load it already.
	              if (HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && !HdServiceDeskUtil.getInstance().getIsPending(nextStatus)) {
	                 if(!workorderDoCreated){
	                     SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	                     workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	                     workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	                     workorderRow = workorderDo.getRow("WorkOrder");
	                     workorderDoCreated = true;
	                 }
	                 Row woRow = woDObj.getRow("WorkOrder");
	                 if (woRow == null) {
	                     woRow = WorkOrderUtil.getInstance().getRequestRow("WorkOrder", woId);//No I18N
	                 }
	                 Row wosRow = woDObj.getRow("WorkOrderStates");
	                 // getInstance clears the shared SLA and site cache, so the getTimeSpent calls
	                 // that follow query them again.
	                 Long unassignedtime = new Long(WOAssessmentUtil.getInstance().getTotalTechUnassignedTime(woId));
	                 workorderRow.set("TOTALUNASSIGNEDTIME", unassignedtime);
	                 Boolean isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
	                 Long siteId = (Long) woRow.get("SITEID");
	                 Long slaId = (Long) woRow.get("SLAID");
	                 Boolean isCatalogTemplate = (Boolean)  woRow.get("IS_CATALOG_TEMPLATE");
	                 TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
	                 boolean overRideOH = false;
	                 boolean isOverRideHolidays = false;
	                 boolean isOverRideWeekends = false;
	                 // The SLA's 24-hour, holiday and weekend settings decide how on-hold time is
	                 // counted below. Without an SLA, or with no details found, all three stay
	                 // false.
	                 if(slaId != null) {
	                     HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA", null, isCatalogTemplate.booleanValue());
	                     if(slaDetails != null) {
	                         overRideOH = (Boolean)slaDetails.get("IS24HourSLA");
	                         isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");
	                         isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
	                     } else {
	                         logger.log(Level.INFO, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[] { slaId, siteId });
	                     }
	                 }
	                 // The age after violation is the time from the due time to resolution, or to
	                 // completion or now, minus the on-hold time from the due time onward.
	                 // Example: 3 hours past due with 1 hour on hold gives 2.
	                 if(isSLAViolated) {
	                     Long createdTime = (Long)woRow.get("CREATEDTIME");
	                     Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
	                     Long dueByTime = (Long)woRow.get("DUEBYTIME");
	                     Long closedTime = System.currentTimeMillis();
	                     Long completedTime = (Long)woRow.get("COMPLETEDTIME");
	                     if(completedTime != null && completedTime > 0L)
	                         closedTime = completedTime;
	                     Long overDueTime = null;
	                     if(resolvedTime != null && resolvedTime > 0L)
	                         overDueTime = getInstance().getTimeSpent(woId, dueByTime, resolvedTime);
	                     else
	                         overDueTime = getInstance().getTimeSpent(woId, dueByTime, closedTime);
		                 if(overDueTime != null){
	                      overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends, dueByTime, null);
	                      workorderRow.set("AGEAFTERVIOLATION", overDueTime);
	                      workorderDo.updateRow(workorderRow);
		                 }
	                 }
	                 Boolean isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
	                 // The first-response age runs from the first-response due time to the
	                 // response, or to completion or now. The on-hold time in that same window is
	                 // subtracted.
	                 if(isFRViolated) {
	                     Long overDueTime = null;
	                     Long createdTime = (Long)woRow.get("CREATEDTIME");
	                     Long closedTime = System.currentTimeMillis();
	                     Long completedTime = (Long)woRow.get("COMPLETEDTIME");
	                     if(completedTime != null && completedTime > 0L)
	                         closedTime = completedTime;
	                     Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
	                     Long frDueByTime = (Long)woRow.get("FR_DUETIME");
	                     Long delayedTime = null;
	                     if(respondedTime != null && respondedTime > 0L)
	                         delayedTime = respondedTime;
	                     else
	                         delayedTime = closedTime;
	                     overDueTime = getTimeSpent(woId, frDueByTime, delayedTime);
	                     if(overDueTime != null){
	                     overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends, frDueByTime, delayedTime);
	                     workorderRow.set("AGEAFTERSLARESPONSEVIOLATION", overDueTime);
	                     workorderDo.updateRow(workorderRow);
	                     }
	                 }
	             }
	          }
	          // The WorkOrder row is written only if one of the branches loaded it. Any failure is
	          // printed and does not reach the caller.
	          if(workorderDoCreated){
	          ResourcesUtil.getInstance().update(workorderDo);
	          }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	  }
    
}
