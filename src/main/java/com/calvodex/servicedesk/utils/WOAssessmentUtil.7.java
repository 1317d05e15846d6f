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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class WOAssessmentUtil {

    private Long slaForRequest = null;

    private Long siteForRequest = null;

    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

	/**
	 * Closes the timing of the work order's open group segment and records its hold periods, for
	 * either a group change or a status update. IsReopened, IsReopenFromResolved and
	 * IsGroupChanged must be present in assessProp, because they are unboxed to boolean.
	 */
	private void updateGroupTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception {
		Long woId = (Long)assessProp.get("WOId");
		Long groupId = (Long)assessProp.get("GroupId");
		Long slaId = (Long)assessProp.get("slaId");
		Long oldSLAId= (Long) assessProp.get("oldSLAId");
		Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
		Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 2);
		sql.addJoin(join);
		join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(join);
		join = new Join("WO_Assessment","WorkOrder_Queue",new String[] {"WORKORDERID"},new String[]{"WORKORDERID"},1);
		sql.addJoin(join);
		Join slaGroupJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
		sql.addJoin(slaGroupJoin);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
		// Only segments not yet handed to a next group are loaded, that is, the current group
		// segment or segments.
		crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
		sql.setCriteria(crit);
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "WORKORDERID"));
		sql.addSelectColumn(Column.getColumn("WorkOrder_Queue", "QUEUEID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
		sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
		sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
		sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info","*"));
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));	
		DataObject assessDO = DataAccessUtil.getInstance().get(sql);
		if(assessDO != null){
			// One timestamp is used for every end and start written below, so a closed interval
			// and the next one opened share the same boundary.
			Long currTimeAsEndTime = System.currentTimeMillis();
			boolean isReopened = (Boolean)assessProp.get("IsReopened");
			boolean isReopenFromResolved = (Boolean)assessProp.get("IsReopenFromResolved");
			Row woGroupInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			// Not reopened: prefer the segment that is still open (ENDTIME null), else fall back
			// to the last row. Either way at least one WO_Group_Info row must exist, since
			// woGroupInfoRow is dereferenced below.
			if(!(isReopened  || isReopenFromResolved )){
				crit = new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0);
				woGroupInfoRow = assessDO.getRow("WO_Group_Info",crit);
				if(woGroupInfoRow == null){
					Iterator<?> itr = assessDO.getRows("WO_Group_Info");
					while(itr.hasNext()){
						woGroupInfoRow = (Row)itr.next();
					}
				}
			}else{
				// Reopened: the last row's ENDTIME is when the request was closed or resolved.
				// That time and its assessment id are kept so the gap can be booked as a hold
				// period.
				Iterator<?> itr = assessDO.getRows("WO_Group_Info");
				while(itr.hasNext()){
					woGroupInfoRow = (Row)itr.next();
					closeOrResolvedTime = (Long) woGroupInfoRow.get("ENDTIME");
					assessmentId = (Long) woGroupInfoRow.get("ASSESSMENTID");
				}
			}
			boolean isGroupChanged = (Boolean)assessProp.get("IsGroupChanged");
			Long groupInfoGroupId = (Long) woGroupInfoRow.get("GROUPID");

			if(!isGroupChanged){
				if(groupId == null){
					// With no group given, the queue row stands in for the group, and it is
					// written back so addGroupInfo sees the same value.
					Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
					try {
						groupId = (Long) group_QueueRow.get("QUEUEID");
					}catch (Exception ex) {
						// the request may have no queue row
						logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
					}
					assessProp.put("GroupId",groupId);
				}
				String groupIdStr = null;
				if(groupId !=  null){
					groupIdStr = groupId.toString();
				}
				String groupInfoGroupIdStr = null;
				if(groupInfoGroupId != null){
					groupInfoGroupIdStr = groupInfoGroupId.toString();
				}
				// Compared as strings so that a null on either side compares without unboxing.
				boolean isEqual = StringUtil.equals(groupIdStr, groupInfoGroupIdStr);
				if(isEqual){
					isGroupChanged = false;
				}
				else{
					isGroupChanged = true;
				}
			}
			if(isGroupChanged){
				long totalHoldPeriod = 0;
				// Only hold periods of the segment being closed count against its time.
				Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), woGroupInfoRow.get("ASSESSMENTID"), 0);
				Iterator<?> itr = assessDO.getRows("Hold_Period_Group", assessmentCriteria);
				while(itr.hasNext()){
					Row grpHoldRow = (Row)itr.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) grpHoldRow.get("HOLD_PERIOD");
					// A hold still open is closed at the current time. Closed rows must already
					// carry HOLD_PERIOD, because it is unboxed into the total.
					if(holdOffTime == null){
						Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpent(woId,holdTime,currTimeAsEndTime, oldSLAId);
						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(grpHoldRow);
					}
					totalHoldPeriod += holdPeriod;
				}

				// Takes the first WO_Assessment row, so the result depends on the sort order set
				// on the query.
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long lastAssessmentId = (Long)woAssessRow.get("ASSESSMENTID");

				woGroupInfoRow.set("NEXTGROUPID",groupId);
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				if(userId == null){
					userId = ServiceDeskUtil.getInstance().getSystemUser();
				}
				woGroupInfoRow.set("OPERATIONOWNERID",userId);
				Long oldEndTime = (Long) woGroupInfoRow.get("ENDTIME");

				if(oldEndTime == null){
					Long startTime = (Long) woAssessRow.get("EXECUTEDTIME");
					Long timeSpent = 0l;
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info","ASSESSMENTID"), lastAssessmentId,0);
					Iterator<?> slaGroupRows =assessDO.getRows("WO_SLA_Group_Info",slaCriteria);
					// If SLA sub-segments exist, the group time is their sum, with any open one
					// closed now. Otherwise it is the elapsed time less holds; for example, 5h
					// elapsed with 1h on hold gives 4h.
					if(slaGroupRows.hasNext()){
						while(slaGroupRows.hasNext()){
							Row slaGroupRow =(Row) slaGroupRows.next();
							Long slaTimeSpent = (Long)slaGroupRow.get("TIMESPENT");
							if(slaTimeSpent == null){
								Long slaStartTime = (Long)slaGroupRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime, oldSLAId);
								slaGroupRow.set("TIMESPENT",slaTimeSpent);
								slaGroupRow.set("ENDTIME",currTimeAsEndTime);
								assessDO.updateRow(slaGroupRow);
							}
							timeSpent =timeSpent+ slaTimeSpent;
						}
					}
					else{
						timeSpent= getTimeSpent( woId,  startTime,  currTimeAsEndTime, oldSLAId) - totalHoldPeriod;
					}
					woGroupInfoRow.set("ENDTIME",currTimeAsEndTime);
					woGroupInfoRow.set("TIMESPENT",timeSpent);
				}
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				// The closed or resolved interval is booked as a finished hold so it is not
				// counted as working time.
				if((isReopenFromResolved) || (isReopened) ){
					Long closedOrResolvedPeriod = getTimeSpent(woId,closeOrResolvedTime,currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow =new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID",assessmentId);
					timerStopNewRow.set("HOLD_TIME",closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME",currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD",closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
				Long assessId = addGroupInfo(assessProp,currTimeAsEndTime);
				// The new segment starts with an open hold. It is closed by the next group change
				// or status update.
				DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
				Row grpHoldRow = new Row("Hold_Period_Group");
				grpHoldRow.set("ASSESSMENTID",assessId);
				grpHoldRow.set("HOLD_TIME",currTimeAsEndTime);
				holdPeriodDO.addRow(grpHoldRow);
				DataAccessUtil.getInstance().add(holdPeriodDO);
			}
			else if(isStatusUpdated){
				// Open holds must be closed first: the SLA total below unboxes HOLD_PERIOD, and an
				// open row has none yet.
				Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				while(itr.hasNext()){
					Row grpHoldRow = (Row)itr.next();
					Long holdOffTime = (Long) grpHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null){
						Long holdTime = (Long) grpHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpent(woId,holdTime,currTimeAsEndTime, oldSLAId);
						grpHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						grpHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(grpHoldRow);
					}
				}
				if((isReopened  || isReopenFromResolved )){
					// A reopened request's segment becomes open again.
					woGroupInfoRow.set("ENDTIME", null);
					Long closedOrResolvedPeriod = getTimeSpent(woId,closeOrResolvedTime,currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow =new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID",assessmentId);
					timerStopNewRow.set("HOLD_TIME",closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME",currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD",closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}

				Long assessId= (Long) assessDO.getFirstValue("WO_Group_Info","ASSESSMENTID");
				Criteria slaGroupCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"),assessId, 0);
				Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info", slaGroupCriteria);
				// No SLA sub-segment yet: one is created covering the segment start to now, less
				// all its hold periods.
				if(slaGroupRow==null){
					Row assessRow = assessDO.getRow("WO_Assessment",new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"),assessId, 0));
					Long startTime = (Long) assessRow.get("EXECUTEDTIME");
					Row oldSLARow = new Row("WO_SLA_Group_Info");
					oldSLARow.set("ASSESSMENTID",assessId);
					oldSLARow.set("STARTTIME",startTime);
					oldSLARow.set("ENDTIME",currTimeAsEndTime);
					Long totalHoldPeriod = 0l;
					Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId,0);
					Iterator<Row>holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
					while(holdRows.hasNext()){
						Row holdRow = holdRows.next();
						Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
						totalHoldPeriod= totalHoldPeriod+holdPeriod;
					}
					Long timeSpent = getTimeSpent(woId,startTime,currTimeAsEndTime, oldSLAId)-totalHoldPeriod;
					oldSLARow.set("TIMESPENT",timeSpent);
					assessDO.addRow(oldSLARow);
				}
				else{
					slaGroupCriteria = slaGroupCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
					Row woSLAGroupInfoRow = assessDO.getRow("WO_SLA_Group_Info",slaGroupCriteria);
					if(woSLAGroupInfoRow != null){
						Long slaStartTime = (Long)woSLAGroupInfoRow.get("STARTTIME");
						woSLAGroupInfoRow.set("ENDTIME",currTimeAsEndTime);
						Long timeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime, oldSLAId);
						woSLAGroupInfoRow.set("TIMESPENT",timeSpent);
						assessDO.updateRow(woSLAGroupInfoRow);
					}
				}
				assessDO.updateRow(woGroupInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				// After the status change, a new open hold period starts on the current segment.
				DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
				Row holdPeriodRow=new Row("Hold_Period_Group");
				holdPeriodRow.set("ASSESSMENTID", woGroupInfoRow.get("ASSESSMENTID"));
				holdPeriodRow.set("HOLD_TIME", currTimeAsEndTime);
				holdPeriodDO.addRow(holdPeriodRow);
				DataAccessUtil.getInstance().add(holdPeriodDO);
			}
		}
	}
	
	/**
	 * Passing 0L makes the four-argument form look up the work order's SLA.
	 */
	public long getTimeSpent(Long woId, Long startTime,Long endTime) throws Exception{
    	return getTimeSpent(woId, startTime, endTime, 0L);	
    }

	/**
	 * Returns working time between the two instants for the work order's site and SLA, never less
	 * than 0. A null slaIdValue means no SLA; 0L means look it up.
	 */
	public long getTimeSpent(Long woId, Long startTime,Long endTime, Long slaIdValue) throws Exception{
		long timeSpent = 0;
		Long slaID = slaIdValue;
		Long siteID = null;
		if (slaIdValue != null && slaIdValue.equals(0L) ) {
            // The looked-up SLA is cached on this instance, with -1L meaning "looked up, none
            // found", so the lookup runs once.
            if (this.slaForRequest == null) {
                slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
                if (slaID == null) {
                    slaForRequest = -1L;
                } else {
                    slaForRequest = slaID;
                }
            } else {
                slaID = (slaForRequest == -1L) ? null : slaForRequest;
            }
        }
        // The site is cached the same way and not keyed by woId. One instance should therefore
        // serve a single work order.
        if (this.siteForRequest == null) {
            Criteria siteCriteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
            sql.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
            sql.setCriteria(siteCriteria);
            DataObject dataObj = DataAccessUtil.getInstance().get(sql);
            siteID = (Long) dataObj.getFirstValue("WorkOrder", "SITEID");
            if (siteID == null) {
                siteForRequest = -1L;
            } else {
                siteForRequest = siteID;
            }
        } else {
            siteID =  (siteForRequest == -1L) ? null : siteForRequest;
        }
		timeSpent = WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(startTime,endTime,woId, siteID,slaID, Boolean.FALSE);
		if(timeSpent > 0){
			return timeSpent;
		}
		return 0;
	}

    private ArrayList<JSONObject> getRowForStatusAssessment(Long woId, HttpServletRequest request) throws Exception {
        DataObject statusDObj = getStatusDObj(woId);
        // No assessment rows yields an empty list rather than null.
        if (!statusDObj.containsTable("WO_Assessment")) {
            return new ArrayList<>();
        }
        return getStatusObject(statusDObj, request, woId);
    }
}
