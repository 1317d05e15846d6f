/*
 * Each firing of its schedule first sets the thread-local user from the stored core configuration
 * and then calls the shared ZipCreator instance once; the task holds no state between runs.
 */
package com.calvodex.servicedesk.optood.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.optood.ZipCreator;
import com.calvodex.servicedesk.optood.handlers.EntityMetaDataHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the OPToODZipCreationTemplate schedule: builds the migration zips through
 * ZipCreator, which suspends the schedule when all entities are zipped. The records are read as
 * the user who started the migration.
 */
public class OPToODZipCreationTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(OPToODZipCreationTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "OPToODZipCreationTask started");
        try {
            // Must come before startZipCreation and on the same thread; if reading the core
            // configuration throws, the exception is wrapped below and no zip work starts.
            MDHThreadLocal.setUserId(EntityMetaDataHandler.getCoreConfig().getUserID());
            ZipCreator.getInstance().startZipCreation();
        } catch (Exception e) {
            // Any failure, checked or not, reaches the task engine as a TaskExecutionException
            // carrying the original cause.
            throw new TaskExecutionException(e);
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }
}
