/*
 * Runs once, guarded by a global config flag, to rewrite work order due-by times that fail a fixed
 * cutoff comparison, one helpdesk at a time. For each such work order it takes the oldest
 * DUEBYTIME history diff that produced a value past the same cutoff, and reads that diff's
 * previous value as the starting due time. It then passes that time through SLAUtil.findTime once
 * for each span the request spent in a pending status after a status that was not pending or that
 * stops the clock. These spans are measured in working hours under the SLA's operational-hours,
 * holiday and weekend settings. Changed rows are held in memory and written once per helpdesk. The
 * flag is set to true after the helpdesk loop ends, even if some helpdesks failed.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.sla.SLAUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Task engine entry point that keeps no state besides its logger, so every executeTask call reads
 * the completion flag again.
 */
public class RequestDueTimeMigrationTask implements Task {

    private Logger logger=Logger.getLogger(RequestDueTimeMigrationTask.class.getName());
    @Override
    public void executeTask(TaskContext taskContext) {

        try {
            // Boolean.parseBoolean returns false for null and for any text other than "true" in
            // any letter case, so anything but that value starts the migration.
            Boolean requestDueTimeMigrationCompleted = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "RequestDueTimeMigration", "true"));

            if (!requestDueTimeMigrationCompleted) {

                // Each helpdesk id key drives one pass. The thread-local helpdesk context is
                // loaded before any query of that pass and removed in finally, so a failing
                // helpdesk does not leave its context on the thread for the next one.
                Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
                Iterator helpdeskIter = helpdesks.keySet().iterator();
                while (helpdeskIter.hasNext()) {

                    Long helpdeskID = (Long) helpdeskIter.next();
                    try{
                        MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                        SelectQuery woSQL = new SelectQueryImpl(Table.getTable("WorkOrder"));
                        woSQL.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
                        woSQL.addSelectColumn(Column.getColumn("WorkOrder", "SLAID"));
                        woSQL.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
                        woSQL.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
                        woSQL.addSelectColumn(Column.getColumn("WorkOrder", "IS_CATALOG_TEMPLATE"));

                        // Only work orders whose DUEBYTIME passes the fixed cutoff comparison are
                        // loaded, sorted by WORKORDERID descending.
                        Criteria wrongDueCriteria = new Criteria(Column.getColumn("WorkOrder", "DUEBYTIME"), 2840144400000L, 5);
                        SortColumn woSort = new SortColumn(Column.getColumn("WorkOrder", "WORKORDERID"), false);
                        woSQL.addSortColumn(woSort);
                        woSQL.setCriteria(wrongDueCriteria);

                        DataObject woDO = DataAccessUtil.getInstance().get(woSQL);
                        // With no matching rows the table is absent, and the helpdesk is skipped
                        // without any update call.
                        if (woDO.containsTable("WorkOrder")) {
                            Iterator<Row> it = woDO.getRows("WorkOrder");
                            while (it.hasNext()) {

                                Row woRow = it.next();

                                Long woId = (Long) woRow.get("WORKORDERID");
                                Long slaId = (Long) woRow.get("SLAID");
                                Long dueByTime = (Long) woRow.get("DUEBYTIME");
                                Long siteId = (Long) woRow.get("SITEID");
                                Boolean isCatalogTemplate = (Boolean) woRow.get("IS_CATALOG_TEMPLATE");

                                // The history query joins each history entry to its column diffs.
                                // It keeps only DUEBYTIME diffs whose CURRENT_VALUE passes the
                                // same cutoff comparison, which locates the change that wrote the
                                // due time being corrected.
                                SelectQuery historyQuery = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
                                historyQuery.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
                                historyQuery.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff","*"));

                                Join historyDiffJoin=new Join("WorkOrderHistory", "WorkOrderHistoryDiff", new String[]{"HISTORYID"}, new String[]{"HISTORYID"},1);
                                historyQuery.addJoin(historyDiffJoin);
                                Criteria woCriteria = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woId, 0);
                                Criteria historyCriteria = new Criteria(Column.getColumn("WorkOrderHistoryDiff", "CURRENT_VALUE"), 2840144400000L, 5);
                                historyCriteria = historyCriteria.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "COLUMNNAME"), "DUEBYTIME", 0, false));
                                historyQuery.setCriteria(woCriteria.and(historyCriteria));

                                // Ascending HISTORYID makes getFirstValue return the oldest
                                // matching change; any later matching changes are ignored.
                                historyQuery.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
                                DataObject historyDO = DataAccessUtil.getInstance().get(historyQuery);

                                // Work orders with no matching history keep their current
                                // DUEBYTIME, because the row is never set.
                                if (historyDO.containsTable("WorkOrderHistory")) {

                                    Long operationTime = (Long) historyDO.getFirstValue("WorkOrderHistory", "OPERATIONTIME");
                                    Long historyId = (Long) historyDO.getFirstValue("WorkOrderHistory", "HISTORYID");
                                    // Adding the chosen HISTORYID makes getRow pick the diff
                                    // belonging to that same entry rather than a diff from a later
                                    // one.
                                    historyCriteria = historyCriteria.and(new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), historyId, 0));
                                    // oldDueTime stays null when the diff row or its PREV_VALUE is
                                    // missing. Non-numeric text makes new Long throw
                                    // NumberFormatException, which ends the whole helpdesk pass in
                                    // the outer catch.
                                    Long oldDueTime = null;
                                    Row historyDiffRow = historyDO.getRow("WorkOrderHistoryDiff", historyCriteria);
                                    if (historyDiffRow != null) {
                                        String oldDueTimeStr = (String) historyDiffRow.get("PREV_VALUE");
                                        if (oldDueTimeStr != null) {
                                            oldDueTime = new Long(oldDueTimeStr);
                                        }
                                    }

                                    // The status-change bound is one minute before the history
                                    // operation time; for example, an operation at 10:00:30 gives
                                    // 09:59:30, in milliseconds.
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(operationTime);
                                    cal.add(Calendar.MINUTE, -1);

                                    // Loads this work order's status transitions joined to their
                                    // assessments, ordered by ASSESSMENTID ascending and filtered
                                    // by ENDTIME against the shifted time.
                                    SelectQuery assessQry = new SelectQueryImpl(Table.getTable("WO_Status_Info"));
                                    assessQry.addSelectColumn(Column.getColumn("WO_Status_Info", "*"));
                                    Join woStatusJoin = new Join("WO_Status_Info", "WO_Assessment", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
                                    assessQry.addJoin(woStatusJoin);
                                    assessQry.addSelectColumn(Column.getColumn("WO_Assessment", "*"));
                                    assessQry.addSortColumn(new SortColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"), true));
                                    Criteria assessCriteria = new Criteria(Column.getColumn("WO_Status_Info", "ENDTIME"), cal.getTimeInMillis(), 5);
                                    assessCriteria = assessCriteria.and(new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0));
                                    assessQry.setCriteria(assessCriteria);
                                    DataObject assessDO = DataAccessUtil.getInstance().get(assessQry);
                                    // When there are no transitions, the loop does not run and the
                                    // previous due time is written unchanged.
                                    Iterator<Row> assessStatusIter = assessDO.getRows("WO_Status_Info");
                                    while (assessStatusIter.hasNext()) {
                                        Row assessStatusRow = assessStatusIter.next();
                                        Long assessmentId = (Long) assessStatusRow.get("ASSESSMENTID");
                                        Long oldStatusId = (Long) assessStatusRow.get("STATUSID");
                                        Long newStatusId = (Long) assessStatusRow.get("NEXTSTATUSID");
                                        Long statusChangedTime = (Long) assessStatusRow.get("ENDTIME");
                                        Row assessRow = assessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0));
                                        // Transitions that have no next status, or no matching
                                        // assessment row, are skipped.
                                        if (assessRow != null && newStatusId != null) {
                                            Long assessTime = (Long) assessRow.get("EXECUTEDTIME");
                                            // A transition counts only when it moves from a status
                                            // that is not pending, or that stops the clock, into a
                                            // pending status.
                                            Boolean isTimerStoppedOrCompleted = !HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) || HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId);
                                            Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(newStatusId);
                                            if (isTimerStoppedOrCompleted && isPending) {
                                                // All three SLA flags stay false when no SLA details
                                                // come back. When details do exist, each Boolean
                                                // cast unboxes and throws NullPointerException if
                                                // its key is missing.
                                                HashMap slaDetails=WorkOrderTimerUtil.getInstance().getSLADetails(slaId,siteId,"SLA",null,isCatalogTemplate);
                                                boolean isOverRideOH = false;
                                                boolean isOverRideHolidays = false;
                                                boolean isOverRideWeekends = false;

                                                if (slaDetails != null) {
                                                    isOverRideOH = (Boolean) slaDetails.get("IS24HourSLA");
                                                    isOverRideHolidays = (Boolean) slaDetails.get("ISHolidayEnableSLA");
                                                    isOverRideWeekends = (Boolean) slaDetails.get("ISWeekendEnableSLA");
                                                }
                                                TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
                                                HashMap operationalDetails = WorkOrderTimerUtil.getInstance().getDayOperationalDetails(timeZone, assessTime, isOverRideOH, siteId);
                                                // The span from the assessment's EXECUTEDTIME to the
                                                // transition's ENDTIME is measured in working hours.
                                                // It uses the site's time zone and the operational
                                                // details for the day of EXECUTEDTIME.
                                                Long workingDelta = WorkOrderTimerUtil.getInstance().getWorkingHoursDeltaTime(assessTime, statusChangedTime, siteId, operationalDetails, isOverRideHolidays, isOverRideWeekends, isOverRideOH);
                                                // Each qualifying transition feeds the result of the
                                                // previous findTime call, so several pending spans
                                                // build up on the due time in ASSESSMENTID order.
                                                if (workingDelta != null) {
                                                    oldDueTime = SLAUtil.getInstance().findTime(oldDueTime, workingDelta, siteId, isOverRideOH, isOverRideHolidays, isOverRideWeekends);
                                                }
                                            }
                                        }
                                    }

                                    // Only the in-memory woDO changes here; nothing reaches the
                                    // database until the single update after all rows.
                                    woRow.set("DUEBYTIME", oldDueTime);
                                    woDO.updateRow(woRow);
                                }
                            }

                            // A single update per helpdesk writes every modified row. Any
                            // exception before this point means none of that helpdesk's changes
                            // are written.
                            DataAccessUtil.getInstance().update(woDO);
                        }
                    }catch(Exception e){
                        // Logs the helpdesk id and exception, then continues with the next
                        // helpdesk.
                        logger.log(Level.SEVERE,"Exception while running RequestDueTimeMigrationSchedule. ---> HELPDESKID : {0} {1}",new Object[]{helpdeskID,e});
                        e.printStackTrace();
                    }finally{
                        MDHThreadLocal.remove();
                    }
                }
                // Reached even when helpdesks failed, because those errors are caught inside the
                // loop; later runs then read true and do nothing.
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED","RequestDueTimeMigration","true");
            }

        } catch (Exception ex) {
            // A failure while reading the flag or the helpdesk map skips setting the flag, so the
            // next run starts over.
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing, so calling it does not interrupt a running migration.
     */
    @Override
    public void stopTask() {

    }

}
