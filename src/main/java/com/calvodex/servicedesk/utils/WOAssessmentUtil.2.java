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
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOAssessmentUtil {
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    /**
     * Writes the first assessment for a new request. The assessment row and its status, group,
     * technician, SLA and hold rows all share one ASSESSMENTID and go into one DataObject. Any
     * exception is printed and swallowed, so callers never see it despite the throws clause.
     */
    public void getAssessmentDataOnInsert(DataObject woDObj)throws Exception{
        try{
        HashMap <String, Object> map = getRequiredDataAsHashMap(woDObj);
        Long woId =(Long) map.get("WOId");
        Long technicianId = (Long) map.get("TechId");
        Long groupId = (Long) map.get("GroupId");
        Long currTime = System.currentTimeMillis();
        Long statusId = (Long) map.get("StatusId");
        boolean isTimerStoped = (Boolean) map.get("IsTimerStopped");
        boolean isPending = (Boolean) map.get("IsPending");
        if(woDObj != null && !woDObj.isEmpty()){
            DataObject assessDO = DataAccessUtil.getInstance().constructDataObject();
            //WO_Assessment
            Row woAssessRow = new Row("WO_Assessment");
            woAssessRow.set("WORKORDERID", woId);
            woAssessRow.set("EXECUTEDTIME", currTime);
            assessDO.addRow(woAssessRow);
            
            Row woStatusInfoRow = new Row("WO_Status_Info");
            // Every child row copies ASSESSMENTID from the assessment row, which is added to
            // assessDO first; all of them must point at this same value.
            woStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woStatusInfoRow.set("STATUSID", statusId);
            // A request created already Closed gets a status interval that has ended at once:
            // NEXTSTATUSID equals the status, ENDTIME is now and TIMESPENT is 0. It also gets no
            // WO_SLA_Status_Info row.
            if(SDUtil.getStatusInternalName(statusId,"").equals("Closed")){
                woStatusInfoRow.set("NEXTSTATUSID", statusId);
                 Long userId = ServiceDeskUtil.getInstance().getUserId();
                 // With no current user, the system user is recorded as the operation owner.
                 if( userId == null ){
                    userId =  ServiceDeskUtil.getInstance().getSystemUser(); 
                 }
                woStatusInfoRow.set("OPERATIONOWNERID", userId);
                woStatusInfoRow.set("ENDTIME", currTime);
                woStatusInfoRow.set("TIMESPENT",0L);
            }
            else
            {
                Row woSLAStatusInfoRow = new Row("WO_SLA_Status_Info");
                woSLAStatusInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLAStatusInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLAStatusInfoRow);
            }
            assessDO.addRow(woStatusInfoRow);
        
            //WO_Group_Info
            Row woGroupInfoRow = new Row("WO_Group_Info");
            Row woTechInfoRow = new Row("WO_Tech_Info");
        
            woGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woGroupInfoRow.set("GROUPID", groupId);
        
            // When the request is not pending, the group interval is closed right away with zero
            // time spent. The technician interval below follows the same rule.
            if(!isPending){
                woGroupInfoRow.set("ENDTIME", currTime);
                woGroupInfoRow.set("TIMESPENT", 0L);
            }
            assessDO.addRow(woGroupInfoRow);
            // A pending request opens either an SLA interval, when its timer runs, or a hold
            // period (see below), when its timer is stopped. It never opens both. A request that
            // is not pending opens neither.
            if(isPending && !isTimerStoped){
                Row woSLAGroupInfoRow = new Row("WO_SLA_Group_Info");
                woSLAGroupInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLAGroupInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLAGroupInfoRow);
            }
        
            woTechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
            woTechInfoRow.set("TECHNICIANID", technicianId);
            if(!isPending){
                woTechInfoRow.set("ENDTIME", currTime);
                woTechInfoRow.set("TIMESPENT", 0L);
        
            }
            assessDO.addRow(woTechInfoRow);
        
            if(isPending && !isTimerStoped){
                Row woSLATechInfoRow = new Row("WO_SLA_Tech_Info");
                woSLATechInfoRow.set("ASSESSMENTID", woAssessRow.get("ASSESSMENTID"));
                woSLATechInfoRow.set("STARTTIME", currTime);
                assessDO.addRow(woSLATechInfoRow);
        
            }
            if(isTimerStoped && isPending)
            {
                Row timerStoppedPeriod_GroupRow = new Row("Hold_Period_Group");
                Row timerStoppedPeriod_TechRow = new Row("Hold_Period_Tech");
                timerStoppedPeriod_GroupRow.set("ASSESSMENTID",woGroupInfoRow.get("ASSESSMENTID"));
                timerStoppedPeriod_GroupRow.set("HOLD_TIME",System.currentTimeMillis());
                assessDO.addRow(timerStoppedPeriod_GroupRow);
                timerStoppedPeriod_TechRow.set("ASSESSMENTID",woTechInfoRow.get("ASSESSMENTID"));
                timerStoppedPeriod_TechRow.set("HOLD_TIME",currTime);
                assessDO.addRow(timerStoppedPeriod_TechRow);
            }
        
            // Everything is inserted in a single add, so the rows are stored together or the call
            // fails before any are written.
            ResourcesUtil.getInstance().add(assessDO);
        }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    public void getAssessmentDataOnUpdate(DataObject woDObj)throws Exception{
        try{
            Map<String, Object> assessmentMap = getRequiredDataAsHashMap(woDObj);
            assessmentMap = addInfoToMap( assessmentMap);
            boolean isTimerStoped = (Boolean) assessmentMap.get("IsTimerStopped");
            boolean isPending = (Boolean) assessmentMap.get("IsPending");
            boolean isPendingOld =(Boolean) assessmentMap.get("IsPendingOld");
            boolean isTimerStopedOld = (Boolean) assessmentMap.get("IsTimerNotStopedOld");
            boolean isStatusUpdated = false;
            Boolean isSLAChanged = (Boolean) (assessmentMap.get("isSLAChanged")); // Change in SLA values
            // With no WorkOrderStates table in the update, the status action defaults to 1. Only
            // actions 1 and 2 report whether the status row was updated; 3 and the SLA-changed
            // default pass true as the second argument only when the current status is Closed.
            int actionOnStatus = 1;
            if(woDObj.containsTable("WorkOrderStates")){
                actionOnStatus = getStatusAction(woDObj, assessmentMap);
            }
        
            switch(actionOnStatus){
                    case 1:
                        isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                        break;
        
        
                    case 2:
                        isStatusUpdated = updateStatusAssessment(assessmentMap, false);
                        break;
        
                    case 3:
                        updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long)assessmentMap.get("StatusId"),"").equals("Closed"));
                        break;
        
                    default:
                        if(isSLAChanged){
                            updateStatusAssessment(assessmentMap, SDUtil.getStatusInternalName((Long)assessmentMap.get("StatusId"),"").equals("Closed"));
                        }
                        break;
                }
            // For a pending request, the technician and group hold entries each have their own
            // try, so one failing does not skip the other. The running-timer updates in the else
            // branch are not guarded and fall to the outer catch.
            if(isPending){
                if(isTimerStoped) {
                    try{
                        updateTechTimerStopAssessment(assessmentMap, isStatusUpdated);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for technician   {0}", e);
        
                    }
                    try{
                        updateGroupTimerStopAssessment(assessmentMap, isStatusUpdated);
        
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while plcaing entry for timer stop status for group  {0}", e);
        
                    }
                }
                else{
                    updateTechTimerRunningAssessment(assessmentMap, isStatusUpdated);
                    updateGroupTimerRunningAssessment(assessmentMap, isStatusUpdated);
                }
            }
            else { // request is no longer pending
                // The tech and group intervals are closed only on the switch from pending to not
                // pending. If the update touched only WorkOrder_Queue, just the group assignment
                // is handed over.
                if(woDObj.containsTable("WorkOrderStates") || !woDObj.containsTable("WorkOrder_Queue")){
                if(isPendingOld){
                    setTechAsFinished(assessmentMap);
                    setGroupAsFinished(assessmentMap);
                }
                }
                else if(!woDObj.containsTable("WorkOrderStates") && woDObj.containsTable("WorkOrder_Queue")){
                    updateOnlyGroupTimerRunningAssessment( woDObj);
                }
        
            }
        }
		catch(Exception ex){
		    logger.log(Level.SEVERE, "Exception while changing status:Warning: {0}", ex);
            ex.printStackTrace();
        }
    }
    /**
     * Hands the group interval over to a new queue when only the queue changed. Returns true
     * whenever a group row was found, even if the group did not change. Returns false when no
     * group row exists.
     */
    private boolean updateOnlyGroupTimerRunningAssessment(DataObject woDObj)throws Exception{
        Long woId =null;
        Long groupId =null;
        Long oldGroupId =null;
        if(woDObj != null && !woDObj.isEmpty()){
            Row wo_queueRow = woDObj.getRow("WorkOrder_Queue");
            if(wo_queueRow !=null){
            woId =(Long) wo_queueRow.get("WORKORDERID");
            groupId = (Long)wo_queueRow.get("QUEUEID");
            // getOriginalValue gives the queue before this update, so new and old groups can be
            // compared.
            oldGroupId= (Long)wo_queueRow.getOriginalValue("QUEUEID");
            
                }
        }
        Map<String,Object> assessmentMap = new HashMap<String, Object>();
        assessmentMap.put("WOId",woId);
        assessmentMap.put("GroupId",groupId);
        assessmentMap.put("OldgroupId",oldGroupId);
        String oldGroupStr = null;
        String groupStr = null;
        if(oldGroupId !=null)
            oldGroupStr = oldGroupId.toString();
        if(groupId !=null){
            groupStr = groupId.toString();
        }
        // Ids are compared through their string forms.
        if(StringUtil.equals(groupStr, oldGroupStr)){
            assessmentMap.put("IsGroupChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsGroupChanged",Boolean.TRUE);
        }
        SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("WO_Assessment"));
        Join join1 = new Join("WO_Assessment", "WO_Group_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
        sqi.addJoin(join1);
        join1 = new Join("WO_Group_Info", "Hold_Period_Group", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
        sqi.addJoin(join1);
        Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
        sqi.setCriteria(crit);        
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "NEXTGROUPID"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
        sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
        sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
        // Sorting descending puts the highest ASSESSMENTID first; the getRow calls below take the
        // first row of each table.
        sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID") , false)); 
        DataObject assessDO = DataAccessUtil.getInstance().get(sqi);
        if(assessDO != null){
                Row woGroupInfoRow = assessDO.getRow("WO_Group_Info");
            if(woGroupInfoRow !=null)
            {
                Long endTime = System.currentTimeMillis();
                Row timerStoppedPeriod_GroupRow = assessDO.getRow("Hold_Period_Group");
                boolean isGroupChanged = (Boolean) assessmentMap.get("IsGroupChanged");
                // On a group change the hold period is closed and the old group interval is ended.
                // Its time spent excludes the hold. For example, if getTimeSpent gives 8000 since
                // EXECUTEDTIME and the hold was 3000, TIMESPENT is 5000.
                if(isGroupChanged){
                    Long stoppedTimerTimePeriod = null;
                    if(timerStoppedPeriod_GroupRow !=null){
                        Long timerStopStartTime = (Long) timerStoppedPeriod_GroupRow.get("HOLD_TIME");
                        stoppedTimerTimePeriod = getTimeSpent(woId, timerStopStartTime, endTime);
                    timerStoppedPeriod_GroupRow.set("HOLD_OFF_TIME",endTime);
                    timerStoppedPeriod_GroupRow.set("HOLD_PERIOD",stoppedTimerTimePeriod);
                    assessDO.updateRow(timerStoppedPeriod_GroupRow);
                    }
                    Row wo_AssessRow = assessDO.getRow("WO_Assessment");
                    Long actualStartTime = (Long) wo_AssessRow.get("EXECUTEDTIME");
                    Long timeSpent = getTimeSpent(woId, actualStartTime, endTime); 
                    if(stoppedTimerTimePeriod !=null){
                        timeSpent = timeSpent - stoppedTimerTimePeriod;
                    }
                    woGroupInfoRow.set("NEXTGROUPID", groupId);
                    woGroupInfoRow.set("ENDTIME", endTime);                   
                    woGroupInfoRow.set("TIMESPENT", timeSpent);
                     Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if( userId == null ){
                        userId =  ServiceDeskUtil.getInstance().getSystemUser(); 
                    }
                    woGroupInfoRow.set("OPERATIONOWNERID", userId);
                    assessDO.updateRow(woGroupInfoRow);
                    // The closed interval is stored before addGroupInfo opens the next one. If
                    // addGroupInfo fails, it is only logged and the closed interval stays saved.
                    ResourcesUtil.getInstance().update(assessDO);
                    try{
                        addGroupInfo(assessmentMap, endTime);
                    }
                    catch(Exception e){
                        logger.log(Level.SEVERE, "Exception while updating timespent  {0} ", e);            
                    }
                }
                return true;
            }        
        }
        return false;
        
    }
    /**
     * Adds IsTechChanged, IsGroupChanged and IsStatusChanged by comparing each current id with its
     * Old* counterpart. Mutates the given map and returns that same map.
     */
    private Map<String,Object> addInfoToMap(Map<String,Object> assessmentMap)throws Exception{
        Long techId = (Long) assessmentMap.get("TechId");
        Long oldTechId = (Long) assessmentMap.get("OldtechId");
        String oldTechStr = null;
        String techStr = null;
        if(oldTechId !=null)
            oldTechStr = oldTechId.toString();
        if(techId !=null){
            techStr = techId.toString();
        }
        if(StringUtil.equals(techStr, oldTechStr)){
            assessmentMap.put("IsTechChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsTechChanged",Boolean.TRUE);
        }
        Long groupId = (Long) assessmentMap.get("GroupId");
        Long oldGroupId = (Long) assessmentMap.get("OldgroupId");
        String oldGroupStr = null;
        String groupStr = null;
        if(oldGroupId !=null)
            oldGroupStr = oldGroupId.toString();
        if(groupId !=null){
            groupStr = groupId.toString();
        }
        if(StringUtil.equals(groupStr, oldGroupStr)){
            assessmentMap.put("IsGroupChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsGroupChanged",Boolean.TRUE);
        }
        Long statusId = (Long) assessmentMap.get("StatusId");
        Long oldStatusId = (Long) assessmentMap.get("OldstatusId");
        String oldStautsStr = null;
        String statusStr= null;
        if(oldStatusId !=null)
            oldStautsStr = oldStatusId.toString();
        if(statusId !=null){
            statusStr = statusId.toString();
        }
        if(StringUtil.equals(statusStr, oldStautsStr)){
            assessmentMap.put("IsStatusChanged",Boolean.FALSE);
        }
        else{
            assessmentMap.put("IsStatusChanged",Boolean.TRUE);
        }
        return assessmentMap;
        
    }
    /**
     * Closes the open technician interval at the current time and records its time spent.
     */
    private void setTechAsFinished( Map<String, Object> assessProp)throws Exception{
        Long woId = (Long) assessProp.get("WOId");
        Long slaId = (Long) assessProp.get("slaId");
        Long oldSLAId = (Long) assessProp.get("oldSLAId");
        
        
       Long currentTime = System.currentTimeMillis();
       SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WO_Assessment"));
       Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 2);
       sql.addJoin(join);
       join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
       sql.addJoin(join);
       Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] { "ASSESSMENTID" }, new String[] { "ASSESSMENTID" }, 1);
       sql.addJoin(slaJoin);
       Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
       // Only the still-open technician row matches: no next technician and no end time.
       crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "NEXTTECHNICIANID"), null, 0));
       crit = crit.and(new Criteria(Column.getColumn("WO_Tech_Info", "ENDTIME"), null, 0));
       sql.setCriteria(crit);        
       sql.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
       sql.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
       sql.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
       sql.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
       
       DataObject assessDO = DataAccessUtil.getInstance().get(sql);
       if(assessDO != null){
        Row woTechInfoRow = assessDO.getRow("WO_Tech_Info");
        Long assessmentId = null;
        if(woTechInfoRow !=null){
            try {
                assessmentId = (Long)woTechInfoRow.get("ASSESSMENTID");
            } catch (Exception e) {
                 logger.log(Level.SEVERE, "Exception while getting a non group assigned value");
        
            }
            // Hold periods that are already closed count with their stored HOLD_PERIOD. An open
            // one is closed at currentTime first, then added to the total.
            long totalHoldPeriod = 0;
            Iterator itrHold = assessDO.getRows("Hold_Period_Tech");
            while(itrHold.hasNext())
            {
                Row techHoldRow = (Row) itrHold.next();
                Long holdOffTime = (Long) techHoldRow.get("HOLD_OFF_TIME");
                Long holdPeriod = (Long) techHoldRow.get("HOLD_PERIOD");
                if(holdOffTime == null)
                {
                    Long holdTime = (Long) techHoldRow.get("HOLD_TIME");
                    holdPeriod = getTimeSpent(woId, holdTime, currentTime, oldSLAId);
                    techHoldRow.set("HOLD_OFF_TIME",currentTime);
                    techHoldRow.set("HOLD_PERIOD",holdPeriod);
                    assessDO.updateRow(techHoldRow);
                }
                totalHoldPeriod += holdPeriod;
            }
            
            Row woAssessRow =assessDO.getRow("WO_Assessment");
            Long startTime =(Long)woAssessRow.get("EXECUTEDTIME");
            Long assessId = (Long)woAssessRow.get("ASSESSMENTID");
            Long timeSpent = 0L;
            
            // When the assessment has SLA intervals, time spent is their sum, and the open one is
            // closed at currentTime. Hold periods are not subtracted in that case, since they are
            // not part of this sum.
            Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"),assessId,0);
            Iterator<Row> slaRows = assessDO.getRows("WO_SLA_Tech_Info",slaCriteria);
            if(slaRows.hasNext())
            {
                while(slaRows.hasNext()){
                    Row slaRow = slaRows.next();
                    Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
                    if(slaTimeSpent ==null){
                        Long slaStartTime = (Long) slaRow.get("STARTTIME");
                        slaTimeSpent = getTimeSpent(woId, slaStartTime, currentTime, oldSLAId);
                        slaRow.set("ENDTIME",currentTime);
                        slaRow.set("TIMESPENT",slaTimeSpent);
                        assessDO.updateRow(slaRow);
                    }
                    timeSpent = timeSpent + slaTimeSpent;
                }
            }
            else{
                // With no SLA intervals, time spent is elapsed time since EXECUTEDTIME minus all
                // holds. For example, 10000 elapsed with holds of 2000 and 1500 gives 6500.
                timeSpent = getTimeSpent(woId, startTime, currentTime, oldSLAId) - totalHoldPeriod;
            }
            woTechInfoRow.set("ENDTIME", currentTime);
            woTechInfoRow.set("TIMESPENT", timeSpent);
            assessDO.updateRow(woTechInfoRow);
            // One update stores the closed hold, SLA and technician rows together.
            ResourcesUtil.getInstance().update(assessDO);
        }
        
       }
    
    }
  }
