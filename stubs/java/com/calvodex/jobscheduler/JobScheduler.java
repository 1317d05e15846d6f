/* Stand-in for the vendor's job queue (com.calvodex.jobscheduler), which no registry serves. */
package com.calvodex.jobscheduler;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs queued jobs, each through the executor class that conf/scheduler.properties maps to its
 * type ({@code job.<TYPE>=<class>}), and starts the task engine's schedules. A job runs on a worker
 * thread: construct the executor with the job, load its object store, pre-execute and execute it;
 * failure calls the failure hook, running past the timeout the timeout hook (and interrupts it);
 * a job marked to be skipped stops there; at the end the job is deleted.
 */
public class JobScheduler {

    private static final Logger LOGGER = Logger.getLogger(JobScheduler.class.getName());

    private static final String CONFIGURATION = "conf/scheduler.properties";

    private static final JobScheduler INSTANCE = new JobScheduler();

    private static volatile boolean running;

    private final AtomicLong jobIds = new AtomicLong();
    private final Map<Long, JobInfoObject> jobs = new ConcurrentHashMap<>();
    private final List<JobInfoObject> waiting = new ArrayList<>();
    private Properties configuration;
    private ExecutorService workers;
    private ScheduledExecutorService watchdog;

    public static JobScheduler getInstance() {
        return INSTANCE;
    }

    public static boolean isJobSchedulerRunning() {
        return running;
    }

    /** The job-type and schedule map, read once from conf/scheduler.properties. */
    public synchronized Properties getConfiguration() {
        if (configuration == null) {
            Properties props = new Properties();
            try (InputStream in = JobScheduler.class.getClassLoader().getResourceAsStream(CONFIGURATION)) {
                if (in == null) {
                    throw new IllegalStateException(CONFIGURATION + " not found");
                }
                props.load(in);
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read " + CONFIGURATION, e);
            }
            configuration = props;
        }
        return configuration;
    }

    /** Starts the job queue and the task engine's schedules; jobs added before now are queued. */
    public synchronized void start() {
        if (running) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        workers = Executors.newFixedThreadPool(Integer.getInteger("sdp.jobscheduler.threads", 4), r -> {
            Thread t = new Thread(r, "JobScheduler-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "JobScheduler-timeout");
            t.setDaemon(true);
            return t;
        });
        running = true;
        Scheduler.getInstance().start(getConfiguration());
        for (JobInfoObject job : waiting) {
            queue(job);
        }
        waiting.clear();
        LOGGER.log(Level.INFO, "Job scheduler started");
    }

    /** Stops the queue (running jobs are interrupted) and the task engine. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        Scheduler.getInstance().stop();
        workers.shutdownNow();
        watchdog.shutdownNow();
        LOGGER.log(Level.INFO, "Job scheduler stopped");
    }

    /**
     * Adds a job; it is queued now when the scheduler runs (once the adding thread's transaction
     * commits, so the job sees its data), else when it starts.
     */
    synchronized Long addJob(JobInput jobInput, JobInputObjectStore objectStore, JobExecutorEnum jobType, JobSchedulerStatusEnum status) {
        JobInfoObject job = new JobInfoObject(jobIds.incrementAndGet(), jobType.name(), jobInput, objectStore, status);
        jobs.put(job.getJobId(), job);
        if (running) {
            RelationalAPI.getInstance().runAfterCommit(() -> queue(job));
        } else {
            waiting.add(job);
        }
        return job.getJobId();
    }

    /** Removes a finished job. */
    void deleteJob(JobInfoObject job) {
        jobs.remove(job.getJobId());
    }

    private void queue(JobInfoObject job) {
        job.setStatus(JobSchedulerStatusEnum.QUEUED);
        workers.execute(() -> run(job));
    }

    private void run(JobInfoObject job) {
        JobExecutorImpl executor;
        try {
            String className = getConfiguration().getProperty("job." + job.getModuleName());
            if (className == null) {
                throw new IllegalStateException("No executor mapped for job type " + job.getModuleName());
            }
            executor = (JobExecutorImpl) Class.forName(className.trim()).getConstructor(JobInfoObject.class).newInstance(job);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Cannot create the executor of job " + job, e);
            job.setStatus(JobSchedulerStatusEnum.FAILED);
            deleteJob(job);
            return;
        }
        AtomicBoolean finished = new AtomicBoolean();
        AtomicBoolean timedOut = new AtomicBoolean();
        Thread worker = Thread.currentThread();
        ScheduledFuture<?> timer = watchdog.schedule(() -> {
            if (finished.compareAndSet(false, true)) {
                timedOut.set(true);
                try {
                    executor.onJobExecutionTimeOut(new TimeoutException("Job " + job.getJobId() + " ran longer than "
                            + executor.getTimeOutInMilliSeconds() + " s"));
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Timeout handling of job " + job.getJobId() + " failed", e);
                }
                worker.interrupt();
            }
        }, executor.getTimeOutInMilliSeconds(), TimeUnit.SECONDS);
        try {
            executor.loadJobInputObjectStore(job);
            if (job.getStatus() != JobSchedulerStatusEnum.FAILED && !job.isSkipThisJob()) {
                executor.preExecute();
                if (!job.isSkipThisJob()) {
                    executor.execute();
                }
            }
            if (job.isSkipThisJob()) {
                job.setStatus(JobSchedulerStatusEnum.SKIPPED);
            } else if (job.getStatus() == JobSchedulerStatusEnum.RUNNING && !timedOut.get()) {
                job.setStatus(JobSchedulerStatusEnum.COMPLETED);
            }
        } catch (Exception e) {
            if (!timedOut.get()) {
                try {
                    executor.onJobExecutionFailure(e);
                } catch (Throwable e2) {
                    LOGGER.log(Level.SEVERE, "Failure handling of job " + job.getJobId() + " failed", e2);
                }
            }
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Job " + job.getJobId() + " failed", e);
            job.setStatus(JobSchedulerStatusEnum.FAILED);
        } finally {
            finished.set(true);
            timer.cancel(false);
            try {
                executor.deleteJobOnComplete();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Deleting job " + job.getJobId() + " failed", e);
            }
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
            Thread.interrupted();
        }
    }
}
