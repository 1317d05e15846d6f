/*
 * Runs the cleanup schedule under the system user. It sets that user as the logged-in user in
 * APIContext, hands the work to CleanupUtil, and always clears APIContext afterwards.
 */
package com.calvodex.servicedesk.tasks;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.utils.CleanupUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The daily cleanup schedule's task: removes old recent items, sessions and audit records, trashed
 * requests, changes, releases, solutions and topics past their time in the trash, old script output
 * and notifications (CleanupUtil, as the CLEANUP_TASK settings allow).
 */
public class CleanupTask implements Task
{
    private static Logger logger = Logger.getLogger(CleanupTask.class.getName());

    @Override
    public void executeTask(TaskContext context)
    {
        try
        {
            // The requests, changes and releases are deleted through the API, by the system.
            APIContext.setLoggedInUserId(ServiceDeskUtil.getInstance().getSystemUser());
            CleanupUtil.getInstance().executeCleanupAction();
        }
        catch (Exception e)
        {
            // Exceptions are logged and not rethrown, so the task engine sees a normal finish.
            logger.log(Level.SEVERE, "Exception in the cleanup schedule", e);
        }
        finally
        {
            // This runs even when cleanup throws, so the system user set above does not stay in
            // APIContext after the run.
            APIContext.clear();
        }
    }

    @Override
    public void stopTask()
    {
        logger.log(Level.INFO, "Cleanup task stopped");
    }
}
