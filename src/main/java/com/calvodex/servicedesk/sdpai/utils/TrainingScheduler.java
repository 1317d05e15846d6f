/*
 * Turns a training job's scheduler JSON into a delay and records a Task_Input row for it, with an
 * AI_Task_Input row linking that instance to the job and the calling user. It then hands the task
 * instance to the task engine as a one-time or repeating run. The daily accuracy and update
 * schedules take their first run time from the preferred AI schedule time. They are recorded in an
 * in-memory set, so each name is registered at most once per running process. All methods are
 * static on a class that cannot be instantiated.
 */
package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Schedules the AI jobs on the task engine: a training job runs the training task at the time
 * its scheduler gives (Task_Input with its AI_Task_Input job and user), once or every "days" days;
 * the accuracy, update and daily update schedules, once added, run their tasks every day.
 */
public class TrainingScheduler {

	private static final Logger LOGGER = Logger.getLogger(TrainingScheduler.class.getName());

	private static final String TRAINING_TASK = "com.calvodex.servicedesk.sdpai.task.AITrainingTask";
	private static final String UPDATE_TASK = "com.calvodex.servicedesk.sdpai.task.AIUpdateTask";
	private static final String ACCURACY_TASK = "com.calvodex.servicedesk.sdpai.task.AIAccuracyTask";
	/**
	 * One day in milliseconds, used for the periodic interval and for the daily repeat.
	 */
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	/** The daily schedules already added (each is added once). */
	private static final Set<String> ADDED_SCHEDULES = ConcurrentHashMap.newKeySet();

	private TrainingScheduler() {
	}

	/**
	 * A "Once" scheduler: date (dd-MM-yyyy), hour and minutes; a time already past runs at once.
	 */
	public static void handleCalendarScheduling(Long jobId, JSONObject scheduler, String scheduleName) throws Exception {
		// The date must be in dd-MM-yyyy form, or parse throws. Seconds stay at zero from the
		// parsed date, so hour 9 and minutes 30 give 09:30:00 on that day. The delay is that time
		// minus now and is negative when it has passed.
		Date runAt = new SimpleDateFormat("dd-MM-yyyy").parse(scheduler.getString("date"));
		Calendar cal = Calendar.getInstance();
		cal.setTime(runAt);
		cal.set(Calendar.HOUR_OF_DAY, scheduler.optInt("hour", 0));
		cal.set(Calendar.MINUTE, scheduler.optInt("minutes", 0));
		scheduleTraining(jobId, cal.getTimeInMillis() - System.currentTimeMillis(), 0L, scheduleName);
	}

	/**
	 * A "Periodic" scheduler: every "days" days (default 1) at hour and minutes, the first run
	 * after "days" days.
	 */
	public static void handlePeriodicScheduling(Long jobId, JSONObject scheduler) throws Exception {
		// A days value below 1 becomes 1. The calendar keeps the current seconds: with days 2,
		// hour 6 and minutes 0, the first run is two days from now at 06:00 plus the current
		// seconds, and later runs follow every 2 * DAY_MILLIS.
		int days = Math.max(1, scheduler.optInt("days", 1));
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		cal.set(Calendar.HOUR_OF_DAY, scheduler.optInt("hour", 0));
		cal.set(Calendar.MINUTE, scheduler.optInt("minutes", 0));
		scheduleTraining(jobId, cal.getTimeInMillis() - System.currentTimeMillis(), days * DAY_MILLIS, "AITrainingSchedule");
	}

	/** Adds the daily accuracy schedule; a second call adds nothing. */
	public static void addAIAccuracySchedule() throws Exception {
		addDailySchedule(ACCURACY_TASK, "AIAccuracySchedule");
	}

	/** Adds the daily update schedule (approval and reopen prediction). */
	public static void addAIUpdateSchedule() throws Exception {
		addDailySchedule(UPDATE_TASK, "AIUpdateSchedule");
	}

	/** Adds the daily update schedule of the other predictions. */
	public static void addAIDailyUpdateSchedule() throws Exception {
		// Uses the same task class as addAIUpdateSchedule under another name, so when both are
		// added that task runs twice a day.
		addDailySchedule(UPDATE_TASK, "AIDailyUpdateSchedule");
	}

	/**
	 * Recomputes the accuracy of the models now.
	 */
	public static void handleAccuracyScheduling() throws Exception {
		// Runs the schedule named AIAccuracySchedule straight away through the task engine.
		Scheduler.getInstance().executeSchedule("AIAccuracySchedule");
	}

	/** Runs the task every day at the preferred AI schedule time (AI property, hours:minutes), or a day from now without one. */
	private static synchronized void addDailySchedule(String taskClass, String scheduleName) {
		// The method lock together with this check keeps two concurrent calls from both
		// registering the same name.
		if (!ADDED_SCHEDULES.contains(scheduleName)) {
			long delay = DAY_MILLIS;
			JSONObject preferred = AIUtil.getPreferredAIScheduleTime();
			if (preferred != null) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, preferred.optInt("hours", 0));
				cal.set(Calendar.MINUTE, preferred.optInt("minutes", 0));
				cal.set(Calendar.SECOND, 0);
				// A preferred time already past today moves to tomorrow; for example 01:30 asked
				// for at 14:00 gives a first delay of about 11.5 hours.
				if (cal.getTimeInMillis() <= System.currentTimeMillis()) {
					cal.add(Calendar.DAY_OF_MONTH, 1);
				}
				delay = cal.getTimeInMillis() - System.currentTimeMillis();
			}
			Scheduler.getInstance().executePeriodically(taskClass, delay, DAY_MILLIS, null, scheduleName);
			// The name is recorded only after executePeriodically returns, so a call that throws
			// leaves it unrecorded and a later call tries again.
			ADDED_SCHEDULES.add(scheduleName);
			LOGGER.log(Level.INFO, "AI schedule {0} added, run daily, first in {1} ms", new Object[]{scheduleName, delay});
		}
	}

	private static void scheduleTraining(Long jobId, long delayMillis, long periodMillis, String scheduleName) throws Exception {
		Row taskInput = new Row("Task_Input");
		// A delay below zero is clamped, so a past time stores the current time and the task runs
		// at once.
		taskInput.set("SCHEDULE_TIME", System.currentTimeMillis() + Math.max(0L, delayMillis));
		taskInput.set("ADMIN_STATUS", 3);
		DataObject taskDO = DataAccessUtil.getInstance().constructDataObject();
		taskDO.addRow(taskInput);
		// The Task_Input row is stored first because its INSTANCE_ID is made on add. That id is
		// read from the returned object for the AI_Task_Input row.
		taskDO = DataAccessUtil.getInstance().add(taskDO);
		Row aiInput = new Row("AI_Task_Input");
		aiInput.set("INSTANCE_ID", taskDO.getFirstValue("Task_Input", "INSTANCE_ID"));
		aiInput.set("JOBID", jobId);
		aiInput.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		DataObject aiDO = DataAccessUtil.getInstance().constructDataObject();
		aiDO.addRow(aiInput);
		DataAccessUtil.getInstance().add(aiDO);
		LOGGER.log(Level.INFO, "AI training job {0} scheduled in {1} ms ({2})", new Object[]{jobId, delayMillis, scheduleName});
		// A positive period repeats the task; zero, as the Once scheduler passes, runs it a single
		// time.
		if (periodMillis > 0) {
			Scheduler.getInstance().executePeriodically(TRAINING_TASK, Math.max(0L, delayMillis), periodMillis, taskDO, scheduleName);
		} else {
			Scheduler.getInstance().executeAsynchronously(TRAINING_TASK, Math.max(0L, delayMillis), taskDO, scheduleName, -1, null, null);
		}
	}
}
