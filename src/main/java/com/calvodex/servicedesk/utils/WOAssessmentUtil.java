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

/*
 * Records work order assessment data (group, status and SLA periods) when a work order
 * is inserted or updated, and collects the request data that drives that decision.
 */
public class WOAssessmentUtil {

    private static WOAssessmentUtil assessmentUtil = null;
    ResourcesUtil rUtil = null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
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
    private static final String STATUS_TYPE_ACTIVE = "Active";
    private static final String STATUS_TYPE_CLOSED = "Closed";
    private static final String KEY_IS_REOPENED = "IsReopened";
    private static final String KEY_IS_REOPENED_RESOLVED = "IsReopenFromResolved";
    private static final String KEY_IS_GROUP_CHANGED = "IsGroupChanged";
    private static final String KEY_IS_TECH_CHANGED = "IsTechChanged";
    private static final String KEY_IS_STATUS_CHANGED = "IsStatusChanged";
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
    public static final String JSON_KEY_TIME_SPENT = "timespent";
    private static final String JSON_KEY_SUMMATION_TIME = "summationTime";
    private static final String JSON_KEY_PERIOD = "period";
    private static final String JSON_KEY_DETAILS_INFO = "detailsinfo";
    private static final String TECHNICIAN = "technician";
    private static final String GROUP = "group";
    private static final String JSON_KEY_ID = "id";
    private static final String IS_SLA_CHANGED = "isSLAChanged";
    private static final String OLD_SLA_ID = "oldSLAId";
    private static final String SLA_ID = "slaId";
    private Long slaForRequest = null;
    private Long siteForRequest = null;
    
    private WOAssessmentUtil() throws Exception {
        logger.log(Level.INFO, "Inside WOAssessmentUtil ..."); //No I18N
        rUtil = ResourcesUtil.getInstance();
    }
    /**
     * Synchronized so only one instance is ever created.
     */
    public static synchronized WOAssessmentUtil getInstance() throws Exception {
        if (assessmentUtil == null) {
            assessmentUtil = new WOAssessmentUtil();
        }
        // The instance is shared, so the per-request SLA and site are cleared on every getInstance
        // call; a caller must not rely on values set through another reference.
        assessmentUtil.siteForRequest = null;
        assessmentUtil.slaForRequest = null;
        return assessmentUtil;
    }
    
    /**
     * Records assessment data for a changed work order; does nothing unless WorkOrderStates or
     * WorkOrder_Queue is present.
     */
    public void workOrderAssessment(DataObject woDObj)
            throws Exception {
        if ((woDObj.containsTable("WorkOrderStates") ||
             (woDObj.containsTable("WorkOrder_Queue")))) {//No I18N
            WritableDataObject wDObj = (WritableDataObject)woDObj;
            HashMap<String, String> insertMap = wDObj.getActionsFor("insert");//No I18N
            HashMap<String, String> updateMap = wDObj.getActionsFor("update");//No I18N
            // Insert actions take precedence: if an insert map exists, updates are not looked at,
            // even when the insert holds neither table.
            if (insertMap != null) {
                // A WorkOrderStates insert is handled by the full insert path; a queue insert
                // alone only records the group.
                if (insertMap.containsKey("WorkOrderStates")) {//No I18N
                    getAssessmentDataOnInsert(woDObj);
                } else if (insertMap.containsKey("WorkOrder_Queue")) {//No I18N
                    this.insertOnlyGroupForAssessment(woDObj);
                }
            } else if ((updateMap != null) &&
                  
                       (updateMap.containsKey("WorkOrderStates") || updateMap.containsKey("WorkOrder_Queue") || updateMap.containsKey("WorkOrder")) ) {//No I18N
                    getAssessmentDataOnUpdate(woDObj);
            }
            // Runs for both insert and update, and also when neither branch matched.
            this.updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(woDObj);
        }       
    }

    // Closes the open group periods of the request and, if the status is pending, opens a new one for the new group.
private void insertOnlyGroupForAssessment(DataObject woDObj)
            throws Exception {
        // One timestamp is used for closing the old periods and opening the new one, so
        // consecutive periods meet exactly.
        Long systemTime = System.currentTimeMillis();
        try {
            // A null or empty DataObject, or one without a queue row, leaves the assessment
            // untouched.
            if (woDObj != null && !woDObj.isEmpty()) {
                Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");//No I18N
                Long woId = null;
                Long groupId = null;
                if (wo_queueRow != null){                    
                    woId = (Long) wo_queueRow.get("WORKORDERID");//No I18N
                    groupId = (Long) wo_queueRow.get("QUEUEID");//No I18N
                    // Status is read from the stored state, since this path has no WorkOrderStates
                    // row.
                    Long statusId = (Long) WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");//No I18N
                    boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                    boolean isClockStop = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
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
                    // Only group periods with no ENDTIME are closed; finished ones keep their
                    // values.
                    Iterator<Row> itr = assessDO.getRows("WO_Group_Info", crit);//No I18N
                    while (itr.hasNext()) {
                        Row woGroupInfoRow = itr.next();
                        Long assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");//No I18N
                        Long endTime = (Long) woGroupInfoRow.get("ENDTIME");//No I18N
                        long timeSpent = 0l;
                        crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                        Row assessmentRow = assessDO.getRow("WO_Assessment", crit);//No I18N
                        Long executionTime = (Long) assessmentRow.get("EXECUTEDTIME");//No I18N
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                        Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
                        // Hold and SLA periods are alternatives per assessment: an assessment
                        // without SLA rows is treated as hold-based.
                        if(slaRow == null){
                            crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);//No I18N
                            crit = crit.and(new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, QueryConstants.EQUAL));//No I18N
                            // Only the hold period still open, with no HOLD_OFF_TIME, is closed,
                            // and its length is subtracted from the group time.
                            Row timerStoppedPeriodRow = assessDO.getRow("Hold_Period_Group", crit);//No I18N
                            if (timerStoppedPeriodRow != null) {
                                Long timerStoppedTime = (Long) timerStoppedPeriodRow.get("HOLD_TIME");//NO I18N
                                timeSpent =  this.getTimeSpent(woId,timerStoppedTime, systemTime);  
                                timerStoppedPeriodRow.set("HOLD_OFF_TIME", systemTime);//No I18N
                                timerStoppedPeriodRow.set("HOLD_PERIOD", timeSpent);//No I18N
                                assessDO.updateRow(timerStoppedPeriodRow);                       
                            }
                            // Without SLA rows the group period is the span since the assessment
                            // ran minus the hold just closed, e.g. a span of 60 with 20 on hold
                            // records 40.
                            timeSpent = this.getTimeSpent(woId,executionTime, systemTime) - timeSpent;
                        } else {
                            // With SLA rows the group time is the sum of every SLA period of this
                            // assessment; any still open (TIMESPENT null) is closed at systemTime
                            // first, already closed ones add their stored TIMESPENT.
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
                        // NEXTGROUPID and the operation owner are set only on a period that was
                        // still open.
                        if (endTime == null) {
                            woGroupInfoRow.set("NEXTGROUPID", groupId);//No I18N
                            Long userId = ServiceDeskUtil.getInstance().getUserId();
                            // With no current user the period is attributed to the system user.
                            if (userId == null) {
                                userId = ServiceDeskUtil.getInstance().getSystemUser();
                            }
                            woGroupInfoRow.set("OPERATIONOWNERID", userId);//No I18N
                        }
                        woGroupInfoRow.set("ENDTIME", systemTime);//No I18N
                        woGroupInfoRow.set("TIMESPENT", timeSpent);//No I18N
                        assessDO.updateRow(woGroupInfoRow);
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                                                                               
                    // A new group period is opened only when the current status is pending;
                    // otherwise the request is left with no open group period.
                    if (isPending) {
                        DataObject newAssessDO = DataAccessUtil.getInstance().constructDataObject();
                        Row woAssessRow = new Row("WO_Assessment");//No I18N
                        woAssessRow.set("WORKORDERID", woId);//No I18N
                        woAssessRow.set("EXECUTEDTIME", systemTime);//No I18N
                        newAssessDO.addRow(woAssessRow);
                        Row woGroupInfoNewRow = new Row("WO_Group_Info");//No I18N
                        // The child rows take ASSESSMENTID from the new WO_Assessment row, so all
                        // three are added together in one DataObject.
                        woGroupInfoNewRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));//No I18N
                        woGroupInfoNewRow.set("GROUPID", groupId);//No I18N
                        newAssessDO.addRow(woGroupInfoNewRow);
                        // The status decides the kind of new period: a clock-stopping status opens
                        // a hold period, any other opens an SLA period, never both.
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
            ex.printStackTrace();
        }

    }
    
    /**
     * Collects current and previous status, technician, group and SLA of the request together with
     * reopen flags, keyed by the KEY_ and SLA constants.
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
                boolean isTimerNotStoped = Boolean.TRUE;
                boolean isTimerNotStopedOld = Boolean.TRUE;
                boolean isPending = Boolean.FALSE;
                Boolean isPendingOld = null;
                if (wosRow != null) {
                    woId = (Long) wosRow.get("WORKORDERID");//No I18N
                    technicianId = (Long) wosRow.get("OWNERID");//No I18N
                    oldTechnicianId = (Long) wosRow.getOriginalValue("OWNERID");//No I18N
                    statusId = (Long) wosRow.get("STATUSID");//No I18N
                    oldStatusId = (Long) wosRow.getOriginalValue("STATUSID");//No I18N
                    // On insert there is no original STATUSID, so the old pending and completed
                    // flags are taken from the current status and old equals new.
                    if (oldStatusId != null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(oldStatusId);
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
                if (wo_queueRow != null) {
                    groupId = (Long) wo_queueRow.get("QUEUEID");//No I18N
                    oldGroupId = (Long) wo_queueRow.getOriginalValue("QUEUEID");//No I18N
                    // Without a WorkOrderStates row the work order id and status are read from the
                    // queue row and the stored state.
                    if (wosRow == null) {
                        woId = (Long) wo_queueRow.get("WORKORDERID");//No I18N
                        Criteria crit = new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, QueryConstants.EQUAL);//No I18N
                        statusId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderStates", crit, "STATUSID");//No I18N
                    }
                    // isPendingOld is still null here only when the WorkOrderStates row was absent
                    // or its lookup failed.
                    if (isPendingOld == null) {
                        isPendingOld = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                        isTimerNotStopedOld = this.isCompletedStatus(statusId);
                    }
                }
                // Lookups can fail on a null statusId; the defaults then stand: timer-not-stopped
                // true, pending false.
                try {
                    isTimerNotStoped = this.isCompletedStatus(statusId);
                    isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "status id is null while geting value from cache.  {0}", e);
                }
                // When WorkOrder is not in the DataObject the SLA is read from the stored request
                // and reported as unchanged, with old and new ids equal.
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
                    // Null-safe comparison: a change from null to an id or from an id to null also
                    // counts as an SLA change.
                    if ((slaId != null && !slaId.equals(oldSLAId)) || (oldSLAId != null && !oldSLAId.equals(slaId))) {
                        isSLAChanged = Boolean.TRUE;
                    }
                    map.put(IS_SLA_CHANGED, isSLAChanged);
                    map.put(OLD_SLA_ID, oldSLAId);
                    map.put(SLA_ID, slaId);
                }
                map.put(KEY_WORKORDER_ID, woId);
                map.put(KEY_IS_PENDING, isPending);
                // This key holds the isCompletedStatus result for the current status.
                map.put(KEY_IS_TIMER_STOPPED, isTimerNotStoped);
                map.put(KEY_GROUP_ID, groupId);
                map.put(KEY_OLD_GROUP_ID, oldGroupId);
                map.put(KEY_IS_PENDING_OLD, isPendingOld);
                map.put(KEY_IS_TIMER_NOT_STOPPED_FOR_OLD, isTimerNotStopedOld);
                String oldStatusType = STATUS_TYPE_ACTIVE;
                String statusType = STATUS_TYPE_CLOSED;
                boolean isReopenFromResolved = false;
                // Old status counts as Closed only when it is neither pending nor
                // isCompletedStatus; when it is not pending but isCompletedStatus is true it stays
                // Active and only sets the reopen-from-resolved flag.
                if (!isPendingOld) {
                    if (isTimerNotStopedOld) {
                        isReopenFromResolved = true;
                    } else {
                         oldStatusType = STATUS_TYPE_CLOSED;
                    }
                }
                // New status is Active when it is pending or isCompletedStatus is true, and Closed
                // otherwise.
                if (isPending) {
                    statusType = STATUS_TYPE_ACTIVE;
                } else if (isTimerNotStoped) {
                    statusType = STATUS_TYPE_ACTIVE;
                } 
                // IsReopened is true only for an old Closed to new Active move, e.g. old not
                // pending and not completed, new pending; IsReopenFromResolved is set from the old
                // status alone, whatever the new status is.
                if (STATUS_TYPE_CLOSED.equals(oldStatusType) && STATUS_TYPE_ACTIVE.equals(statusType)) {
                    map.put(KEY_IS_REOPENED, Boolean.TRUE);
                } else {
                    map.put(KEY_IS_REOPENED, Boolean.FALSE);
                }
                map.put(KEY_IS_REOPENED_RESOLVED, isReopenFromResolved);
                
            } 

        }catch(Exception ex){
            logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
        }
        return map;
    }
    
}
