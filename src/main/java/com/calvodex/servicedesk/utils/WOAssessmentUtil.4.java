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
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil{
	
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());

	/*
	 * Updates the group info, hold period and SLA group rows of the work order's
	 * assessments when its group, status or SLA changes. Returns true when a group
	 * info row was found for the work order.
	 */
	private boolean updateGroupTimerRunningAssessment(Map<String, Object> assessProp,
			boolean isStatusUpdated) throws Exception {
			Long woId = (Long)assessProp.get("WOId");
			Long groupId = (Long)assessProp.get("GroupId");
			Long oldSLAId = (Long)assessProp.get("oldSLAId");
			Long slaId = (Long)assessProp.get("slaId");
			Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
			Long statusId = (Long)assessProp.get("StatusId");
		 SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("WO_Assessment"));
		  Join join = new Join("WO_Assessment", "WO_Group_Info",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
		    sql.addJoin(join);
		    join = new Join("WO_Group_Info", "Hold_Period_Group",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		    sql.addJoin(join);
		    join = new Join("WO_Assessment", "WorkOrder_Queue",new String[] { "WORKORDERID" }, new String[] { "WORKORDERID" }, 1);
		    sql.addJoin(join);
		    Join slaGroupJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info",new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
		    sql.addJoin(slaGroupJoin);
		    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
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
			sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
			// getRow and getFirstRow below take the first row of this ordering, so this sort
			// decides which assessment is treated as the current one.
			sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"),false));
		    DataObject assessDO= DataAccessUtil.getInstance().get(sql);
		    if(assessDO != null){
		    Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
		    Row assessRow = assessDO.getFirstRow("WO_Assessment");
		    if(woGroupInfoRow != null){
			// These unboxing casts need non-null Boolean values for IsGroupChanged, IsReopened and
			// IsReopenFromResolved in assessProp, or they throw NullPointerException.
			boolean isGroupChanged = (boolean)assessProp.get("IsGroupChanged");
			boolean isReopened = (boolean)assessProp.get("IsReopened");
			boolean isReopenFromResolved = (boolean)assessProp.get("IsReopenFromResolved");
		    Long groupInfoGroupId = (Long)woGroupInfoRow.get("GROUPID");
		    if(isGroupChanged == false){
			 if(groupInfoGroupId!=groupId){
				 isGroupChanged=true;
			 }
			 // With no group given, the work order's queue stands in for the group. It is written
			 // back to assessProp so addGroupInfo records the same id. If the queue row is
			 // missing, the exception is logged and groupId stays null.
			 if(groupId == null){
				 Row group_QueueRow = assessDO.getRow("WorkOrder_Queue");
				 try{
				 groupId = (Long)group_QueueRow.get("QUEUEID");
				 }catch(Exception e){
					 logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
				 }
			    assessProp.put("GroupId",groupId);
			 }
			 // Both ids are compared as strings, so two nulls count as equal. This result replaces
			 // the earlier check.
			 String groupIdStr = null;
				if(groupId!=null){
					groupIdStr = groupId.toString();
				 }
			 String groupInfoGroupIdStr =null;
				if(groupInfoGroupId!=null){
					groupInfoGroupIdStr=groupInfoGroupId.toString();
				}
			 boolean isEqual = StringUtil.equals(groupIdStr,groupInfoGroupIdStr);
				if(isEqual){
					isGroupChanged=false;
				}
				else{
					isGroupChanged = true;
				}
			}
		      // One timestamp closes every open period and starts the next, so adjacent periods
		      // meet with no gap or overlap.
		      Long endTime = System.currentTimeMillis();
		    if(isGroupChanged == true ){
		      long totalHoldPeriod = 0L;
		      // Only open hold periods (no HOLD_OFF_TIME) are closed and measured here. Closed
		      // ones keep their stored HOLD_PERIOD.
		      for (Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group"); itrHold.hasNext();){
		    	  Row grpHoldRow = (Row)itrHold.next();
		        Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
		        Long holdPeriod = (Long)grpHoldRow.get("HOLD_PERIOD");
		        if (holdOffTime == null){
		          Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
		          Long holdPeriodId = (Long)grpHoldRow.get("HOLD_PERIOD_ID");
		          holdPeriod = getTimeSpent(woId, holdTime, endTime,oldSLAId);
		          grpHoldRow.set("HOLD_OFF_TIME", endTime);
		          grpHoldRow.set("HOLD_PERIOD", holdPeriod);
		          assessDO.updateRow(grpHoldRow);
		        }
		        totalHoldPeriod += holdPeriod;
		      }
			woGroupInfoRow.set("NEXTGROUPID", groupId);
			// The system user is recorded when no user is available from ServiceDeskUtil.
			Long userId=ServiceDeskUtil.getInstance().getUserId(); 
			 if(userId==null){
				 userId=ServiceDeskUtil.getInstance().getSystemUser();
			 }
			woGroupInfoRow.set("OPERATIONOWNERID", userId);
			Long oldEndTime = (Long)woGroupInfoRow.get("ENDTIME");
	        // Time spent is filled in only while the group info row is still open. An already
	        // ended row keeps its stored values.
	        if (oldEndTime == null){
	        	  Row wo_AssessRow = assessDO.getRow("WO_Assessment");
	        	  Long timeSpent = 0L;
	        	  Long actualStartTime = (Long)wo_AssessRow.get("EXECUTEDTIME");
	        	  Long currentAssessId = (Long)wo_AssessRow.get("ASSESSMENTID");
	      		  Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), currentAssessId, 0);
	      		  Iterator<Row> slaGroupRows = assessDO.getRows("WO_SLA_Group_Info",slaCriteria);
	      		  // With SLA segments, time spent is their sum, and an open segment is first
	      		  // closed at endTime. Example: a stored 30 plus a newly measured 20 gives 50.
	      		  if(slaGroupRows.hasNext()){
	      		  while(slaGroupRows.hasNext()){
	      			  Row slaGroupRow = slaGroupRows.next();
	      		  Long slaTimeSpent = (Long)slaGroupRow.get("TIMESPENT");
	      		  if(slaTimeSpent == null){
	      			Long slaStartTime = (Long)slaGroupRow.get("STARTTIME");
	      			slaTimeSpent =  getTimeSpent(woId, slaStartTime, endTime,oldSLAId);
	      			slaGroupRow.set("TIMESPENT", slaTimeSpent);
	      			slaGroupRow.set("ENDTIME",endTime);
	      			assessDO.updateRow(slaGroupRow);
	      		  }
	      		  timeSpent = timeSpent + slaTimeSpent;
	      		  } 
	      		  }else{
	      		  // Without SLA segments, time spent is the span from EXECUTEDTIME to endTime
	      		  // minus this assessment's holds. The holds include those just closed above.
	      		  // Example: 100 elapsed, holds of 15 and 10, gives 75.
	      		  Criteria holdCrit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), currentAssessId, 0);
		          Long holdTimeSpent = 0L;
	        	  Iterator<?> holdPeriodItr = assessDO.getRows("Hold_Period_Group",holdCrit);
	        	  while(holdPeriodItr.hasNext()){
	        	  Row holdPeriodGroupRow = (Row)holdPeriodItr.next();
	        	  Long localHoldTimeSpent = (Long)holdPeriodGroupRow.get("HOLD_PERIOD");
				  holdTimeSpent = holdTimeSpent + localHoldTimeSpent; 
				  }
		        timeSpent = getTimeSpent(woId, actualStartTime, endTime,oldSLAId);
		        timeSpent = timeSpent - holdTimeSpent;
	      		  }
	      		  woGroupInfoRow.set("ENDTIME", endTime);
	      		  woGroupInfoRow.set("TIMESPENT",timeSpent);
	        }
			assessDO.updateRow(woGroupInfoRow);
			// On reopen, the span from the last close (ENDTIME) to now is booked as a hold period,
			// so it is not counted as working time.
			if(isReopened || (isReopenFromResolved && isStatusUpdated == true)){
				Long closeStartTime = null;
				Long lastAssessmentId = null;
				Row wo_Group_InfoRow = assessDO.getRow("WO_Group_Info");
				if(wo_Group_InfoRow != null){
					closeStartTime = (Long)wo_Group_InfoRow.get("ENDTIME");
					lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
				}
				 Iterator<?> itr = assessDO.getRows("Hold_Period_Group");
				 Row timerStopRow = null;
				 Long lastOnHoldAssessmentId = null;
				// The loop leaves the last hold row's assessment id. Only that row decides whether
				// the current assessment already has hold rows.
				while(itr.hasNext()){
					 timerStopRow = (Row)itr.next();
					lastOnHoldAssessmentId = (Long)timerStopRow.get("ASSESSMENTID"); 
				}
				Long timeSpent = getTimeSpent(woId, closeStartTime, endTime,oldSLAId);
				String lastOnHoldAssessmentIdStr = null;
				if(lastOnHoldAssessmentId!=null){
					lastOnHoldAssessmentIdStr = lastOnHoldAssessmentId.toString();
				}
				boolean isEqual = StringUtil.equals(lastOnHoldAssessmentIdStr,lastAssessmentId.toString());
				// If the last hold belongs to the current assessment, its open holds are closed.
				// Otherwise a new closed hold from closeStartTime to endTime is inserted.
				if(isEqual==true){
					 for (Iterator<?> holdItr = assessDO.getRows("Hold_Period_Group"); holdItr.hasNext();){
				    	  Row grpHoldRow = (Row)holdItr.next();
				        Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
				        if (holdOffTime == null){
				          Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
				          Long holdPeriod = getTimeSpent(woId, holdTime, endTime,oldSLAId);
				          grpHoldRow.set("HOLD_OFF_TIME", endTime);
				          grpHoldRow.set("HOLD_PERIOD", holdPeriod);
				          assessDO.updateRow(grpHoldRow);
				        }
					 }
				}
				else{
					// This row is saved through its own DataObject, not through assessDO.
					DataObject holdPeriodDO = DataAccessUtil.getInstance().constructDataObject();
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
					timerStopNewRow.set("HOLD_TIME", closeStartTime);
					timerStopNewRow.set("HOLD_OFF_TIME", endTime);
					timerStopNewRow.set("HOLD_PERIOD", timeSpent);
					holdPeriodDO.addRow(timerStopNewRow);
					DataAccessUtil.getInstance().add(holdPeriodDO);
				}
			}
			// assessDO is saved before addGroupInfo, which starts the next group entry at the same
			// endTime.
			ResourcesUtil.getInstance().update(assessDO);
	      addGroupInfo(assessProp, endTime);
		 }else if(isStatusUpdated){
				// Not a reopen: any open hold period ends now.
				if(!isReopened && !isReopenFromResolved){
					Long stoppedTimerTimePeriod = null;
				  Long oldStatusId = (Long)assessProp.get("OldstatusId");
				  for (Iterator<?> itr = assessDO.getRows("Hold_Period_Group"); 
						  itr.hasNext();){
					  Row timerStoppedPeriod_GroupRow = (Row)itr.next();
					  Long holdOffTime = (Long)timerStoppedPeriod_GroupRow.get("HOLD_OFF_TIME"); 
					  if(holdOffTime == null){
		              Long timerStopStartTime = (Long)timerStoppedPeriod_GroupRow.get("HOLD_TIME");
					  stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime,oldSLAId);
					  timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME", endTime);
					  timerStoppedPeriod_GroupRow.set("HOLD_PERIOD", stoppedTimerTimePeriod);
					  assessDO.updateRow(timerStoppedPeriod_GroupRow);
				  }
				  }
				}else{
					// Reopen: clearing ENDTIME makes the assessment open again. The closed span is
					// added as a hold row to assessDO and saved with it below.
					Long lastAssessmentId = null;
					Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
					Long closedTime = null;
					if(wo_Group_InfoRow != null){
					    lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
					     closedTime = (Long)wo_Group_InfoRow.get("ENDTIME");
					}
					Long closeStartTime = (Long)woGroupInfoRow.get("ENDTIME");
					 woGroupInfoRow.set("ENDTIME", null);
				 	 assessDO.updateRow(woGroupInfoRow);
				 	Long timeSpent = getTimeSpent(woId, closedTime, System.currentTimeMillis(),oldSLAId); 
					Row timerStopNewRow = new Row("Hold_Period_Group");
					timerStopNewRow.set("ASSESSMENTID", lastAssessmentId);
					timerStopNewRow.set("HOLD_TIME", closeStartTime);
					timerStopNewRow.set("HOLD_OFF_TIME", endTime);
					timerStopNewRow.set("HOLD_PERIOD", timeSpent);
					assessDO.addRow(timerStopNewRow);
				}
				Long oldStatusId = (Long)assessProp.get("OldstatusId");
				
				
			    			// If the current assessment has no SLA segment yet, a closed one is
			    			// created covering EXECUTEDTIME to endTime minus holds. Time before
			    			// this status change is then kept as one segment.
			    			Long assessId = (Long)assessDO.getFirstValue("WO_Group_Info", "ASSESSMENTID");
			    			Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info",new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, 0));
			    			if(slaGroupRow == null){
			    				Long startTime = (Long)assessRow.get("EXECUTEDTIME");
			    		    	Long totalHoldPeriod = 0l;
			    		    	Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, 0);
			    		    	Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
			    		    	while(holdRows.hasNext()){
			    		    		Row holdRow = holdRows.next();
			    		    		Long holdPeriod = (Long)holdRow.get("HOLD_PERIOD");
			    		    		totalHoldPeriod = totalHoldPeriod + holdPeriod;
			    		    	}
					        	Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);  
			    		    	timeSpent = timeSpent - totalHoldPeriod;
			    				Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
			    		      	oldSLAGroupRow.set("ASSESSMENTID", assessId);
			    		      	oldSLAGroupRow.set("STARTTIME", startTime);
			    		      	oldSLAGroupRow.set("ENDTIME", endTime);
			    		      	oldSLAGroupRow.set("TIMESPENT", timeSpent);
			    		      	assessDO.addRow(oldSLAGroupRow);
			    			}
					    	      // A new open segment starts at endTime only when the old status
					    	      // is not pending or stops the clock, per HdServiceDeskUtil.
					    	      if(oldStatusId != null && (!HdServiceDeskUtil.getInstance().getIsPending(oldStatusId)|| HdServiceDeskUtil.getInstance().getStatusStopClock(oldStatusId))){
							      	Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
							      	woSLAGroupInfoRow.set("ASSESSMENTID", assessId);
							      	woSLAGroupInfoRow.set("STARTTIME", endTime);
							      	assessDO.addRow(woSLAGroupInfoRow);
					    	  }
					      ResourcesUtil.getInstance().update(assessDO);
		      }else if(isSLAChanged && HdServiceDeskUtil.getInstance().getIsPending(statusId)){
		    	Row wo_Group_InfoRow = assessDO.getFirstRow("WO_Group_Info");
		    	Row woAssessRow = assessDO.getFirstRow("WO_Assessment");
		    	Long startTime = (Long)woAssessRow.get("EXECUTEDTIME");
		    	Long lastAssessmentId = (Long)wo_Group_InfoRow.get("ASSESSMENTID");
		    	Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), lastAssessmentId, 0);
		    	Row slaGroupRow = assessDO.getRow("WO_SLA_Group_Info",slaCriteria);
		    	if(slaGroupRow == null){
		    		Long totalHoldPeriod = 0l;
		    		Criteria holdCriteria = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), lastAssessmentId, 0);
		    		Iterator<Row> holdRows = assessDO.getRows("Hold_Period_Group",holdCriteria);
		    		while(holdRows.hasNext()){
		    			Row holdRow = holdRows.next();
		    			Long holdPeriod = (Long)holdRow.get("HOLD_PERIOD");
		    			totalHoldPeriod = totalHoldPeriod + holdPeriod;
		    		}
		        	Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);  
	        	    timeSpent = timeSpent - totalHoldPeriod;
		    		Row oldSLAGroupRow = new Row("WO_SLA_Group_Info");
		          	oldSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
		          	oldSLAGroupRow.set("STARTTIME", startTime);
		          	oldSLAGroupRow.set("ENDTIME", endTime);
		          	oldSLAGroupRow.set("TIMESPENT", timeSpent);
		          	assessDO.addRow(oldSLAGroupRow);
		    	}else { 
				// Only the segment with no ENDTIME is closed. If none is open, nothing is closed,
				// but a new segment is still added below.
				slaCriteria = slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Group_Info", "ENDTIME"), null, 0));
		    	slaGroupRow =  assessDO.getRow("WO_SLA_Group_Info",slaCriteria);
		    	if(slaGroupRow != null){
		    		startTime = (Long)slaGroupRow.get("STARTTIME");
		    		slaGroupRow.set("ENDTIME",endTime);
		    		Long timeSpent = getTimeSpent(woId, startTime, endTime,oldSLAId);
		  		  	slaGroupRow.set("TIMESPENT",timeSpent);
		    		assessDO.updateRow(slaGroupRow);
		    	}
		    	}
    	      	Row newSLAGroupRow = new Row("WO_SLA_Group_Info");
    	      	newSLAGroupRow.set("ASSESSMENTID", lastAssessmentId);
    	      	newSLAGroupRow.set("STARTTIME", endTime);
    	      	assessDO.addRow(newSLAGroupRow);
	    	      DataAccessUtil.getInstance().update(assessDO);
		      }
		    // True whenever a group info row exists, even if no branch changed anything. False
		    // only when the query returned nothing or no group info row.
		    return true;
		    }
		}
            return false;
		}
	
}
