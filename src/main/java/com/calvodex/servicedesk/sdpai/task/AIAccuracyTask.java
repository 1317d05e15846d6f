/*
 * Task-engine job that runs AIUtil's daily accuracy handling each time executeTask is called; the
 * TaskContext is not read, and stopTask only logs.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Task used to handle the daily AI accuracy
 */

public class AIAccuracyTask implements Task {
    private Logger logger = Logger.getLogger(AIAccuracyTask.class.getName());

    public AIAccuracyTask() {
        logger.log(Level.INFO, "AIAccuracyTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "AITrainingTask ---> executeTask() called ... ");
        try {
            // An exception from the accuracy run is logged at SEVERE and not rethrown, so it never
            // propagates out of executeTask to the task engine.
            AIUtil.handleDailyAccuracy();
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while trying to handle zia accuracy task", e);
        }
    }

    public void stopTask() {
        logger.log(Level.INFO, "AITrainingTask ---> stopTask() called ... ");
    }

}
