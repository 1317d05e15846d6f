/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

/**
 * States of a queued job.
 */
public enum JobSchedulerStatusEnum {
    /** Stored, waiting to be queued. */
    TO_QUEUE,
    QUEUED,
    RUNNING,
    COMPLETED,
    SKIPPED,
    FAILED,
    TIMED_OUT
}
