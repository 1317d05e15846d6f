/*
 * Scheduled job that, for each helpdesk, selects problem notifications whose descriptions match
 * two criteria on problem image URLs. It passes each of those descriptions to InlineImageUtil
 * together with a path built from the problem id and the notification id. The helpdesk id in
 * MDHThreadLocal is switched for each helpdesk and restored on exit. Once all helpdesks are
 * processed without an exception, a GlobalConfig entry is set to Completed and the task's schedule
 * input is disabled. On failure, a system log entry is written instead.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemMigrationHandlingTask implements Task {

    static Logger logger = Logger.getLogger(ProblemMigrationHandlingTask.class.getName());

    public ProblemMigrationHandlingTask() throws Exception {
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
        logger.log(Level.INFO, "ProblemMigrationHandlingTask instantiated. ");
    }

    @Override
    public void executeTask(TaskContext context) {
        logger.log(Level.INFO, "ProblemMigrationHandlingTask executeTask started. ");
        // Captured before the loop so that the finally block can restore the caller's helpdesk
        // after the loop has switched it.
        Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
        try {
            Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
            for(Long helpDeskID : helpdeskIDs){
                // Set before each helpdesk's queries. The queries that follow carry no helpdesk
                // criterion of their own.
                MDHThreadLocal.setHelpdeskId(helpDeskID);
                // start is never changed, so each pass reads the first 500 matching rows again.
                // The loop ends only when a query returns no Notification rows, so processed
                // descriptions must drop out of the criteria.
                int range =  500, start = 0;
                while (true) {
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("Notify_Problem"));
                    sq.addJoin(new Join("Notify_Problem", "Notification", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1));
                    sq.addJoin(new Join("Notify_Problem", "Problem", new String[]{"PROBLEMID"}, new String[]{"PROBLEMID"}, 1));
                    sq.addJoin(new Join("Problem","StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 1));
                    sq.addJoin(new Join("Notification","NotificationToDesc", new String[] { "NOTIFICATIONID" }, new String[] { "NOTIFICATIONID" }, 1));
                    sq.addSelectColumn(new Column("Notify_Problem", "PROBLEMID"));
                    sq.addSelectColumn(new Column("Notify_Problem", "NOTIFICATIONID"));
                    sq.addSelectColumn(new Column("Notification", "NOTIFICATIONID"));
                    sq.addSelectColumn(new Column("Notification","SENDERID"));
                    sq.addSelectColumn(new Column("NotificationToDesc", "DESCRIPTION"));
                    sq.addSelectColumn(new Column("NotificationToDesc", "NOTIFICATIONID"));
                    Criteria crit = new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/images/*\"*", 2);
                    crit = crit.and(new Criteria(new Column("NotificationToDesc", "DESCRIPTION"), "*src=\"*api/v3/problems/*/notifications/*/images/*\"*", 3));
                    sq.setCriteria(crit);
                    sq.setRange(new Range(start,range));
                    // Both sort columns apply before the range, which fixes which 500 rows each
                    // pass takes.
                    sq.addSortColumn(new SortColumn("StatusDefinition", "ISPENDING", false));
                    sq.addSortColumn(new SortColumn("Notify_Problem", "PROBLEMID", false));
                    DataObject dataObject = DataAccessUtil.getInstance().get(sq);
                    // No Notification table in the result means no matching rows are left for this
                    // helpdesk, and the loop moves on to the next one.
                    if (!dataObject.containsTable("Notification")) {
                        break;
                    }
                    Iterator descItr = dataObject.getRows("NotificationToDesc");
                    Iterator notItr = dataObject.getRows("Notification");
                    Iterator probItr = dataObject.getRows("Notify_Problem");
                    // The three iterators advance together, taking one row from each per
                    // notification, so rows are paired only by their position in the result.
                    while (notItr.hasNext()) {
                        Row descRow = (Row) descItr.next();
                        Row notRow = (Row) notItr.next();
                        Row probRow = (Row) probItr.next();
                        InlineImageUtil.getInstance();
                        // The path is /problems/, then the problem id, then /notifications/, then
                        // the notification id. For example, problem 12 and notification 340 give
                        // /problems/12/notifications/340.
                        InlineImageUtil.handleHTMLContent(dataObject,"notification", notRow.getLong("NOTIFICATIONID"), "description", notRow.getLong("SENDERID"), descRow.getString("DESCRIPTION"),"/problems/"+probRow.get("PROBLEMID")+"/notifications/"+notRow.getLong("NOTIFICATIONID"));
                    }
                    // Saves every change made to dataObject during this pass in one update, before
                    // the next query.
                    DataAccessUtil.getInstance().update(dataObject);
                }
            }

            // Reached only after every helpdesk's loop has ended without an exception. It runs
            // while the last helpdesk's id is still set in MDHThreadLocal. An exception anywhere
            // earlier skips both the Completed mark and disabling the schedule.
            DataObject gblObj = DataAccessUtil.getInstance().get("GlobalConfig", new Criteria(new Column("GlobalConfig", "CATEGORY"), "Problem", 0).and(new Criteria(new Column("GlobalConfig", "PARAMETER"), "ProblemMigrationHandlingTask", 0)));
            Row gblRow = gblObj.getFirstRow("GlobalConfig");
            gblRow.set("PARAMVALUE", "Completed");
            gblObj.updateRow(gblRow);
            DataAccessUtil.getInstance().update(gblObj);
            CalendarScheduler.disableTaskInputForSchedule("ProblemMigrationHandlingTask");
        }
        catch(Exception ex){
            try {
                // A failure while writing the system log is only logged. The original exception is
                // still logged afterwards, and nothing propagates out of the task.
                ServiceDeskUtil.getInstance().populateSystemLog("Problem","Notifications","Error while handling Migration of old inline image API URLs in notification description",ex.getMessage(),1,2,ServiceDeskUtil.getInstance().getSystemUser());
            } catch (Exception e){
                logger.log(Level.SEVERE,"Exception While Logging in System Log",e);
            }
            logger.log(Level.SEVERE, "Exception in Old Problem Notification inline image handling", ex);
        }
        finally{
            // Runs on every exit, whether the task succeeded or failed.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
    }

    @Override
    public void stopTask() {
        logger.log(Level.INFO, "ProblemMigrationHandlingTask Stopped");
    }
}
