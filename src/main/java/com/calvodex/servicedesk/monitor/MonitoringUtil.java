/*
 * Builds a JSON health report for the service desk server covering database reachability,
 * per-portal mail fetching state, backup schedule state, JVM memory and thread figures.
 * getHealthStatus runs the database probe first and gathers mail and backup data through the
 * persistence layer only when that probe records no failure. Mail fetching is checked once per
 * helpdesk portal by switching the thread-local helpdesk id, which is restored afterwards. Private
 * builders supply the SelectQuery objects those checks run. Memory and thread figures come from
 * the JVM management beans, and the CPU sample normally sleeps the calling thread for 500 ms, so
 * every report call blocks about that long.
 */
package com.calvodex.servicedesk.monitor;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringUtil {

	private static final Logger LOGGER = Logger.getLogger(MonitoringUtil.class.getName());
	/**
	 * Lazily created singleton. The class keeps no other state, so every report is built from
	 * locals and fresh queries.
	 */
	private static MonitoringUtil monitorUtil = null;

	private MonitoringUtil() {

	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized MonitoringUtil getInstance() {
		if (monitorUtil == null) {
			monitorUtil = new MonitoringUtil();
		}
		return monitorUtil;
	}

	/**
	 * The mail and backup sections are added only when non-empty, so a helper that fails early
	 * leaves its key out of the report instead of adding an empty object.
	 */
	public JSONObject getHealthStatus() throws IOException, JSONException, ServletException {
		JSONObject result = new JSONObject();

		HashMap dbConDetailsMap = getDBConnectionDetails();
		ArrayList<HashMap> mailFetchMap = new ArrayList<>();
		HashMap backupScheduleMap = new HashMap<>();

		// getDBConnectionDetails fills its map only on failure, so an empty map means the database
		// answered. The mail and backup checks read from the database, so they run only in that
		// case; otherwise the report carries the failure details instead.
		if (dbConDetailsMap.isEmpty()) {
			mailFetchMap = getPortalBasedMailFetchingDetails();
			if (!mailFetchMap.isEmpty()) {
				result.put("mail_fetching_details", mailFetchMap);
			}

			backupScheduleMap = getBackupScheduleDetails();
			if (!backupScheduleMap.isEmpty()) {
				result.put("backup_schedule_details", backupScheduleMap);
			}
		} else {
			result.put("database_connection_details", dbConDetailsMap);
		}

		// Memory and thread figures come from the JVM itself and are added whatever the database
		// state is.
		result.put("memory_details", getMemoryStat());
		result.put("thread_details", getThreadDetails());

		LOGGER.log(Level.INFO, "Final SDP data fetched :: {0}", result);

		return result;
	}

	private ArrayList<HashMap> getPortalBasedMailFetchingDetails() {
		ArrayList<HashMap> portalBasedMailFetchDetailsList = new ArrayList<>();
		// Saved so the finally block can put back the caller's helpdesk context after the loop has
		// switched it to each portal in turn.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			Map<Long, String> portalMap = MDHSettings.getInstance().getAllHelpdeskNames();
			portalMap.forEach((key, value) -> {
				// getMailFetchingDetails runs under whichever helpdesk id is set here, and it
				// looks up portal_name by that id.
				MDHThreadLocal.setHelpdeskId(key);
				HashMap hashMap = new HashMap<>();
				hashMap.put("mail_fetch_detail", getMailFetchingDetails());
				portalBasedMailFetchDetailsList.add(hashMap);
			});
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE, "Exception while getting PortalBasedMailFetchingDetails", ex);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
		return portalBasedMailFetchDetailsList;
	}

	private HashMap getMailFetchingDetails() {

		HashMap mailFetchDetailsMap = new HashMap();
		// The defaults describe a missing or stopped task. A next schedule time of -1 means that
		// no Task_Input row was found, and later steps test for it.
		String lastMailFetchStatus = "FAILED";
		boolean isMailFetchTaskRunning = false;
		long mailFetchNextScheduleTime = -1;
		long mailFetchStartTime = 0;
		Long mailFetchTimeInterval = 0L;
		// An ADMIN_STATUS equal to this value is the only case that marks the task as running and
		// the last run as SUCCESS.
		Integer enabled = new Integer(3);
		String errMsg = "-";
		Object performedBy_userId = "-";

		try {
			// Put before any query, so a map returned after a caught exception still carries this
			// key alongside whatever else was filled.
			mailFetchDetailsMap.put("servicedesk_server_running", true);

			SelectQuery sq = mailFetchQuery(MailUtilities.getInstance().getMailFetchingScheduleName());
			DataObject mailFetchDO = DataAccessUtil.getInstance().get(sq);

			// The Task_Input row supplies the next scheduled time and the execution start time;
			// the start time then bounds the error-log search.
			if (!mailFetchDO.isEmpty() && mailFetchDO.containsTable("Task_Input")) {
				Row row = mailFetchDO.getFirstRow("Task_Input");
				mailFetchNextScheduleTime = ((Timestamp) row.get("SCHEDULE_TIME")).getTime();
				mailFetchStartTime = ((Timestamp) row.get("EXECUTION_START_TIME")).getTime();
				Integer opStatus = (Integer) row.get("ADMIN_STATUS");
				LOGGER.log(Level.FINE, "ENABLED in isScheduleEnabled for schedule name {0}", enabled);
				if (opStatus.equals(enabled)) {
					LOGGER.log(Level.FINE, "Returning boolean true in isScheduleEnabled for schedule name {0} MailFetchingSchedule", enabled);
					isMailFetchTaskRunning = true;
					lastMailFetchStatus = "SUCCESS";
				}
			}
			if (!mailFetchDO.isEmpty() && mailFetchDO.containsTable("Periodic")) {
				Row row = mailFetchDO.getFirstRow("Periodic");
				mailFetchTimeInterval = (Long) row.get("TIME_PERIOD");
			}

			// Error-log entries are selected relative to the last execution start, which stays 0
			// when no Task_Input row exists.
			SelectQuery sq1 = errorLogQuery(mailFetchStartTime);
			DataObject errorLogDO = DataAccessUtil.getInstance().get(sq1);

			if (!errorLogDO.isEmpty() && errorLogDO.containsTable("ErrorLog")) {
				Row row = errorLogDO.getFirstRow("ErrorLog");
				String probablecause = (String) row.get("PROBABLECAUSE");

				// The probable cause is the first error text; the module and message checks below
				// can override it.
				if (probablecause != null) {
					errMsg = probablecause;
				}
				// A stopped task whose newest matching error mentions stopping mail fetching is
				// reported with the code sdp103.
				if (!isMailFetchTaskRunning) {
					if (((String) row.get("MESSAGE")).indexOf("stop mail fetching") != -1) {
						errMsg = "sdp103";
					}
				}
				// An error from the MAIL_FETCHING module forces FAILED even when ADMIN_STATUS said
				// the task was running. A General Exception2 message maps to sdp104, and store or
				// folder connection errors report the raw message joined with the probable cause.
				if ("MAIL_FETCHING".equals(row.get("ERRORMODULE"))) {
					if (((String) row.get("MESSAGE")).indexOf("General Exception2") != -1) {
						errMsg = "sdp104";
					} else if (((String) row.get("MESSAGE")).indexOf("connecting to store") != -1 || ((String) row.get("MESSAGE")).indexOf("trying to open folder") != -1) {
						errMsg = ((String) row.get("MESSAGE")) + "" + probablecause;
					}
					lastMailFetchStatus = "FAILED";
				}
			}
			if (!errorLogDO.isEmpty() && errorLogDO.containsTable("AaaUser")) {
				Row row = errorLogDO.getFirstRow("AaaUser");
				performedBy_userId = row.get("USER_ID");
			}

			// This is the overdue check. For example, with an interval of 15 the grace period is
			// 10; if the next scheduled time passed 12 minutes ago and the task is running, the
			// result is sdp101 and FAILED. With no schedule row the next time is -1, the
			// difference is huge but the task is not running, so sdp102 applies instead.
			long timeDiff = System.currentTimeMillis() - mailFetchNextScheduleTime;
			long timeDiffMins = timeDiff / (1000 * 60);
			long graceperiod = 5;
			if (mailFetchTimeInterval > 5) {
				graceperiod = 10;
			}
			LOGGER.log(Level.FINE, "mailFetchNextScheduleTime : {0}", mailFetchNextScheduleTime);
			if (timeDiffMins >= graceperiod && isMailFetchTaskRunning) {
				errMsg = "sdp101";
				lastMailFetchStatus = "FAILED";
				// An overdue task is not attributed to the user from the error row, so the
				// performer falls back to the system user below.
				performedBy_userId = "-";
			} else if (mailFetchNextScheduleTime == -1 && !isMailFetchTaskRunning) {
				errMsg = "sdp102";
			}

			// This covers a missing AaaUser row, a null USER_ID, and a performer reset by the
			// overdue branch.
			if (performedBy_userId == null || "-".equals(performedBy_userId)) {
				performedBy_userId = ServiceDeskUtil.getInstance().getSystemUser();
			}
			mailFetchDetailsMap.put("error_message", errMsg);
			mailFetchDetailsMap.put("mail_fetching_status", isMailFetchTaskRunning);
			mailFetchDetailsMap.put("performed_by", performedBy_userId);
			mailFetchDetailsMap.put("last_mail_fetch_run_status", lastMailFetchStatus);
			// The portal name is resolved from the helpdesk id that
			// getPortalBasedMailFetchingDetails set on this thread.
			mailFetchDetailsMap.put("portal_name", MDHSettings.getInstance().getAllHelpdeskNames().get(MDHThreadLocal.getHelpdesk()));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting Mail Fetching details", e);
		}
		return mailFetchDetailsMap;
	}

	private HashMap getBackupScheduleDetails() {
		HashMap backupSchDetailsMap = new HashMap();
		HashMap backscheduleMap = new HashMap();
		boolean isBackupSchedulingRunning = true;
		String lastBackupScheduledTime = "";
		long lastBackupScheduledTimeInMillis = -1;
		long errOccuredAt = -1;
		String backupScheduleErrMsg = "";
		boolean backupFailed = false;
		String status = "";
		try {
			// The enabled flag comes from the calendar scheduler. The time and status come from
			// the newest BackupSchedule row.
			isBackupSchedulingRunning = CalendarScheduler.isScheduleEnabled("BackupSchedule");
			backupSchDetailsMap.put("enabled", isBackupSchedulingRunning);
			backscheduleMap = getBackScheduleTimeAndStatusDetails();
			// With no BackupSchedule row the map is empty, the time stays -1 and the status is
			// null.
			if (backscheduleMap.get("lastBackupScheduledTimeInMillis") != null) {
				lastBackupScheduledTimeInMillis = (Long) backscheduleMap.get("lastBackupScheduledTimeInMillis");
			}
			status = (String) backscheduleMap.get("status");
			// The formatted string is used only to check for the "N/A" passed in as the fallback.
			// A match records -1 days instead of an age.
			lastBackupScheduledTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastBackupScheduledTimeInMillis, "N/A");
			backupSchDetailsMap.put("last_scheduled_time", lastBackupScheduledTimeInMillis);
			if ("N/A".equals(lastBackupScheduledTime)) {
				backupSchDetailsMap.put("no_of_days_since_backup_taken", -1);
			} else {
				backupSchDetailsMap.put("no_of_days_since_backup_taken", getBackupAgeInDays(lastBackupScheduledTimeInMillis));
			}
			// The error log is searched only when a backup row exists, using its creation time as
			// the bound.
			if (lastBackupScheduledTimeInMillis != -1) {
				SelectQuery sq1 = getScheduleBackupErrorLogQuery(lastBackupScheduledTimeInMillis);
				DataObject dObject = DataAccessUtil.getInstance().get(sq1);

				if (!dObject.isEmpty() && dObject.containsTable("ErrorLog")) {
					Row row = dObject.getFirstRow("ErrorLog");
					backupScheduleErrMsg = (String) row.get("MESSAGE");
					// This known message is replaced by a resource key; other messages are
					// reported verbatim.
					if (backupScheduleErrMsg.indexOf("updating backupconfiguration") != -1) {
						backupScheduleErrMsg = "am.webclient.sdp.backup.error";
					}
					errOccuredAt = (Long) row.get("OCCURREDTIME");
					backupFailed = true;
				}
				backupSchDetailsMap.put("error_message", backupScheduleErrMsg);
				backupSchDetailsMap.put("error_occured_at", errOccuredAt);
			}
			// The generic error is added when no error-log entry was found and the status is not
			// OK. That includes a null status with no backup row, in which case the reported time
			// is -1.
			if (!backupFailed && !"OK".equals(status)) {
				backupSchDetailsMap.put("error_message", "am.webclient.sdp.backup.error1");
				backupSchDetailsMap.put("error_occured_at", lastBackupScheduledTimeInMillis);
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting backup schedule details", e);
		}
		return backupSchDetailsMap;
	}

	/**
	 * The probe opens a pooled connection and runs one query. Success needs no rows: an empty
	 * upgradehistory table still leaves the map empty, and that emptiness is what getHealthStatus
	 * tests.
	 */
	private HashMap getDBConnectionDetails() {
		HashMap dbConDetailsMap = new HashMap();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		String sqlerr = "";
		String sqlException = "";
		try {
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery("select * from upgradehistory");

			if (rs.next()) {
				LOGGER.log(Level.INFO, "Database connection is fine");
			}
		} catch (SQLException e) {
			sqlerr = e.getMessage();
			// Refused or uncreatable connections and a full transaction log map to resource keys.
			// Any other SQL message is reported as is.
			if (sqlerr.indexOf("Connection to the database refused") != -1 || sqlerr.indexOf("Could not create connection") != -1) {
				sqlException = "am.webclient.sdp.dbconnection.error";
			} else if (sqlerr.indexOf("transaction log for database") != -1) {
				sqlException = "am.webclient.sdp.transactionlog.error";
			} else {
				sqlException = sqlerr;
			}
			LOGGER.log(Level.SEVERE, "problem in connecting to db : ", e);
		} catch (Exception e) {
			// A null message here still counts as a failure, because only the empty string means
			// success.
			sqlException = e.getMessage();
			LOGGER.log(Level.SEVERE, "Exception occurred while getting dbconnectiondetails", e);
		} finally {
			// Resources close in reverse order of opening, and quietly, so that cleanup errors do
			// not replace the recorded status.
			DBUtilities.closeQuietly(rs);
			DBUtilities.closeQuietly(stmt);
			DBUtilities.closeQuietly(conn);
		}
		if (!"".equals(sqlException)) {
			dbConDetailsMap.put("DBConStatus", "FAILED");
			dbConDetailsMap.put("DBConStatusMsg", sqlException);
			dbConDetailsMap.put("error_message", "-");
		}
		return dbConDetailsMap;
	}

	/**
	 * Whole days, truncated. For example, a backup created 36 hours ago gives 1.
	 */
	private long getBackupAgeInDays(long lastBackupScheduledTimeInMillis) {
		long timeDiff = System.currentTimeMillis() - lastBackupScheduledTimeInMillis;
		long noOfDays = timeDiff / (1000 * 60 * 60 * 24);
		return noOfDays;
	}

	/**
	 * Sorting by BACKUPID descending makes the first row returned the latest backup. Its
	 * CREATEDDATE and STATUS are what getBackupScheduleDetails reads.
	 */
	private HashMap getBackScheduleTimeAndStatusDetails() {
		HashMap backscheduleMap = new HashMap();
		long lastBackupScheduledTimeInMillis = -1;
		Row row = null;

		SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("BackupSchedule"));
		sqi.addSelectColumn(Column.getColumn("BackupSchedule", "*"));

		SortColumn sc = new SortColumn(Column.getColumn("BackupSchedule", "BACKUPID"), false);
		sqi.addSortColumn(sc);

		Range range = new Range(1, 0);
		sqi.setRange(range);
		try {
			DataObject DO = DataAccessUtil.getInstance().get(sqi);
			if (DO.containsTable("BackupSchedule")) {
				Iterator it1 = DO.getRows("BackupSchedule");
				if (it1.hasNext()) {
					row = (Row) it1.next();
					backscheduleMap.put("lastBackupScheduledTimeInMillis", (Long) row.get("CREATEDDATE"));
					backscheduleMap.put("status", (String) row.get("STATUS"));
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Exception while getting BackupScheduleTimeAndStatusDetails", e);
		}
		return backscheduleMap;
	}

	/**
	 * Task_Input is joined to Schedule and Schedule to Periodic on SCHEDULE_ID, filtered by
	 * schedule name. The caller reads each table's first row by table name from the result.
	 */
	private SelectQuery mailFetchQuery(String task) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Task_Input"));
		sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
		sq.addSelectColumn(Column.getColumn("Schedule", "*"));
		sq.addSelectColumn(Column.getColumn("Periodic", "*"));
		Criteria c = new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), task, 2);
		sq.setCriteria(c);
		Join join = new Join("Task_Input", "Schedule", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},
				2);
		sq.addJoin(join);
		join = new Join("Schedule", "Periodic", new String[]{"SCHEDULE_ID"}, new String[]{"SCHEDULE_ID"},
				2);
		sq.addJoin(join);
		return sq;
	}

	/**
	 * The query returns the newest error-log entry within the start-time bound. It must match
	 * either the mail-fetching module pair of conditions or the admin-stopped pair. Joining
	 * AaaUser on OWNERID = USER_ID supplies the performer read by getMailFetchingDetails.
	 */
	private SelectQuery errorLogQuery(long schedulerStarttime) throws Exception {

		String tableName = "ErrorLog";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		String[] baseColumns = new String[]{"OWNERID"};
		String[] derivedColumns = new String[]{"USER_ID"};
		Join join2 = new Join("ErrorLog", "AaaUser", baseColumns, derivedColumns, 1);
		sqImpl.addJoin(join2);
		sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false));
		Range range = new Range(1, 1);
		sqImpl.setRange(range);

		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORLOGID", "Error_ID"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "MESSAGE", "Error_Message"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "ERRORMODULE", "Error_Module"));
		sqImpl.addSelectColumn(Column.getColumn(tableName, "PROBABLECAUSE", "Probable_Cause"));
		sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "OWNERID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sqImpl.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME", "Performed_By"));

		Criteria c = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), new Long(schedulerStarttime), 5);

		Criteria c1 = new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "*MAIL_FETCHING*", 2);
		c1 = c1.and(new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Info in email fetching*", 3));
		Criteria c2 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*stopped the mail fetching*", 2);
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Admin", 2));

		// The two pairs are alternatives. The time bound applies to both because it is ANDed on
		// last.
		c1 = c1.or(c2);
		c = c.and(c1);
		sqImpl.setCriteria(c);

		return sqImpl;
	}

	/**
	 * The query follows the same shape as errorLogQuery: it returns the newest error-log entry
	 * within the backup creation time bound. It must match either the scheduling-error pair or the
	 * backup-configuration triple of conditions.
	 */
	private SelectQuery getScheduleBackupErrorLogQuery(long createdTime) throws Exception {

		String tableName = "ErrorLog";
		Table tb = Table.getTable(tableName);
		SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

		sqImpl.addSortColumn(new SortColumn(Column.getColumn(tableName, "ERRORLOGID"), false));
		Range range = new Range(1, 1);
		sqImpl.setRange(range);

		sqImpl.addSelectColumn(Column.getColumn("ErrorLog", "*"));

		Criteria c = new Criteria(Column.getColumn("ErrorLog", "OCCURREDTIME"), new Long(createdTime), 5);

		Criteria c1 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Error while Backup Scheduling*", 2);
		c1 = c1.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "Backup Schedule", 3));

		Criteria c2 = new Criteria(Column.getColumn("ErrorLog", "MESSAGE"), "*Error while updating backupconfiguration*", 2);
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "ERRORMODULE"), "Backup", 2));
		c2 = c2.and(new Criteria(Column.getColumn("ErrorLog", "SUBERRORMODULE"), "Schedule", 2));

		c1 = c1.or(c2);
		c = c.and(c1);
		sqImpl.setCriteria(c);

		return sqImpl;
	}

	/**
	 * Free memory counts both the unused committed part and the headroom not yet committed up to
	 * the maximum. For example, with max 1024, committed 512 and used 300, free is 212 + 512 =
	 * 724.
	 */
	private HashMap getMemoryStat() {
		HashMap memDetails = new HashMap();
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = mem.getHeapMemoryUsage();
		MemoryUsage nonHeap = mem.getNonHeapMemoryUsage();
		long usedHeap = heap.getUsed();
		long maxHeap = heap.getMax();
		long commitedHeap = heap.getCommitted();
		long free = commitedHeap - usedHeap;
		long freeHeap = (maxHeap - commitedHeap) + free;
		long usedNonHeap = nonHeap.getUsed();
		long maxNonHeap = nonHeap.getMax();
		long commitedNonHeap = nonHeap.getCommitted();
		free = commitedNonHeap - usedNonHeap;
		long freeNonHeap = (maxNonHeap - commitedNonHeap) + free;

		memDetails.put("heap_free", freeHeap);
		memDetails.put("heap_used", usedHeap);
		memDetails.put("heap_max", maxHeap);
		memDetails.put("non_heap_free", freeNonHeap);
		memDetails.put("non_heap_used", usedNonHeap);
		memDetails.put("non_heap_max", maxNonHeap);

		return memDetails;
	}

	private HashMap getThreadDetails() {
		HashMap threadMap = new HashMap();
		long blockedCount = 0;
		
		ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		threadMap.put("thread_count", threadMXBean.getThreadCount());
		threadMap.put("total_thread_count", threadMXBean.getTotalStartedThreadCount());

		// getThreadInfo yields null for threads that ended after the id list was taken, hence the
		// null check below.
		ThreadInfo[] threadInfos = threadMXBean.getThreadInfo(threadMXBean.getAllThreadIds());
		for (ThreadInfo ti : threadInfos) {
			if (ti != null && ti.getThreadState() == Thread.State.BLOCKED) {
				blockedCount++;
			}
		}
		threadMap.put("blocked_count", blockedCount);
		
		int deadLockThreadCount = 0;
		// This returns null when no thread is deadlocked, so the count then stays 0.
		long[] deadlockCount = threadMXBean.findMonitorDeadlockedThreads();
		if ((deadlockCount != null) && (deadlockCount.length > 0)) {
			deadLockThreadCount = deadlockCount.length;
		}
		threadMap.put("deadlock_count", deadLockThreadCount);
		
		threadMap.put("cpu_usage_percentage", getCPUUsagePercentage());
		return threadMap;
	}
	
	/**
	 * The com.sun bean cast gives access to process CPU time. Any failure is logged and reported
	 * as 0 percent.
	 */
	private int getCPUUsagePercentage() {
        // Samples the process CPU time over 500 ms, relative to the time available on all cores
        try {
    		OperatingSystemMXBean osMbean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
    		int cpuCount = osMbean.getAvailableProcessors();
            long starttime = System.nanoTime();
            long initialCpuTime = osMbean.getProcessCpuTime();
            // This sleep blocks the caller, so each health report takes at least this long.
            Thread.sleep(500);
            long endtime = System.nanoTime();
            // For example, 4 cores over 500 ms elapsed give 2000 ms available. If the process used
            // 300 ms of CPU, the result is 15, and the cast drops any fraction.
            long totalAvailCPUTime = cpuCount * (endtime - starttime);
            long latestCpuTime = osMbean.getProcessCpuTime();
            long totalCPUTime = latestCpuTime - initialCpuTime;
            float cpuPer = totalCPUTime * 100F / totalAvailCPUTime;
            return (int) cpuPer;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,"Exception while getting CPUUsagePercentage",e);
        }
    return 0;
}

}
