/*
 * Starts the worklog description encoding job from the task engine: it logs the start and leaves
 * all the work to TaskWorklogDescEncodeUtil.clean().
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the TaskWorklogDescEncodeTemplate schedule: runs TaskWorklogDescEncodeUtil.clean(),
 * which works for up to three hours a run and suspends the schedule when it is done.
 */
public class TaskWorklogDescEncodeTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(TaskWorklogDescEncodeTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "TaskWorklogDescEncodeTask started");
        try {
            TaskWorklogDescEncodeUtil.getInstance().clean();
        } catch (Exception e) {
            // The exception is wrapped in TaskExecutionException and rethrown, so the task engine
            // is told that the run failed.
            throw new TaskExecutionException(e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
