/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

/**
 * Timeouts of job executors. The callers work in seconds: the executor base keeps a job's
 * timeout between 5 seconds and {@link #getSDPExecutorThreadTimeoutInSeconds()}.
 */
public class JobSchedulerUtil {

    /** The longest a job may run, in seconds: setting sdp.jobscheduler.timeout (default 300). */
    public static long getSDPExecutorThreadTimeoutInSeconds() {
        return Long.getLong("sdp.jobscheduler.timeout", 300L);
    }

    /** The timeout of a job type: "timeout.TYPE" of conf/scheduler.properties, else the limit. */
    public static long getJobModuleExecutorTimeOutInMilliSeconds(JobExecutorEnum jobType) {
        String value = JobScheduler.getInstance().getConfiguration().getProperty("timeout." + jobType.name());
        return value != null ? Long.parseLong(value.trim()) : getSDPExecutorThreadTimeoutInSeconds();
    }
}
