/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

/**
 * One queued job: its id, type (module name), input, object store, state and skip flag.
 */
public class JobInfoObject {

    private final Long jobId;
    private final String moduleName;
    private final JobInput jobInput;
    private JobInputObjectStore jobInputObjectStore;
    private volatile JobSchedulerStatusEnum status;
    private volatile boolean skipThisJob;

    public JobInfoObject(Long jobId, String moduleName, JobInput jobInput, JobInputObjectStore jobInputObjectStore,
            JobSchedulerStatusEnum status) {
        this.jobId = jobId;
        this.moduleName = moduleName;
        this.jobInput = jobInput;
        this.jobInputObjectStore = jobInputObjectStore;
        this.status = status;
    }

    public Long getJobId() {
        return jobId;
    }

    /** The job type: the name of its {@link JobExecutorEnum} constant. */
    public String getModuleName() {
        return moduleName;
    }

    public JobInput getJobInput() {
        return jobInput;
    }

    public JobInputObjectStore getJobInputObjectStore() {
        return jobInputObjectStore;
    }

    public void setJobInputObjectStore(JobInputObjectStore jobInputObjectStore) {
        this.jobInputObjectStore = jobInputObjectStore;
    }

    public JobSchedulerStatusEnum getStatus() {
        return status;
    }

    public void setStatus(JobSchedulerStatusEnum status) {
        this.status = status;
    }

    public boolean isSkipThisJob() {
        return skipThisJob;
    }

    /** Marks the job to be dropped without running. */
    public void setSkipThisJob(boolean skipThisJob) {
        this.skipThisJob = skipThisJob;
    }

    @Override
    public String toString() {
        return "JobInfoObject[jobId=" + jobId + ", moduleName=" + moduleName + ", status=" + status + ", jobInput=" + jobInput
                + ", objectStore=" + jobInputObjectStore + "]";
    }
}
