package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil 
{
	private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());


  /**
     * This Method is used to set the open GROUP assessment of the WO as finished,
     * closing its open hold periods and SLA entries.
     *
     * @throws Exception
     */
    private void setGroupAsFinished(Map<String, Object> assessProp)throws Exception{
        Long woId = (Long)assessProp.get("WOId");
        Long slaId= (Long)assessProp.get("slaId");
        Long oldSLAId = (Long)assessProp.get("oldSLAId");
        // One timestamp is used for every row this method closes, so hold, SLA and group entries
        // all end at the same instant.
        Long currentTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Group_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        join = new Join("WO_Group_Info", "Hold_Period_Group", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 1);
        sql.addJoin(join);
        Join slaJoin = new Join("WO_Group_Info","WO_SLA_Group_Info",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sql.addJoin(slaJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
        // Only the open group entry matches, meaning one with no next group and no end time.
        crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "NEXTGROUPID"), null, 0));
        crit = crit.and(new Criteria(Column.getColumn("WO_Group_Info", "ENDTIME"), null, 0));
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sql.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        sql.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null){
            Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            Long assessmentId = null;
            // With no open group entry, nothing is changed.
            if (woGroupInfoRow != null){
                try{
                    assessmentId = (Long)woGroupInfoRow.get("ASSESSMENTID");
                }
                catch(Exception e){
                    logger.log(Level.SEVERE, "Exception while getting assessment id");
                }
                long totalHoldPeriod = 0;
                Iterator<?> itrHold = assessDO.getRows("Hold_Period_Group");
                while(itrHold.hasNext()){
                    Row grpHoldRow  = (Row)itrHold.next();
                    Long holdOffTime = (Long)grpHoldRow.get("HOLD_OFF_TIME");
                    Long holdPeriod = (Long)grpHoldRow.get("HOLD_PERIOD");
                    // Open hold periods are closed at currentTime. A row that is already closed
                    // must carry HOLD_PERIOD, since a null would be unboxed in the sum below.
                    if (holdOffTime == null){
                        Long holdTime = (Long)grpHoldRow.get("HOLD_TIME");
                        Long holdPeriodId = (Long)grpHoldRow.get("HOLD_PERIOD_ID");
                        holdPeriod = getTimeSpent(woId, holdTime, currentTime, oldSLAId);
                        grpHoldRow.set("HOLD_OFF_TIME", currentTime);
                        grpHoldRow.set("HOLD_PERIOD", holdPeriod);
                        assessDO.updateRow(grpHoldRow);
                    }
                    totalHoldPeriod = totalHoldPeriod + holdPeriod;
                }
                Row woAssessRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long)woAssessRow.get("EXECUTEDTIME");
                Long assessId = (Long)woAssessRow.get("ASSESSMENTID");
                Long timeSpent = 0L;
                Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId,0);
                Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Group_Info", slaCriteria);
                if(slaRows.hasNext()){
                    while(slaRows.hasNext()){
                        Row slaRow = slaRows.next();
                        Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                        if(slaTimeSpent == null){
                            Long slaStartTime = (Long)slaRow.get("STARTTIME");
                            slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime, oldSLAId);
                            slaRow.set("ENDTIME", currentTime);
                            slaRow.set("TIMESPENT", slaTimeSpent);
                            assessDO.updateRow(slaRow);
                        }
                        timeSpent = timeSpent + slaTimeSpent;
                    }
                }
                else{
                    // Without SLA rows, the group time is the span since EXECUTEDTIME minus every
                    // hold period, open or closed. For example, a 50,000 span from getTimeSpent
                    // with holds of 6,000 and 4,000 gives 40,000. When SLA rows exist, their sum
                    // is used instead and the hold total plays no part.
                    timeSpent = getTimeSpent(woId, startTime, currentTime, oldSLAId) - totalHoldPeriod;
                }
                woGroupInfoRow.set("ENDTIME",currentTime);
                woGroupInfoRow.set("TIMESPENT",timeSpent);
                assessDO.updateRow(woGroupInfoRow);
                // All row changes above are held in assessDO and stored together by this single
                // update.
                ResourcesUtil.getInstance().update(assessDO);
            }
        }
    }

    /**
     * This method is used to add a new status in the assessment table
     *
     * @throws Exception
     */
    private void addStatusInfo(Map<String, Object> map, Long currentTime) throws Exception {
        // A null time means now. updateStatusAssessment passes its own endTime, so the new entry
        // starts exactly where the previous one closed.
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long statusId = (Long)map.get("StatusId");
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        // Nothing is stored unless a StatusId is given, and the WO_Assessment row built above is
        // then dropped.
        if(statusId != null){
            Row woStatusInfoRow = new Row("WO_Status_Info");
            woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woStatusInfoRow.set("STATUSID", statusId);
            assessDO.addRow(woStatusInfoRow);
            Row woSLAStatusRow = new Row("WO_SLA_Status_Info");
            woSLAStatusRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLAStatusRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLAStatusRow);
            DataAccessUtil.getInstance().add(assessDO);
        }
    }

    /**
     * This method is used to add a new technician in the assessment table
     *
     * @return assessment id of the added technician entry
     * @throws Exception
     */
    private Long addTechInfo(Map<String, Object> map, Long currentTime) throws Exception {
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long techId = (Long)map.get("TechId");
        Long statusId = (Long)map.get("StatusId");
        // Without a StatusId in the map, the work order's stored status decides the stop-clock
        // check below.
        if(statusId==null)
        {
            statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
        }
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        Row woTechInfoRow = new Row("WO_Tech_Info");
        woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woTechInfoRow.set("TECHNICIANID", techId);
        assessDO.addRow(woTechInfoRow);
        // An SLA slice is opened only when the status does not stop the clock. Under a stop-clock
        // status the entry gets no running SLA time.
        if(!(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)))
        {
            Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
            woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLATechInfoRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLATechInfoRow);
        }
        DataObject techDObj = DataAccessUtil.getInstance().add(assessDO);
        Row techRow = techDObj.getRow("WO_Tech_Info");
        // The id is read from the DataObject returned by add rather than from the rows built
        // above.
        Long assessmentId = (Long)techRow.get("ASSESSMENTID");
        return assessmentId;
    }


    /**
     * This method is used to add a new Group in the assessment table
     *
     * @return assessment id of the added group entry
     * @throws Exception
     */
    private Long addGroupInfo(Map<String, Object> map, Long currentTime) throws Exception {
        if(currentTime == null){
            currentTime  = System.currentTimeMillis();
        }
        Long woId = (Long)map.get("WOId");
        Long groupId = (Long)map.get("GroupId");
        Long statusId = (Long)map.get("StatusId");
        if(statusId==null)
        {
            statusId = (Long)WorkOrderUtil.getInstance().getRequestValue("WorkOrderStates", "STATUSID", woId, "WORKORDERID");
        }
        DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
        Row woAssessRow = new Row("WO_Assessment");
        woAssessRow.set("WORKORDERID", woId);
        woAssessRow.set("EXECUTEDTIME", currentTime);
        assessDO.addRow(woAssessRow);
        Row woGroupInfoRow = new Row("WO_Group_Info");
        woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
        woGroupInfoRow.set("GROUPID", groupId);
        assessDO.addRow(woGroupInfoRow);

        // As for technicians, the SLA slice is added only under a status that does not stop the
        // clock.
        if(!(HdServiceDeskUtil.getInstance().getStatusStopClock(statusId)))
        {
            Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
            woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woSLAGroupInfoRow.set("STARTTIME", currentTime);
            assessDO.addRow(woSLAGroupInfoRow);
        }
        DataObject grpDObj = DataAccessUtil.getInstance().add(assessDO);
        Row groupRow = grpDObj.getRow("WO_Group_Info");
        Long assessmentId = (Long)groupRow.get("ASSESSMENTID");
        return assessmentId;
    }
    
    /**
     * Returns the action code (1 to 4) for the status change held in the WorkOrderStates row.
     */
    private int getStatusAction(DataObject dobj, Map<String, Object> assessMap) throws Exception{
    	
    	// Non-pending returns 1 when the timer is stopped and 3 otherwise. Pending returns 2 on a
    	// real status change and 4 when nothing changed. A missing WorkOrderStates row also
    	// returns 4.
    	Row woStatesRow = dobj.getRow("WorkOrderStates");
    	
    	if(woStatesRow != null){
    		
    		Long oldStatusId = (Long)woStatesRow.getOriginalValue("STATUSID");
    		Long statusId = (Long)woStatesRow.get("STATUSID");
    		
    		// IsPending and IsTimerStopped must be present in the map, since unboxing a missing
    		// value throws NullPointerException.
    		boolean isPending = (Boolean)assessMap.get("IsPending");
    		boolean isTimerStopped = (Boolean)assessMap.get("IsTimerStopped");
    		
    		if(!isPending){//The status is not a stop clock status
    			if(isTimerStopped){
    				return 1;
    			}
    			else{
    				return 3;
    			}
    		}
    		else{
    			
    			Long woId = (Long)assessMap.get("WOId");
        		
    			Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
    	        SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    	        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"}, new String[]{"ASSESSMENTID"}, 1);
    	        sqi.addJoin(join);
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
    	        sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
                
                sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"), false));
                
                sqi.setCriteria(crit);
                
                DataObject statusIdDObj = DataAccessUtil.getInstance().get(sqi);
                
                Long currentStatusId = null;
                
                if(statusIdDObj != null && statusIdDObj.containsTable("WO_Status_Info")){
                	Row rowInDObj = statusIdDObj.getFirstRow("WO_Status_Info");
                	// The row that sorts first on ASSESSMENTID is taken as the latest entry. Its
                	// NEXTSTATUSID, or its STATUSID when that is null, is the status last recorded
                	// for the request.
                	currentStatusId = ((Long)rowInDObj.get("NEXTSTATUSID") == null) ? (Long)rowInDObj.get("STATUSID") : (Long)rowInDObj.get("NEXTSTATUSID");
                }
    			
                // A status equal to the original value or to the last recorded one yields 4.
                // oldStatusId must not be null here, or equals throws.
                if(oldStatusId.equals(statusId) || statusId.equals(currentStatusId)){
                	return 4;
                }
                else if(!oldStatusId.equals(statusId)){
                	return 2;
                }
    		}
    	}
    	
    	return 4;
    }

    
    /**
     * This method is used to update assessment when status gets changed
     *
     * @throws Exception
     */
    private boolean updateStatusAssessment( Map<String, Object> assessProp,boolean isClosed)throws Exception{
        Long woId = (Long)assessProp.get("WOId");
        Long statusId = (Long)assessProp.get("StatusId");
        Long slaId= (Long)assessProp.get("slaId");
        Long oldSLAId = (Long)assessProp.get("oldSLAId");
        Boolean isSLAChanged = (Boolean)assessProp.get("isSLAChanged");
        // endTime is shared by every row closed or opened in this call.
        Long endTime = System.currentTimeMillis();
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join = new Join("WO_Assessment", "WO_Status_Info", new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"}, 2);
        sql.addJoin(join);
        Join slaStatusJoin = new Join("WO_Status_Info","WO_SLA_Status_Info",new String[]{"ASSESSMENTID"},new String[]{"ASSESSMENTID"},1);
        sql.addJoin(slaStatusJoin);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"),woId,0);
        sql.setCriteria(crit);
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
        sql.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
        // This sort decides which WO_Assessment and WO_Status_Info rows getRow returns below, and
        // those rows are treated as the current status entry.
        sql.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), false));
        DataObject assessDO = DataAccessUtil.getInstance().get(sql);
        if(assessDO != null){
            Row woStatusInfoRow = assessDO.getRow("WO_Status_Info");
            if (woStatusInfoRow != null){
                // IsReopened and IsStatusChanged must be in the map whenever a status entry
                // exists, or unboxing throws.
                boolean isReopened = (Boolean)assessProp.get("IsReopened");
                boolean isStatusChanged = (Boolean)assessProp.get("IsStatusChanged");
                Row woAssessmentRow = assessDO.getRow("WO_Assessment");
                Long startTime = (Long)woAssessmentRow.get("EXECUTEDTIME");
                Long timeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId);
                // The pending status comment is read once and cleared before any branch runs. It
                // is gone afterwards even when no row ends up storing it.
                String statusComment = (String)WorkOrderUtil.STATUS_CHANGE_COMMENTS.get();
                WorkOrderUtil.STATUS_CHANGE_COMMENTS.remove();
                if(isReopened){    //Here reopening the request
                    Long lastNxtStatusId = (Long)woStatusInfoRow.get("NEXTSTATUSID");
                    DataObject reopenDO = DataAccessUtil.getInstance().constructDataObject();
                    if(statusId != null){
                        Long closedTime = (Long)woStatusInfoRow.get("ENDTIME");
                        Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                        timeSpent = getTimeSpent(woId, closedTime, endTime, oldSLAId);
                        // A reopen writes two entries. The first covers the closed period, from
                        // the last status row's ENDTIME to now, with that row's NEXTSTATUSID as
                        // its status and the new status as its next. The second opens the new
                        // status at now with an open SLA slice.
                        Row woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", closedTime);
                        reopenDO.addRow(woAssessRow);
                        Row woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", lastNxtStatusId);
                        woStatusInfoReopenRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoReopenRow.set("ENDTIME", endTime);
                        woStatusInfoReopenRow.set("TIMESPENT", timeSpent);
                        woStatusInfoReopenRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        if(userId == null){
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoReopenRow.set("OPERATIONOWNERID", userId);
                        reopenDO.addRow(woStatusInfoReopenRow);
                        woAssessRow = new Row("WO_Assessment");
                        woAssessRow.set("WORKORDERID", woId);
                        woAssessRow.set("EXECUTEDTIME", endTime);
                        reopenDO.addRow(woAssessRow);
                        woStatusInfoReopenRow = new Row("WO_Status_Info");
                        woStatusInfoReopenRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woStatusInfoReopenRow.set("STATUSID", statusId);
                        Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                        woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                        woSLAStatusInfoRow.set("STARTTIME",endTime);
                        reopenDO.addRow(woSLAStatusInfoRow);
                        reopenDO.addRow(woStatusInfoReopenRow);
                    }
                    // When StatusId is null the DataObject added here is empty, yet the method
                    // still reports true.
                    DataAccessUtil.getInstance().add(reopenDO);
                    return true;
                }
                else if(isStatusChanged){     //Here Status changes
                	Long statusEndTime = null;
                	try{
                		statusEndTime = (Long)woStatusInfoRow.get("ENDTIME");
                	}
                	catch(Exception e){
                		logger.log(Level.SEVERE, "Exception while getting status end time");
                	}
                    // An already ended status row is left as it is, but a new status entry is
                    // still added below unless the request is closed.
                    if (statusEndTime == null){
                        Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                        woStatusInfoRow.set("NEXTSTATUSID", statusId);
                        woStatusInfoRow.set("ENDTIME", endTime);
                        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId,0);
                        Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Status_Info", slaCriteria);
                        // When SLA slices exist, the status time is their sum, with any open slice
                        // closed at endTime. Otherwise it stays the span since EXECUTEDTIME
                        // computed above.
                        if(slaRows.hasNext()){
                            timeSpent = 0L;
                            while(slaRows.hasNext()){
                                Row slaStatusRow = slaRows.next();
                                Long slaTimeSpent = (Long)slaStatusRow.get("TIMESPENT");
                                if(slaTimeSpent == null){
                                    Long slaStartTime = (Long)slaStatusRow.get("STARTTIME");
                                    slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                                    slaStatusRow.set("ENDTIME", endTime);
                                    slaStatusRow.set("TIMESPENT", slaTimeSpent);
                                    assessDO.updateRow(slaStatusRow);
                                }
                                timeSpent = timeSpent + slaTimeSpent;
                            }
                        }
                        woStatusInfoRow.set("TIMESPENT", timeSpent);
                        woStatusInfoRow.set("COMMENTS", statusComment);
                        Long userId = ServiceDeskUtil.getInstance().getUserId();
                        if(userId == null){
                            userId = ServiceDeskUtil.getInstance().getSystemUser();
                        }
                        woStatusInfoRow.set("OPERATIONOWNERID", userId);
                        assessDO.updateRow(woStatusInfoRow);
                        ResourcesUtil.getInstance().update(assessDO);
                    }
                    if(!isClosed){       //If the Request is not closed then set the new status Info
                        addStatusInfo(assessProp,endTime);
                    }
                    return true;
                }
                else if(isSLAChanged && !isClosed)
                {
                    // This branch is reached only when neither reopen nor status change applies.
                    // isSLAChanged must then be non-null, because the condition unboxes it.
                    Long assessId = (Long)woStatusInfoRow.get("ASSESSMENTID");
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId,0);
                    slaCriteria=slaCriteria.and(new Criteria(Column.getColumn("WO_SLA_Status_Info", "ENDTIME"), null,0));
                    Row slaRow = assessDO.getRow("WO_SLA_Status_Info", slaCriteria);
                   if(slaRow != null) {
                         Long slaStartTime = (Long)slaRow.get("STARTTIME");
                         Long slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime, oldSLAId);
                         slaRow.set("ENDTIME", endTime);
                         slaRow.set("TIMESPENT", slaTimeSpent);
                         assessDO.updateRow(slaRow);
                   }
                   else{
                         slaRow = new Row("WO_SLA_Status_Info");
                    	 slaRow.set("ASSESSMENTID", assessId);
                         slaRow.set("STARTTIME", startTime);
                         slaRow.set("ENDTIME", endTime);
                         Long slaTimeSpent = getTimeSpent(woId, startTime, endTime, oldSLAId);
                         slaRow.set("TIMESPENT", slaTimeSpent);
                         assessDO.addRow(slaRow);
                   }
                  // A new open slice starts at endTime, the same instant the previous slice was
                  // closed. The status time therefore splits into consecutive SLA slices with no
                  // gap between them.
                  Row newSLARow = new Row("WO_SLA_Status_Info");
                  newSLARow.set("ASSESSMENTID", assessId);
                  newSLARow.set("STARTTIME", endTime);
                  assessDO.addRow(newSLARow);
                  DataAccessUtil.getInstance().update( assessDO);
                    
                }
            }

        }
        // false covers the SLA-change path and the case where the work order has no status entry.
        return false;
    }
    
    
}
