/*
 * Each firing of its schedule logs a start line and calls the shared ZipUploader instance once;
 * the task itself holds no state between runs.
 */
package com.calvodex.servicedesk.optood.task;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.servicedesk.optood.ZipUploader;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task of the OPToODDataUploadTemplate schedule: uploads the pending migration zips and polls
 * their import through ZipUploader, which suspends the schedule when the migration ends.
 */
public class OPToODDataUploadTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(OPToODDataUploadTask.class.getName());

    @Override
    public void executeTask(TaskContext context) throws TaskExecutionException {
        LOGGER.log(Level.INFO, "OPToODDataUploadTask started");
        try {
            ZipUploader.getInstance().startZipUploading();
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
