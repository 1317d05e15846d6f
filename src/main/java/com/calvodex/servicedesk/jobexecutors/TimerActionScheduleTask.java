/*
 * Holds no state: every run is one static call to TimerActionJobExecutor, so runs share nothing
 * through this object.
 */
package com.calvodex.servicedesk.jobexecutors;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

/**
 * The task of the TimerActionSchedule schedule: queues a TIMER_ACTION_JOB for each entity whose
 * workflow timers are due, through TimerActionJobExecutor.executeScheduledTimers().
 */
public class TimerActionScheduleTask implements Task {

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        TimerActionJobExecutor.executeScheduledTimers();
    }

    /**
     * Does nothing; a run already in progress is left to finish.
     */
    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
