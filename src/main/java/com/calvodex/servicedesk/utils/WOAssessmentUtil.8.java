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
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;

// Builds work order assessment data: status, technician and group queries,
// and the JSON rows shown for time spent.
public class WOAssessmentUtil {
  ResourcesUtil rUtil = null;
  /**
   * Loads one work order's status history, ascending by ASSESSMENTID. Each assessment comes with
   * its status row, status definition and SLA status segments, plus the work order's SLA targets
   * and overdue flags. getStatusObject reads the result by table name.
   */
  private DataObject getStatusDObj(Long woId) throws Exception {
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment","WORKORDERID"),woId,0);
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Status_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Status_Info", "StatusDefinition", new String[] {"STATUSID"},new String[] {"STATUSID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Assessment", "WorkOrder", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Status_Info", "WO_SLA_Status_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);
    join = new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"},new String[] {"WORKORDERID"},1);
    sqi.addJoin(join);
    join = new Join("WorkOrder", "SLADefinition", new String[] {"SLAID"},new String[] {"SLAID"},1);
    sqi.addJoin(join);
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "NEXTSTATUSID"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "TIMESPENT"));
    sqi.addSelectColumn(Column.getColumn("WO_Status_Info", "COMMENTS"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSNAME"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "ISPENDING"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"));
    sqi.addSelectColumn(Column.getColumn("StatusDefinition", "STATUSCOLOR"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "CREATEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "FR_DUETIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "DUEBYTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESPONDEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "RESOLVEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WorkOrder", "COMPLETEDTIME"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "SLAID"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYMINUTES"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYDAYS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "DUEBYHOURS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYDAYS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYHOURS"));
    sqi.addSelectColumn(Column.getColumn("SLADefinition", "FR_DUEBYMINUTES"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "STATUSID"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "ISOVERDUE"));
    sqi.addSelectColumn(Column.getColumn("WorkOrderStates", "IS_FR_OVERDUE"));
    // All columns are selected because getStatusObject reads STARTTIME and TIMESPENT of each SLA
    // segment.
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Status_Info", "*"));
    sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }
  
  /**
   * Same shape for technician history. WORKORDERID is selected here because getTechObject takes no
   * work order id and reads it from the assessment row.
   */
  private DataObject getTechAssessmentDataObject(Long woId) throws Exception {
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Tech_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Tech_Info", "Hold_Period_Tech", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(join);
    join = new Join("WO_Tech_Info", "AaaUser", new String[] {"TECHNICIANID"},new String[] {"USER_ID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Tech_Info", "WO_SLA_Tech_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);

    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TECHNICIANID"));
    sqi.addSelectColumn(Column.getColumn("WO_Tech_Info", "TIMESPENT"));
    // Hold start and end times feed the hold subtraction for open assignments in getTechObject.
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD_ID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_OFF_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Tech", "HOLD_PERIOD"));
    sqi.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    sqi.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Tech_Info", "*"));
    
    sqi.addSortColumn(new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true), 0);
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }
  
  /**
   * Group history, sorted by ASSESSMENTID and then HOLD_PERIOD_ID, so one assessment's hold
   * periods come in id order.
   */
  public DataObject getGroupAssessmentDataObject(Long woId) throws Exception {
	  
    SelectQueryImpl sqi = new SelectQueryImpl(new Table("WO_Assessment"));
    Join join = new Join("WO_Assessment", "WO_Group_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},2);
    sqi.addJoin(join);
    join = new Join("WO_Group_Info", "Hold_Period_Group", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(join);
    join = new Join("WO_Group_Info", "QueueDefinition", new String[] {"GROUPID"},new String[] {"QUEUEID"},1);
    sqi.addJoin(join);
    Join slaJoin = new Join("WO_Group_Info", "WO_SLA_Group_Info", new String[] {"ASSESSMENTID"},new String[] {"ASSESSMENTID"},1);
    sqi.addJoin(slaJoin);
    
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "WORKORDERID"));
    
    List sortList = new ArrayList(2);
    SortColumn assessmentsort = new SortColumn(Column.getColumn("WO_Assessment", "ASSESSMENTID"), true);
    sortList.add(assessmentsort);        
    SortColumn holdSort = new SortColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"), true);
    sortList.add(holdSort);
    
    sqi.addSortColumns(sortList);
    
    sqi.addSelectColumn(Column.getColumn("WO_Assessment", "EXECUTEDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "GROUPID"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "ENDTIME"));
    sqi.addSelectColumn(Column.getColumn("WO_Group_Info", "TIMESPENT"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD_ID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_OFF_TIME"));
    sqi.addSelectColumn(Column.getColumn("Hold_Period_Group", "HOLD_PERIOD"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
    sqi.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
    sqi.addSelectColumn(Column.getColumn("WO_SLA_Group_Info", "*"));
    
    Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "WORKORDERID"), woId, 0);
    sqi.setCriteria(crit);
    return DataAccessUtil.getInstance().get(sqi);
  }
  
  /**
   * Builds one JSON entry per status row, then returns what getSLAObject makes of that list and
   * the same data object. woId is only passed on to getTimeSpent and getSLAObject.
   */
  public ArrayList<JSONObject> getStatusObject(DataObject statusDObj,HttpServletRequest request,Long woId) throws Exception{
    ArrayList<JSONObject> jsonList = new ArrayList<>();
    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
    Iterator<?> it = statusDObj.getRows("WO_Status_Info");
    while(it.hasNext()){
      JSONObject json = new JSONObject(); 
      Row woStatusInfosRow = (Row) it.next();
      Long assessId = (Long)woStatusInfosRow.get("ASSESSMENTID");
      Long statusId = (Long)woStatusInfosRow.get("STATUSID");
      Long endTime = (Long)woStatusInfosRow.get("ENDTIME");
      Long timeSpent = (Long)woStatusInfosRow.get("TIMESPENT");
      String comments = (String)woStatusInfosRow.get("COMMENTS"); 
      // Despite its name this holds milliseconds. "timeInMinutes" below divides it by 60000, so
      // 5,400,000 gives 90, and 119,999 gives 1 because long division truncates.
      Long timeSpentInMinutes = 0l;
      String statusName = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
      Criteria crit = null;
      String color = "#478c2f";
      if(timeSpent != null){
        timeSpentInMinutes = timeSpent;
      }
      // A null ENDTIME marks the current, still open status. It is measured up to now, and "eTime"
      // then shows the current time.
      if(endTime == null) {
        endTime = System.currentTimeMillis();
        Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Status_Info", "ASSESSMENTID"), assessId, 0);
        Iterator<Row> slaRows = statusDObj.getRows("WO_SLA_Status_Info", slaCriteria);
        if(slaRows.hasNext()) {
          // SLA segments replace the stored TIMESPENT rather than add to it. A segment with no
          // TIMESPENT is measured from its STARTTIME to now.
          timeSpentInMinutes = 0l;
          while(slaRows.hasNext()) {
            Row slaRow = slaRows.next();
            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
            if(slaTimeSpent == null){
              Long slaStartTime = (Long) slaRow.get("STARTTIME");
              slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime);
            }
            timeSpentInMinutes += slaTimeSpent;
          }
        } else {
          // Without SLA segments, the open status runs from the assessment's EXECUTEDTIME to now.
          crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
          Row wo_assessmentRow = statusDObj.getRow("WO_Assessment", crit);
          Long exeDate = (Long)wo_assessmentRow.get("EXECUTEDTIME");
          timeSpentInMinutes = this.getTimeSpent(woId,exeDate,endTime);
        }
      }

      String statusEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
      
      
      // A null STATUSID keeps the unassigned label and the default green.
      if (statusId != null) {
    	  crit = new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, 0);
          Row statusRow = statusDObj.getRow("StatusDefinition", crit); 
        statusName = (String) statusRow.get("STATUSNAME");
        String statusColor = (String) statusRow.get("STATUSCOLOR");
        boolean isPending = (Boolean) statusRow.get("ISPENDING");
        boolean statusStopClock = (Boolean) statusRow.get("STATUSSTOPCLOCK");
        // Colour precedence is a non-blank configured colour first, then pending with stop clock,
        // then pending, then stop clock. Otherwise the default stays.
        if(statusColor != null && !statusColor.trim().equals("")){
          color = statusColor;
        }else if(isPending){
          if(statusStopClock){
            color = "#f3ba4a"; // Pending & Stop Clock
          }else {
            color = "#246db8"; // Pending
          }
        }else if(statusStopClock){
          color = "#a0bf62"; // Stop Clock
        }
      }

      crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
      Row woAssessRow = statusDObj.getRow("WO_Assessment", crit);
      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
      String statusStartTime = "";
      // A missing EXECUTEDTIME leaves "sTime" empty.
      if (executionTime != null) {
        statusStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
      }

      String timePeriod = getFormattedTimeSpent(timeSpentInMinutes);
      json.put("name", statusName);
      json.put("time", timePeriod);
      json.put("comments", comments);
      json.put("timeInMinutes", timeSpentInMinutes / 60000);
      json.put("sTime", statusStartTime);
      json.put("eTime", statusEndTime);
      json.put("color", color);
      jsonList.add(json);
    }
    return getSLAObject(jsonList,statusDObj,request,woId);
  }
  
  /**
   * Builds one JSON entry per technician assignment, then appends a final object holding only
   * "SRep". Callers must treat the last element as the total, not a technician.
   */
  public ArrayList<JSONObject> getTechObject(DataObject techDObj,HttpServletRequest request) throws Exception{
    ArrayList<JSONObject> jsonList = new ArrayList<>();
    Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
    long totalTimeSpentByAllTechs = 0;
    int noOfTech = 0;
    String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
    Iterator<?> it = techDObj.getRows("WO_Tech_Info");
    
    while(it.hasNext()){
      JSONObject json = new JSONObject();
      Row woTechInfosRow = (Row) it.next();
      Long assessId = (Long)woTechInfosRow.get("ASSESSMENTID");
      Long techId = (Long)woTechInfosRow.get("TECHNICIANID");
      Long endTime = (Long)woTechInfosRow.get("ENDTIME");
      Long timeSpent = (Long)woTechInfosRow.get("TIMESPENT");
      Long timeSpentInMinutes = 0l;
      String userName = unassigned;
      Criteria crit;

      crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, 0);
      Row woAssessRow = techDObj.getRow("WO_Assessment", crit);
      Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
      String techStartTime = "";
      if (executionTime != null) {
        techStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
      }
      // longTimeSpent is what is shown and added to the total, while timeSpentInMinutes only feeds
      // "timeInMinutes". Both are in milliseconds.
      long longTimeSpent = 0;
      if(timeSpent != null){
        timeSpentInMinutes = timeSpent;
        longTimeSpent = timeSpentInMinutes;
      }
      if(endTime == null) {
        endTime = System.currentTimeMillis();
        Long woId = (Long)woAssessRow.get("WORKORDERID");
        Criteria slaCriteria =  new Criteria(Column.getColumn("WO_SLA_Tech_Info", "ASSESSMENTID"), assessId, 0);
        Iterator<Row> slaRows = techDObj.getRows("WO_SLA_Tech_Info", slaCriteria);
        // Here the stored TIMESPENT is kept, so segment times add onto it. A stored 600,000 plus
        // an open segment of 300,000 gives 900,000.
        if(slaRows.hasNext()) {
          while(slaRows.hasNext()) {
            Row slaRow = slaRows.next();
            Long slaTimeSpent = (Long) slaRow.get("TIMESPENT");
            if(slaTimeSpent == null){
              Long slaStartTime = (Long) slaRow.get("STARTTIME");
              slaTimeSpent = this.getTimeSpent(woId, slaStartTime, endTime);
            }
            longTimeSpent += slaTimeSpent ;
            timeSpentInMinutes += slaTimeSpent;
          } 
        } else {
          // With no SLA segments, the span from EXECUTEDTIME to now replaces the stored value,
          // less every hold period of this assessment. A hold with no HOLD_OFF_TIME counts as
          // ending now. For example, 3,600,000 elapsed with holds of 600,000 and 900,000 gives
          // 2,100,000.
          timeSpentInMinutes = this.getTimeSpent(woId, executionTime, endTime);
          long totalHoldPeriod = 0;
          crit =  new Criteria(Column.getColumn("Hold_Period_Tech", "ASSESSMENTID"), assessId, 0);
          Iterator<?> itr = techDObj.getRows("Hold_Period_Tech",crit);
          while(itr.hasNext()) {
            Row holdPeriodRow = (Row)itr.next();
            Long holdTime = (Long)holdPeriodRow.get("HOLD_TIME");
            Long holdOffTime = (Long)holdPeriodRow.get("HOLD_OFF_TIME");
            if(holdOffTime == null)
              holdOffTime = endTime;
            
            totalHoldPeriod += this.getTimeSpent(woId, holdTime, holdOffTime);
          }
          timeSpentInMinutes = timeSpentInMinutes - totalHoldPeriod;
          longTimeSpent = timeSpentInMinutes;
        }
      }
      
      
      // Only rows with a technician add to the total, so unassigned spans are listed but never
      // counted in "SRep".
      if(techId != null) {
    	  crit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), techId, 0);
         Row aaaUserRow = techDObj.getRow("AaaUser",crit); 
        userName = (String)aaaUserRow.get("FIRST_NAME");
        totalTimeSpentByAllTechs += longTimeSpent;
      }

      String techEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
      String timePeriod = getFormattedTimeSpent(longTimeSpent);
      // Rows alternate grey shades by position: even index #7a7a7a, odd #a3a3a3.
      String color = "#7a7a7a";
      if((noOfTech % 2)!=0){
        color =  "#a3a3a3";
      }
      json.put("name",userName);
      json.put("time", timePeriod);
      json.put("timeInMinutes", timeSpentInMinutes / 60000);
      json.put("sTime",techStartTime);
      json.put("eTime", techEndTime);
      json.put("color", color);
      jsonList.add(json);
      noOfTech++;
    }
    String totalTimePeriodByAllTechs = getFormattedTimeSpent(totalTimeSpentByAllTechs);
    JSONObject json = new JSONObject();
    // "-" is used only when the single row is the unassigned one, and get(0) is reached only when
    // noOfTech is 1. With no rows, the zero total is formatted.
    if(noOfTech == 1 && jsonList.get(0).get("name").equals(unassigned)){
      json.put("SRep", "-");
    }else{
      json.put("SRep", totalTimePeriodByAllTechs);
    }
    jsonList.add(json);
    return jsonList;
  }
}
