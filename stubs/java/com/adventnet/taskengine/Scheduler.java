/* Stand-in for the vendor's task engine (com.adventnet.taskengine), which no registry serves. */
package com.adventnet.taskengine;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The task engine: runs the project's {@link Task}s on their schedules and on demand. Schedules
 * come from the "task." entries of conf/scheduler.properties:
 * {@code task.<schedule name>=<task class>,<first delay s>,<period s>} (period 0: once after the
 * delay; delay -1: only on demand). Each run gets a new task instance, the default helpdesk on the
 * thread, and a {@link TaskContext} with the schedule's Schedule id and Task_Input rows.
 */
public class Scheduler {

    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final Scheduler INSTANCE = new Scheduler();

    private final Map<String, String[]> schedules = new LinkedHashMap<>();
    private final Set<String> suspended = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Set<Task> running = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private ScheduledExecutorService pool;

    public static Scheduler getInstance() {
        return INSTANCE;
    }

    /** Starts the schedules named in the configuration. */
    public synchronized void start(Properties configuration) {
        if (pool != null) {
            return;
        }
        AtomicInteger count = new AtomicInteger();
        pool = Executors.newScheduledThreadPool(Integer.getInteger("sdp.taskengine.threads", 4), r -> {
            Thread t = new Thread(r, "TaskEngine-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        for (String key : configuration.stringPropertyNames()) {
            if (!key.startsWith("task.")) {
                continue;
            }
            String name = key.substring(5);
            String[] parts = configuration.getProperty(key).split(",");
            schedules.put(name, parts);
            if (parts.length > 3 && "suspended".equals(parts[3].trim())) {
                suspended.add(name);
            }
            long delay = Long.parseLong(parts[1].trim());
            long period = Long.parseLong(parts[2].trim());
            if (delay < 0) {
                continue;
            }
            Runnable run = () -> runTask(name, parts[0].trim(), null, null);
            if (period > 0) {
                pool.scheduleWithFixedDelay(run, delay, period, TimeUnit.SECONDS);
            } else {
                pool.schedule(run, delay, TimeUnit.SECONDS);
            }
        }
        LOGGER.log(Level.INFO, "Task engine started with schedules {0}", schedules.keySet());
    }

    /** Stops the schedules; each task still running is told to stop. */
    public synchronized void stop() {
        if (pool == null) {
            return;
        }
        for (Task task : running) {
            try {
                task.stopTask();
            } catch (Throwable e) {
                LOGGER.log(Level.WARNING, "stopTask failed for " + task.getClass().getName(), e);
            }
        }
        pool.shutdownNow();
        pool = null;
        schedules.clear();
    }

    /**
     * Runs a task class once, after a delay in milliseconds, with the given task input and user
     * object; scheduleName names the schedule it runs for (may be null).
     */
    public void executeAsynchronously(String className, long delayMillis, DataObject taskInput, String scheduleName, int retries,
            Object userObject, String poolName) {
        ScheduledExecutorService current = pool;
        if (current == null) {
            throw new IllegalStateException("Task engine not started");
        }
        current.schedule(() -> runTask(scheduleName, className, taskInput, userObject), Math.max(0L, delayMillis), TimeUnit.MILLISECONDS);
    }

    /**
     * Runs a task class after a delay and then again every period (both in milliseconds), with the
     * given task input; scheduleName names the schedule it runs for.
     */
    public void executePeriodically(String className, long delayMillis, long periodMillis, DataObject taskInput, String scheduleName) {
        ScheduledExecutorService current = pool;
        if (current == null) {
            throw new IllegalStateException("Task engine not started");
        }
        current.scheduleAtFixedRate(() -> runTask(scheduleName, className, taskInput, null), Math.max(0L, delayMillis), periodMillis, TimeUnit.MILLISECONDS);
    }

    /** Runs the task of a configured schedule now, on the engine's threads. */
    public void executeSchedule(String scheduleName) {
        String[] parts = schedules.get(scheduleName);
        if (parts == null) {
            throw new IllegalArgumentException("No schedule " + scheduleName);
        }
        executeAsynchronously(parts[0].trim(), 0L, null, scheduleName, -1, null, null);
    }

    /** Stops the runs of a schedule until it is resumed. */
    public void suspendSchedule(String scheduleName) {
        suspended.add(scheduleName);
    }

    public void resumeSchedule(String scheduleName) {
        suspended.remove(scheduleName);
    }

    public boolean isScheduleEnabled(String scheduleName) {
        return schedules.containsKey(scheduleName) && !suspended.contains(scheduleName);
    }

    /** Sets the admin status (3 enabled, 4 disabled) of a Task_Input row. */
    public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception {
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("UPDATE \"TASK_INPUT\" SET \"ADMIN_STATUS\" = ? WHERE \"INSTANCE_ID\" = ?")) {
            ps.setInt(1, adminStatus);
            ps.setLong(2, instanceId);
            ps.executeUpdate();
        }
    }

    private void runTask(String scheduleName, String className, DataObject taskInput, Object userObject) {
        if (scheduleName != null && suspended.contains(scheduleName)) {
            return;
        }
        Task task = null;
        try {
            Long scheduleId = scheduleId(scheduleName);
            if (taskInput == null) {
                taskInput = scheduleId == null ? DataAccess.constructDataObject()
                        : DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
            }
            MDHThreadLocal.loadHelpdeskDetails(MDHSettings.getInstance().getDefaultHelpdeskId());
            task = (Task) Class.forName(className).getDeclaredConstructor().newInstance();
            running.add(task);
            LOGGER.log(Level.FINE, "Running task {0} for schedule {1}", new Object[]{className, scheduleName});
            task.executeTask(new TaskContext(scheduleId, scheduleName, taskInput, userObject));
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Task " + className + " of schedule " + scheduleName + " failed", e);
        } finally {
            if (task != null) {
                running.remove(task);
            }
            MDHThreadLocal.remove();
            AuthUtil.flushCredentials();
        }
    }

    /** The SCHEDULE_ID of the schedule's row in Schedule; null when there is none. */
    private Long scheduleId(String scheduleName) {
        if (scheduleName == null) {
            return null;
        }
        try (Connection con = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT \"SCHEDULE_ID\" FROM \"SCHEDULE\" WHERE \"SCHEDULE_NAME\" = ?")) {
            ps.setString(1, scheduleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getLong(1) : null;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "No Schedule row for " + scheduleName, e);
            return null;
        }
    }
}
