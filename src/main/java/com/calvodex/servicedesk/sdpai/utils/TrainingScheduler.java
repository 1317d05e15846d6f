package com.calvodex.servicedesk.sdpai.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Scheduler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Schedules the AI jobs on the task engine: a training job runs the training task at the time
 * its scheduler gives (Task_Input with its AI_Task_Input job and user), the accuracy and update
 * schedules run their tasks.
 */
public class TrainingScheduler {

	private static final Logger LOGGER = Logger.getLogger(TrainingScheduler.class.getName());

	private static final String TRAINING_TASK = "com.calvodex.servicedesk.sdpai.task.AITrainingTask";
	private static final String UPDATE_TASK = "com.calvodex.servicedesk.sdpai.task.AIUpdateTask";

	private TrainingScheduler() {
	}

	/**
	 * A "Once" scheduler: date (dd-MM-yyyy), hour and minutes; a time already past runs at once.
	 */
	public static void handleCalendarScheduling(Long jobId, JSONObject scheduler, String scheduleName) throws Exception {
		Date runAt = new SimpleDateFormat("dd-MM-yyyy").parse(scheduler.getString("date"));
		Calendar cal = Calendar.getInstance();
		cal.setTime(runAt);
		cal.set(Calendar.HOUR_OF_DAY, scheduler.optInt("hour", 0));
		cal.set(Calendar.MINUTE, scheduler.optInt("minutes", 0));
		scheduleTraining(jobId, cal.getTimeInMillis() - System.currentTimeMillis(), scheduleName);
	}

	/**
	 * A "Periodic" scheduler: the first run after "days" days (default 1) at hour and minutes.
	 */
	public static void handlePeriodicScheduling(Long jobId, JSONObject scheduler) throws Exception {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, scheduler.optInt("days", 1));
		cal.set(Calendar.HOUR_OF_DAY, scheduler.optInt("hour", 0));
		cal.set(Calendar.MINUTE, scheduler.optInt("minutes", 0));
		scheduleTraining(jobId, cal.getTimeInMillis() - System.currentTimeMillis(), "AITrainingSchedule");
	}

	public static void addAIAccuracySchedule() throws Exception {
		Scheduler.getInstance().executeSchedule("AIAccuracySchedule");
	}

	public static void addAIUpdateSchedule() throws Exception {
		Scheduler.getInstance().executeSchedule("AIUpdateSchedule");
	}

	public static void addAIDailyUpdateSchedule() throws Exception {
		Scheduler.getInstance().executeAsynchronously(UPDATE_TASK, 0L, null, "AIDailyUpdateSchedule", -1, null, null);
	}

	/**
	 * Recomputes the accuracy of the models now.
	 */
	public static void handleAccuracyScheduling() throws Exception {
		addAIAccuracySchedule();
	}

	private static void scheduleTraining(Long jobId, long delayMillis, String scheduleName) throws Exception {
		Row taskInput = new Row("Task_Input");
		taskInput.set("SCHEDULE_TIME", System.currentTimeMillis() + Math.max(0L, delayMillis));
		taskInput.set("ADMIN_STATUS", 3);
		DataObject taskDO = DataAccessUtil.getInstance().constructDataObject();
		taskDO.addRow(taskInput);
		taskDO = DataAccessUtil.getInstance().add(taskDO);
		Row aiInput = new Row("AI_Task_Input");
		aiInput.set("INSTANCE_ID", taskDO.getFirstValue("Task_Input", "INSTANCE_ID"));
		aiInput.set("JOBID", jobId);
		aiInput.set("USERID", ServiceDeskUtil.getInstance().getUserId());
		DataObject aiDO = DataAccessUtil.getInstance().constructDataObject();
		aiDO.addRow(aiInput);
		DataAccessUtil.getInstance().add(aiDO);
		LOGGER.log(Level.INFO, "AI training job {0} scheduled in {1} ms ({2})", new Object[]{jobId, delayMillis, scheduleName});
		Scheduler.getInstance().executeAsynchronously(TRAINING_TASK, Math.max(0L, delayMillis), taskDO, scheduleName, -1, null, null);
	}
}
