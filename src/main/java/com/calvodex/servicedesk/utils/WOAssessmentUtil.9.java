package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds work order assessment data as JSON: group stints, SLA summary and chart data sets. Times
 * are in milliseconds unless stated.
 */
public class WOAssessmentUtil {

    
    ResourcesUtil rUtil=null;
    private static Logger logger = Logger.getLogger(WOAssessmentUtil.class.getName());
    
   
    /**
     * Returns one entry per WO_Group_Info row, followed by a summary object holding the "Group"
     * total.
     */
    public ArrayList<JSONObject> getGroupObject(DataObject groupDObj) throws Exception {
        ArrayList<JSONObject> jsonList = new ArrayList<JSONObject>();
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        long totalTimeSpentByAllGroups = 0;
        int noOfGroup = 0;
        String unassigned = bnd.getString("sdp.common.unAssign");
        Iterator<?> it = groupDObj.getRows("WO_Group_Info");
        while (it.hasNext()) {
            JSONObject json = new JSONObject();
            Row woGroupInfosRow = (Row) it.next();
            Long assessId = (Long) woGroupInfosRow.get("ASSESSMENTID");
            Long groupId = (Long) woGroupInfosRow.get("GROUPID");
            Long endTime = (Long) woGroupInfosRow.get("ENDTIME");
            Long timeSpent = (Long) woGroupInfosRow.get("TIMESPENT");
            Long timeSpentInMinutes = 0L;
            String groupName=bnd.getString("sdp.common.unAssign");
            Criteria crit = null;
            long longTimeSpent = 0;
            // A stint that has ended uses its stored TIMESPENT for both the label and the minute
            // count.
            if (timeSpent != null) {
                longTimeSpent = timeSpentInMinutes = timeSpent;
            }
            
            crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
            // Each group row expects a matching WO_Assessment row. Its EXECUTEDTIME is the stint's
            // start.
            Row woAssessRow = groupDObj.getRow("WO_Assessment", crit);
            Long executionTime = (Long) woAssessRow.get("EXECUTEDTIME");
            String groupStartTime = "";
            if (executionTime != null) {
                groupStartTime = ServiceDeskUtil.getTimeAsString(userId, executionTime, "");
            }
            // A stint with no ENDTIME is still open, so it is measured up to now.
            if (endTime == null) {
                endTime = System.currentTimeMillis();
                Long woId = (Long) woAssessRow.get("WORKORDERID");
                Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
                Iterator<Row> slaRows = groupDObj.getRows("WO_SLA_Group_Info", slaCriteria);
                // For an open stint with SLA group rows, each row's time is added on top of the
                // stored TIMESPENT. A row with no TIMESPENT yet is counted from its STARTTIME to
                // now.
                if(slaRows.hasNext()){
                    while(slaRows.hasNext()){
                        Row slaRow = slaRows.next();
                        Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                        if(slaTimeSpent==null){
                            Long slaStartTime = (Long)slaRow.get("STARTTIME");
                            slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
                        }
                        longTimeSpent += slaTimeSpent;
                        timeSpentInMinutes += slaTimeSpent;
                    }
                }else{
                    timeSpentInMinutes = getTimeSpent(woId, executionTime, endTime);
                    
                    long totalHoldPeriod = 0;
                    crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessId, QueryConstants.EQUAL);
                    Iterator<?> itr = groupDObj.getRows("Hold_Period_Group", crit);
                    while (itr.hasNext()) {
                        Row holdPeriodRow = (Row) itr.next();
                        Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                        Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                        if (holdOffTime == null) {
                            holdOffTime = endTime;
                        }
                        totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
                    }
                    // This path replaces the stored TIMESPENT: the stint counts from execution
                    // time to now, minus every hold on this assessment.
                    longTimeSpent = timeSpentInMinutes -= totalHoldPeriod;
                }
            }
            if (groupId != null) {
                crit = new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupId, QueryConstants.EQUAL);
                Row queDefRow = groupDObj.getRow("QueueDefinition", crit);
                groupName = (String) queDefRow.get("QUEUENAME");
                Long siteId = (Long) queDefRow.get("SITEID");
                if (siteId != null) {
                    groupName = groupName + "," + HdServiceDeskUtil.getInstance().getSiteName(siteId);
                }
                
                // Only stints with a group count toward the total. Unassigned time is listed but
                // never summed.
                totalTimeSpentByAllGroups += longTimeSpent;
            }
            String groupEndTime = ServiceDeskUtil.getTimeAsString(userId, endTime, "");
            String timePeriod = getFormattedTimeSpent(longTimeSpent);
            String color = "#7a7a7a";
            // Colours alternate by row position, even or odd.
            if (noOfGroup % 2 != 0) {
                color = "#a3a3a3";
            }
            json.put("name", groupName);
            json.put("time", timePeriod);
            // Milliseconds become whole minutes, truncated. For example, 150000 ms gives 2.
            json.put("timeInMinutes", timeSpentInMinutes / (60 * 1000));
            json.put("sTime", groupStartTime);
            json.put("eTime", groupEndTime);
            json.put("color", color);
            jsonList.add(json);
            noOfGroup++;
        }
        String totalTimePeriodByAllGroups = getFormattedTimeSpent(totalTimeSpentByAllGroups);

        JSONObject json = new JSONObject();
        
        // A lone unassigned stint shows "-" instead of a total. With no rows at all, noOfGroup is
        // 0, so the short-circuit skips jsonList.get(0) and the total formats as zero.
        if(noOfGroup==1 && jsonList.get(0).get("name").equals(unassigned)){
            json.put("Group", "-");
        }else{
            json.put("Group", totalTimePeriodByAllGroups);
        }
        // The summary object always goes last. getAllValueAsJsonObject reads it from the tail, and
        // getChartInfoJsonArr leaves it out of the chart.
        jsonList.add(json);
        return jsonList;
    }

    public ArrayList<JSONObject> getSLAObject(ArrayList<JSONObject> jsonArrayList, DataObject slaDObj, HttpServletRequest request, Long woId) throws Exception {
        JSONObject json = new JSONObject();
        Long createdTime = null;
        Long respondedTime = null;
        Long resolvedTime = null;
        Long dueByTime = null;
        Long frDueByTime = null;
        Long slaID = WorkOrderTimerUtil.getInstance().getWorkOrderSlaID(woId);
        Long siteId = WorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        Boolean isCatalogTemplate = ServiceCatalogUtil.getInstance().isServiceRequest(woId);
        // Overdue for an unfinished request runs until now. Once COMPLETEDTIME is positive, it
        // runs until completion instead.
        Long closedTime = System.currentTimeMillis();
        boolean isFRViolated=false, isSLAViolated=false;
        Long closeStatusId=null;
        boolean isCompleted=false;
        Row woRow = slaDObj.getRow("WorkOrder");
        if (woRow != null) {
            createdTime = (Long) woRow.get("CREATEDTIME");
            respondedTime = (Long) woRow.get("RESPONDEDTIME");
            resolvedTime = (Long) woRow.get("RESOLVEDTIME");
            dueByTime = (Long) woRow.get("DUEBYTIME");
            frDueByTime = (Long) woRow.get("FR_DUETIME");
            Long completedTime = (Long)woRow.get("COMPLETEDTIME");
            if(completedTime!=null && completedTime>0){
                closedTime = completedTime;
                isCompleted = true;
            }
            // A positive resolution time also marks the request as completed, but it does not move
            // closedTime.
            if(resolvedTime!=null && resolvedTime > 0 ){
                isCompleted = true;
            }
        }
        
        Row wosRow = slaDObj.getRow("WorkOrderStates");
        if(wosRow!=null){
            isFRViolated = (Boolean)wosRow.get("IS_FR_OVERDUE");
            isSLAViolated = (Boolean)wosRow.get("ISOVERDUE");
            closeStatusId = (Long)wosRow.get("STATUSID");
        }
        String isClosedOrResolved = "";
        if (SDUtil.getStatusInternalName(closeStatusId, "").equals("Closed")) {
            isClosedOrResolved = rUtil.getResourceBundle(request).getString("sdp.purchase.polist.closedpo.title");
        }
        String sladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
        String frSladefinitionPeriod = rUtil.getResourceBundle(request).getString("sdp.admin.slaorder.nosla");
        String slaOverDuePeriod = ""; 
        String frSlaOverDuePeriod = "";
        // A due time of null or -1 means no SLA applies. Both definition labels then keep the "no
        // SLA" text and both overdue labels stay empty.
        if ((frDueByTime != null && frDueByTime != -1) || (dueByTime != null && dueByTime != -1)) {
            Row slaDefRow = slaDObj.getRow("SLADefinition");
            Long slaTime = 0L;
            Long frSlaTime = 0L;
            Long sladefinitionTime = 0L;
            Long frSladefinitionTime = 0L;
            // Without an SLADefinition row, slaTime and frSlaTime stay 0. Any overdue then equals
            // the whole elapsed time.
            if (slaDefRow != null) {
                slaTime = getTimeSpent(woId, createdTime, dueByTime);
                HashMap slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID,siteId,"SLA",null,isCatalogTemplate);
                HashMap operationalDetails = OperationalHourUtil.getInstance().returnSiteCommonDetailsInMs(OperationalHourUtil.getOperData(siteId), siteId, createdTime, ServiceDeskUtil.getInstance().getTimeZone(siteId), (Boolean)slaDetails.get("IS24HourSLA"));
                sladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,operationalDetails);
                if(sladefinitionTime>0){
                    sladefinitionPeriod = getFormattedTimeSpent(sladefinitionTime);
                }
                // The first-response delta reuses operationalDetails, which were computed with the
                // resolution SLA's IS24HourSLA flag.
                slaDetails = WorkOrderTimerUtil.getInstance().getSLADetails(slaID,siteId,"FR_SLA",null, isCatalogTemplate);
                frSlaTime = getTimeSpent(woId, createdTime, frDueByTime);
                frSladefinitionTime = WorkOrderTimerUtil.getInstance().getSLADeltaTime(slaDetails,operationalDetails);
                if(frSladefinitionTime>0){
                    frSladefinitionPeriod = getFormattedTimeSpent(frSladefinitionTime);
                }
            }
            if (isFRViolated) {
                Long overDueTime = null;
                    if(respondedTime!=null && respondedTime > 0){
                        overDueTime = getTimeSpent(woId, createdTime, respondedTime) - frSlaTime;
                    }else if(isCompleted){
                        overDueTime = 0L;
                        frSlaOverDuePeriod = rUtil.getResourceBundle(request).getString("sdp.admin.response.not.done");
                    }else{
                        overDueTime = getTimeSpent(woId, createdTime, closedTime) - frSlaTime;
                    }
                    // Only a positive overdue replaces the label. A zero or negative result leaves
                    // the label as set above.
                    if(overDueTime>0){
                        frSlaOverDuePeriod = getFormattedTimeSpent(overDueTime);
                    }
            }
            if (isSLAViolated) {
                Long overDueTime = null;
                    // Resolution overdue runs to RESOLVEDTIME when it is set, otherwise to
                    // closedTime.
                    if(resolvedTime!=null && resolvedTime > 0){
                        overDueTime = getTimeSpent(woId, createdTime, resolvedTime)-slaTime;
                    }else{
                        overDueTime = getTimeSpent(woId, createdTime, closedTime)-slaTime;
                    }
                    if(overDueTime>0){
                        slaOverDuePeriod = getFormattedTimeSpent(overDueTime);
                    }
            }
        }
        
        json.put("SLA", sladefinitionPeriod);
        json.put("Overdue", slaOverDuePeriod);
        json.put("FR_SLA", frSladefinitionPeriod);
        json.put("FR_Overdue", frSlaOverDuePeriod);
        // closedColor and closedName are added only for the Closed status. getAllValueAsJsonObject
        // tests isNull("closedColor") before copying them.
        if(!isClosedOrResolved.equals("")){
            DataObject statusDefDO =  HdServiceDeskUtil.getInstance().getStatusDefinitionDO();
            Criteria closedCriteria = new Criteria(Column.getColumn("StatusDefinition","INTERNALNAME"),"Closed",QueryConstants.EQUAL);
            Row statusRow = statusDefDO.getRow("StatusDefinition", closedCriteria);
            String statusColor = (String)statusRow.get("STATUSCOLOR");
            String statusName = (String)statusRow.get("STATUSNAME");
            json.put("closedColor",statusColor);
            json.put("closedName", statusName);
        }
        json.put("isClosed", isClosedOrResolved);
        
        
        // The SLA summary is appended to the caller's list, and that same list is returned.
        jsonArrayList.add(json);
        
        return jsonArrayList;
    }

    /**
     * Null counts as 0. For example, 7260000 ms gives "2 <hours> 1 minute": hrs is 2 and 121 % 60
     * leaves 1. A negative input leaves both parts out, so it shows the less-than-a-unit text.
     */
    private String getFormattedTimeSpent(Long time) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SDResourceBundle bnd = new SDResourceBundle(userId);
        long longTime = 0;
        if (time != null) {
            longTime = time;
        }
        long hrs = longTime / (60 * 60 * 1000);
        long mins = (longTime / (60 * 1000)) % 60;
        StringBuilder sb = new StringBuilder();
        
        if (hrs == 1) {
            sb.append(hrs);
            sb.append(" ");
            sb.append(bnd.getString("sdp.requests.requestcost.addnewhour").toLowerCase());
            sb.append(" ");
        } else if (hrs > 1) {
            sb.append(hrs);
            sb.append(" ");
            sb.append(bnd.getString("sdp.admin.leftpanel.helpdesk.operatinghours.home2"));
            sb.append(" ");
        }
        // Zero minutes adds nothing, so an exact number of hours prints only the hour part.
        if (mins > 1) {
            sb.append(mins);
            sb.append(" ");
            sb.append(bnd.getString("sdp.admin.sla.addsla.minutes").toLowerCase());
        } else if (mins == 1) {
            sb.append(" ");
            sb.append(MessageFormat.format(bnd.getString("sdp.request.assessment.minute"), mins));
        }
        
        // Anything under one minute produces no digits and falls back to this text.
        if("".equals(sb.toString())){
            sb.append(bnd.getString("sdp.request.assessment.less.unit"));
        }
        
        return sb.toString();
    }


    public JSONObject getAllValueAsJsonObject(HttpServletRequest request) throws Exception {
        /* This method is used to get the Assessment JSON object for chart build    */
        
        if(HdServiceDeskUtil.getInstance().getUserType().equals("Requester")){
            return null;
        }
        
        // woID must parse as a Long. A missing or non-numeric value throws before anything is
        // built.
        String woId = request.getParameter("woID");
        JSONObject json = new JSONObject();
        ArrayList<JSONObject> statusList = getRowForStatusAssessment(new Long(woId), request);
        if (statusList.size() > 0) {
            DataObject techDoj = getTechAssessmentDataObject(new Long(woId));
            ArrayList<JSONObject> techList = getTechObject(techDoj, request);
            DataObject groupDoj = getGroupAssessmentDataObject(new Long(woId));
            ArrayList<JSONObject> groupList = getGroupObject(groupDoj);

            JSONObject otherInfoJsonObj = new JSONObject();
            /* The last entry of each list holds the summary info */
            JSONObject tmpObj = statusList.get(statusList.size() - 1);
            otherInfoJsonObj.put("SLA", tmpObj.get("SLA"));
            otherInfoJsonObj.put("Overdue", tmpObj.get("Overdue"));
            otherInfoJsonObj.put("FR_SLA", tmpObj.get("FR_SLA"));
            otherInfoJsonObj.put("FR_Overdue", tmpObj.get("FR_Overdue"));
            otherInfoJsonObj.put("isClosed", tmpObj.get("isClosed"));
            if(!tmpObj.isNull("closedColor")){
                otherInfoJsonObj.put("closedColor", tmpObj.get("closedColor"));
                otherInfoJsonObj.put("closedName", tmpObj.get("closedName"));
            }
            
            tmpObj = techList.get(techList.size() - 1);
            otherInfoJsonObj.put("SRep", tmpObj.get("SRep"));
            tmpObj = groupList.get(groupList.size() - 1);
            otherInfoJsonObj.put("Group", tmpObj.get("Group"));

            json.put("otherInfo", otherInfoJsonObj);

            /* To get the grouplist json*/
            String label = rUtil.getResourceBundle(request).getString("sdp.requests.common.queue");
            json.put("GroupChartInfo", getChartInfoJsonArr(label, groupList, request));

            /* To get the techlist json*/
            label = rUtil.getResourceBundle(request).getString("sdp.reportcols.mod1.techname");
            json.put("TechChartInfo", getChartInfoJsonArr(label, techList, request));

            /* To get the statuslist json */
            label = rUtil.getResourceBundle(request).getString("sdp.requests.common.status");
            json.put("StatusChartInfo", getChartInfoJsonArr(label, statusList, request));
            /* Tech Summation */
            LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = getTechIndividualMap(techDoj, request);
            JSONArray summationJSONArray = getSummationArray(new Long(woId), map, "technician");
            json.put("techSumation", summationJSONArray);

            /* Group Summation */
            map = getGroupIndividualMap(groupDoj);
            summationJSONArray = getSummationArray(new Long(woId), map, "group");
            json.put("groupSumation", summationJSONArray);
        } else {
            json.put("otherInfo", "");
        }
        return json;
    }

    private JSONArray getChartInfoJsonArr(String label, ArrayList<JSONObject> list, HttpServletRequest request) throws Exception {
        JSONArray dataSetArr = new JSONArray();

        int size = list.size();
        String unassigned = rUtil.getResourceBundle(request).getString("sdp.common.unAssign");
        // The loop stops before the last entry, which is the summary object, not a chart bar.
        for (int i = 0; i < (size - 1); i++) {
            JSONObject jsonObj = list.get(i);
            JSONObject dataSetObj = new JSONObject();
            String name = (String) jsonObj.get("name");
            String color = (String) jsonObj.get("color");
            String comment = "";
            if(jsonObj.has("comments")){
                comment = (String)jsonObj.get("comments");
            }
            Long timeSpentInMinutes = (Long) jsonObj.get("timeInMinutes");

            // Unassigned stretches are drawn white whatever colour the list gave them.
            if (name.equals(unassigned)) {
                color = "#FFFFFF";
            }

            dataSetObj.put("name", name);
            dataSetObj.put("sTime", jsonObj.get("sTime"));
            dataSetObj.put("eTime", jsonObj.get("eTime"));
            dataSetObj.put("realTime", jsonObj.get("time"));
            // "time" carries whole minutes for the chart scale. "realTime" carries the formatted
            // text.
            dataSetObj.put("time", timeSpentInMinutes);
            dataSetObj.put("color", color);
            dataSetObj.put("label", label);
            dataSetObj.put("comments", comment);
            dataSetArr.put(dataSetObj);
        }
        return dataSetArr;
    }

    /**
     * Builds, per group id, the list of stints with start, end and time spent in milliseconds, all
     * as strings.
     */
    public LinkedHashMap<String, ArrayList<HashMap<String, String>>> getGroupIndividualMap(DataObject groupDoj) {
        LinkedHashMap<String, ArrayList<HashMap<String, String>>> map = new LinkedHashMap<String, ArrayList<HashMap<String, String>>>();
        Long currentTime = System.currentTimeMillis();
        try {
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            new SDResourceBundle(userId);
            Iterator<?> it = groupDoj.getRows("WO_Group_Info");
            while (it.hasNext()) {
                Row wo_Group_InfoRow = (Row) it.next();
                Long groupId = (Long) wo_Group_InfoRow.get("GROUPID");
                Long timeSpent = (Long) wo_Group_InfoRow.get("TIMESPENT");
                Long endTime = (Long) wo_Group_InfoRow.get("ENDTIME");
                Long assessmentId = (Long) wo_Group_InfoRow.get("ASSESSMENTID");

                Criteria crit = new Criteria(Column.getColumn("WO_Assessment", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                Long startTime = (Long) groupDoj.getValue("WO_Assessment", "EXECUTEDTIME", crit);
                Long woId = (Long) groupDoj.getValue("WO_Assessment", "WORKORDERID", crit);
                
                ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
                HashMap<String, String> keyMap = new HashMap<String, String>();
                keyMap.put("sTime", startTime.toString());
                // Unlike getGroupObject, SLA rows here reset timeSpent to 0 before summing. The
                // stored TIMESPENT is therefore not included for an open stint.
                if (endTime == null) {
                    endTime = currentTime;
                    
                    Criteria slaCriteria = new Criteria(Column.getColumn("WO_SLA_Group_Info", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                    Iterator<Row> slaRows = groupDoj.getRows("WO_SLA_Group_Info", slaCriteria);
                    if(slaRows.hasNext()){
                        timeSpent = 0L;
                        while(slaRows.hasNext()){
                            Row slaRow = slaRows.next();
                            Long slaTimeSpent = (Long)slaRow.get("TIMESPENT");
                            if(slaTimeSpent==null){
                                Long slaStartTime = (Long)slaRow.get("STARTTIME");
                                slaTimeSpent = getTimeSpent(woId, slaStartTime, endTime);
                            }
                            timeSpent += slaTimeSpent;
                        }
                    }else{
                        
                        // Without SLA rows, the open stint runs from execution time to now, less
                        // its holds. A hold that has not ended counts until now.
                        long totalTimeSpent = getTimeSpent(woId, startTime, currentTime);

                        long totalHoldPeriod = 0;
                        crit = new Criteria(Column.getColumn("Hold_Period_Group", "ASSESSMENTID"), assessmentId, QueryConstants.EQUAL);
                        Iterator<?> itr = groupDoj.getRows("Hold_Period_Group", crit);
                        while (itr.hasNext()) {
                            Row holdPeriodRow = (Row) itr.next();
                            Long holdTime = (Long) holdPeriodRow.get("HOLD_TIME");
                            Long holdOffTime = (Long) holdPeriodRow.get("HOLD_OFF_TIME");
                            if (holdOffTime == null) {
                                holdOffTime = currentTime;
                            }
                            totalHoldPeriod += getTimeSpent(woId, holdTime, holdOffTime);
                        }
                        timeSpent = totalTimeSpent - totalHoldPeriod;
                    }
                }

                keyMap.put("eTime", endTime.toString());

                if (timeSpent == null) {
                    timeSpent = 0l;
                }

                keyMap.put("timespent", timeSpent.toString());
                keyMap.put("summationTime", timeSpent.toString());

                list.add(keyMap);
                
                // Unassigned stints are keyed under "-1".
                if(groupId==null){
                    groupId = -1L;
                }
                // Repeated stints of one group share a single list. The LinkedHashMap keeps groups
                // in the order they first appear.
                if (map.containsKey(groupId.toString())) {
                    ArrayList<HashMap<String, String>> processList = map.get(groupId.toString());
                    processList.add(keyMap);
                    map.put(groupId.toString(), processList);
                } else {
                    map.put(groupId.toString(), list);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "exception  while geting group map  {0}", e);
        }
        return map;
    }

}
