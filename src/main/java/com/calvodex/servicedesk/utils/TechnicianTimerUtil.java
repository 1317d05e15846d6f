/*
 * Tracks per-technician work timers on service requests as TECHNICIANMARKING rows, where a row
 * with a STARTTIME is a running timer. updateTechTimer checks the caller's access, then passes the
 * caller's running row, if there is one, to addOrDeleteTimer. That method stops the timer by
 * deleting the row or starts one by inserting a row, and both paths record a WorkOrderHistory
 * entry through addTechnicianMarkHistory. getWorkingTechnicians and fetchTechnicianCount turn
 * running timers into JSON for one request or for a list of requests. stopTechMarkTimer clears all
 * running timers of a request once it leaves a pending status, and the delete methods remove rows
 * by technician or by request, while single-request lookups share getCriteria.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TechnicianTimerUtil {

	private static Logger logger = Logger.getLogger(TechnicianTimerUtil.class.getName());

	/**
	 * Shared instance that getInstance creates lazily; the constructor is public, so other
	 * instances can still be made directly.
	 */
	private static TechnicianTimerUtil technicianTimerUtil = null;

	public TechnicianTimerUtil() {
	
	}

	/**
	 * Synchronized so that concurrent first calls cannot each see null and create separate
	 * instances.
	 */
	public static synchronized TechnicianTimerUtil getInstance() throws Exception {
		if (technicianTimerUtil == null) {
			technicianTimerUtil = new TechnicianTimerUtil();
		}
		return technicianTimerUtil;
	}

	/**
	 * Toggles the signed-in technician's timer on the request. It does nothing when woId is null
	 * or checkTrash returns false, and it also does nothing when canAccess refuses. Exceptions are
	 * printed and not rethrown, so callers cannot tell whether the toggle happened.
	 */
	public void updateTechTimer(Long woId, String currenttechComment, String addWorkLog) {
		try {
			if(woId != null && WorkOrderUtil.getInstance().checkTrash(woId)) {
				Long technicianId = HdServiceDeskUtil.getInstance().getUserId();
				if(!canAccess(woId)) {
					logger.log(Level.INFO, "This user:{0} does not have sufficient privileges to access the timer for request:{1}", new Object[] {technicianId, woId});
					return;
				}				

				// Limits the lookup to the caller's own row, so the toggle never stops another
				// technician's running timer.
				Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), technicianId, 0);

				DataObject updateTimerDataObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId).and(ownerIdCriteria));

				if (updateTimerDataObject != null) {
					addOrDeleteTimer(updateTimerDataObject, woId, technicianId, currenttechComment);
				}
			} else {
				logger.log(Level.INFO, "TRASHED WORKORDER");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * The state of the given DataObject decides the branch: a TECHNICIANMARKING row means a
	 * running timer to stop, and no row means a new timer to start. The method returns the newly
	 * stored row only when it starts a timer and returns null when it stops one. Either way, the
	 * history description is JSON with a message key, an optional content key holding the comment,
	 * and, for a stop, a data object with the user name and the FROM/TO times in milliseconds.
	 */
	public Row addOrDeleteTimer(DataObject updateTimerDataObject, Long woId, Long technicianId, String currenttechComment) throws Exception{
		JSONObject description = new JSONObject();
		Row techMarkingRow = updateTimerDataObject.getRow("TECHNICIANMARKING");
		Row timerRow = null;
		if (techMarkingRow != null) {
			description.put("message", "REQ_WORKTIMER_STOPPED");

			logger.log(Level.INFO, "TECHNICIAN MARKING ENTRY TIMER STOPPED FOR WORKORDER {0}", woId); 

			// A comment that is blank after trimming is left out, so the history shows no empty
			// content.
			if (techMarkingRow.get("COMMENT") != null && String.valueOf(techMarkingRow.get("COMMENT")).trim().length() > 0) {
				description.put("content", (String) techMarkingRow.get("COMMENT"));
			}
			JSONObject dataJson = new JSONObject();
			dataJson.put("USER", HdServiceDeskUtil.getInstance().getUserName(technicianId));
			dataJson.put("FROM", (Long) techMarkingRow.get("STARTTIME"));
			// The stop time is taken now and not stored anywhere else, because the row that held
			// the start time is deleted just below.
			dataJson.put("TO", System.currentTimeMillis());
			description.put("data", dataJson);
			updateTimerDataObject.deleteRow(techMarkingRow);
			DataAccessUtil.getInstance().update(updateTimerDataObject);
		} else {

			description.put("message", "REQ_WORKTIMER_STARTED");

			logger.log(Level.INFO, "NO EXISTING TIMERRUNNING ENTRY FOUND. CREATING NEW TECHNICIAN MARKING ENTRY");
			// Only comments longer than 500 characters are cut, and they are cut to 499. A
			// 600-character comment is stored as its first 499 characters, while a 500-character
			// comment is kept whole.
			if(currenttechComment != null && currenttechComment.length() > 500) {
				currenttechComment = currenttechComment.substring(0,499);
			} 			
			DataObject newTimerEntryObject = DataAccessUtil.getInstance().constructDataObject();
			Row trow = new Row("TECHNICIANMARKING");
			trow.set("WORKORDERID", woId);
			trow.set("OWNERID", technicianId);
			trow.set("STARTTIME", System.currentTimeMillis());
			trow.set("COMMENT", currenttechComment);
			newTimerEntryObject.addRow(trow);
			// The row is read back from the DataObject that add returns, not from trow, and that
			// returned row is what the caller receives.
			DataObject timerDO = ResourcesUtil.getInstance().add(newTimerEntryObject);
			timerRow = timerDO.getRow("TECHNICIANMARKING");

			logger.log(Level.INFO, "NEW TECHNICIAN MARKING ENTRY ADDED FOR WORKORDER {0}", woId);

			if (currenttechComment != null && currenttechComment.trim().length() > 0) {
				description.put("content", currenttechComment);
			}
		}
		this.addTechnicianMarkHistory(woId, technicianId, description.toString());
		return timerRow;
	}

	/**
	 * Writes one WorkOrderHistory row tagged with the TECHNICIANMARKING operation, plus a diff
	 * entry for its DESCRIPTION. Failures are logged and swallowed, so a timer change that has
	 * already been saved is never undone by a history error.
	 */
	private void addTechnicianMarkHistory(Long woId, Long currentTechnician, String description) {
		try {
			logger.log(Level.INFO, "Description content for timer:{0}", description);
			DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
			Row historyRow = new Row("WorkOrderHistory");
			historyRow.set("WORKORDERID", woId);
			historyRow.set("OPERATION", "TECHNICIANMARKING");
			historyRow.set("OPERATIONOWNERID", currentTechnician);
			historyRow.set("OPERATIONTIME", System.currentTimeMillis());
			historyRow.set("DESCRIPTION", description);

			historyDO.addRow(historyRow);
			ResourcesUtil.getInstance().add(historyDO);

			// HISTORYID is read only after the add, since the row is built without setting one.
			WorkOrderUtil.getInstance().addWOHistoryDiff((Long)historyRow.get("HISTORYID"), "DESCRIPTION", description);				
		} catch (Exception e) {
			logger.log(Level.SEVERE, "HISTORY FAILED FOR TECHNICIAN MARKING");
			e.printStackTrace();
		}
	}

	/**
	 * Builds a JSON object for the request's timer panel. Each running timer is keyed by its
	 * MARKINGID, and TECHCOUNT holds the number of timers. CURRENTTECH and CURRENTTECHSTART are
	 * set when the caller has a timer, and ADDWORKLOG is set for the SDAdmin or ModifyRequests
	 * roles. The method returns null when canAccess refuses, returns only RENDERICON false when
	 * the status is not pending or checkTrash fails, and returns the partly filled object if an
	 * exception occurs.
	 */
	public JSONObject getWorkingTechnicians(Long woId) {
		String currentTechWorking = null;
		Long currentTechStartTime = null;
		JSONObject workingTechniciansJson = new JSONObject();
		int techCount = 0;
		try {
			Long currentUser = HdServiceDeskUtil.getInstance().getUserId();				
			if(!this.canAccess(woId)) {
				logger.log(Level.INFO, "This user:{0} does not have sufficient privileges to access the timer for request:{1}", new Object[] {currentUser, woId});
				return null;
			}
			String statusId = WorkOrderUtil.getInstance().getWorkOrderStatus(String.valueOf(woId));
			Boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(Long.valueOf(statusId));

			if(isPending && WorkOrderUtil.getInstance().checkTrash(woId)) {
				DataObject techWorkObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId));
				if (techWorkObject != null) {
					Row row;
					Iterator rowIterator = techWorkObject.getRows("TECHNICIANMARKING");
					for (; rowIterator.hasNext(); ) {	
						row = (Row) rowIterator.next();
						if (row != null) {
							techCount++;
							JSONObject techJson = new JSONObject();
							Long ownerId = (Long) row.get("OWNERID");
							techJson.put("OWNERID", ownerId);
							techJson.put("WORKID", woId);
							techJson.put("OWNERNAME", HdServiceDeskUtil.getInstance().getUserName((Long) row.get("OWNERID")));
							techJson.put("STARTTIME", SDUtil.getTimeAsString(currentUser, (Long) row.get("STARTTIME"), "N/A"));
							techJson.put("STARTTIMELONG", row.get("STARTTIME"));
							// Elapsed time is split into whole hours, minutes and seconds. For
							// example, 3,725,000 ms gives 1 hour, then 125,000 ms remains and
							// gives 2 minutes, then 5,000 ms gives 5 seconds, which formats as
							// "01:02:05". Hours of 100 or more print with more than two digits.
							Long elapsedTime = System.currentTimeMillis() - techJson.getLong("STARTTIMELONG");
							long secondsInMilli = 1000;
							long minutesInMilli = secondsInMilli * 60;
							long hoursInMilli = minutesInMilli * 60;

							long elapsedHours = elapsedTime / hoursInMilli;
							elapsedTime = elapsedTime % hoursInMilli;

							long elapsedMinutes = elapsedTime / minutesInMilli;
							elapsedTime = elapsedTime % minutesInMilli;

							long elapsedSeconds = elapsedTime / secondsInMilli;

							String elapString = String.format("%02d:%02d:%02d", elapsedHours, elapsedMinutes, elapsedSeconds);
							techJson.put("ELAPSEDTIME", elapString);							
							if (ownerId.equals(currentUser)) {
								techJson.put("ISCURRENTTECH", "TRUE");
								currentTechWorking = "You have marked this as working request at " + techJson.get("STARTTIME");	
								currentTechStartTime = (Long)row.get("STARTTIME");
							}
							// String.valueOf turns a null comment into the text "null".
							techJson.put("STATUS", String.valueOf(row.get("COMMENT")));
							workingTechniciansJson.put(row.get("MARKINGID").toString(), techJson);
						}
					}
					workingTechniciansJson.put("TECHCOUNT", techCount);
					if (currentTechWorking != null) {
						workingTechniciansJson.put("CURRENTTECH", currentTechWorking);
						workingTechniciansJson.put("CURRENTTECHSTART", currentTechStartTime);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						workingTechniciansJson.put("ADDWORKLOG", Boolean.TRUE);
					}
					else if (ServiceDeskUtil.getInstance().isUserContainsRole("ModifyRequests")) {
						workingTechniciansJson.put("ADDWORKLOG", Boolean.TRUE);
					}
				}
			} else {
				workingTechniciansJson.put("RENDERICON", false);
				return workingTechniciansJson;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return workingTechniciansJson;
	}

	/**
	 * Summarises running timers for a list of request IDs, as they might appear in a request list.
	 * RENDERICON maps each request that matches woCriteria to "NORENDER". CURRENTTECH maps each
	 * request on which the caller has a running timer to "CURRENTTECH", and TECHCOUNT maps each
	 * request to its number of running timers. The method returns null for a null list, for a user
	 * who is not a technician, when the timer query yields null, or on an exception.
	 */
	public JSONObject fetchTechnicianCount(String[] requestIdList) {
		try {
			if(requestIdList != null && HdServiceDeskUtil.getInstance().isTechnician()) {
				JSONObject workingTechniciansJson  = new JSONObject();
				JSONObject techCount = new JSONObject();
				Long currentUser = HdServiceDeskUtil.getInstance().getUserId();
				JSONObject currentTechWorking = new JSONObject();
				JSONObject currentTechStartTime = new JSONObject();
				JSONObject renderJson = new JSONObject();

				// Requests that are not parents or not in a pending status get no timer icon
				SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				woQuery.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
				woQuery.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, 1));
				woQuery.addJoin(new Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, 1));
				Criteria woCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), requestIdList, 8);
				woCriteria = woCriteria.and((new Criteria(Column.getColumn("WorkOrder", "ISPARENT"), false, 0)).or(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), false, 0)));
				woQuery.setCriteria(woCriteria);
				DataObject workorderDO = DataAccessUtil.getInstance().get(woQuery);
				if (workorderDO != null && !workorderDO.isEmpty()) {
					Row row;
					Iterator woRows = workorderDO.getRows("WorkOrder");
					while (woRows.hasNext()) {
						row = (Row) woRows.next();
						renderJson.put(row.get("WORKORDERID").toString(), "NORENDER");
					}
				}

				workingTechniciansJson.put("RENDERICON", renderJson);
				Criteria c1 = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), requestIdList, 8);
				Criteria c2 = new Criteria(Column.getColumn("TECHNICIANMARKING", "STARTTIME"), null, 1);

				DataObject  workingTechnicianListObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", c1.and(c2));

				if (workingTechnicianListObject == null) {
					return null;
				}
				Row workingTechnician;
				Iterator rowIterator = workingTechnicianListObject.getRows("TECHNICIANMARKING");
				for (; rowIterator.hasNext(); ) {
					workingTechnician = (Row) rowIterator.next();
					if (workingTechnician != null) {
						JSONObject userJson = new JSONObject();
						Long ownerId = (Long) workingTechnician.get("OWNERID");
						Long currentWorkorder = (Long)workingTechnician.get("WORKORDERID");
						if (ownerId.equals(currentUser)) {
							if (!currentTechWorking.has(String.valueOf(currentWorkorder))) {
								currentTechWorking.put(String.valueOf(currentWorkorder), 0);
								currentTechStartTime.put(String.valueOf(currentWorkorder), 0);
							}
							currentTechWorking.put(String.valueOf(currentWorkorder), "CURRENTTECH");
						}
						// Counts are kept per request key. For example, two running rows on
						// request 42 leave TECHCOUNT as {"42":2}, and requests with no running
						// timer get no key at all.
						if (!techCount.has(String.valueOf(currentWorkorder))){
							techCount.put(String.valueOf(currentWorkorder), 0);
						}
						int tempCount = (int) techCount.get(String.valueOf(currentWorkorder));
						techCount.put(String.valueOf(currentWorkorder), ++tempCount);
					}
				}
				if(currentTechWorking != null) {
					workingTechniciansJson.put("CURRENTTECH", currentTechWorking);
				}
				workingTechniciansJson.put("TECHCOUNT", techCount);
				return workingTechniciansJson;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while fetchnig technician list for the list {0} ",requestIdList);
		}
		return null;
	}

	/**
	 * Called with a request's new status. It returns at once when that status is pending, and
	 * otherwise deletes every running timer on the request. One history entry, attributed to the
	 * signed-in user, lists each cleared timer with its owner name and FROM/TO times, and it is
	 * written only when at least one timer was cleared.
	 */
	public void stopTechMarkTimer(Long woId, Long statusId) {
		try {			
			if(HdServiceDeskUtil.getInstance().getIsPending(statusId)) {
				return;
			}
			JSONArray workedTechniciansList = new JSONArray();				
			DataObject techWorkObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId));
			if (techWorkObject != null) {	
				Row row;
				Iterator techObjectIterator = techWorkObject.getRows("TECHNICIANMARKING");
				// Rows are gathered first and deleted after the loop, so the DataObject is not
				// changed while its row iterator is still in use.
				ArrayList<Row> toDeleteRows = new ArrayList<Row>();
				while (techObjectIterator.hasNext()) {
					row = (Row) techObjectIterator.next();
					if (row != null) {	
						JSONObject dataJson = new JSONObject();
						dataJson.put("USER", HdServiceDeskUtil.getInstance().getUserName((Long) row.get("OWNERID")));
						dataJson.put("FROM", (Long) row.get("STARTTIME"));
						dataJson.put("TO", System.currentTimeMillis());
						workedTechniciansList.put(dataJson);
						toDeleteRows.add(row);
					}
				}	
				if (!toDeleteRows.isEmpty()) {
					Iterator delRowIterator = toDeleteRows.iterator();
					while (delRowIterator.hasNext()) {
						techWorkObject.deleteRow((Row)delRowIterator.next());
					}
					DataAccessUtil.getInstance().update(techWorkObject);
				}
			}
			// This line is logged even when the request had no running timers.
			logger.log(Level.SEVERE, "ALL TECHNICIAN MARKING ENTRIES HAVE BEEN CLOSED FOR WORKORDER {0}", woId);
			JSONObject description = new JSONObject();
			if (workedTechniciansList.length() > 0) {
				description.put("message","Technician worktimers have been cleared due to request status change");
				description.put("content","Cleared technician worktimers :");
				description.put("data",workedTechniciansList);
				this.addTechnicianMarkHistory(woId, HdServiceDeskUtil.getInstance().getUserId(), description.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the start time, current time, name and comment of the signed-in user's running timer
	 * on the request, or null when access is refused, no such timer exists, or an error occurs.
	 * The row and the name come from the signed-in user, while technicianid is copied from the
	 * userId argument.
	 */
	public JSONObject getWorklogDetails(Long woId, Long userId) {
		try {
			Long currentUser = HdServiceDeskUtil.getInstance().getUserId();				
			if(!this.canAccess(woId)) {
				logger.log(Level.INFO, "This user:{0} does not have sufficient privileges to access the timer for request:", new Object[] {currentUser});
				return null;
			}
			JSONObject worklogDetails = new JSONObject();
			Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), currentUser, 0);
			DataObject detailsObject = DataAccessUtil.getInstance().get("TECHNICIANMARKING", this.getCriteria(woId).and(ownerIdCriteria));

			if (detailsObject == null) {
				return null;
			}
			Row techMarkingRow = detailsObject.getRow("TECHNICIANMARKING");
			if (techMarkingRow == null) {
				return null;
			}
			worklogDetails.put("starttime", techMarkingRow.get("STARTTIME"));
			worklogDetails.put("endtime", System.currentTimeMillis());
			worklogDetails.put("technicianid", userId);
			worklogDetails.put("technicianname", HdServiceDeskUtil.getInstance().getUserName(currentUser));
			worklogDetails.put("status", (String)techMarkingRow.get("COMMENT"));
			return worklogDetails;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while getting worklog details for workorder {0}", woId);
		}
		return null;

	}

	/**
	 * Both checks must pass: the user must be a technician and must have permission on the
	 * request. Any exception counts as no access.
	 */
	private boolean canAccess(Long reqId) {
		try {
			if (!HdServiceDeskUtil.getInstance().isTechnician() || !WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Running timers of the request: STARTTIME is not null
	public Criteria getCriteria(Long woId) {
		Criteria workorderIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), woId, 0);
		Criteria startTimeCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "STARTTIME"), null, 1);
		return workorderIdCriteria.and(startTimeCriteria);
	}

	/**
	 * IDs are parsed in order inside one try. If an entry is not numeric, the loop stops with
	 * NumberFormatException, the earlier entries stay deleted and the later ones are skipped. A
	 * null array likewise ends in a caught exception.
	 */
	public void deleteTimerEntriesForTechnicians(String[] techArray) {
		try {
			for(String tech : techArray) {
				deleteTimerEntriesForTechnician(Long.parseLong(tech));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on OWNERID alone, so the technician's rows on every request are removed, whether or
	 * not STARTTIME is set.
	 */
	public void deleteTimerEntriesForTechnician(Long technicianId) {


		try {
			Criteria ownerIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "OWNERID"), technicianId, 0);
			ResourcesUtil.getInstance().delete(ownerIdCriteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
			e.printStackTrace();
		}
	}

	/**
	 * Matches on WORKORDERID alone, so every marking row of the request is removed, not only
	 * running timers.
	 */
	public void deleteTimerEntriesForRequest(Long woId) {

		try {
			Criteria reqIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), woId, 0);

			ResourcesUtil.getInstance().delete(reqIdCriteria);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the OWNERID of every marking row of the request, with no STARTTIME filter. An owner
	 * with several rows appears once per row, the list is empty when there are no rows, and null
	 * is returned on an exception.
	 */
	public ArrayList getTimerEntries(Long woId) {

		try {
			SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("TECHNICIANMARKING"));
			sqi.addSelectColumn(Column.getColumn("TECHNICIANMARKING", "MARKINGID"));
			sqi.addSelectColumn(Column.getColumn("TECHNICIANMARKING", "OWNERID"));
			Criteria reqIdCriteria = new Criteria(Column.getColumn("TECHNICIANMARKING", "WORKORDERID"), woId, 0);
			sqi.setCriteria(reqIdCriteria);
			DataObject dob = DataAccessUtil.getInstance().get(sqi);
			Iterator itr;
			ArrayList ownerIds = new ArrayList();
			if (dob != null) {
				itr = dob.getRows("TECHNICIANMARKING");
				Row techMarkRow;
				while(itr.hasNext()) {
					techMarkRow = (Row) itr.next();
					ownerIds.add((Long)techMarkRow.get("OWNERID"));
				}
			}
			return ownerIds;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to delete entries in technicianmarking table");
			e.printStackTrace();
		}
		return null;
	}
}
