/*
 * Runs a set of periodic purge jobs, called in a fixed order by executeCleanupAction. The jobs
 * cover config-gated module deletions built as criteria, trashed requests and changes, trashed
 * solutions and topics, old script output folders, old dynamic notifications, old SLA escalations
 * of completed requests, and system notifications on closed requests in both active and archive
 * tables. Several jobs switch the thread-local helpdesk to reach each portal and restore it
 * afterwards. The SLA and notification jobs share a one-hour wall-clock budget measured from their
 * own start. Most jobs catch and log their own exceptions, so one failing job does not stop the
 * ones after it.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.DeleteUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveUtil;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.kbase.util.TopicUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.StabilityGlobalConfigUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lazily created singleton; every cleanup job is an instance method run through the object
 * returned by getInstance.
 */
public class CleanupUtil {

	private static Logger logger = Logger.getLogger(CleanupUtil.class.getName());
	/**
	 * Created on the first getInstance call and reused after that; only read and written inside
	 * the synchronized getInstance.
	 */
	private static CleanupUtil cleanupUtil = null;

	/**
	 * Synchronized so that concurrent first calls cannot each create an instance; later calls
	 * return the same object.
	 */
	public static synchronized CleanupUtil getInstance() throws Exception {
		if (cleanupUtil == null) {
			cleanupUtil = new CleanupUtil();
		}
		return cleanupUtil;
	}

	/**
	 * Table-backed cleanup kinds. Each constant needs a case in isModuleEnabled and
	 * getCleanupCriteria, or those methods throw EnumConstantNotPresentException, which
	 * handleModuleCleanup catches and logs. The date-based constants also need a case in
	 * getCleanUpLimitFromDB.
	 */
	enum Module {
		RECENT_ITEMS, TASK_REMINDER_SCHEDULE_ENTRIES, ACC_SESSION, AUDIT_RECORDS
	}

	/**
	 * Modules in this list are cleaned once per portal through
	 * handleHelpdeskSpecificModuleCleanup; every other module is cleaned once in the current
	 * context. Arrays.asList() with no arguments gives an empty fixed-size list, so at present
	 * every module takes the single-pass path.
	 */
	private List<Module> portalBasedModules = Arrays.asList();

	/**
	 * Module cleanups run first, then the trash purges, then file and notification housekeeping.
	 * The release purge on the next lines is not wrapped in a try, so an exception it throws
	 * leaves this method and skips the steps after it.
	 */
	public void executeCleanupAction() {

		for (Module module : Module.values()) {
			if (portalBasedModules.contains(module)) {
				handleHelpdeskSpecificModuleCleanup(module);
			}
			else {
				handleModuleCleanup(module);
			}
		}
		cleanTrashWorkOrders();
		ReleaseUtil.getInstance().cleanTrashedReleases();
		cleanTrashedChanges();
		// Solutions and topics share one try, so a failure while cleaning solutions also skips the
		// topic cleanup.
		try {
			SolutionUtil.getInstance().cleanTrashedSolutions();
			TopicUtil.getInstance().cleanTrashedTopics();
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred while deleting trashed topics and solutions", e);
		}
		delScriptExecutorOutputFiles();
		cleanDynamicNotificationEntries();
		deleteOldRequestSlaEscalations();
		handleClosedSysNotificationDelete();
	}

	/**
	 * Saves the active helpdesk, loads each configured portal in turn into the thread-local and
	 * runs the normal module cleanup there, then reloads the saved helpdesk. handleModuleCleanup
	 * catches its own exceptions, so a failing portal does not stop the loop.
	 */
	private void handleHelpdeskSpecificModuleCleanup(Module module) {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
			logMessage(module.name(), "Going to cleanup " + module + " for the portal :: " + helpdeskId);
			MDHThreadLocal.loadHelpdeskDetails(helpdeskId);
			handleModuleCleanup(module);
		}
		// Restores the caller's helpdesk so that later jobs run in the same context they started
		// in.
		MDHThreadLocal.loadHelpdeskDetails(currentHelpdeskId);
	}

	/**
	 * Writes to the Java logger and to the system log under the CLEANUP category. A failure while
	 * writing the system log is only printed, so logging can never abort a cleanup step.
	 */
	private void logMessage(String module, String message) {
		logger.log(Level.INFO, message);
		try {
			ServiceDeskUtil.getInstance().populateSystemLog("CLEANUP", module, message, "", 2, 4);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every listed case reads the same key, CAN_CLEANUP_AUDIT_RECORD, so one setting turns all
	 * four modules on or off together. equalsIgnoreCase returns false for null, so a missing value
	 * counts as disabled.
	 */
	private boolean isModuleEnabled(Module module) throws Exception {
		switch (module) {
			case RECENT_ITEMS:
			case ACC_SESSION:
			case TASK_REMINDER_SCHEDULE_ENTRIES:
			case AUDIT_RECORDS:
				return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("CAN_CLEANUP_AUDIT_RECORD", "CLEANUP_TASK"));
			default:
				throw new EnumConstantNotPresentException(Module.class, module.name());
		}
	}

	/**
	 * Builds the criteria that DataAccessUtil.delete receives. The table to delete from follows
	 * from the criterion's column. RECENT_ITEMS and ACC_SESSION compare a date column with the
	 * millis of N days ago, where N comes from getCleanUpLimitFromDB. The schedule case matches
	 * against a subquery. AUDIT_RECORDS compares AUDITID with null and has no date limit.
	 */
	private Criteria getCleanupCriteria(Module module) throws Exception {
		switch (module) {
			case RECENT_ITEMS:
				return new Criteria(Column.getColumn("RecentItems", "DATE"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), 7);
			case ACC_SESSION:
				return new Criteria(Column.getColumn("AaaAccSession", "OPENTIME"), DateTime.getMillisBeforeDays(getCleanUpLimitFromDB(module)), 7);
			case TASK_REMINDER_SCHEDULE_ENTRIES:
			{
				// The subquery selects the SCHEDULE_ID of Task_Input rows joined to
				// TaskDetailsReminder on INSTANCE_ID, with a SCHEDULE_TIME condition against null.
				// It is then narrowed by the custom-schedule and maintenance schedule id lists.
				SelectQuery innerQuery = new SelectQueryImpl(Table.getTable("Task_Input"));
				Join taskReminderJoin = new Join("Task_Input", "TaskDetailsReminder", new String[]{"INSTANCE_ID"}, new String[]{"INSTANCE_ID"}, 1);
				Criteria nullCriteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_TIME"), null, 0);
				// getCustomSchedulesList switches the helpdesk across all portals and restores it.
				// If it throws, the criteria is never built and handleModuleCleanup logs the
				// failure.
				ArrayList customSchedulesList = getCustomSchedulesList();
				// The schedule-id condition is added only when the list has entries, so no
				// criterion is ever built with an empty array.
				if(customSchedulesList.size()>0) {
					Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), customSchedulesList.toArray(), 9);
					nullCriteria= nullCriteria.and(crit);
				}
				ArrayList maintenanceToScheduleMapping = getMaintenanceToScheduleMappingList();
				if(maintenanceToScheduleMapping.size()>0) {
					Criteria crit = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), maintenanceToScheduleMapping.toArray(), 9);
					nullCriteria= nullCriteria.and(crit);
				}
				innerQuery.addSelectColumn(Column.getColumn("Task_Input", "SCHEDULE_ID"));
				innerQuery.addJoin(taskReminderJoin);
				innerQuery.setCriteria(nullCriteria);
				// The outer criterion targets Schedule.SCHEDULE_ID, so the delete acts on Schedule
				// rows matched against the subquery result, aliased ScheduleId2.
				return new Criteria(Column.getColumn("Schedule", "SCHEDULE_ID"), new DerivedColumn("ScheduleId2", innerQuery), 8);
			}
			case AUDIT_RECORDS:
				return new Criteria(Column.getColumn("AuditRecord", "AUDITID"), null, 1);
		}
		// Reached only for a constant that has no case above. It also satisfies the compiler's
		// need for a return path after the switch.
		throw new EnumConstantNotPresentException(Module.class, module.name());
	}

	/**
	 * The flow is an enabled check, criteria building, the delete and a timing log. Any exception,
	 * including a disabled lookup failing or a bad limit value, ends in the catch and is reported
	 * only as a message naming the module.
	 */
	private void handleModuleCleanup(Module module) {
		try {
			if (!isModuleEnabled(module)) {
				logMessage(module.name(), module + " Cleaning is disabled.");
				return;
			}

			logMessage(module.name(), "Process for cleaning " + module + " data started.");
			long startTime = System.currentTimeMillis();
			Criteria deleteCriteria = getCleanupCriteria(module);

			logger.log(Level.INFO, "Criteria for cleaning " + module + " is " + deleteCriteria);

			// One delete call removes every row matching the criteria; there is no batching for
			// these modules.
			DataAccessUtil.getInstance().delete(deleteCriteria);

			logMessage(module.name(), module + " data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms");
		}
		catch (Exception ex) {
			logMessage(module.name(), "Exception occurred while cleaning " + module + " data.");
		}
	}
	
	/**
	 * Reads a day limit from config. RECENT_ITEMS is capped at 60, so 90 becomes 60 and 30 stays
	 * 30. A positive ACC_SESSION value is clamped to the range 7 to 365, so 3 becomes 7, 500
	 * becomes 365 and 30 stays 30; zero or a negative value is returned unchanged. A missing or
	 * non-numeric value makes parseInt throw NumberFormatException, which reaches
	 * handleModuleCleanup's catch.
	 */
	private int getCleanUpLimitFromDB(Module module) throws Exception {
		int timeLimitInDays;
		switch (module) {
            case RECENT_ITEMS:
				timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_RI_LIMIT", "CLEANUP_TASK"));
                return Math.min(timeLimitInDays, 60);
			case ACC_SESSION:
				timeLimitInDays = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("CLEANUP_ACC_SESSION_LIMIT", "CLEANUP_TASK"));
                if (timeLimitInDays > 0) return Math.max(7, Math.min(timeLimitInDays, 365));
                else return timeLimitInDays;
            default:
				// Only the two date-based modules call this method, so any other constant is
				// rejected here.
				throw new UnsupportedOperationException(module.name());
		}
	}
	
	/**
	 * Runs the given query and, for each Arc_Notification row, deletes the description file
	 * rootDir/archive/arcNotification/<descFolder>/<id>.html. For id 42 whose desc folder is d1,
	 * that is .../arcNotification/d1/42.html. No separator is inserted between the root dir and
	 * "archive". A failure on one file is logged and the loop moves on.
	 */
	private void clearArchiveNotificationDescFile(SelectQuery selectQuery) throws Exception {
        String rootDir = SDDataManager.getInstance().getRootDir()+"archive"+File.separator+"arcNotification";
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        if(!dataObject.isEmpty()) {
        	Iterator iter = dataObject.getRows("Arc_Notification");
        	while(iter.hasNext()) {
        		Row r = (Row)iter.next();
        		Long id = (Long) r.get("NOTIFICATIONID");
        		try {
            		String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
        			Files.deleteIfExists(Paths.get(new StringBuilder(rootDir).append(File.separator).append(subDir).append(File.separator).append(id).append(".html").toString()));	
        		}
				catch (Exception e) {
					logger.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}",new Object[] {id, e});
				}
        	}
        }
    }
	
	/**
	 * Selects WORKORDERDELETEHISTORY rows whose DELETEDDATE is compared with the millis of N days
	 * ago, where N comes from WorkOrderUtil's trash time limit. It collects their WORKORDERIDs and
	 * hands them to the work-order API in one bulk delete.
	 */
	private void cleanTrashWorkOrders() {
		List<Long> woIDs = new ArrayList<>();
		try {
			Criteria trashCriteria = new Criteria(Column.getColumn("WORKORDERDELETEHISTORY", "DELETEDDATE"), DateTime.getMillisBeforeDays(WorkOrderUtil.getInstance().getTimeLimitForDeletingTrashedRequests()), 6);
			DataObject trashObject = DataAccessUtil.getInstance().get("WORKORDERDELETEHISTORY", trashCriteria);
			// The table check covers an empty result, whose DataObject holds no rows for the
			// table.
			if (trashObject.containsTable("WORKORDERDELETEHISTORY")) {
				Iterator trashRows = trashObject.getRows("WORKORDERDELETEHISTORY");
				while (trashRows.hasNext()) {
					// The id is read through toString and parseLong, so this works whatever
					// numeric type the Row returns for the column.
					woIDs.add(Long.parseLong(((Row) trashRows.next()).get("WORKORDERID").toString()));
				}
				if(woIDs.size()>0) {
					WorkOrderAPIUtil.getInstance().deleteWorkOrders(woIDs.toArray(new Long[0]), true);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same pattern as cleanTrashWorkOrders, with a fixed 30-day cutoff on
	 * ChangeDetails.DELETEDTIME. The collected ids are handed to deleteChangesForCleanUp, and any
	 * exception from it is printed here.
	 */
	private void cleanTrashedChanges() {
		List<Long> changeIds = new ArrayList<>();
		try {
			Criteria trashCriteria = new Criteria(Column.getColumn("ChangeDetails", "DELETEDTIME"), DateTime.getMillisBeforeDays(30), 6);
			DataObject trashObject = DataAccessUtil.getInstance().get("ChangeDetails", trashCriteria);
			if (trashObject.containsTable("ChangeDetails")) {
				Iterator trashRows = trashObject.getRows("ChangeDetails");
				while (trashRows.hasNext()) {
					Row row = ((Row) trashRows.next());
					changeIds.add(row.getLong("CHANGEID"));
				}
				// Skips the API call when nothing matched, so the bulk delete never gets an empty
				// array.
				if(changeIds.size()>0) {
					deleteChangesForCleanUp(changeIds.toArray(new Long[0]));
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Switches the thread-local helpdesk to read every portal's mappings and restores it in the
	 * finally block. Ids are de-duplicated. An error partway through is passed on to the caller.
	 */
	private ArrayList getCustomSchedulesList() throws Exception {
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		ArrayList list = new ArrayList();
		try {
			Map helpdeskMap = MDHSettings.getInstance().getHelpdeskDetails();
			Iterator itr = helpdeskMap.keySet().iterator();
			while (itr.hasNext()) {
				Long helpdeskID = (Long) itr.next();
				MDHThreadLocal.setHelpdeskId(helpdeskID);
				// A null criteria fetches every Custom_Schedule_Mapping row visible in the
				// helpdesk context set just above.
				DataObject customScheduleObj = DataAccessUtil.getInstance().get("Custom_Schedule_Mapping", (Criteria) null);
				Iterator itr1 = customScheduleObj.getRows("Custom_Schedule_Mapping");
				while (itr1.hasNext()) {
					Row row = ((Row) itr1.next());
					Long scheduleid = row.getLong("SCHEDULE_ID");
					if (!list.contains(scheduleid)) {
						list.add(scheduleid);
					}
				}

			}


		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
		return list;

	}

	/**
	 * Reads all MaintenanceToScheduleMapping rows with no helpdesk switch and returns their
	 * distinct SCHEDULE_IDs. Any failure is rethrown as a RuntimeException, so getCleanupCriteria
	 * fails and handleModuleCleanup logs it.
	 */
	private ArrayList getMaintenanceToScheduleMappingList() {
		ArrayList list = new ArrayList();
		try {
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MaintenanceToScheduleMapping"));
			sql.addSelectColumn(Column.getColumn("MaintenanceToScheduleMapping", "*"));
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			Iterator itr = dob.getRows("MaintenanceToScheduleMapping");
			while (itr.hasNext()) {
				Row row = ((Row) itr.next());
				Long scheduleID = row.getLong("SCHEDULE_ID");
				if (!list.contains(scheduleID)) {
					list.add(scheduleID);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return list;
	}

	/**
	 * Keeps the output folders for today and the five days before, six names in the dd-MM-yyyy
	 * form. Every other subdirectory of integration/custom_scripts/output is removed recursively,
	 * while plain files are left alone. A folder whose name is not exactly in that form is always
	 * deleted.
	 */
	private void delScriptExecutorOutputFiles() {
		try {
			long startTime = System.currentTimeMillis();
			// Locale.US keeps the formatted day and month digits in a fixed form, so they can
			// match folder names exactly.
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			Calendar cal = Calendar.getInstance();
			Date date = cal.getTime();
			ArrayList dateList = new ArrayList();
			dateList.add(sdf.format(date));
			// Starts at 1 because today's name was added above. Each pass steps the calendar back
			// one more day, for five extra names.
			for (int i = 1; i < 6; i++) {
				cal.add(Calendar.DATE, -1);
				date = cal.getTime();
				dateList.add(sdf.format(date));
			}
			String base_path = SDDataManager.getInstance().getRootDir() + "integration" + File.separator + "custom_scripts";
			String outputPath = base_path + File.separator + "output";
			File folders = new File(outputPath);
			// listFiles returns null when the output directory does not exist. The loop then
			// throws, which lands in the catch and logs the failure message.
			File[] listOfFiles = folders.listFiles();
			for (File folderPath: listOfFiles) {
				if (folderPath.isDirectory()) {
					String folderName = folderPath.getName();
					if (!dateList.contains(folderName)) {
						FileUtils.deleteDirectory(folderPath);
					}
				}
			}
			logMessage("Script", "Script executor files deleted successfully in " + (System.currentTimeMillis() - startTime) + " ms");
		}
		catch (Exception e) {
			e.printStackTrace();
			logMessage("Script", "Exception while deleting the script executor files");
		}
	}
	
	/**
	 * Bulk-deletes the changes through the API as the system user. It then walks the
	 * response_status array and collects the id of each entry whose status equals "failed",
	 * ignoring case. Those ids are logged and written to the system log without throwing. A
	 * missing response_status key makes getJSONArray throw, and the exception goes to
	 * cleanTrashedChanges.
	 */
	private void deleteChangesForCleanUp(Long[] toArray) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeBulkDelete("change", toArray, null, HdServiceDeskUtil.getInstance().getSystemUser(), true, true, false, null, false);
		JSONObject deletedJson = apiRequest.result.getResultJSON(EntityOperation.GET);
		JSONArray responseArray = deletedJson.getJSONArray("response_status");
		ArrayList<Long> failedToDeleteList = new ArrayList<Long>();
		if (responseArray.length() > 0) {
			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject responseJson = responseArray.getJSONObject(i);
				if (responseJson != null) {
					String status = responseJson.optString("status");
					if (status != null && status.equalsIgnoreCase("failed")) {
						failedToDeleteList.add(responseJson.getLong("id"));
					}
				}
			}
		}
		
		if(failedToDeleteList.size()>0) {
			logger.log(Level.WARNING, "CleanUpSchedule: The following Change Ids failed to delete from Trash: "+failedToDeleteList);
			ServiceDeskUtil.getInstance().populateSystemLog("Change", "", "The following Change Ids failed to delete from Trash: "+failedToDeleteList, "", 3, 3);
		}
		
		
	}
	
	/**
	 * Deletes DynamicNotifications rows whose NOTIFY_TIME is compared with the millis of 30 days
	 * ago, in batches bounded by Range(0, 5000). Each batch is removed from the DataObject and
	 * persisted through update. Deleted rows no longer match, so re-running the same query returns
	 * the next batch, until a fetch comes back without the table.
	 */
	private void cleanDynamicNotificationEntries() {
		logger.log(Level.INFO, "cleanDynamicNotificationEntries starts....");
		try {
			long startTime = System.currentTimeMillis();
			int noOfRows = 5000;
			SelectQuery sql = new SelectQueryImpl(new Table("DynamicNotifications"));
			sql.addSelectColumn(Column.getColumn("DynamicNotifications", "DYNAMICNOTIFICATIONID"));
			sql.addSelectColumn(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"));
			Criteria crit = new Criteria(Column.getColumn("DynamicNotifications", "NOTIFY_TIME"), DateTime.getMillisBeforeDays(30), 7);
			sql.setCriteria(crit);
			Range range = new Range(0, noOfRows);
			sql.setRange(range);
			DataObject notifObj = DataAccessUtil.getInstance().get(sql);
			// Stops once a fetch comes back null or without DynamicNotifications rows, which means
			// nothing old is left.
			while(notifObj != null && notifObj.containsTable("DynamicNotifications")) {
				notifObj.deleteRows("DynamicNotifications", (Criteria)null);
				DataAccessUtil.getInstance().update(notifObj);
				range = new Range(0, noOfRows);
				sql.setRange(range);
				notifObj = DataAccessUtil.getInstance().get(sql);
			}
			logMessage("Dynamic Notificaitons", "Dynamic Notifications data cleaned successfully in " + (System.currentTimeMillis() - startTime) + " ms");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		logger.log(Level.INFO, "cleanDynamicNotificationEntries ends....");
	}
	
	/**
	 * For each helpdesk that is not retired or license-expired, repeatedly selects up to one batch
	 * of RequestSLAEscalations ids older than the cutoff whose request is in a completed status.
	 * It deletes them by id and pauses one second between batches. The whole method returns once
	 * 3,600,000 ms, one hour, have passed, and any helpdesks left are not visited. It filters on
	 * WorkOrder.HELPDESKID in the query rather than switching the thread-local helpdesk.
	 */
	private void deleteOldRequestSlaEscalations() {
		
		try {
			logger.log(Level.INFO, "Inside the deleteOldRequestSlaEscalations method");
			long maxExecutionTimeMillis = 3600000;
			long methodStartTimeMillis = System.currentTimeMillis();
    		Calendar calendar = Calendar.getInstance();
            // The config value defaults to "12". Field 2 of java.util.Calendar is Calendar.MONTH,
            // so the cutoff is that many months back; 12 gives one year ago, and another setting
            // changes it despite the variable name.
            int duration = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("SLA_DELETION_DURATION", "REQUEST_ESCALATION_CLEANUP", "12"));
            calendar.add(2, -duration);
            Long lastOneYear = calendar.getTimeInMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
            	if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
            		ArrayList<Long> completedStatus = getCompletedStatus(helpdeskId);
                    SelectQuery getIdQuery = getSelectQueryForRequestSLAEscalation(lastOneYear, completedStatus, helpdeskId);
                    // The time budget is checked before each batch. The loop relies on deleted
                    // rows no longer matching, so the same query yields the next batch, and it
                    // breaks when a fetch returns no ids.
                    while (true) {
                    	long currentTimeMillis = System.currentTimeMillis();
                    	if (currentTimeMillis - methodStartTimeMillis >= maxExecutionTimeMillis) {
                            return;
                        }
                        DataObject reqEscObj = DataAccessUtil.getInstance().get(getIdQuery);
                        ArrayList idArray = new ArrayList();
                        Iterator itr = reqEscObj.get("RequestSLAEscalations", "ID");
                        itr.forEachRemaining(idArray::add);
                        if (idArray.size() <= 0) {
                            break;
                        }
                        DeleteQueryImpl deleteQuery = new DeleteQueryImpl("RequestSLAEscalations");
                        // The delete is keyed on exactly the ids just fetched, so it removes only
                        // rows already confirmed to match the selection.
                        Criteria deleteCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ID"), idArray.toArray(), 8);
                        deleteQuery.setCriteria(deleteCriteria);
                        DeleteUtil.executeDelete(deleteQuery);
                        Thread.sleep(1000);
                    }
            	}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error occurred in deleteOldRequestSlaEscalations", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the reusable batch query. It joins RequestSLAEscalations.ITEMID to WorkOrderStates
	 * and then to WorkOrder, compares ESCALATIONTIME with the cutoff, and restricts the rows to
	 * the given helpdesk and the given status ids. Range(1, 100) bounds each fetch.
	 */
	private SelectQuery getSelectQueryForRequestSLAEscalation(Long lastOneYear, ArrayList<Long> completedStatus, Long helpDeskID) {
		SelectQueryImpl getIdQuery = new SelectQueryImpl(Table.getTable("RequestSLAEscalations"));
		getIdQuery.addSelectColumn(new Column("RequestSLAEscalations", "ID"));
        Criteria selectCriteria = new Criteria(Column.getColumn("RequestSLAEscalations", "ESCALATIONTIME"), lastOneYear, 7);
        getIdQuery.addJoin(new Join("RequestSLAEscalations", "WorkOrderStates", new String[] { "ITEMID" }, new String[] { "WORKORDERID" }, 2));
        getIdQuery.addJoin(new Join("WorkOrderStates", "WorkOrder", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 2));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrder", "HELPDESKID"), helpDeskID, 0));
        selectCriteria = selectCriteria.and(new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), completedStatus.toArray(), 8));
        getIdQuery.setCriteria(selectCriteria);
        Range range = new Range(1,100);
        getIdQuery.setRange(range);
        return getIdQuery;
	}
	
	/**
	 * Returns the STATUSID values of the helpdesk's StatusDefinition rows whose ISPENDING and
	 * STATUSSTOPCLOCK are both compared with false. These status ids are what the SLA cleanup
	 * treats as completed. The pending condition appears twice in the AND chain, which selects the
	 * same rows as using it once.
	 */
	public ArrayList<Long> getCompletedStatus(Long helpdeskId) throws Exception {
        ArrayList<Long> completedStatus = new ArrayList<Long>();
        SelectQuery statusSelectQuery = new SelectQueryImpl(Table.getTable("StatusDefinition"));
        statusSelectQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
        Criteria pendingCriteria = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0);
        Criteria stopTimerCriteria = pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), false, 0));
        Criteria finalCriteria = stopTimerCriteria.and(pendingCriteria.and(new Criteria(Column.getColumn("StatusDefinition", "HELPDESKID"), helpdeskId, 0)));
        statusSelectQuery.setCriteria(finalCriteria);
        DataObject statusDo = DataAccessUtil.getInstance().get(statusSelectQuery);
        Iterator itr = statusDo.getRows("StatusDefinition");
        while (itr.hasNext()) {
            Row statusRow = (Row) itr.next();
            Long statusId = statusRow.getLong("STATUSID");
            completedStatus.add(statusId);
        }
        return completedStatus;
    }
	
	/**
	 * Walks every helpdesk that is not retired or license-expired, sets it in the thread-local and
	 * checks its stability flag. If enabled, it reads MonthCriteria and sets the cutoff to
	 * months*30 days, so 6 gives 180 days. Active and then archived notifications are deleted,
	 * both sharing one start time and one-hour budget across all helpdesks. An exception, such as
	 * a non-numeric MonthCriteria, ends the walk, and the finally restores the caller's helpdesk.
	 */
	public void handleClosedSysNotificationDelete() {
		Long currentHelpdeskId = MDHThreadLocal.getHelpdesk();
		try {
			long maxExecutionTimeMillis = 3600000;
			long methodStartTimeMillis = System.currentTimeMillis();
            Map<Long, String> helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
            for (Long helpdeskId : helpdeskDetails.keySet()) {
            	if(!MDHSettings.getInstance().isRetiredOrLicenseExpiredHelpdesk(helpdeskId)) {
            		MDHThreadLocal.setHelpdeskId(helpdeskId);
            		if("true".equalsIgnoreCase(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("ISENABLED", "CleanClosedWOSystemNotification")))
                    {
                		int months = Integer.parseInt(StabilityGlobalConfigUtil.getInstance().getStabilityConfigValue("MonthCriteria", "CleanClosedWOSystemNotification"));
                        long criteriaTime = DateTime.getMillisBeforeDays(months*30);
                        // Active data deletion
                        handleActiveDelete(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
                        // Archive data deletion
                        handleArchNotification(methodStartTimeMillis, maxExecutionTimeMillis, criteriaTime);
                    }
            	}
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in handleClosedSysNotificationDelete", e);
            e.printStackTrace();
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskId);
        }
	}
	
	/**
	 * Selects RequestNotification rows through Notify_WorkOrder, WorkOrder and WorkOrderStates.
	 * Only rows with the Closed status id, IS_SYSTEM_NOTIFICATION true and a COMPLETEDTIME
	 * compared with the cutoff are taken, in batches bounded by Range(1, 500). Attachments and
	 * media are flagged before the delete because both are located through mapping rows keyed by
	 * these notification ids. Deleted rows drop out of the query, so the same range yields the
	 * next batch until it is empty or the time budget runs out.
	 */
	public void handleActiveDelete(Long methodStartTime, Long maxExecutionTimeMillis, long criteriaTime) throws Exception {
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("RequestNotification"));
	    selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "NOTIFICATIONID"));
	    // OLD_CONV_ID is fetched so that getOldNotificationIds can filter this batch in memory
	    // without another query.
	    selectQuery.addSelectColumn(Column.getColumn("RequestNotification", "OLD_CONV_ID"));

	    Join notifyWoJoin = new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
	    Join workorderJoin = new Join("Notify_WorkOrder", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);
	    Join workorderStatesJoin = new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);

	    Criteria criteria = new Criteria(Column.getColumn("WorkOrderStates", "STATUSID"), HdServiceDeskUtil.getInstance().getStatusID("Closed"), 0
	    ).and(new Criteria(Column.getColumn("RequestNotification", "IS_SYSTEM_NOTIFICATION"), true, 0)
	    ).and(new Criteria(Column.getColumn("WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));

	    selectQuery.addJoin(notifyWoJoin);
	    selectQuery.addJoin(workorderJoin);
	    selectQuery.addJoin(workorderStatesJoin);
	    selectQuery.setCriteria(criteria);

	    Range range = new Range(1, 500);
	    selectQuery.setRange(range);

	    while (!isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
	        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

	        ArrayList<Long> notificationIds = getIds(dataObject, "RequestNotification", "NOTIFICATIONID");
	        if (notificationIds.isEmpty()) {
	            break; // No more records to delete
	        }

	        Column column = Column.getColumn("RequestNotification", "NOTIFICATIONID");
	        Criteria deleteCriteria = new Criteria(column, notificationIds.toArray(), 8);

	        handleActiveDataAttachmentDeletion(notificationIds);
	        handleMediaDetails(notificationIds, "RequestNotificationImages", "MEDIAID", "NOTIFICATIONID");
	        DataAccessUtil.getInstance().delete(deleteCriteria);
	        
	        // Runs only while the conversation-data deletion flag is unset. Old-conversation ids
	        // from this batch get their NotificationToDesc attachments flagged, unless migration
	        // is done, and an insert built by SDArchiveUtil is executed. A failure here is logged
	        // at INFO and does not stop the batch loop.
	        boolean isDeletionDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Data_Deletion", "false"));
			if (!isDeletionDone) {
				try {
					ArrayList<Long> oldNotificationIds = getOldNotificationIds(dataObject);
					if (!oldNotificationIds.isEmpty()) {
						boolean isMigrationDone = Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_COMPLETED", "Request_Conversation_Migration", "false"));
						if (!isMigrationDone) {
							AttachmentAPIUtil.getInstance().setAttachmentAsDelete(oldNotificationIds, "NotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
						}
						String insertQuery = SDArchiveUtil.getInstance().queryBuilder(oldNotificationIds);
						SDQueryExecutor.execUpdate(insertQuery);
					}

				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occurred in inserting data to temp delete table during cleanup", e);
				}
			}
	    }
	}
	
	
	/**
	 * Archive counterpart of handleActiveDelete. It matches Arc_WorkOrder.STATUSNAME against the
	 * Closed status name, Arc_Notification.SENDERID against the system user, and COMPLETEDTIME
	 * against the cutoff, in batches bounded by Range(1, 500). Description files, attachments and
	 * media are handled before the rows are deleted. It loops until a batch is empty or the shared
	 * time budget is spent.
	 */
	public void handleArchNotification(Long methodStartTime, long maxExecutionTimeMillis, long criteriaTime) throws Exception {
	    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("Arc_Notification"));
	    selectQuery.addSelectColumn(Column.getColumn("Arc_Notification", "NOTIFICATIONID"));

	    Join notifyWoJoin = new Join("Arc_Notification", "Arc_Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, 1);
	    Join workorderJoin = new Join("Arc_Notify_WorkOrder", "Arc_WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1);

	    Criteria criteria = new Criteria(Column.getColumn("Arc_WorkOrder", "STATUSNAME"), SDUtil.getStatusName(HdServiceDeskUtil.getInstance().getStatusID("Closed"), "Closed"), 0).and(new Criteria(Column.getColumn("Arc_Notification", "SENDERID"), HdServiceDeskUtil.getInstance().getSystemUser(), 0)).and(new Criteria(Column.getColumn("Arc_WorkOrder", "COMPLETEDTIME"), criteriaTime, 7));

	    selectQuery.addJoin(notifyWoJoin);
	    selectQuery.addJoin(workorderJoin);
	    selectQuery.setCriteria(criteria);

	    Range range = new Range(1, 500);
	    selectQuery.setRange(range);

	    while (!isTimeLimitExceeded(methodStartTime, maxExecutionTimeMillis)) {
	        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);

	        ArrayList<Long> arcNotificationIds = getIds(dataObject, "Arc_Notification", "NOTIFICATIONID");
	        if (arcNotificationIds.isEmpty()) {
	            break; // No more records to delete
	        }

	        Column column = Column.getColumn("Arc_Notification", "NOTIFICATIONID");
	        Criteria deleteCriteria = new Criteria(column, arcNotificationIds.toArray(), 8);

	        handleArcNotificationAttachDeletion(arcNotificationIds);
	        handleMediaDetails(arcNotificationIds, "Arc_NotificationImages", "MEDIAID", "NOTIFICATIONID");
	        DataAccessUtil.getInstance().delete(deleteCriteria);
	    }
	}


	/**
	 * Returns true once the elapsed time reaches the limit; with a limit of 3,600,000 that is
	 * after one hour. It logs on every true result. The boxed arguments must not be null, since
	 * they are unboxed for the arithmetic.
	 */
	public boolean isTimeLimitExceeded(Long startTime, Long timeLimit) {
	    long elapsedTime = System.currentTimeMillis() - startTime;
	    if (elapsedTime >= timeLimit) {
	    	logger.log(Level.INFO, "Ending the schedule as time limit exceeded");
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Deletes each id's description html at the same archive path as
	 * clearArchiveNotificationDescFile, logging and skipping any failure per id. Then, in one
	 * call, it flags the Arc_Notify_Attachments attachments of all the given ids as deleted.
	 */
	private void handleArcNotificationAttachDeletion(ArrayList<Long> arcNotificationIds) throws Exception {
	    String rootDir = SDDataManager.getInstance().getRootDir() + "archive" + File.separator + "arcNotification";
	    for(Long id : arcNotificationIds) {
	    	try {
        		String subDir = SDArchiveUtil.getInstance().getDescFolder(id);
    			Files.deleteIfExists(Paths.get(new StringBuilder(rootDir).append(File.separator).append(subDir).append(File.separator).append(id).append(".html").toString()));	
    		}
			catch (Exception e) {
				logger.log(Level.INFO, "Exception occurred while deleting system generated notification description html file :  Id - {0} .....{1}",new Object[] {id, e});
			}
	    }
	    AttachmentAPIUtil.getInstance().setAttachmentAsDelete(arcNotificationIds, "Arc_Notify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
	}
	
	/**
	 * Flags both kinds of attachment linked to these notifications, the RequestNotify_Attachments
	 * mapping and the RequestNotificationToDesc mapping, as deleted.
	 */
	public void handleActiveDataAttachmentDeletion(ArrayList<Long> notificationIds) throws Exception {
		AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotify_Attachments", "ATTACHMENTID", "NOTIFICATIONID");
		AttachmentAPIUtil.getInstance().setAttachmentAsDelete(notificationIds, "RequestNotificationToDesc", "ATTACHMENTID", "NOTIFICATIONID");
	}
	
	/**
	 * Collects the column's values from every row of the table in the DataObject, skipping nulls,
	 * in row order and without removing duplicates. A DataObject with no rows for the table gives
	 * an empty list, which callers treat as the end of their batches.
	 */
	public ArrayList<Long> getIds(DataObject dataObject, String tableName, String columnName) throws Exception {
        ArrayList<Long> ids = new ArrayList<Long>();
        Iterator iterator = dataObject.getRows(tableName);
        while (iterator.hasNext()) {
            Row row = (Row) iterator.next();
            if (row.getLong(columnName) != null) {
                ids.add(row.getLong(columnName));
            }
        }
        return ids;
    }
	
	/**
	 * Issues a single UPDATE that sets MediaDetails.ISDELETED to true for each MEDIAID selected
	 * from the mapping table for the given entity ids. The media rows are flagged, not removed.
	 * The table and column names come from the caller, so the same method serves the active and
	 * archive image mappings.
	 */
	public void handleMediaDetails(List<Long> entityIds, String entityToAttachmentMappingTable, String mediaIdColumn, String entityIdColumn) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("MediaDetails");
		updateQuery.setUpdateColumn("ISDELETED", true);
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(entityToAttachmentMappingTable));
		selectQuery.addSelectColumn(Column.getColumn(entityToAttachmentMappingTable, mediaIdColumn));
		selectQuery.setCriteria(new Criteria(Column.getColumn(entityToAttachmentMappingTable, entityIdColumn), entityIds.toArray(), 8));
		DerivedColumn column = new DerivedColumn(mediaIdColumn, selectQuery);
		updateQuery.setCriteria(new Criteria(Column.getColumn("MediaDetails", "MEDIAID"), column, 8));
		DataAccessUtil.getInstance().update(updateQuery);
	}
	
	/**
	 * Filters the already-fetched RequestNotification rows in memory by the OLD_CONV_ID criterion
	 * and returns their non-null NOTIFICATIONIDs. This relies on the batch query having selected
	 * OLD_CONV_ID.
	 */
	public ArrayList<Long> getOldNotificationIds(DataObject dataObject) throws Exception {
		ArrayList<Long> oldNotificationIds = new ArrayList<Long>();
		Criteria criteria = new Criteria(Column.getColumn("RequestNotification", "OLD_CONV_ID"), null, 1);
		Iterator iterator = dataObject.getRows("RequestNotification", criteria);
		while (iterator.hasNext()) {
			Row row = (Row) iterator.next();
			if (row.getLong("NOTIFICATIONID") != null) {
				oldNotificationIds.add(row.getLong("NOTIFICATIONID"));
			}
		}
		return oldNotificationIds;
	}
	
	
}
