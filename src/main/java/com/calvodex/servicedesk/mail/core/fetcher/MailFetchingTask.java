/*
 * Gates and starts one mail fetching run per schedule call: it asks MailFetcher whether fetching
 * may start, and only then gets the fetcher and runs its whole schedule.
 */
package com.calvodex.servicedesk.mail.core.fetcher;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The mail fetching schedule's task: when the helpdesk may fetch (see
 * {@link MailFetcher#canStartMailFetching(TaskContext)}), fetches and processes the incoming mail
 * through the configured fetcher.
 */
public class MailFetchingTask implements Task
{
    private static Logger logger = Logger.getLogger(MailFetchingTask.class.getName());

    @Override
    public void executeTask(TaskContext context)
    {
        // Every Exception, from the check or from the fetch, is logged and swallowed, so
        // executeTask returns normally to the task engine.
        try
        {
            // Only a null answer stops the run.
            if (MailFetcher.canStartMailFetching(context) == null)
            {
                logger.log(Level.INFO, "Mail fetching not started for schedule {0}", context == null ? null : context.getScheduleName());
                return;
            }
            MailFetcher.getFetcherClass().startFetching();
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in mail fetching schedule", e);
        }
    }

    @Override
    public void stopTask()
    {
        logger.log(Level.INFO, "Mail fetching task stopped");
    }
}
