package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Map;

public class WOAssessmentUtil {

    // Closes the running technician timer of a work order when the technician, the status or the SLA changes.
    private boolean updateTechTimerRunningAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
        // Returns true only when the latest assessment has a WO_Tech_Info row, and false when
        // nothing was touched. The keys IsTechChanged, IsReopened and IsReopenFromResolved must be
        // present, since they are unboxed into primitives.
        Long woId = (Long) assessProp.get("WOId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        Long slaId = (Long) assessProp.get("slaId");
        Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
        Long statusId = (Long) assessProp.get("StatusId");

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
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
        // ASSESSMENTID sorts descending, so every getRow and getFirstRow below reads the highest
        // assessment id of the work order.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));

        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if (assessDO != null) {
            Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
            Row assessRow = assessDO.getFirstRow("WO_Assessment");
            if (woTechInfoRow != null) {
                boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
                Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
                Long techId = (Long) assessProp.get("TechId");
                // When the caller reports no technician change, the stored technician id is still
                // compared. A differing id is handled as a change.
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
                // One timestamp is shared, so every row closed or opened in this call gets the
                // same boundary and no time falls between segments.
                Long endTime = System.currentTimeMillis();
                boolean isReopened = (boolean) assessProp.get("IsReopened");
                boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
                if (isTechChanged) {
                    long totalHoldPeriod = 0;
                    Iterator<?> itrHold = assessDO.getRows("Hold_Period_Tech");
                    while (itrHold.hasNext()) {
                        Row techHoldRow = (Row) itrHold.next();
                        Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                        Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
                        // An open hold has no HOLD_OFF_TIME. It is closed at endTime, while closed
                        // holds keep their stored period.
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
                    // With SLA segments, time spent is the sum of the segments, and each open one
                    // is closed at endTime. Without them it is elapsed time minus holds. For
                    // example, if getTimeSpent gives 7200000 and the holds sum to 1800000,
                    // TIMESPENT is 5400000.
                    if (slaTechRows.hasNext()) {
                        while (slaTechRows.hasNext()) {
                            Row slaTechRow = slaTechRows.next();
                            Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");
                            if (slaTimeSpent == null) {
                                Long slaStartTime = (Long) slaTechRow.get("STARTTIME");
                                // Every getTimeSpent call passes oldSLAId, so time up to endTime
                                // is measured under the SLA that applied before this change.
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                                slaTechRow.set("TIMESPENT", slaTimeSpent);
                                slaTechRow.set("ENDTIME", endTime);
                                assessDO.updateRow(slaTechRow);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    } else {
                        // The hold rows read here already include periods closed by the hold loop
                        // above, because updateRow changed them inside assessDO. Keep that loop
                        // first, or open holds count as null or stale.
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
                    // The system user is used when the current context has no user id.
                    if (userId == null) {
                        userId = ServiceDeskUtil.getInstance().getSystemUser();
                    }
                    woTechInfoRow.set("OPERATIONOWNERID", userId);
                    // ENDTIME and TIMESPENT are written only once. An already ended row still gets
                    // the next technician and the operation owner.
                    if (oldEndTime == null) {
                        woTechInfoRow.set("ENDTIME", endTime);
                        woTechInfoRow.set("TIMESPENT", timeSpent);
                    }
                    assessDO.updateRow(woTechInfoRow);
                    // On reopen, the gap between the last ENDTIME and now is kept as hold time, so
                    // it is not charged to the technician.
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
                        // Only the assessment id of the last hold row read is kept.
                        while (itr.hasNext()) {
                            timerStopRow = (Row) itr.next();
                            lastOnHoldAssessmentId = (Long) timerStopRow.get("ASSESSMENTID");
                        }
                        timeSpent = getTimeSpent(woId, closeStartTime, endTime, oldSLAId);
                        String lastOnHoldAssessmentIdStr = null;
                        if (lastOnHoldAssessmentId != null) {
                            lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
                        }
                        // If the last hold belongs to the latest assessment, its open holds are
                        // closed. Otherwise a new closed hold covering the reopen gap is inserted.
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
                            // This row is written at once through its own DataObject, not with the
                            // update of assessDO below.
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
                    // The old technician's rows are saved before addTechInfo records the next
                    // technician at the same endTime.
                    ResourcesUtil.getInstance().update(assessDO);
                    addTechInfo(assessProp, endTime);
                } else if (isStatusUpdated) {
                    // A plain status change only closes open holds.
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
                    // With no SLA segment yet, one closed segment is made from EXECUTEDTIME to
                    // endTime minus that assessment's holds. This lets later sums over segments
                    // include time before the first change.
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
                    // A new open segment, with STARTTIME and no ENDTIME, is started unless the old
                    // status was pending without stopping the clock. The next change closes it.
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
                        // Only the open segment, with ENDTIME null, is closed. Segments already
                        // closed keep their values.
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

}
