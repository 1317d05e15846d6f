package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class WOAssessmentUtil {

	ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
	/**
	 * Builds one entry per technician first name, in row order, each holding that technician's
	 * periods with sTime, eTime, timespent and summationTime. Technicians sharing a first name end
	 * up merged under one key. Any exception is logged and the map built so far is returned.
	 */
	private LinkedHashMap<String, ArrayList<HashMap<String, String>>> getTechIndividualMap(DataObject techDoj, HttpServletRequest request) {
		LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
		Long currentTime = System.currentTimeMillis();
		try {
			Iterator<?> it = techDoj.getRows("WO_Tech_Info");
			while (it.hasNext()) {
				Row wo_Tech_InfoRow = (Row) it.next();
				Long techId = (Long) wo_Tech_InfoRow.get("TECHNICIANID");
				Long timeSpent = (Long) wo_Tech_InfoRow.get("TIMESPENT");
				Long endTime = (Long) wo_Tech_InfoRow.get("ENDTIME");
				Long assessmentId = (Long) wo_Tech_InfoRow.get("ASSESSMENTID");
				// Looks up the assessment row of this tech period to get its start time and work
				// order.
				Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, 0);
				Long startTime = (Long) techDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
				Long woId = (Long) techDoj.getValue("WO_Assessment", "WORKORDERID", crit);
				ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
				HashMap<String, String> keyMap = new HashMap<String, String>();
				keyMap.put("sTime", startTime.toString());

				// Open period: compute the time spent up to now
				if (endTime == null) {
					endTime = currentTime;
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessmentId, 0);
					Iterator<Row> slaRows = techDoj.getRows("WO_SLA_Tech_Info", slaCriteria);
					// When SLA rows exist for the assessment, their times are summed in place of
					// the elapsed-minus-hold figure. An SLA row with no TIMESPENT is still running
					// and is measured from its STARTTIME to now.
					if (slaRows.hasNext()) {
						timeSpent = 0L;
						while (slaRows.hasNext()) {
							Row slaRow = slaRows.next();
							Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
							if (slaTimeSpent == null) {
								Long slaStartTime = (Long) slaRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
							}
							timeSpent = timeSpent + slaTimeSpent;
						}
					} else {
						// Without SLA rows, time spent is the elapsed time since EXECUTEDTIME less
						// every hold period. For example, 7200000 elapsed with holds of 1800000
						// gives 5400000.
						long totalTimeSpent = getTimeSpent(woId, startTime, currentTime);
						long totalHoldPeriod = 0;
						crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessmentId, 0);
						Iterator<?> itr = techDoj.getRows("Hold_Period_Tech", crit);
						while (itr.hasNext()) {
							Row holdPeriodRow = (Row) itr.next();
							Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
							Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
							if (holdOffTime == null) {
								// A hold that is still open counts up to now.
								holdOffTime = currentTime;
							}
							totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
						}
						timeSpent = totalTimeSpent - totalHoldPeriod;
					}
				}

				keyMap.put("eTime", endTime.toString());
				// A closed period stored without TIMESPENT is reported as 0, so the toString calls
				// below cannot fail.
				if (timeSpent == null) {
					timeSpent = 0L;
				}
				keyMap.put("timespent", timeSpent.toString());
				// summationTime carries the same value as timespent; getSummationArray adds up
				// summationTime for the total.
				keyMap.put("summationTime", timeSpent.toString());
				list.add(keyMap);
				crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
				String techName = (String) techDoj.getValue("AaaUser", "FIRST_NAME", crit);
				// A technician with no AaaUser first name is grouped under the localized
				// unassigned label.
				String unAssigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
				if (techName == null) {
					techName = unAssigned;
				}

				// Appends to the existing list so a technician with several periods keeps a single
				// entry.
				if (map.containsKey(techName)) {
					ArrayList<HashMap<String, String>> processList = map.get(techName);
					processList.add(keyMap);
					map.put(techName, processList);

				} else {
					map.put(techName, list);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception  while geting tech map  {0}", e);
		}
		return map;
	}

	/**
	 * Turns the period map into a JSON array with one object per key, holding name, detailsinfo
	 * and the total time. For "group", keys must parse as Long group ids, and -1 stands for
	 * unassigned. A parse or lookup failure is logged and the objects built so far are returned.
	 */
	private JSONArray getSummationArray(Long woId, HashMap<String, ArrayList<HashMap<String, String>>> map, String forField) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		JSONArray jsonArr = new JSONArray();
		Iterator<?> it = map.entrySet().iterator();
		try {
			DataObject woGroupOLADO = null;
			DataObject woDO = null;
			HashMap allQueues = null;
			// OLA data is fetched once, and only for groups with at least one entry. The states
			// query runs only when WO_Group_OLA_Info rows exist; otherwise woDO stays null when
			// passed to addOLAInformation.
			if ("group".equals(forField) && map.size() > 0) {
				allQueues = QueueUtil.getInstance().getAllQueuesWithSite();
				SelectQueryImpl woGroupOlaQry = new SelectQueryImpl(Table.getTable("WO_Group_OLA_Info"));
				woGroupOlaQry.addSelectColumn(Column.getColumn("WO_Group_OLA_Info", "*"));
				Criteria woCriteria = new Criteria(Column.getColumn("WO_Group_OLA_Info", "WORKORDERID"), woId, 0);
				woGroupOlaQry.setCriteria(woCriteria);
				woGroupOLADO = DataAccessUtil.getInstance().get(woGroupOlaQry);

				if (woGroupOLADO.containsTable("WO_Group_OLA_Info")) {
					SelectQueryImpl woQuery = new SelectQueryImpl(Table.getTable("WorkOrderStates"));
					Join woGroupJoin = new Join("WorkOrderStates", "WorkOrder_Queue", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
					woQuery.addJoin(woGroupJoin);
					woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
					woQuery.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
					woQuery.setCriteria(new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, 0));
					woDO = DataAccessUtil.getInstance().get(woQuery);
				}
			}
			SDResourceBundle bnd = new SDResourceBundle(userId);
			while (it.hasNext()) {
				Map.Entry mapRow = (Map.Entry) it.next();
				String key = (String) mapRow.getKey();
				String name = null;
				ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) mapRow.getValue();
				JSONArray localJsonArr = new JSONArray();
				JSONObject jsonObj = new JSONObject();
				if ("group".equals(forField)) {
					Long id = new Long(key);
					jsonObj.put("id", id);
					if (id.equals(-1L)) {
						name = bnd.getString("sdp.common.unAssign");
					} else if (allQueues != null && allQueues.containsKey(id)) {
						StringBuffer queueName = (StringBuffer) allQueues.get(id);
						name = queueName.toString();
					} else {
						String queueName = QueueUtil.getInstance().getQueueName(id);
						Long siteId = HdServiceDeskUtil.getInstance().getSiteForGroup(id);
						name = queueName;
						if (siteId != null) {
							String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
							name = queueName + ", " + siteName;
						}
					}
				} else {
					name = key;
				}
				Boolean unassigned = Boolean.FALSE;
				// Any name containing the localized unassigned text is replaced by exactly that
				// text and flagged. Flagged entries get no OLA information.
				if (name != null && name.indexOf(bnd.getString("sdp.common.unAssign")) > -1) {
					name = bnd.getString("sdp.common.unAssign");
					unassigned = Boolean.TRUE;
				}
				jsonObj.put("name", name);
				long totalTime = 0;
				for (int i = 0; i < list.size(); i++) {
					HashMap<String, String> localMap = list.get(i);
					String timSpent = localMap.get("timespent");
					String startTime = localMap.get("sTime");
					String endTime = localMap.get("eTime");
					String summationTime = localMap.get("summationTime");
					// The total sums every period of the entry. Two periods of 600000 and 900000
					// give 1500000.
					totalTime = totalTime + (new Long(summationTime));

					String groupStartTime = ServiceDeskUtil.getTimeAsString(userId, (new Long(startTime)), "");
					String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, (new Long(endTime)), "");

					JSONObject detailsJsonObj = new JSONObject();
					detailsJsonObj.put("sTime", groupStartTime);
					detailsJsonObj.put("eTime", groupEndTime);
					String timePeriod = getFormattedTimeSpent(new Long(timSpent));
					detailsJsonObj.put("period", timePeriod);
					localJsonArr.put(detailsJsonObj);
				}
				jsonObj.put("detailsinfo", localJsonArr);
				String totalTimePeriod = getFormattedTimeSpent(new Long(totalTime));
				jsonObj.put("time", totalTimePeriod);
				if ("group".equals(forField) && !unassigned) {
					addOLAInformation(woDO, jsonObj, woGroupOLADO, new Long(totalTime));
				}
				jsonArr.put(jsonObj);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "exception  while sheping to map {0} ", e);
		}
		return jsonArr;
	}

	/**
	 * Returns whether the status on the last WO_Status_Info row read is pending. With no rows, a
	 * null status id is passed on.
	 */
	private boolean getStatusInfoDataObject(Long woId) throws Exception {
		Long statusId = null;
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
		DataObject woStatusInfoObj = DataAccessUtil.getInstance().get(sql);
		Iterator itr = woStatusInfoObj.getRows("WO_Status_Info");
		while (itr.hasNext()) {
			Row woStatusInfoRow = (Row) itr.next();
			statusId = (Long) woStatusInfoRow.get("STATUSID");
		}
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if (!isPending) {
			return false;
		}
		return true;
	}

	/**
	 * For a pending work order, closes the latest group period at the current time and starts a
	 * new one through addGroupInfo. The new period has a null GroupId and begins at the same
	 * instant.
	 */
	public void updateGroupInfoAssessment(Long woId) throws Exception {
		DataObject assessDO = getDataObjectToUpdate(woId);
		if (assessDO != null && assessDO.containsTable("WO_Assessment")) {
			// getRow takes the first row. The descending ASSESSMENTID sort in
			// getDataObjectToUpdate makes that the latest assessment.
			Row woStatesRow = assessDO.getRow("WorkOrderStates");
			Long statusId = (Long) woStatesRow.get("STATUSID");
			boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
			if (isPending) {
				Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
				if (woGroupInfoRow != null) {
					Long prevValue = (Long) woGroupInfoRow.get("GROUPID");
					// One timestamp closes the holds, SLA rows and group period and also starts
					// the new period, so no gap or overlap appears between them.
					Long endTime = System.currentTimeMillis();
					HashMap<String, Object> assessmentMap = new HashMap<String, Object>();
					assessmentMap.put("WOId", woId);
					assessmentMap.put("GroupId", null);
					assessmentMap.put("WOId", woId); // No I18N
					assessmentMap.put("StatusId", statusId);
					String prevGroupIdStr = null;
					if (prevValue != null) {
						prevGroupIdStr = prevValue.toString();
					}
					boolean isNewNOldIdSame = StringUtil.equals(null, prevGroupIdStr);
					if (!isNewNOldIdSame) {
						long totalHoldPeriod = 0;
						Long timeSpent = 0L;
						Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
						while (itr.hasNext()) {
							Row grpHoldRow = (Row) itr.next();
							Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
							Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
							// Open holds are closed at endTime and their period is stored, so the
							// total below includes them.
							if (holdOffTime == null) {
								Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
								holdPeriod = getTimeSpent(woId, holdTime, endTime);
								grpHoldRow.set("HOLD_OFF_TIME", endTime);
								grpHoldRow.set("HOLD_PERIOD", holdPeriod);
								assessDO.updateRow(grpHoldRow);
							}
							totalHoldPeriod += holdPeriod;
						}
						Row wo_AssessRow = assessDO.getRow("WO_Assessment");
						Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
						Long lastAssessId = (Long) wo_AssessRow.get("ASSESSMENTID");
						Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessId, 0);
						// If the latest assessment has SLA rows, their summed time replaces
						// elapsed-minus-hold. Open SLA rows are closed at endTime.
						Row slaRow = assessDO.getRow("WO_SLA_Group_Info", slaCriteria);
						if (slaRow == null) {
							timeSpent = getTimeSpent(woId, actualStartTime, endTime) - totalHoldPeriod;
						} else {
							Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
							while (slaRows.hasNext()) {
								Row slaGroupRow = slaRows.next();
								Long slaTimeSpent = (Long) slaGroupRow.get("TIMESPENT");
								if (slaTimeSpent == null) {
									Long slaStartTime = (Long) slaGroupRow.get("STARTTIME");
									slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
									slaGroupRow.set("ENDTIME", endTime);
									slaGroupRow.set("TIMESPENT", slaTimeSpent);
									assessDO.updateRow(slaGroupRow);
								}
								timeSpent = timeSpent + slaTimeSpent;
							}
						}

						woGroupInfoRow.set("NEXTGROUPID", null);
						woGroupInfoRow.set("ENDTIME", endTime);
						woGroupInfoRow.set("TIMESPENT", timeSpent);
						Long userId = ServiceDeskUtil.getInstance().getUserId();
						if (userId == null) {
							userId = ServiceDeskUtil.getInstance().getSystemUser();
						}
						woGroupInfoRow.set("OPERATIONOWNERID", userId);
						assessDO.updateRow(woGroupInfoRow);
						// All in-memory row changes are saved in one update before the new group
						// period is added.
						ResourcesUtil.getInstance().update(assessDO);
						boolean isTimerNotStoped = HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
						if (isPending) {
							Long assessId = addGroupInfo(assessmentMap, endTime);
							// When getStatusStopClock holds for the status, the new period is
							// given a hold row that starts at endTime.
							if (isTimerNotStoped) {
								Row holdGroupRow = new Row("Hold_Period_Group");
								DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
								holdGroupRow.set("ASSESSMENTID", assessId);
								holdGroupRow.set("HOLD_TIME", endTime);
								holdPeriodDO.addRow(holdGroupRow);
								DataAccessUtil.getInstance().add(holdPeriodDO);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Closes the first open hold row of the group (null HOLD_OFF_TIME) at the current time. The
	 * change is made only in the DataObject and is not saved here.
	 */
	private DataObject checkNUpdateStoppedGroupPeriod(DataObject assessDO, Map<String, Object> assessmentMap) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"), null, 0);
		Row holdGroupRow = assessDO.getRow("Hold_Period_Group", crit);
		if (holdGroupRow != null) {
			Long woId = (Long) assessmentMap.get("WOId");
			Long endTime = System.currentTimeMillis();
			Long timerStopStartTime = (Long) holdGroupRow.get("HOLD_TIME");
			Long holdPeriod = getTimeSpent(woId, timerStopStartTime, endTime);
			holdGroupRow.set("HOLD_OFF_TIME", endTime);
			holdGroupRow.set("HOLD_PERIOD", holdPeriod);
			assessDO.updateRow(holdGroupRow);
		}
		return assessDO;
	}

	/**
	 * Fetches every assessment of the work order with its group info, holds, state and SLA group
	 * rows. Rows are sorted newest assessment first, and callers read the first row as the current
	 * one.
	 */
	private DataObject getDataObjectToUpdate(Long woId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(join);
		join = new Join("WO_Assessment", "WorkOrderStates", new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		sql.addJoin(join);
		Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		sql.addJoin(slaJoin);
		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		return DataAccessUtil.getInstance().get(sql);
	}

	/**
	 * For pending statuses, returns the stop-clock flag. For any other status, returns true unless
	 * it is the status whose INTERNALNAME is "Closed".
	 */
	private boolean isCompletedStatus(Long statusId) throws Exception {
		DataObject statusDO = HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
		boolean isClosedStatus = false;
		boolean isPending = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		if (isPending) {
			return HdServiceDeskUtil.getInstance().getStatusStopClock(statusId);
		} else {
			Row row = statusDO.getRow("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "INTERNALNAME"), "Closed", 0));
			if (row != null) {
				Long closedId = (Long) row.get("STATUSID");
				if (closedId.equals(statusId)) {
					isClosedStatus = true;
				}
			}
			return !isClosedStatus;
		}
	}
}
