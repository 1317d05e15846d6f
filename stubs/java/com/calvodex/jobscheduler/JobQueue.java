/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

/**
 * Adds one-time jobs to the queue of the {@link JobScheduler}.
 */
public class JobQueue {

    /** Queues a job with its in-process objects; returns the job id. */
    public static Long addOneTimeJobToQueue(JobInput jobInput, JobInputObjectStore jobInputObjectStore, JobExecutorEnum jobType) {
        return JobScheduler.getInstance().addJob(jobInput, jobInputObjectStore, jobType, JobSchedulerStatusEnum.QUEUED);
    }

    /**
     * Stores a job by its JSON input alone (its executor builds the objects it needs); a job
     * stored TO_QUEUE is queued as soon as the scheduler runs. Returns the job id.
     */
    public static Long addOneTimeJobToDB(JobInput jobInput, JobExecutorEnum jobType, JobSchedulerStatusEnum status) {
        return JobScheduler.getInstance().addJob(jobInput, null, jobType, status);
    }
}
