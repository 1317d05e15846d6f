/*
 * Runs the scheduled survey check and hands any due surveys over for mailing. The check is skipped
 * when ServiceDeskUtil reports an MSP or SCP setup and the Survey module is not enabled there.
 * Otherwise SurveyUtil selects the due surveys, and mailing is started only when that step reports
 * success.
 */
package com.calvodex.servicedesk.survey.task;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.survey.util.SurveyUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleSurveyTask implements Task {

    private Logger logger = Logger.getLogger(ScheduleSurveyTask.class.getName());
    public ScheduleSurveyTask() throws Exception {
        logger.log(Level.FINE, "ScheduleSurveyTask instantiated. ");
        logger.log(Level.FINE, "Thread name is : {0}", Thread.currentThread().getName());
    }
    
    @Override
    public void executeTask(TaskContext tc) {
        
        try {            
            logger.log(Level.INFO, "ScheduleSurveyTask ---> executeTask() called ... ");
            
            // The module check applies only when isMSPOrSCP is true; in other setups the task
            // always goes on to the survey step.
            if (ServiceDeskUtil.isMSPOrSCP() && !ServiceDeskUtil.getInstance().isModuleEnabled("Survey")) {
                logger.log(Level.INFO, "Survey license check failed..");
                return;
            }
            // startSendingMail runs only when filterAndSendDueSurvey returns true, so a false
            // result ends the run quietly.
            if(SurveyUtil.getInstance().filterAndSendDueSurvey()){                
                SurveyUtil.getInstance().startSendingMail();
            }
        }
        catch(Exception txEx) {
            // Failures are logged at INFO and swallowed, so the task engine sees a normal finish.
            logger.log(Level.INFO," Exception while performing the schedulesurvey operations", txEx);
        }
    }    
    
    @Override
    public void stopTask() {
        logger.log(Level.FINE, "ScheduleSurveyTask ---> stopTask() called ... ");
    }        
}
