/*
 * Each run reloads the Site24x7 configuration and, only when it reports an integration, updates
 * pending menu-action statuses and handles timed-out ones, then renews calendar subscriptions. The
 * two parts sit in separate try blocks, so an exception in the Site24x7 part, logged at FINE with
 * its message only, does not stop the renewal.
 */
package com.calvodex.servicedesk.integrations.site24x7;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.integrations.CalendarIntegrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Site24x7CleanUpSchedule implements Task {

	Logger logger = Logger.getLogger(Site24x7CleanUpSchedule.class.getName());

	public void executeTask(TaskContext taskcontext) {

		logger.log(Level.INFO, "Executing Site24x7CleanUpSchedule in Thread : {0}", Thread.currentThread().getName());
		
        try {
        	
            Site24x7API.loadConfigurationAndSyncMenus();
   
        	// The status updates are skipped when isIntegrated returns false, but the
        	// configuration load above runs on every execution.
        	if(Site24x7API.isIntegrated()){
        		
        		Site24x7API.updateStatusForPendingActions();
        		Site24x7API.checkAndUpdateTimedOutActions();
        	}
            
            logger.log(Level.FINE, "*********  Site24x7 clean up task completed.");
            
        } catch (Exception e) {
            logger.log(Level.FINE, "Error when executing Site24x7CleanUpSchedule::: {0}", e.getMessage());
        }
        try {
               CalendarIntegrationUtil.getInstance().subscriptionAction("renew");
               logger.log(Level.FINE, "*********  ExternalIntegrationSchedule task completed.");
               
        } catch (Exception e) {
            	logger.log(Level.FINE, "Error when executing ExternalIntegrationSchedule ::: {0}", e.getMessage());
        }
	}

	/**
	 * Left empty: the task holds nothing to interrupt or release.
	 */
	public void stopTask() {

	}
}
