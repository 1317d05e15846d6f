/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the executor that runs one queued job. The scheduler constructs it with the job, then
 * calls {@link #loadJobInputObjectStore(JobInfoObject)}, {@link #preExecute()} and
 * {@link #execute()} (under the timeout), the failure or timeout hook when they fail, and
 * {@link #deleteJobOnComplete()} at the end; a job marked to be skipped does not run.
 */
public abstract class JobExecutorImpl {

    private static final Logger LOGGER = Logger.getLogger(JobExecutorImpl.class.getName());

    protected JobInfoObject jobInfoObject;

    private long timeOut = JobSchedulerUtil.getSDPExecutorThreadTimeoutInSeconds();

    public JobExecutorImpl(JobInfoObject jobInfoObject) {
        this.jobInfoObject = jobInfoObject;
    }

    /** Builds the objects the job needs; the base keeps the store the job was queued with. */
    public JobInfoObject loadJobInputObjectStore(JobInfoObject jobInfoObject) throws Exception {
        this.jobInfoObject = jobInfoObject;
        return jobInfoObject;
    }

    public void preExecute() throws Exception {
        jobInfoObject.setStatus(JobSchedulerStatusEnum.RUNNING);
    }

    public abstract void execute() throws Exception;

    public void onJobExecutionTimeOut(TimeoutException toe) throws Exception {
        jobInfoObject.setStatus(JobSchedulerStatusEnum.TIMED_OUT);
        LOGGER.log(Level.WARNING, "Job {0} ({1}) timed out after {2} s", new Object[]{jobInfoObject.getJobId(), jobInfoObject.getModuleName(), timeOut});
    }

    public void onJobExecutionFailure(Exception e) throws Exception {
        jobInfoObject.setStatus(JobSchedulerStatusEnum.FAILED);
        LOGGER.log(Level.SEVERE, "Job " + jobInfoObject.getJobId() + " (" + jobInfoObject.getModuleName() + ") failed", e);
    }

    /** The time the job may run; the callers give it in seconds (see {@link JobSchedulerUtil}). */
    public void setTimeOutInMilliSeconds(long timeOut) {
        this.timeOut = timeOut;
    }

    public long getTimeOutInMilliSeconds() {
        return timeOut;
    }

    /** Removes the finished job from the queue. */
    protected void deleteJobOnComplete() throws Exception {
        JobScheduler.getInstance().deleteJob(jobInfoObject);
    }
}
