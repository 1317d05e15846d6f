package com.adventnet.servicedesk.tasks;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Calendar;

/**
 * Schedules for task reminders: a one-time schedule at the given time.
 */
public class TaskReminderUtils {

    private static TaskReminderUtils taskReminderUtils = null;

    private TaskReminderUtils() {
    }

    public static synchronized TaskReminderUtils getInstance() {
        if (taskReminderUtils == null) {
            taskReminderUtils = new TaskReminderUtils();
        }
        return taskReminderUtils;
    }

    /** Adds a one-time schedule (Schedule, Periodic and its enabled Task_Input row at the time); returns the rows added. */
    public DataObject scheduleEventOnce(String scheduleName, Integer hours, Integer minutes, Calendar time) throws Exception {
        Calendar at = (Calendar) time.clone();
        if (hours != null) {
            at.set(Calendar.HOUR_OF_DAY, hours);
        }
        if (minutes != null) {
            at.set(Calendar.MINUTE, minutes);
        }
        DataObject scheduleDO = DataAccess.constructDataObject();
        Row schedule = new Row("Schedule");
        schedule.set("SCHEDULE_NAME", scheduleName);
        scheduleDO.addRow(schedule);
        DataAccess.add(scheduleDO);
        DataObject periodicDO = DataAccess.constructDataObject();
        Row periodic = new Row("Periodic");
        periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        periodic.set("TIME_PERIOD", 0L);
        periodicDO.addRow(periodic);
        Row taskInput = new Row("Task_Input");
        taskInput.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
        taskInput.set("SCHEDULE_TIME", at.getTimeInMillis());
        taskInput.set("ADMIN_STATUS", 3);
        periodicDO.addRow(taskInput);
        DataAccess.add(periodicDO);
        scheduleDO.merge(periodicDO);
        return scheduleDO;
    }

    /** Removes the reminders of the task. */
    public void deleteTaskReminder(Long taskId) throws Exception {
        DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("TaskDetailsReminder", "TASKID"), taskId, 0));
    }
}
