/*
 * Finds reminders that are due and mails them. One query joins TaskTable, TaskScheduleReminder and
 * Task_Input, and keeps rows whose schedule time has passed, whose schedule is enabled and whose
 * reminder is open. Each link row is matched back to its reminder in the same DataObject and
 * mailed through remind(). Its schedule input is then switched to the done status, so each due
 * schedule is handled once.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.utils.ReminderAPIUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The "Reminder" schedule: mails each open reminder whose schedule (Task_Input, linked through
 * TaskScheduleReminder) has fallen due to the user who set it, then marks the schedule done.
 */
public class ReminderTask implements Task {

	private static Logger logger = Logger.getLogger(ReminderTask.class.getName());

	/**
	 * These are admin status values of a Task_Input row: the query picks only schedules with
	 * SCHEDULE_ENABLED, and each handled schedule is set to SCHEDULE_DONE.
	 */
	private static final int SCHEDULE_ENABLED = 3;
	private static final int SCHEDULE_DONE = 4;

	public void executeTask(TaskContext context) {
		try {
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TaskTable"));
			sq.addJoin(new Join("TaskTable", "TaskScheduleReminder", new String[]{"TASKID"}, new String[]{"TASKID"}, Join.INNER_JOIN));
			sq.addJoin(new Join("TaskScheduleReminder", "Task_Input", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("TaskTable", "*"));
			sq.addSelectColumn(Column.getColumn("TaskScheduleReminder", "*"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
			// A schedule counts as due when SCHEDULE_TIME is at or before now, so one set for
			// exactly the current millisecond is included.
			Criteria due = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), System.currentTimeMillis(), QueryConstants.LESS_EQUAL)
					.and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), SCHEDULE_ENABLED, QueryConstants.EQUAL))
					.and(new Criteria(Column.getColumn("TaskTable", "STATUSID"), ReminderAPIUtil.getInstance().getStatusId(ReminderAPIUtil.OPEN), QueryConstants.EQUAL));
			sq.setCriteria(due);
			DataObject dob = DataAccess.get(sq);
			// The loop walks link rows, not reminders, so a reminder linked to several due
			// schedules is mailed once per schedule.
			Iterator<?> links = dob.getRows("TaskScheduleReminder");
			while (links.hasNext()) {
				Row link = (Row) links.next();
				Row reminder = dob.getRow("TaskTable", new Criteria(Column.getColumn("TaskTable", "TASKID"), link.get("TASKID"), QueryConstants.EQUAL));
				// A missing or trashed reminder is not mailed, but its schedule is still closed
				// below.
				if (reminder != null && !Boolean.TRUE.equals(reminder.get("ISTRASHED"))) {
					try {
						// A failure for one reminder is caught here, so the loop goes on with the
						// others.
						remind(reminder);
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Reminder " + link.get("TASKID") + " could not be sent", e);
					}
				}
				// This runs whether the mail was sent, skipped or failed. The enabled-status
				// criteria then no longer match this schedule, so the next run does not pick it up
				// again.
				Scheduler.getInstance().setTaskInputAdminStatus((Long) link.get("INSTANCE_ID"), SCHEDULE_DONE);
			}
		} catch (Exception e) {
			// A failing query or status update ends the whole run. Schedules not yet reached stay
			// enabled and are found again on the next run.
			logger.log(Level.SEVERE, "Reminders could not be sent", e);
		}
	}

	/** Mails the reminder ("Reminder" notification: $Summary, $Date, $Link, $Username) to its user. */
	private void remind(Row reminder) throws Exception {
		Long userId = (Long) reminder.get("USERID");
		// With no user or no mail address nothing is sent, and the caller still marks the schedule
		// done.
		String mail = userId == null ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if (mail == null) {
			return;
		}
		Long taskId = (Long) reminder.get("TASKID");
		Object date = reminder.get("TASKDATE");
		Properties values = new Properties();
		// String.valueOf turns a null TASKTEXT into the text "null" rather than failing.
		values.setProperty("Summary", String.valueOf(reminder.get("TASKTEXT")));
		// A missing TASKDATE gives an empty Date. Otherwise the millisecond value is shown as
		// month abbreviation, day, year and 12-hour time with AM/PM, in English and in the JVM's
		// default time zone.
		values.setProperty("Date", date == null ? "" : new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.ENGLISH).format(new Date(((Number) date).longValue())));
		values.setProperty("Link", ReminderAPIUtil.getInstance().getParentLink((String) reminder.get("MODULE"), taskId));
		values.setProperty("Username", String.valueOf(ServiceDeskUtil.getInstance().getUserName(userId)));
		// The first two entries of the rendered content are handed to the mail call in that order.
		String[] text = NotificationFactory.getInstance().getNotificationContent("Reminder", values);
		NotificationFactory.getInstance().sendMailNotificationAsHtml(mail, text[0], text[1], null);
		logger.log(Level.FINE, "Reminder {0} sent to user {1}", new Object[]{taskId, userId});
	}

	public void stopTask() {
	}
}
