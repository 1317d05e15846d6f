/*
 * Passes schedule questions and actions to the task engine's Scheduler from one shared instance,
 * and can first check that the Schedule table records the schedule.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.taskengine.Scheduler;

/**
 * The administration's view of scheduled tasks: the task engine, and whether a schedule runs.
 */
public class AdminUtil {

    private static AdminUtil adminUtil = null;

    private AdminUtil() {
    }

    /**
     * The instance is created on the first call; the method is synchronized, so concurrent first
     * calls still get the same instance.
     */
    public static synchronized AdminUtil getInstance() {
        if (adminUtil == null) {
            adminUtil = new AdminUtil();
        }
        return adminUtil;
    }

    public Scheduler getScheduler() {
        return Scheduler.getInstance();
    }

    public boolean isScheduleEnabled(String scheduleName) {
        return Scheduler.getInstance().isScheduleEnabled(scheduleName);
    }

    /** Whether the schedule is recorded (Schedule table) and enabled. */
    public boolean isScheduleEnabled_ScheduleTable(String scheduleName) throws Exception {
        // The && stops at a missing Schedule row, so the Scheduler is only asked about schedules
        // the table records.
        return DBUtilities.getInstance().getTheFirstRow("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)) != null
                && isScheduleEnabled(scheduleName);
    }

    public void suspendTask(String scheduleName) {
        Scheduler.getInstance().suspendSchedule(scheduleName);
    }

    /** Resumes the schedule and runs it now. */
    public void resumeTask(String scheduleName, Object input, Object delay, Object period) {
        // Resuming comes before executing, so the schedule is back on its timetable and also runs
        // once right away.
        Scheduler.getInstance().resumeSchedule(scheduleName);
        Scheduler.getInstance().executeSchedule(scheduleName);
    }
}
