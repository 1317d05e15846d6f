/*
 * Runs as a scheduled task that escalates overdue pending tasks across every helpdesk listed in
 * the MDH settings. Each helpdesk's details are loaded into the thread-local before any query, and
 * removed in the finally block, so each query and update in that iteration works within that
 * helpdesk. Two capped queries collect candidate task rows: tasks whose MODULE differs from
 * "request", and tasks linked through WorkOrderToTaskDetails to a WorkOrder with ISPARENT true.
 * For each row, notifyEscalatedTaskForModule builds a TaskBean, sends a notification when
 * escalation notify types are configured and the row is not yet escalated, and then marks the task
 * as escalated.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tasks.TaskNotifyUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.sdpod.v3api.utils.project.NotificationUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleTaskEscalation implements Task {
	private static Logger logger = Logger.getLogger(ScheduleTaskEscalation.class.getName());

	public void executeTask(final TaskContext context) {
		Map<Long, String> helpdesks = MDHSettings.getInstance().getHelpdeskDetails();
		// Null keys are skipped, and any exception is caught per helpdesk, so one failing helpdesk
		// does not stop the others.
		for(Long helpdeskID:helpdesks.keySet()) {
			if (helpdeskID == null) {
				continue;
			}
			try {
				MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
				logger.log(Level.FINE, "Task escalation thread invoked, Thread name is : {0}", Thread.currentThread().getName());
				ArrayList notifyTypes = TaskNotifyUtil.getInstance().getTaskEscalationNotifyTypes();
				// With no notify types configured, nothing will be sent, so the queries filter on
				// ISOVERDUE alone instead of on ISESCALATED.
				String escalateOverDueColumnName = "ISESCALATED";
				if (notifyTypes.size() <= 0) {
					escalateOverDueColumnName = "ISOVERDUE";
				}
				final DataObject dob = this.getTaskEscalateOverDueDOB(escalateOverDueColumnName);
				this.notifyEscalatedTaskForModule(notifyTypes, dob);
				final DataObject dataObj = this.getRequestTaskEscalateOverDueDOB(escalateOverDueColumnName);
				this.notifyEscalatedTaskForModule(notifyTypes, dataObj);
			} catch (final Exception e) {
				logger.log(Level.SEVERE, "Exception while Task Escalation : {0}", e.getMessage());
			}
			finally {
				// Clearing the thread-local here keeps the next helpdesk, or a later job on this
				// thread, from inheriting this helpdesk's context.
				MDHThreadLocal.remove();
			}
		}
	}
	@Override
	public void stopTask() {

	}

	/**
	 * A DataAccessException is logged and ends the loop over the remaining rows, while other
	 * exceptions reach the per-helpdesk catch in executeTask.
	 */
	public void notifyEscalatedTaskForModule(final ArrayList notifyTypes, final DataObject dob) throws Exception {
		try {
			if (dob.containsTable("TaskDetails")) {
				final Iterator iter = dob.getRows("TaskDetails");
				while (iter.hasNext()) {
					final Row taskRow = (Row) iter.next();
					TaskBean bean = TaskUtil.getInstance().getTaskBean("task", (Long)taskRow.get("TASKID"), null, ServiceDeskUtil.getInstance().getSystemUser(), true);
					// The notification depends on the ISESCALATED value selected by the query, but
					// markTaskAsEscalated runs for every row, even when no notification types
					// exist.
					if (notifyTypes.size() > 0 && !(boolean) taskRow.get("ISESCALATED")) {
						NotificationUtil.getInstance().sendNotification(bean, null, notifyTypes);
					}
					TaskUtil.getInstance().markTaskAsEscalated(bean);
				}
			}
		} catch (final DataAccessException e) {
			logger.log(Level.SEVERE, "Exception while Task Escalation :", e);
		}
	}

	// Overdue pending tasks of every module except requests
	public DataObject getTaskEscalateOverDueDOB(final String escalateOverDueColumnName) throws Exception {
		// When the column is ISESCALATED, a task qualifies if either flag is still false, for
		// example ISESCALATED true with ISOVERDUE false. That flag test is then combined with the
		// SCHEDULEDENDTIME comparison against the current time and the shared pending-tasks
		// criteria.
		Criteria crit = new Criteria(Column.getColumn("TaskDetails", escalateOverDueColumnName), Boolean.valueOf(false), 0);
		if (escalateOverDueColumnName.equals("ISESCALATED")) {
			crit = crit.or(new Criteria(Column.getColumn("TaskDetails", "ISOVERDUE"), Boolean.valueOf(false), 0));
		}
		Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), (Object)System.currentTimeMillis(), 7));
		Criteria criteria = crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true));
		criteria =  criteria.and(new Criteria(Column.getColumn("TaskDetails", "MODULE"),"request",1));
		final SelectQuery sql = (SelectQuery)new SelectQueryImpl(Table.getTable("TaskDetails"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		// ISESCALATED is selected because notifyEscalatedTaskForModule reads it from each row.
		sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
		sql.setCriteria(criteria);
		// The range 0 to 100 bounds how many task rows one call returns.
		Range taskDataRange = new Range(0,100);
		sql.setRange(taskDataRange);
		return DataAccessUtil.getInstance().get(sql);
	}

	// Overdue pending tasks linked to parent work orders
	public DataObject getRequestTaskEscalateOverDueDOB(final String escalateOverDueColumnName) throws Exception {
		// It builds the same flag, end-time and pending criteria as getTaskEscalateOverDueDOB, but
		// applies no MODULE filter. Rows are limited by the join chain instead.
		Criteria crit = new Criteria(Column.getColumn("TaskDetails", escalateOverDueColumnName), Boolean.valueOf(false), 0);
			if (escalateOverDueColumnName.equals("ISESCALATED")) {
				crit = crit.or(new Criteria(Column.getColumn("TaskDetails", "ISOVERDUE"), Boolean.valueOf(false), 0));
			}
			Criteria crit1 = crit.and(new Criteria(Column.getColumn("TaskDetails", "SCHEDULEDENDTIME"), (Object)System.currentTimeMillis(), 7));
			Criteria criteria = crit1.and(TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false,true));
			SelectQuery sql = new SelectQueryImpl(Table.getTable("TaskDetails"));
			String[] taskCol = {"TASKID"};
			String[] woCol = {"TASKID"};
			Join wo_taskJoin = new Join("TaskDetails", "WorkOrderToTaskDetails", taskCol, woCol, 2);
			sql.addJoin(wo_taskJoin);
			String[] wo_taskCol = {"WORKORDERID"};
			String[] WOCol = {"WORKORDERID"};
			Join wotask_WorkorderJoin = new Join("WorkOrderToTaskDetails", "WorkOrder", wo_taskCol, WOCol, 1);
			sql.addJoin(wotask_WorkorderJoin);
			// Only tasks whose joined WorkOrder has ISPARENT true are kept.
			criteria =  criteria.and(new Criteria(Column.getColumn("WorkOrder", "ISPARENT"),true,0));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
		sql.addSelectColumn(Column.getColumn("TaskDetails", "ISESCALATED"));
		sql.setCriteria(criteria);
		Range taskDataRange = new Range(0,100);
		sql.setRange(taskDataRange);
		return DataAccessUtil.getInstance().get(sql);
	}
}
