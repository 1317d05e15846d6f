package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Computes assessment-based time figures for work orders and writes them into JSON or WorkOrder
 * columns.
 */
public class WOAssessmentUtil {
	
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
	
	private void addOLAInformation(DataObject woDO, JSONObject groupJson, DataObject woGroupOLADO, Long timeSpent) throws Exception{
		// Leaves groupJson untouched when any input is missing or empty, or when no OLA table is
		// present.
		if(woDO == null || woGroupOLADO == null || woDO.isEmpty() || groupJson == null || !woGroupOLADO.containsTable("WO_Group_OLA_Info")){
			return;
		}
		
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		SDResourceBundle bnd = new SDResourceBundle(userId);
		
		Long queueId = groupJson.optLong("id");
		QueueUtil.getInstance().getQueueName(queueId);
		
		Long currentGroupId = woDO.containsTable("WorkOrder_Queue")?((Long)woDO.getFirstValue("WorkOrder_Queue", "QUEUEID")):null;		
		Long statusId = (Long)woDO.getFirstValue("WorkOrderStates", "STATUSID");
		HdServiceDeskUtil.getInstance().getSiteForGroup(queueId);
		Boolean isPendingState = HdServiceDeskUtil.getInstance().getIsPending(statusId);
		
		
		// Matches the OLA row by the group's queue id; a group without one gets no OLA fields.
		Row groupOLAInfoRow = woGroupOLADO.getRow("WO_Group_OLA_Info", new Criteria(Column.getColumn("WO_Group_OLA_Info", "QUEUEID"), queueId, QueryConstants.EQUAL));
		if(groupOLAInfoRow != null){
			Long olaDeltaTime = (Long)groupOLAInfoRow.get("ALLOWED_TIME");
			String olaTime = getFormattedTimeSpent(olaDeltaTime);
			Boolean isViolated = (Boolean)groupOLAInfoRow.get("IS_VIOLATED");
			
			// A negative difference means the group went past its allowed time. Example: allowed
			// 3600000 and spent 4200000 give -600000, shown as a delay of
			// getFormattedTimeSpent(600000). timeSpent must not be null, or unboxing throws.
			Long timeDiff = olaDeltaTime - timeSpent;
			
			String groupStatus = "";
			if(timeDiff < 0L){
				String formattedDiff = getFormattedTimeSpent(timeDiff * -1);
				// Present-tense wording only while this group still holds the work order in a
				// pending status. Otherwise the delay is reported in the past tense.
				if(currentGroupId!=null && currentGroupId.equals(queueId) && isPendingState){
					groupStatus = bnd.getString("sdp.requests.view.delayby")+" "+formattedDiff;
				}else{
					groupStatus = bnd.getString("sdp.requests.view.delayedby")+" "+formattedDiff;
				}
			}else{
				// A group that is on time but no longer current, or not pending, keeps an empty
				// diff_status.
				if(currentGroupId!=null && currentGroupId.equals(queueId) && isPendingState){
					String formattedDiff = getFormattedTimeSpent(timeDiff);
					groupStatus = bnd.getString("sdp.requests.view.duein")+" "+formattedDiff;
				}
			}
			groupJson.put("ola_time", olaTime);
			groupJson.put("time_elapsed", timeSpent);
			groupJson.put("is_violated", isViolated);
			groupJson.put("diff_status", groupStatus);
		}
	}
	
	  /**
	   * Sums the time the work order spent without an assigned technician.
	   * @param woId work order id
	   * @return total unassigned time
	   * @throws Exception
	   */
	  public long getTotalTechUnassignedTime(Long woId) throws Exception{
	    DataObject techDObj = getTechAssessmentDataObject(woId);
	    
	    long totalTechUnassignedTime = 0;
	    
	    // Each technician row stands for one assessment period of the work order.
	    Iterator<?> it = techDObj.getRows("WO_Tech_Info");
	    while(it.hasNext()){
	      Row woTechInfosRow = (Row)it.next();
	      Long assessId = (Long) woTechInfosRow.get("ASSESSMENTID");
	      Long techId = (Long) woTechInfosRow.get("TECHNICIANID");
	      Long endTime = (Long) woTechInfosRow.get("ENDTIME");
	      Long timeSpent = (Long) woTechInfosRow.get("TIMESPENT");
	      
	      long timeSpentInSeconds = 0;
	      Long timeSpentInMinutes = 0L;
	      Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	      // Every technician row needs its WO_Assessment row in the same DataObject; a missing one
	      // makes woAssessRow null and the call throws.
	      Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
	      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
	      if(timeSpent != null) {
	        timeSpentInSeconds = timeSpent.longValue();
	        timeSpentInMinutes = timeSpent;
	      }
	      // Open assessment: compute the time spent up to now
	      if(endTime == null) {
	        endTime = System.currentTimeMillis();
	        crit = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	        Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", crit);
	        // Without SLA technician rows, open time runs from EXECUTEDTIME to now, minus every
	        // hold period of the assessment.
	        if(!slaRows.hasNext()){
	        	timeSpentInMinutes = getTimeSpent(woId,executionTime,endTime);
	          long totalHoldPeriod = 0;
	          crit = new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
	          Iterator<?> itr = techDObj.getRows("Hold_Period_Tech", crit);
	          while(itr.hasNext()){
	            Row holdPeriodRow = (Row)itr.next();
	            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
	            
	            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
	            // A hold that has not been released is counted up to the same "now" used for the
	            // assessment.
	            if(holdOffTime == null) holdOffTime = endTime;
	            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
	          }
	          // Both totals take the same value here, the span from execution to now minus holds.
	          // Example: a span of 5000 with holds of 1200 and 800 leaves 3000.
	          timeSpentInSeconds = timeSpentInMinutes - totalHoldPeriod;
	          timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
	        }else {
	          while(slaRows.hasNext()) {
	            Row slaRow = slaRows.next();
	            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
	            if(slaTimeSpent == null) {
	              Long slaStartTime = (Long) slaRow.get("STARTTIME");
	              slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
	            }
	            timeSpentInSeconds += slaTimeSpent;
	            timeSpentInMinutes += slaTimeSpent;
	          }
	        }
	      }
	      // Time is computed for every row, but only rows with no technician add to the total.
	      if(techId == null) {
	        totalTechUnassignedTime += timeSpentInSeconds;
	      }
	    }
	    return totalTechUnassignedTime;
	  }
	 
	  
	  
	
	  /**
	   * Recomputes stored on-hold, unassigned and post-violation ages when a work order changes
	   * status. Any exception is printed and swallowed, so a failure leaves the columns as they
	   * were.
	   */
	  public void updateTotalUnassignedOnholdAgeAfterViolationTimeColumns(DataObject woDObj) {
	      try {
	          DataObject workorderDo = null;
	          Row workorderRow = null;
	          Map<String, Object> assessmentMap = this.getRequiredDataAsHashMap(woDObj);
	          Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
	          Long nextStatus = (Long) assessmentMap.get("StatusId");
	          Long woId = (Long) assessmentMap.get("WOId");
	          long timeSpent = 0L;
	          boolean workorderDoCreated = false;
	          // Nothing happens unless both statuses are known and actually differ.
	          if (oldStatusId != null && nextStatus != null && !oldStatusId.equals(nextStatus)) {
	              // Leaving a stop-clock pending status rebuilds ONHOLDTIME from scratch. It
	              // becomes the sum of TIMESPENT over all this work order's status rows whose
	              // status both stops the clock and is pending.
	              if (HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId) && HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)) {
	                  SelectQuery assessmentQuery = new SelectQueryImpl(Table.getTable("WO_Assessment"));
	                  assessmentQuery.addJoin(new Join("WO_Assessment", "WO_Status_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2));
	                  assessmentQuery.addJoin(new Join("WO_Status_Info", "StatusDefinition", new String[] { "STATUSID" }, new String[] { "STATUSID" }, 2));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
	                  assessmentQuery.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
	                  Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, QueryConstants.EQUAL);
	                  crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), true, QueryConstants.EQUAL));
	                  crit = crit.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), true, QueryConstants.EQUAL));
	                  assessmentQuery.setCriteria(crit);
	                  DataObject assessDo = DataAccessUtil.getInstance().get(assessmentQuery);
	                  if (assessDo != null && assessDo.containsTable("WO_Status_Info")) {
	                      Iterator<?> itr = assessDo.getRows("WO_Status_Info");
	                      while(itr.hasNext()) {
	                          Row assessRow = (Row)itr.next();
	                          Long tsR = assessRow.getLong("TIMESPENT");
	                          // A status row with no TIMESPENT counts as 0.
	                          timeSpent += tsR != null ? tsR : 0L;
	                      }
	                  }
	                  SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "ONHOLDTIME"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	                  workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	                  workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	                  workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	                  // Assumes the WorkOrder row exists; a missing row makes the set call throw,
	                  // and the catch below drops the whole update.
	                  workorderRow = workorderDo.getRow("WorkOrder");
	                  workorderRow.set("ONHOLDTIME", timeSpent);
	                  workorderDo.updateRow(workorderRow);
	                  workorderDoCreated = true;
	              }
	              // The WorkOrder row is loaded here only if the step above did not load it, so
	              // both sets of changes go out in one update.
	              if (HdServiceDeskUtil.getInstance().getIsPending(oldStatusId) && !HdServiceDeskUtil.getInstance().getIsPending(nextStatus)) {
	                 if(!workorderDoCreated){
	                     SelectQuery workorderSq = new SelectQueryImpl(Table.getTable("WorkOrder"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "TOTALUNASSIGNEDTIME"));
	                     workorderSq.addSelectColumn(Column.getColumn("WorkOrder", "AGEAFTERVIOLATION"));
	                     workorderSq.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
	                     workorderDo = DataAccessUtil.getInstance().get(workorderSq);
	                     workorderRow = workorderDo.getRow("WorkOrder");
	                     workorderDoCreated = true;
	                 }
	                 Row woRow = woDObj.getRow("WorkOrder");
	                 Row wosRow = woDObj.getRow("WorkOrderStates");
	                 Long unassignedtime = new Long(WOAssessmentUtil.getInstance().getTotalTechUnassignedTime(woId));
	                 workorderRow.set("TOTALUNASSIGNEDTIME", unassignedtime);
	                 Boolean isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
	                 Long siteId = (Long) woRow.get("SITEID");
	                 Long slaId = (Long) woRow.get("SLAID");
	                 Boolean isCatalogTemplate = (Boolean)  woRow.get("IS_CATALOG_TEMPLATE");
	                 TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
	                 boolean overRideOH = false;
	                 boolean isOverRideHolidays = false;
	                 boolean isOverRideWeekends = false;
	                 // The override flags stay false when the work order has no SLA or the SLA is
	                 // not found for the site. isCatalogTemplate must be non-null whenever slaId
	                 // is set.
	                 if(slaId != null) {
	                     HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaId, siteId, "SLA", null, isCatalogTemplate.booleanValue());
	                     if(slaDetails != null) {
	                         overRideOH = (Boolean)slaDetails.get("IS24HourSLA");
	                         isOverRideHolidays = (Boolean)slaDetails.get("ISHolidayEnableSLA");
	                         isOverRideWeekends = (Boolean)slaDetails.get("ISWeekendEnableSLA");
	                     } else {
	                         logger.log(Level.INFO, "SLAID :{0} do not exists under the given siteID {1} called from getTimeSpentOnReq()", new Object[] { slaId, siteId });
	                     }
	                 }
	                 // ISOVERDUE and IS_FR_OVERDUE are unboxed, so a null value throws.
	                 if(isSLAViolated) {
	                     Long createdTime = (Long)woRow.get("CREATEDTIME");
	                     Long resolvedTime = (Long)woRow.get("RESOLVEDTIME");
	                     Long dueByTime = (Long)woRow.get("DUEBYTIME");
	                     Long closedTime = System.currentTimeMillis();
	                     Long completedTime = (Long)woRow.get("COMPLETEDTIME");
	                     // A positive completion time replaces "now" as the end point.
	                     if(completedTime != null && completedTime > 0L)
	                         closedTime = completedTime;
	                     Long overDueTime = null;
	                     // Age after violation runs from due-by to the resolved time, or else to
	                     // completion or now. On-hold time from due-by onward is then subtracted.
	                     if(resolvedTime != null && resolvedTime > 0L)
	                         overDueTime = getInstance().getTimeSpent(woId, dueByTime, resolvedTime);
	                     else
	                         overDueTime = getInstance().getTimeSpent(woId, dueByTime, closedTime);
		                 if(overDueTime != null){
	                      overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends, dueByTime, null);
	                      workorderRow.set("AGEAFTERVIOLATION", overDueTime);
	                      workorderDo.updateRow(workorderRow);
		                 }
	                 }
	                 Boolean isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
	                 if(isFRViolated) {
	                     Long overDueTime = null;
	                     Long createdTime = (Long)woRow.get("CREATEDTIME");
	                     Long closedTime = System.currentTimeMillis();
	                     Long completedTime = (Long)woRow.get("COMPLETEDTIME");
	                     if(completedTime != null && completedTime > 0L)
	                         closedTime = completedTime;
	                     Long respondedTime = (Long)woRow.get("RESPONDEDTIME");
	                     Long frDueByTime = (Long)woRow.get("FR_DUETIME");
	                     Long delayedTime = null;
	                     // Response delay runs from the first-response due time to the responded
	                     // time, or else to completion or now. On-hold time in that same window is
	                     // subtracted.
	                     if(respondedTime != null && respondedTime > 0L)
	                         delayedTime = respondedTime;
	                     else
	                         delayedTime = closedTime;
	                     overDueTime = getTimeSpent(woId, frDueByTime, delayedTime);
	                     if(overDueTime != null){
	                     overDueTime = overDueTime - WorkOrderTimerUtil.getInstance().getTotalOnHoldTime(woId, timeZone, siteId, overRideOH, isOverRideHolidays, isOverRideWeekends, frDueByTime, delayedTime);
	                     workorderRow.set("AGEAFTERSLARESPONSEVIOLATION", overDueTime);
	                     workorderDo.updateRow(workorderRow);
	                     }
	                 }
	             }
	          }
	          // Changes are written once, and only if a WorkOrder DataObject was loaded above.
	          // Otherwise nothing is persisted.
	          if(workorderDoCreated){
	          ResourcesUtil.getInstance().update(workorderDo);
	          }
	      } catch (Exception e) {
	          e.printStackTrace();
	      }
	  }
	  
}
