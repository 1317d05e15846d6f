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
import java.util.Iterator;
import java.util.Map;

public class WOAssessmentUtil {
	/*
	 * This method will update below tables.
	 *  1) Hold_Period_Tech
	 *  2) WO_Tech_Info
	 *  3) WO_SLA_Tech_Info
	 */
	private void updateTechTimerStopAssessment(Map<String, Object> assessProp, boolean isStatusUpdated) throws Exception{
		Long woId = (Long) assessProp.get("WOId");
		Long slaId = (Long) assessProp.get("slaId");
		Long oldSLAId = (Long) assessProp.get("oldSLAId");
		Boolean isSLAChanged = (Boolean) assessProp.get("isSLAChanged");
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment")); 
		Join join = new Join("WO_Assessment", "WO_Tech_Info",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},2);
		sql.addJoin(join);
		join = new Join("WO_Tech_Info", "Hold_Period_Tech",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},1);
		sql.addJoin(join);
		Join slaTechJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info",
				new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"},1);
		sql.addJoin(slaTechJoin);

		Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
		// Only technician rows that have not yet been handed to a next technician are read.
		crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), (Object)null, 0));
		sql.setCriteria(crit);

		sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));//0
		sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));//1

		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));//2
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));//3
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"));//4
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));//5
		sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));//6

		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));//7
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));//8
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));//9
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));//10
		sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));//11

		sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));//12

		// The descending sort is what lets the first WO_Assessment row later be read as the latest
		// assessment.
		sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
		DataObject assessDO = DataAccessUtil.getInstance().get(sql);
		if(assessDO!= null && assessDO.containsTable("WO_Tech_Info")){
			// One timestamp is used for every close and open below, so adjacent periods meet
			// exactly.
			Long currTimeAsEndTime =  System.currentTimeMillis();
			boolean isReopened = (boolean) assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean) assessProp.get("IsReopenFromResolved");
			Row woTechInfoRow = null;
			Long closeOrResolvedTime = null;
			Long assessmentId = null;
			// Outside a reopen, the still-open row (no ENDTIME) is preferred, falling back to the
			// last row iterated.
			if(!isReopened && !isReopenFromResolved){
				crit = new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"),
						null, 0);
				woTechInfoRow = assessDO.getRow("WO_Tech_Info",crit);
				if(woTechInfoRow == null){
					Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
					while(itr.hasNext()){
						woTechInfoRow = (Row)itr.next();
					}
				}
			}
			else{
				// On reopen, the last row gives the close or resolve time and the assessment that
				// the closed period is booked against.
				Iterator<?> itr = assessDO.getRows("WO_Tech_Info");
				while(itr.hasNext()){
					woTechInfoRow = (Row) itr.next();
					closeOrResolvedTime = (Long) woTechInfoRow.get("ENDTIME");
					assessmentId = (Long) woTechInfoRow.get("ASSESSMENTID");
				}
			}
			boolean isTechChanged = (boolean) assessProp.get("IsTechChanged");
			Long techId = (Long) assessProp.get("TechId");
			Long techInfoTechId = (Long) woTechInfoRow.get("TECHNICIANID");
			// when a tech id is given, treat it as a change only if it differs from the current tech
			if(!isTechChanged){
				String techIdStr = null;
				if(techId != null){
					techIdStr = techId.toString();
				}
				String techInfoTechIdStr = null;
				if(techInfoTechId != null){
					techInfoTechIdStr = techInfoTechId.toString();
				}
				boolean isEqual = StringUtil.equals(techIdStr,techInfoTechIdStr);
				// When TechId is absent, isTechChanged stays false. Ids are compared as strings,
				// so two nulls count as equal.
				if(assessProp.containsKey("TechId")){
					if(isEqual){
						isTechChanged = false;
					}
					else{
						isTechChanged = true;
					}
				}
			}
			// Technician change: close this technician's holds and segment, then start a new
			// segment for the new technician.
			if(isTechChanged){
				long totalHoldPeriod = 0;
				Criteria assessmentCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
						woTechInfoRow.get("ASSESSMENTID"), 0);
				Iterator<?>  itr = assessDO.getRows("Hold_Period_Tech",assessmentCriteria);
				while(itr.hasNext()){
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
					// A hold with no off time is still running and is closed now.
					if(holdOffTime == null){
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						holdPeriod = getTimeSpent(woId,holdTime,currTimeAsEndTime,oldSLAId);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", holdPeriod);
						assessDO.updateRow(techHoldRow);
					}
					totalHoldPeriod = totalHoldPeriod + holdPeriod;
				}
				Row woAssessRow = assessDO.getRow("WO_Assessment");
				Long lastAssessmentId  = (Long)woAssessRow.get("ASSESSMENTID");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				// With no user in context, the system user is recorded as the operation owner.
				if(userId == null){
					userId = ServiceDeskUtil.getInstance().getSystemUser();
				}
				woTechInfoRow.set("OPERATIONOWNERID", userId);
				Long oldEndTime = (Long) woTechInfoRow.get("ENDTIME");
				woTechInfoRow.set("NEXTTECHNICIANID", techId);
				// An already closed segment keeps its original end time and time spent.
				if(oldEndTime == null){
					Long startTime = null;
					startTime = (Long) woAssessRow.get("EXECUTEDTIME");

					Long timeSpent = 0L;
					Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),
							lastAssessmentId, 0);
					Iterator<Row> slaTechRows = assessDO.getRows("WO_SLA_Tech_Info", slaCriteria);
					// With SLA sub-periods, time spent is their sum. Otherwise it is the whole
					// span minus holds, for example 10h minus 3h of holds gives 7h.
					if(slaTechRows.hasNext()){
						while(slaTechRows.hasNext()){
							Row slaTechRow = slaTechRows.next();
							Long slaTimeSpent = (Long) slaTechRow.get("TIMESPENT");
							if(slaTimeSpent == null){
								Long slaStartTime = (Long) slaTechRow.get("STARTTIME");
								slaTimeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime,oldSLAId);
								slaTechRow.set("TIMESPENT", slaTimeSpent);
								slaTechRow.set("ENDTIME", currTimeAsEndTime);
								assessDO.updateRow(slaTechRow);
							}
							timeSpent = timeSpent + slaTimeSpent;
						}
					}else{
						timeSpent = getTimeSpent(woId,startTime,currTimeAsEndTime,oldSLAId) - totalHoldPeriod;
					}
					woTechInfoRow.set("ENDTIME", currTimeAsEndTime);
					woTechInfoRow.set("TIMESPENT", timeSpent);
				}
				assessDO.updateRow(woTechInfoRow);
				// Persisted before the new rows are added, so the closed segment is stored first.
				ResourcesUtil.getInstance().update(assessDO);

				// the period the ticket stayed closed or resolved is recorded as a hold period
				if(isReopenFromResolved || isReopened){
					Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
				// The new segment starts at the same instant the old one ended. Its open hold row,
				// with no HOLD_OFF_TIME, is the one closed by the next stop.
				Long assessId = addTechInfo(assessProp,currTimeAsEndTime);
				DataObject timerStoppedPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
				Row techHoldRow = new Row("Hold_Period_Tech");
				techHoldRow.set("ASSESSMENTID", assessId);
				techHoldRow.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(techHoldRow);
				DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
			}else if(isStatusUpdated){
				Iterator<?>  itr = assessDO.getRows("Hold_Period_Tech");
				while(itr.hasNext()){
					Row techHoldRow = (Row) itr.next();
					Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
					if(holdOffTime == null){
						Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
						Long timeSpent = getTimeSpent(woId,holdTime,currTimeAsEndTime,oldSLAId);
						techHoldRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
						techHoldRow.set("HOLD_PERIOD", timeSpent);
						assessDO.updateRow(techHoldRow);
					}
				}
				if(isReopened || isReopenFromResolved){
					// Clearing ENDTIME makes the reopened segment count as running again.
					woTechInfoRow.set("ENDTIME", null);
					Long closedOrResolvedPeriod = getTimeSpent(woId, closeOrResolvedTime, currTimeAsEndTime, oldSLAId);
					DataObject holdPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Tech");
					timerStopNewRow.set("ASSESSMENTID", assessmentId);
					timerStopNewRow.set("HOLD_TIME", closeOrResolvedTime);
					timerStopNewRow.set("HOLD_OFF_TIME", currTimeAsEndTime);
					timerStopNewRow.set("HOLD_PERIOD", closedOrResolvedPeriod);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}

				Long assessId = (Long) assessDO.getFirstValue("WO_Tech_Info", "ASSESSMENTID");
				Criteria slaTechCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),
						assessId, 0);
				Row slaTechRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
				
				// Without an SLA row, one is created spanning the executed time to now, less the
				// holds. Holds closed just above are already set in assessDO and so are counted.
				if(slaTechRow == null){
					Row assessRow =  assessDO.getRow("WO_Assessment", new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId,0));
					Long startTime = (Long) assessRow.get("EXECUTEDTIME");
					Row oldSLARow = new Row("WO_SLA_Tech_Info");
					oldSLARow.set("ASSESSMENTID", assessId);
					oldSLARow.set("STARTTIME", startTime);
					oldSLARow.set("ENDTIME", currTimeAsEndTime);
					Long totalHoldPeriod = 0L;
					Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"),
							assessId, 0);
					Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Tech", holdCriteria);
					while(holdRows.hasNext()){
						Row holdRow = holdRows.next();
						Long holdPeriod = (Long) holdRow.get("HOLD_PERIOD");
						totalHoldPeriod = totalHoldPeriod + holdPeriod;
					}
					Long timeSpent = getTimeSpent(woId, startTime, currTimeAsEndTime, oldSLAId) - totalHoldPeriod;
					oldSLARow.set("TIMESPENT", timeSpent);
					assessDO.addRow(oldSLARow);
				}else{
					// Otherwise only the SLA sub-period still open is closed.
					slaTechCriteria = slaTechCriteria.and(new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ENDTIME"),
							(Object)null, 0));
					Row woSLATechInfoRow = assessDO.getRow("WO_SLA_Tech_Info", slaTechCriteria);
					if(woSLATechInfoRow != null){
						Long slaStartTime = (Long) woSLATechInfoRow.get("STARTTIME");
						woSLATechInfoRow.set("ENDTIME", currTimeAsEndTime);
						Long timeSpent = getTimeSpent(woId,slaStartTime,currTimeAsEndTime,oldSLAId);
						woSLATechInfoRow.set("TIMESPENT", timeSpent);
						assessDO.updateRow(woSLATechInfoRow);
					}
				}
				assessDO.updateRow(woTechInfoRow);
				ResourcesUtil.getInstance().update(assessDO);
				// A new open hold period starts now on the current segment, stopping the timer
				// until it is closed.
				DataObject timerStoppedPeriodDO   = DataAccessUtil.getInstance().constructDataObject();
				Row timerStoppedPeriod_Row = new Row("Hold_Period_Tech");
				timerStoppedPeriod_Row.set("ASSESSMENTID", woTechInfoRow.get("ASSESSMENTID"));
				timerStoppedPeriod_Row.set("HOLD_TIME", currTimeAsEndTime);
				timerStoppedPeriodDO.addRow(timerStoppedPeriod_Row);
				DataAccessUtil.getInstance().add(timerStoppedPeriodDO);
			}
		}
	}
	
}
