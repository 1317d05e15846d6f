/*
 * Runs the CIID-to-asset-ID migration for each helpdesk returned by MDHSettings. Before calling
 * migrate, it loads that helpdesk's details into MDHThreadLocal, and it clears them in finally
 * before moving on. A helpdesk whose migration throws or whose checkMigrationStatus returns false
 * marks the run incomplete. suspendTask is called only when no helpdesk did so. All errors are
 * logged, not rethrown.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CIIDToAssetIDMigrationTask implements Task{

    private Logger logger;

    public CIIDToAssetIDMigrationTask() 
	{
	logger = Logger.getLogger(CIIDToAssetIDMigrationTask.class.getName());
        logger.log(Level.INFO,"CIIDToAssetIDMigration Task has been Instantiated");
	}


	public void executeTask(TaskContext tc) throws TaskExecutionException {

        try{
            logger.log(Level.INFO,"ciid to assetid  Migration started");
            try{
                Long startTime = System.currentTimeMillis();
                logger.log(Level.INFO,"CIID to ASSETID  Migration start Time : {0}", startTime);

                Map helpdesks = MDHSettings.getInstance().getHelpdeskDetails();

				Long helpdeskID = null;
				// Starts true and is only ever set to false, so one failing helpdesk keeps the
				// task from suspending; an empty helpdesk map leaves it true and suspends right
				// away.
				Boolean isCompleted = true;

                Iterator it = helpdesks.keySet().iterator();
                while (it.hasNext()) {
    				// Keys are cast to Long; a null key is skipped and does not affect
    				// isCompleted.
    				helpdeskID = (Long) it.next();
    				if(helpdeskID != null){
    				    try{
                            MDHThreadLocal.loadHelpdeskDetails(helpdeskID);
                            // The time is read fresh for each helpdesk, so migrate gets the time
                            // at that call rather than startTime.
                            CIIDToAssetIDMigrationUtil.getInstance().migrate(System.currentTimeMillis());
                            if(!CIIDToAssetIDMigrationUtil.getInstance().checkMigrationStatus()){
                                isCompleted = false;
                            }
                        }
                        catch(Exception ex){
                            // Catching inside the loop lets the remaining helpdesks still be
                            // migrated after one fails.
                            logger.log(Level.INFO,"Exception while running CIID TO ASSET ID Migration Task. ---> HELPDESKID : "+helpdeskID,ex);
                            isCompleted = false;
                        }
                        finally{
                            // Runs in finally so the thread-local is cleared even when migrate or
                            // the status check throws.
                            MDHThreadLocal.remove();
                        }
                    }	
                }
                if(isCompleted){
                    Long endTime = System.currentTimeMillis();
                    logger.log(Level.INFO,"CIID TO ASSETID  Migration Schedule suspend Time : {0}", endTime);
                    CIIDToAssetIDMigrationUtil.getInstance().suspendTask();
                }
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,ex.getMessage(),ex);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,ex.getMessage(),ex);
        }     
    }

    public void stopTask() throws TaskExecutionException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
}
