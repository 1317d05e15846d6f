/*
 * Thin static wrappers that suspend, resume and query task engine schedules by name through the
 * Scheduler singleton; nothing is cached, so every call reads the scheduler's own state.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.taskengine.Scheduler;

/**
 * Switches schedules of the task engine on and off.
 */
public class CalendarScheduler {

    /**
     * Suspending keeps the schedule defined, so it can be resumed later by name.
     */
    public static void disableTaskInputForSchedule(String scheduleName) {
        Scheduler.getInstance().suspendSchedule(scheduleName);
    }

    /** Switches the schedule on (the task template names the task it runs). */
    public static void enableCriticalTaskInputForSchedule(String scheduleName, String taskTemplate) {
        Scheduler.getInstance().resumeSchedule(scheduleName);
    }

    public static boolean isScheduleEnabled(String scheduleName) {
        return Scheduler.getInstance().isScheduleEnabled(scheduleName);
    }
}
