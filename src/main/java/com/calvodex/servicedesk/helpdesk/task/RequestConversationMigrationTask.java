/*
 * Moves request notification and conversation descriptions into RequestNotificationToDesc, one
 * helpdesk at a time, then triggers cleanup of the old data, all as a resumable scheduled task.
 * executeTask reads progress flags from GlobalConfig, optionally purges recent rows first, then
 * calls executeQueryInRange per helpdesk, which copies ids in batches of ten fetched through
 * getIds. Every batch loop shares the startTime field through isTimeLimitExceeded, so a run stops
 * after TIME_LIMIT hours and the next run resumes from the persisted flags and skip ids. Once
 * migration and deletion are both flagged complete, deleteDataAndMappingTable clears
 * WoNotification and disableScheduleTask switches the task off.
 */
package com.calvodex.servicedesk.helpdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RequestConversationMigrationTask implements Task {

	private Logger logger = Logger.getLogger(RequestConversationMigrationTask.class.getName());
	/**
	 * Set at the start of each executeTask run and read by isTimeLimitExceeded, so every batch
	 * loop measures elapsed time from the same instant; it is also handed to the deletion task. It
	 * is null until executeTask runs, so the time check must not be called before that.
	 */
	Long startTime;

	@Override
	public void executeTask(TaskContext taskcontext) {
		// The helpdesk in MDHThreadLocal is captured here because the per-helpdesk loop overwrites
		// it; the finally block puts it back even when the run returns early or fails.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			startTime = System.currentTimeMillis();
			logger.log(Level.INFO, "Conversation Migration schedule started, start time is {0}", new Object[] { startTime });

			// Skip the schedule when the CAN_SKIP flag is set in the GlobalConfig table
			Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "RequestNotificationMigration", 0);
			crit = crit.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "CAN_SKIP", 0));
			DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", crit);
			Row row = dob.getRow("GlobalConfig");
			// When no CAN_SKIP row exists the schedule proceeds, and only the exact lowercase
			// string "true" skips it, since String.equals is case-sensitive, unlike the
			// Boolean.parseBoolean checks used for the other flags.
			if (row != null) {
				String value = row.getString("PARAMVALUE");
				if ("true".equals(value)) {
					logger.log(Level.INFO, "Not running the schedule as conversation migration didn't happen during patch layer");
					return;
				}
			}

			String dbName = ConnectionUtil.getActiveDBServer();
			// Boolean.parseBoolean yields false for any value other than a case-insensitive
			// "true", so a missing IS_COMPLETED flag defaults to running the migration.
			boolean isMigrationDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false"));
			if (!isMigrationDone) {
				String gcValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("Conversation_Migration_Details", "Request_Conversation_Migration");
				// A null or blank details value skips the whole migration block, but control still
				// reaches the completion step below, so IS_COMPLETED can be set without copying
				// any rows.
				if (gcValue != null && !"".equalsIgnoreCase(gcValue.trim())) {
					JSONObject convMigrationDetails = new JSONObject(gcValue);
					if (!convMigrationDetails.isEmpty()) {
						Long timePeriod = convMigrationDetails.getLong("descTimePeriod");
						if (timePeriod != null) {
							Map<Long, String> helpdeskNames = MDHSettings.getInstance().getAllHelpdeskNames();
							// The purge of recent data happens only when Can_Skip_Deletion is true
							// and is_Mig_Data_Deletion_Done is not. If the purge stops at the time
							// limit, the run ends here and the next run repeats it from the
							// remaining rows.
							boolean isDeletionSkippedInMig = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("Can_Skip_Deletion", "Request_Conversation_Migration", "false"));
							if (isDeletionSkippedInMig) {
								boolean isMigDataDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("is_Mig_Data_Deletion_Done", "Request_Conversation_Migration", "false"));
								if (!isMigDataDeletionDone) {
									boolean isDeletionDone = deleteDraftAndConversationLastSixMonthsData(timePeriod, dbName);
									if (!isDeletionDone) {
										return;
									}
								}
							}
							helpdeskNames.forEach((helpDeskID, helpDeskName) -> {
								// optLong returns 0 when the JSON has no entry for this helpdesk
								// id, and a value of 0 later makes the conversation id offset 0.
								Long maxNotificationID = convMigrationDetails.optLong(helpDeskID.toString());
								try {
									// The helpdesk id is set in the thread-local before any
									// per-helpdesk work, and each helpdesk gets its own try block
									// so one failure only logs and moves on to the next.
									MDHThreadLocal.setHelpdeskId(helpDeskID);
									//Notification Description Migration
									try {
										String isNotificationMigrationDoneStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_NOTIFICATION_MIGRATION_DONE", "Request_Conversation_Migration", "false");
										if (isNotificationMigrationDoneStr.equals("false")) {
											// A non-empty SKIP_NOTIFICATION_ID holds the lowest id
											// of a batch that failed before; the batch queries
											// then fetch only ids below it, so that batch is
											// skipped on every later run.
											String lastErrorValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", "");
											boolean isCompleted = executeQueryInRange("active_desc", null, helpDeskID, dbName, lastErrorValue);
											if(isCompleted) {
												  GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_NOTIFICATION_MIGRATION_DONE", "Request_Conversation_Migration", "true", "Request notification schedule migration done for this portal");
												logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from notificationtodesc is successful for thr portal {0}", new Object[] { helpDeskID });
											} else {
												// This return leaves only the lambda for the current
												// helpdesk, so its conversation step is skipped.
												// forEach still moves on to the remaining helpdesks,
												// but their loops see the time limit at once and
												// return false too.
												return;
											}
										}
									} catch (Exception e1) {
										logger.log(Level.SEVERE, "Exception while trying to move notification description data older than six months");
										e1.printStackTrace();
									}
									//Conversation Description Migration
									try {
										String isConversationMigrationDoneStr = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_CONVERSATION_MIGRATION_DONE", "Request_Conversation_Migration", "false");
										if (isConversationMigrationDoneStr.equals("false")) {
											String lastErrorValue = GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_CONVERSATION_ID", "Request_Conversation_Migration_TASK", "");
											// Only the conversation step receives
											// maxNotificationID, which is used to offset
											// conversation ids into the notification id space.
											boolean isCompleted = executeQueryInRange("conv_desc", maxNotificationID, helpDeskID, dbName, lastErrorValue);
											if(isCompleted) {
 												 GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_CONVERSATION_MIGRATION_DONE", "Request_Conversation_Migration", "true", "Request notification schedule migration done for this portal");
												logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from conversationdescription is successful for the portal {0}", new Object[] { helpDeskID });
											}else {
												return;
											}
										}
									} catch (Exception e1) {
										logger.log(Level.SEVERE, "Exception while trying to move conversation description data older than six months");
										e1.printStackTrace();
									}
								} catch (Exception ex) {
									logger.log(Level.SEVERE, "Insertion into RequestNotificationToDesc table is unsuccessful:", ex);
								}
							});
						}
					}
				}
			}
			// IS_COMPLETED is written only when the run finished inside the time limit; otherwise
			// the flag stays false and the next run goes through the whole migration block again.
			if(!isTimeLimitExceeded()) {
				logger.log(Level.INFO, "Conversation Migration schedule completed");
				if(!isMigrationDone) {
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("IS_COMPLETED", "Request_Conversation_Migration", "true");
				}
				// The flag is read again after the possible write above, so it is true both for a
				// run that just finished and for one where migration was already complete.
				boolean migrationValue = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false"));
				if (migrationValue) { 
					try {
						RequestConversationDataDeletionTask requestConversationDataDeletionTask =new RequestConversationDataDeletionTask();
						requestConversationDataDeletionTask.startNotificationDataDeletion(startTime);
						logger.log(Level.INFO, "Request Conversation/Notification old data deletion started from movement schedule");
						logger.log(Level.INFO, "Deletion schedule task initiated successfully");
					} catch (Exception e) {
						logger.log(Level.SEVERE, "Exception during conversation deletion schedule initiation");
						e.printStackTrace();
					}
				}
			}
			// The mapping cleanup runs only when both the migration flag and the
			// Request_Conversation_Data_Deletion flag parse as true; the task disables itself only
			// when the cleanup reports success.
			boolean migrationValue = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false"));
			boolean deletionValue = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));

			if (migrationValue && deletionValue) { 
				boolean isDeletionDone = deleteDataAndMappingTable(dbName);
				if (isDeletionDone) {
					disableScheduleTask();
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while running RequestConversationMigration: ", e);
		} finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	/**
	 * Copies descriptions for one helpdesk in batches of up to ten ids, newest first, until the
	 * select returns nothing (true) or the time limit is hit (false). "active_desc" copies
	 * NotificationToDesc rows for non-conversation notifications; "conv_desc" copies
	 * ConversationDescription rows with an id offset; any other type returns true without work.
	 * Rows already in RequestNotificationToDesc are excluded by the left join's null check, so
	 * reruns resume where they stopped.
	 */
	public boolean executeQueryInRange(String type, Long maxNotificationID, Long helpDeskID, String dbServername, String lastFailedId) throws Exception {
		if ("active_desc".equals(type)) {
			Boolean isCatched = Boolean.FALSE;
			String ids = "";
			while (true) {
				if(isTimeLimitExceeded()) {
					return false;
				}
				try {
					// For a server name other than mssql or postgres no query runs, ids stays
					// empty on the first pass and the loop ends at once with true.
					if (dbServername.equalsIgnoreCase("mssql")) {
						if (lastFailedId.isEmpty()) {
							ids = getIds("select TOP 10 NotificationToDesc.NOTIFICATIONID from NotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID = NotificationToDesc.NOTIFICATIONID inner join Notify_WorkOrder on RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID left join RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID where RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE != 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " order by RequestNotification.NOTIFICATIONID desc;");
						}else {
							ids = getIds("select TOP 10 NotificationToDesc.NOTIFICATIONID from NotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID = NotificationToDesc.NOTIFICATIONID inner join Notify_WorkOrder on RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID left join RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID where RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE != 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " and NotificationToDesc.NOTIFICATIONID <" + lastFailedId + " order by RequestNotification.NOTIFICATIONID desc;");
						}

					} else if (dbServername.equalsIgnoreCase("postgres")) {
						if (lastFailedId.isEmpty()) {
							ids = getIds("select NotificationToDesc.NOTIFICATIONID from NotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID = NotificationToDesc.NOTIFICATIONID inner join Notify_WorkOrder on RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID left join RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID where RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE != 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " order by RequestNotification.NOTIFICATIONID desc LIMIT 10;");
						}else {
							ids = getIds("select NotificationToDesc.NOTIFICATIONID from NotificationToDesc inner join RequestNotification on RequestNotification.NOTIFICATIONID = NotificationToDesc.NOTIFICATIONID inner join Notify_WorkOrder on RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID inner join WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID left join RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID where RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE != 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " and NotificationToDesc.NOTIFICATIONID <" + lastFailedId + " order by RequestNotification.NOTIFICATIONID desc LIMIT 10;");
						}
					}
					if (ids.isEmpty()) {
						break;
					}
					// Because the batch is ordered descending, range[0] is the highest id and
					// range[1] the lowest; for example "105,104,103" gives 105 to 103.
					String range[] = getRangeFromIds(ids);
					SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc ( NOTIFICATIONID, DESCRIPTION, ATTACHMENTID ) select NotificationToDesc.NOTIFICATIONID, NotificationToDesc.DESCRIPTION, NotificationToDesc.ATTACHMENTID from NotificationToDesc where NotificationToDesc.NOTIFICATIONID in (" + ids + ");");
					logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table is successful for range {0} to {1}", new Object[] { range[0], range[1] });
				} catch (Exception e) {
					String range[] = getRangeFromIds(ids);
					String errorMsg = "Exception while migrating notification description for the range " + range[0] + " to "
							+ range[1] + " " + e.getMessage();
					logger.log(Level.SEVERE, errorMsg);
					// Storing the batch's lowest id moves the upper bound below the failed batch,
					// both for the next pass of this loop and, through GlobalConfig, for later
					// runs; with the batch above, the next select asks for ids below 103.
					lastFailedId = range[1];
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SKIP_NOTIFICATION_ID", "Request_Conversation_Migration_TASK", lastFailedId);
					isCatched = Boolean.TRUE;
					e.printStackTrace();
				}
				// The one-second pause runs after every batch, failed or not, so ten ids take at
				// least a second each.
				Thread.sleep(1000);
			}
			// The system log entry is written once per call after the loop, however many batches
			// failed, and the method still returns true.
			if (isCatched) {
				HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Notification", "Exception while trying to migrate notification description. Kindly contact ServiceDeskPlus support.", "", 1, 1);
			}
			return true;
		} else if ("conv_desc".equals(type)) {
			// getMaxID keeps the value of the last row read, so with this descending order it
			// returns the smallest START_SEQUENCE for the helpdesk; rows 5000 and 1000 give 1000,
			// and no rows give 0.
			Long portalStartSeq = getMaxID("select START_SEQUENCE from ESMSequenceConfig where HELPDESKID=" + helpDeskID + " order by START_SEQUENCE desc");
			// Worked example: maxNotificationID 1200 and start sequence 1000 give (1200 - 1000) +
			// 5 = 205, so conversation 300 is inserted as NOTIFICATIONID 505; a null or
			// non-positive maxNotificationID gives 0 and keeps ids unchanged.
			Long idToAdd = (maxNotificationID!=null && maxNotificationID>0) ? (maxNotificationID-portalStartSeq)+5 : 0 ;
			Boolean isCatched = Boolean.FALSE;
			String ids = "";
			while (true) {
				if(isTimeLimitExceeded()) {
					return false;
				}
				try {
					if (dbServername.equalsIgnoreCase("mssql")) {
						if (lastFailedId.isEmpty()) {
							ids = getIds(
									"select TOP 10 t1.CONVERSATIONID FROM ConversationDescription AS t1 INNER JOIN RequestNotification ON t1.CONVERSATIONID = RequestNotification.OLD_CONV_ID INNER JOIN Notify_WorkOrder ON RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID INNER JOIN WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID LEFT JOIN RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID WHERE RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE = 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " order by t1.CONVERSATIONID desc;");
						}else {
							ids = getIds(
									"select TOP 10 t1.CONVERSATIONID FROM ConversationDescription AS t1 INNER JOIN RequestNotification ON t1.CONVERSATIONID = RequestNotification.OLD_CONV_ID INNER JOIN Notify_WorkOrder ON RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID INNER JOIN WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID LEFT JOIN RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID WHERE RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE = 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " and t1.CONVERSATIONID <" + lastFailedId + " order by t1.CONVERSATIONID desc;");
						}
					} else if (dbServername.equalsIgnoreCase("postgres")) {
						if (lastFailedId.isEmpty()) {
							ids = getIds("select t1.CONVERSATIONID FROM ConversationDescription AS t1 INNER JOIN RequestNotification ON t1.CONVERSATIONID = RequestNotification.OLD_CONV_ID INNER JOIN Notify_WorkOrder ON RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID INNER JOIN WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID LEFT JOIN RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID WHERE RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE = 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " order by t1.CONVERSATIONID desc LIMIT 10;");
						}else {
							ids = getIds("select t1.CONVERSATIONID FROM ConversationDescription AS t1 INNER JOIN RequestNotification ON t1.CONVERSATIONID = RequestNotification.OLD_CONV_ID INNER JOIN Notify_WorkOrder ON RequestNotification.NOTIFICATIONID = Notify_WorkOrder.NOTIFICATIONID INNER JOIN WorkOrder on WorkOrder.WORKORDERID = Notify_WorkOrder.WORKORDERID LEFT JOIN RequestNotificationToDesc on RequestNotification.NOTIFICATIONID = RequestNotificationToDesc.NOTIFICATIONID WHERE RequestNotificationToDesc.NOTIFICATIONID is null and RequestNotification.NOTIFICATIONTYPE = 'conversation' and WorkOrder.HELPDESKID = " + helpDeskID + " and t1.CONVERSATIONID <" + lastFailedId + " order by t1.CONVERSATIONID desc LIMIT 10;");
						}
					}
					if(ids.isEmpty()) {
						break;
					}
					// These lines repeat getRangeFromIds inline, to find the highest and lowest id
					// of the batch for the log message.
					int firstCommaIndex = ids.indexOf(',');
					int lastCommaIndex = ids.lastIndexOf(',');
					String firstItem = firstCommaIndex != -1 ? ids.substring(0, firstCommaIndex) : ids;
					String lastItem = lastCommaIndex != -1 ? ids.substring(lastCommaIndex + 1) : ids;
					// Each copied row gets the original conversation id plus idToAdd as its
					// NOTIFICATIONID, while the description and attachment id are copied
					// unchanged.
					SDQueryExecutor.execUpdate("insert into RequestNotificationToDesc( NOTIFICATIONID, DESCRIPTION, ATTACHMENTID ) select t1.CONVERSATIONID+"+idToAdd+", t1.DESCRIPTION, t1.ATTACHMENTID FROM ConversationDescription as t1 where t1.CONVERSATIONID in ("+ids+");");
					logger.log(Level.INFO, "Insertion into RequestNotificationToDesc table from conversation is successful for range {0} to {1}", new Object[] {firstItem, lastItem});
				} catch (Exception e) {
					String range[] = getRangeFromIds(ids);
					String errorMsg = "Exception while migrating conversation description the range " + range[0] + " to " + range[1] + " " + e.getMessage();
					logger.log(Level.SEVERE, errorMsg);
					// As in the notification branch, the lowest id of the failed batch becomes the
					// new bound and is saved under SKIP_CONVERSATION_ID, so those ten
					// conversations are not retried.
					lastFailedId = range[1];
					GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SKIP_CONVERSATION_ID", "Request_Conversation_Migration_TASK", lastFailedId);
					isCatched = Boolean.TRUE;
					e.printStackTrace();
				}
				Thread.sleep(1000);
			}
			if (isCatched) {
				HdServiceDeskUtil.getInstance().populateSystemLog("Request", "Conversation", "Exception while trying to migrate conversation description. Kindly contact ServiceDeskPlus support.", "", 1, 1);
			}
			return true;
		}
		return true;
	}

	/**
	 * Runs the query and joins the first column of each row as a long into a comma-separated list
	 * in row order, such as "105,104,103". No rows give an empty string, which the callers treat
	 * as the end of the data.
	 */
	public String getIds(String query) throws Exception {
		String ids = SDQueryExecutor.execQuery(query, new SDQueryExecutor.SDDataSetTransformer<String>() {
			@Override
			public String transform(DataSet ds) throws SQLException {
				StringBuilder ids = new StringBuilder();
				while (ds.next()) {
					if (ids.length() > 0) {
						ids.append(",");
					}
					ids.append(ds.getAsLong(1).toString());
				}
				return ids.toString();
			}
		});
		return ids;
	}

	/**
	 * Reads the first column of every row and returns the last one read, so it is a maximum only
	 * when the query returns a single aggregate row or the wanted row last; no rows give 0.
	 */
	private Long getMaxID(String queryString) throws Exception {
		Long maxID = SDQueryExecutor.execQuery(queryString, new SDQueryExecutor.SDDataSetTransformer<Long>() {
			@Override
			public Long transform(DataSet ds) throws SQLException {
				Long max = 0L;
				while (ds.next()) {
					max = ds.getAsLong(1);
				}
				return max;
			}
		});
		return maxID;
	}

	/**
	 * Splits at the first and last comma only, so middle items are ignored; a single id such as
	 * "7" comes back as both ends, and an empty string gives two empty strings.
	 */
	public String[] getRangeFromIds(String ids) { 
		int firstCommaIndex = ids.indexOf(',');
		int lastCommaIndex = ids.lastIndexOf(',');
		String firstItem = firstCommaIndex != -1 ? ids.substring(0, firstCommaIndex) : ids;
		String lastItem = lastCommaIndex != -1 ? ids.substring(lastCommaIndex + 1) : ids;
		return new String[] { firstItem, lastItem };
	}
	
	/**
	 * TIME_LIMIT is read from GlobalConfig on every call, in hours, defaulting to 7. Seven hours
	 * is 7 * 60 * 60 * 1000 = 25,200,000 ms, so the method reports true once that many
	 * milliseconds have passed since startTime.
	 */
	public boolean isTimeLimitExceeded() throws Exception {
		Long defaultTimeLimit = (long) 7;
		String timeLimit = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_LIMIT", "Request_Conversation_Migration", String.valueOf(defaultTimeLimit));
		long elapsedTime = System.currentTimeMillis() - startTime;
		if (elapsedTime >= Long.parseLong(timeLimit) * 60 * 60 * 1000) {
			logger.log(Level.INFO,"Ending the schedule as time limit exceeded");
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes in three phases, each in batches of 1000 under the time limit: Notification rows
	 * linked to Notify_WorkOrder dated at or after timePeriod, then Conversation rows created at
	 * or after timePeriod, then all Arc_Conversation rows. A phase ends when a batch removes fewer
	 * than 1000 rows; only the end of the last phase sets is_Mig_Data_Deletion_Done and returns
	 * true.
	 */
	private boolean deleteDraftAndConversationLastSixMonthsData(Long timePeriod, String installedDbServer) throws Exception {
		logger.log(Level.INFO, "Going to delete last six months notification and conversation data");
		Long maxRecords = 1000L;
		// The counts read in this method are used only in progress log messages and have no effect
		// on when a loop stops.
		Long maxCount = getMaxID("select count(Notification.NOTIFICATIONID) from Notification inner join Notify_WorkOrder on Notification.NOTIFICATIONID=Notify_WorkOrder.NOTIFICATIONID where Notification.NOTIFICATIONDATE >=" + timePeriod);
		logger.log(Level.INFO, "notification maxcount : {0}", new Object[] { maxCount });
		long rowCount = 0L;
		String queryToExecute = "";
		do {
			if (installedDbServer.equalsIgnoreCase("mssql")) {
				queryToExecute = "delete from Notification where NOTIFICATIONID in ( select top " + maxRecords + " notf.NOTIFICATIONID from Notification notf inner join Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID = notf.NOTIFICATIONID where notf.NOTIFICATIONDATE >=" + timePeriod + " order by notf.NOTIFICATIONID desc);";
			} else if (installedDbServer.equalsIgnoreCase("postgres")) {
				queryToExecute = "delete from Notification where NOTIFICATIONID in ( select notf.NOTIFICATIONID from Notification notf inner join Notify_WorkOrder on Notify_WorkOrder.NOTIFICATIONID = notf.NOTIFICATIONID where notf.NOTIFICATIONDATE >=" + timePeriod + " order by notf.NOTIFICATIONID desc LIMIT " + maxRecords + ");";
			}
			int rows_affected = SDQueryExecutor.execUpdate(queryToExecute);
			// A short batch means the phase has no more matching rows. On a rerun after a timeout,
			// phases that are already empty finish after one short delete, so the work continues
			// where it stopped.
			if (rows_affected < 1000) {
				logger.log(Level.INFO, "Notification data deletion sucessfull");
				rowCount = 0;
				maxCount = getMaxID("select count(t1.CONVERSATIONID) from ConversationDescription as t1 inner join Conversation as t2  on t2.CONVERSATIONID = t1.CONVERSATIONID inner join WorkOrder as t3 on t2.WORKORDERID = t3.WORKORDERID where t2.CREATEDTIME>=" + timePeriod);
				logger.log(Level.INFO, "conversation maxcount : {0}", new Object[] { maxCount });
				do {
					if (installedDbServer.equalsIgnoreCase("mssql")) {
						queryToExecute = "delete from Conversation where CONVERSATIONID in ( select top " + maxRecords + " conv.CONVERSATIONID from Conversation conv where conv.CREATEDTIME >= " + timePeriod + " order by conv.CONVERSATIONID desc);";
					} else if (installedDbServer.equalsIgnoreCase("postgres")) {
						queryToExecute = "delete from Conversation where CONVERSATIONID in ( select conv.CONVERSATIONID from Conversation conv where conv.CREATEDTIME >= " + timePeriod + " order by conv.CONVERSATIONID desc LIMIT " + maxRecords + ");";
					}
					int rows_affected1 = SDQueryExecutor.execUpdate(queryToExecute);
					if (rows_affected1 < maxRecords) {
						logger.log(Level.INFO, "Conversation data deletion sucessfull");
						// The Arc_Conversation deletes have no date filter, so this phase removes
						// the table's rows in batches of 1000, highest ids first.
						maxCount = getMaxID("select max(Arc_Conversation.CONVERSATIONID) from Arc_Conversation inner join Arc_WorkOrder on Arc_Conversation.WORKORDERID=Arc_WorkOrder.WORKORDERID");
						logger.log(Level.INFO, "archive maxcount : {0}", new Object[] { maxCount });
						do {
							if (installedDbServer.equalsIgnoreCase("mssql")) {
								queryToExecute = "delete from Arc_Conversation where CONVERSATIONID in ( select top " + maxRecords + " arcconv.CONVERSATIONID from Arc_Conversation arcconv order by arcconv.CONVERSATIONID desc);";
							} else if (installedDbServer.equalsIgnoreCase("postgres")) {
								queryToExecute = "delete from Arc_Conversation where CONVERSATIONID in ( select arcconv.CONVERSATIONID from Arc_Conversation arcconv order by arcconv.CONVERSATIONID desc LIMIT " + maxRecords + ");";
							}
							int rows_affected2 = SDQueryExecutor.execUpdate(queryToExecute);
							if (rows_affected2 < maxRecords) {
								logger.log(Level.INFO, "Arc conversation data deletion is successfull");
								logger.log(Level.INFO, "Data deletion completed");
								 GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("is_Mig_Data_Deletion_Done", "Request_Conversation_Migration", "true");
								return true; 
							}
							rowCount += rows_affected2;
							logger.log(Level.INFO, "Deletion from arc_conversation of migrated data has been successfully done for {0} rows out of {1} rows", new Object[] { rowCount, maxCount });
						} while (!isTimeLimitExceeded());
						return false;
					}
					rowCount += rows_affected1;
					logger.log(Level.INFO, "Deletion from conversation of migrated data has been successfully done for {0} rows out of {1} rows",new Object[] { rowCount, maxCount });
				} while (!isTimeLimitExceeded());
				return false;
			}
			rowCount += rows_affected;
			logger.log(Level.INFO, "Deletion from notification of migrated data has been successfully done for {0} rows out of {1} rows",new Object[] { rowCount, maxCount });
		} while (!isTimeLimitExceeded());
		return false;
	}

		/**
		 * Clears WoNotification in batches of 1000: each pass deletes the Notification rows for
		 * the lowest 1000 mapped ids, then those mapping rows. The Notification delete must come
		 * first, because both statements pick the same lowest ids from WoNotification. A batch
		 * under 1000 drops the table, disables the task and returns true; reaching the time limit
		 * returns false, and an exception is logged and the method returns true.
		 */
		public boolean deleteDataAndMappingTable(String installedDbServer){
			try{
				logger.log(Level.INFO,"Inside the deleteMappingTable");
				Long maxCount = getMaxID("select count(NOTIFICATIONID) from WoNotification");
				Long maxRecords = 1000L;
				logger.log(Level.INFO, "archive maxcount : {0}", new Object[] { maxCount });
				Long rowCount = 0L;
				String queryToExecute = "";
				String queryForNotification = "";
				do {
					if (installedDbServer.equalsIgnoreCase("mssql")) {
						queryForNotification = "delete from Notification where NOTIFICATIONID in (select top " + maxRecords + " NOTIFICATIONID from WoNotification order by WoNotification.NOTIFICATIONID);";
						queryToExecute = "delete from WoNotification where notificationid in (select top " + maxRecords + " NOTIFICATIONID from WoNotification order by WoNotification.NOTIFICATIONID);";
					} else if (installedDbServer.equalsIgnoreCase("postgres")) {
						queryForNotification = "delete from Notification where NOTIFICATIONID in (select NOTIFICATIONID from WoNotification order by WoNotification.NOTIFICATIONID LIMIT " + maxRecords + ");";
						queryToExecute = "delete from WoNotification where NOTIFICATIONID in (select NOTIFICATIONID from WoNotification order by WoNotification.NOTIFICATIONID LIMIT " + maxRecords + ");";
					}
					SDQueryExecutor.execUpdate(queryForNotification); // delete the mapped notifications before their mapping rows
					int rows_affected = SDQueryExecutor.execUpdate(queryToExecute);
					if (rows_affected < maxRecords) {
						logger.log(Level.INFO, "Going to drop the table WoNotification");
						DataAccessUtil.getInstance().dropTable("WoNotification");
						disableScheduleTask();
						return true;
					}
					rowCount = rowCount + rows_affected;
					logger.log(Level.INFO, "Deletion from system notification mapping has been successfully done for {0} rows out of {1} rows",new Object[] { rowCount, maxCount });
				} while (!isTimeLimitExceeded());
				return false;
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception in deleteMappingTable", e);
				e.printStackTrace();
			}
			return true;
		}

		private void disableScheduleTask() throws Exception {
			// Loads the TaskEngine_Task row named RequestConversationMigrationTemplate joined to
			// its Task_Input row on TASK_ID.
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TaskEngine_Task"));
			sq.addSelectColumn(Column.getColumn("TaskEngine_Task", "*"));
			sq.addSelectColumn(Column.getColumn("Task_Input", "*"));
			Criteria c = new Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"), "RequestConversationMigrationTemplate", 0);
			sq.setCriteria(c);
			String[] column1 = { "TASK_ID" };
			String[] column2 = { "TASK_ID" };
			Join j1 = new Join("TaskEngine_Task", "Task_Input", column1, column2, 2);
			sq.addJoin(j1);

			DataObject doObject = DataAccessUtil.getInstance().get(sq);
			// When no matching task is found nothing changes; otherwise ADMIN_STATUS on the first
			// Task_Input row is set to 4 and written back.
			if (!doObject.isEmpty()) {
				Row row = doObject.getFirstRow("Task_Input");
				row.set("ADMIN_STATUS", 4);
				doObject.updateRow(row);
				DataAccessUtil.getInstance().update(doObject);
			}
		}

		@Override
		public void stopTask() {
			logger.log(Level.INFO, "RequestConversationMigration ---> stopTask() called ... ");
		}

	}
