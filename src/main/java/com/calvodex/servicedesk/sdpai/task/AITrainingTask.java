/*
 * Task-engine job that hands its whole TaskContext to AITrainingUtil.handleTrainingJob with the
 * operation string "create"; stopTask only logs.
 */
package com.calvodex.servicedesk.sdpai.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.sdpai.utils.AITrainingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  Task used to add Training for AI
 */
public class AITrainingTask implements Task {
    private Logger logger = Logger.getLogger(AITrainingTask.class.getName());

    public AITrainingTask() {
        logger.log(Level.INFO, "AITrainingTask instantiated. ");
        logger.log(Level.INFO, "Thread name is : {0}", Thread.currentThread().getName());
    }

    public void executeTask(TaskContext taskContext) {
        logger.log(Level.INFO, "AITrainingTask ---> executeTask() called ... ");
        try {
            // The full context is passed here, while AIUpdateTask passes only the schedule ID; any
            // exception is logged at SEVERE and kept from propagating out of executeTask.
            AITrainingUtil.handleTrainingJob(taskContext, "create");
        } catch (Exception e) {
            logger.log(Level.SEVERE, " Exception occured while trying to handle training job", e);
        }
    }

    public void stopTask() {
        logger.log(Level.INFO, "AITrainingTask ---> stopTask() called ... ");
    }
}
