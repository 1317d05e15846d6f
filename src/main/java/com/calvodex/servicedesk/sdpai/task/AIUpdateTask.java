/*
 * Task-engine job that runs AIUtil's daily update with the schedule ID of the triggering context;
 * stopTask only logs.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Task used to handle the daily update training for AI
 */
public class AIUpdateTask implements Task {
    private Logger logger = Logger.getLogger(AIUpdateTask.class.getName());

    public AIUpdateTask() {
        logger.log(Level.INFO, "AIUpdateTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "AITrainingTask ---> executeTask() called ... ");
        try {
            // Only the schedule ID is taken from the context; an exception from the update,
            // including one from getScheduleID, is logged at SEVERE and not rethrown, so
            // executeTask returns normally.
            AIUtil.handleDailyUpdate(taskContext.getScheduleID());
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while trying to handle zia update training job", e);
        }
    }

    public void stopTask() {
        logger.log(Level.INFO, "AITrainingTask ---> stopTask() called ... ");
    }
}
