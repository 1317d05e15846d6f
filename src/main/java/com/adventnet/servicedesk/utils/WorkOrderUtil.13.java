package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil {

    private HdServiceDeskUtil sdUtil = null;
    private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
    public Boolean handleSLACalculations(DataObject woDO, Row woRow, Row wosRow, WorkOrderForm updateForm, Long dueByTime_Old,
                                        Long frDueByTime_Old, Boolean isSiteChanged, Long oldSiteID, Long requestSite, Boolean isBulkEdit, Boolean templateTypeChanged) throws Exception {
        Boolean isDueByTimeChanged = false;
        Long dueByTimeStr_long = 0L;
        Long frDueByTimeStr_long = 0L;
        String dueByTimeStr = updateForm.getDueByDate();
        String frDueByTimeStr = updateForm.getFrDueByDate();
        Long slaID_Old = (Long) woRow.get("SLAID");
        // The SLA is recomputed on a clone so that woDO is changed only by the explicit row
        // updates below, after the new values have been chosen.
        DataObject woDOCloned = (DataObject) woDO.clone();
        // This same site-or-template condition is re-evaluated later. It lets the recomputation
        // produce new due times even when the SLA itself does not change.
        boolean canCalculateDueByTime = (isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged;
        woDOCloned = getSLAID(woDOCloned, canCalculateDueByTime);
        Row woCRowNew = woDOCloned.getFirstRow("WorkOrder");
        Long dueByTime_New = (Long) woCRowNew.get("DUEBYTIME"); // No i18n    
        Long frDueByTime_New = (Long) woCRowNew.get("FR_DUETIME"); // No i18n
        Long slaID_New = (Long) woCRowNew.get("SLAID"); // No i18n
        Long slaTime_New = (Long) woCRowNew.get("ACTUAL_SLA_RESOLUTION_TIME");
        Long slaResTime_New = (Long) woCRowNew.get("ACTUAL_SLA_RESPONSE_TIME");
        if (!isBulkEdit) { // Will not consider custom due by and fr due by time from form if it is during bulk edit.
            if (dueByTimeStr != null && !dueByTimeStr.equals("")) { //No i18n
                dueByTimeStr_long = new Long(DateTime.dateInLong(dueByTimeStr));
            }
            if (frDueByTimeStr != null && !frDueByTimeStr.equals("")) { //No i18n
                frDueByTimeStr_long = new Long(DateTime.dateInLong(frDueByTimeStr));
            }
        }
        Long dueByTime = null;
        Calendar cal = Calendar.getInstance();
        // dueByTime_Old is unboxed here and in the comparisons below, so it must not be null.
        cal.setTimeInMillis(dueByTime_Old);
        int date = cal.get(Calendar.DATE);                          // Day of the old due by time
        int month = cal.get(Calendar.MONTH);                        // Month of the old due by time
        int year = cal.get(Calendar.YEAR);                          // Year of the old due by time
        GregorianCalendar gcal = new GregorianCalendar();
        // Calendar.set leaves the current milliseconds in place. That does not matter, because
        // dayStart and dayEnd are only compared after dividing by 1000.
        gcal.set(year, month, date, 0, 0, 0);
        Long dayStart = new Long(gcal.getTimeInMillis());
        gcal.set(year, month, date, 23, 59, 59);
        Long dayEnd = new Long(gcal.getTimeInMillis());
        // Only the minute is kept, so two form values that differ only in seconds count as
        // unchanged. For example, 10:15:05 and 10:15:50 both format to the same string.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm");
        boolean checkDueBytime = true;
        boolean checkFrDueBytime = true;
        //Compares the form's due by value with its changed value to the minute; if both are the same,
        //the form value is not taken as a new due by time.
        if ((updateForm.getDueByDate() != null && !"".equals(updateForm.getDueByDate())) && (updateForm.getDueByDateChanged() != null && !"".equals(updateForm.getDueByDateChanged()))) {
            Long dueByTimeForm = Long.parseLong(updateForm.getDueByDate());
            Long dueByTime_Changed = Long.parseLong(updateForm.getDueByDateChanged());
            String dueByTimeForm_Date = sdf.format(dueByTimeForm);
            String dueByTime_Changed_Date = sdf.format(dueByTime_Changed);
            if (!dueByTimeForm_Date.equals(dueByTime_Changed_Date)) {
                checkDueBytime = true;
            } else {
                checkDueBytime = false;
            }
        }
        if ((updateForm.getFrDueByDate() != null && !"".equals(updateForm.getFrDueByDate())) && (updateForm.getFrDueByDateChanged() != null && !"".equals(updateForm.getFrDueByDateChanged()))) {
            Long frDueByTimeForm = Long.parseLong(updateForm.getFrDueByDate());
            Long frDueByTime_Changed = Long.parseLong(updateForm.getFrDueByDateChanged());
            String frDueByTimeForm_Date = sdf.format(frDueByTimeForm);
            String frDueByTime_Changed_Date = sdf.format(frDueByTime_Changed);
            if (!frDueByTimeForm_Date.equals(frDueByTime_Changed_Date)) {
                checkFrDueBytime = true;
            } else {
                checkFrDueBytime = false;
            }
        }
        Long frDueByTime = null;
        if (!isBulkEdit) { // Form values are considered only outside bulk edit
            // Times are compared to the second. For example, 1700000000123 and 1700000000999 both
            // give 1700000000, so they are treated as the same due time.
            if (dueByTimeStr_long != 0L && (dueByTimeStr_long / 1000) != (dueByTime_Old / 1000) && checkDueBytime) {
                dueByTime = dueByTimeStr_long;
                // The bounds are strict, so a new due time falling in exactly the first or last
                // second of the old day still counts as a change.
                if ((dueByTimeStr_long / 1000) > (dayStart / 1000) && (dueByTimeStr_long / 1000) < (dayEnd / 1000)) {  //A new due date within the day of the old one is not counted as a change.
                    isDueByTimeChanged = false;
                } else {
                    isDueByTimeChanged = true;
                }
            } else if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                dueByTime = dueByTime_New;
                if ((dueByTime_New / 1000) > (dayStart / 1000) && (dueByTime_New / 1000) < (dayEnd / 1000)) {  //A new due date within the day of the old one is not counted as a change.
                    isDueByTimeChanged = false;
                } else {
                    isDueByTimeChanged = true;
                }
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged) {
                dueByTime = dueByTime_New;
            } else {
                dueByTime = dueByTime_Old;
            }

            // The first-response time follows the same precedence as the due time: a form value
            // first, then a recomputation caused by a site, template or SLA change, then the old
            // value.
            if (frDueByTimeStr_long != 0L && (frDueByTimeStr_long / 1000) != (frDueByTime_Old / 1000) && checkFrDueBytime) {
                frDueByTime = frDueByTimeStr_long;
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged || (slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                frDueByTime = frDueByTime_New;
            } else {
                frDueByTime = frDueByTime_Old;
            }
        } else {
            // In bulk edit the form dates are ignored. An SLA change always reports a changed due
            // time, even within the same day.
            if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
                dueByTime = dueByTime_New;
                frDueByTime = frDueByTime_New;
                isDueByTimeChanged = true;
            } else if ((isSiteChanged && checkForSiteChange(oldSiteID, requestSite)) || templateTypeChanged) {
                dueByTime = dueByTime_New;
                frDueByTime = frDueByTime_New;
            } else {
                dueByTime = dueByTime_Old;
                frDueByTime = frDueByTime_Old;
            }
        }
        // Rows are written only when the due time actually differs. This also keeps a null
        // dueByTime from being stored here.
        if(dueByTime != null && dueByTime.longValue() != dueByTime_Old.longValue()){
            woRow.set("DUEBYTIME", dueByTime);
			boolean isOverdue=false;
            Long resolvedTime = (Long) woRow.get("RESOLVEDTIME"); // No i18n
            // The request is overdue only when the due time is positive, already past, and not
            // later than a recorded resolution. A due time of zero or less, or one in the future,
            // clears both overdue and escalation.
            if(dueByTime <= System.currentTimeMillis() && dueByTime > 0){
                if(resolvedTime != null && resolvedTime != 0 && dueByTime > resolvedTime){
                    wosRow.set("ISOVERDUE",Boolean.FALSE);                    
                }
                else if(dueByTime > 0){
                    wosRow.set("ISOVERDUE",Boolean.TRUE);
					isOverdue=true;
                }
            }
            else{
                wosRow.set("ISOVERDUE",Boolean.FALSE);
                wosRow.set("ISESCALATED",Boolean.FALSE);
            }            
            // The states row is updated before the work order row, following the same order as in
            // the first-response block below.
            woDO.updateRow(wosRow);            
            woDO.updateRow(woRow);
					// getOriginalValue gives the status as it was before this edit. That is the
					// status used to decide whether on-hold time is handled for the SLA change.
					Long old_status_id = (Long)wosRow.getOriginalValue("STATUSID"); // No I18N					
					if(sdUtil.getStatusStopClock(old_status_id) && sdUtil.getIsPending(old_status_id))
					{
						handleOnHoldTimeForSlaChange((Long)woRow.get("WORKORDERID"),isOverdue);
					}
					
        }
        if(frDueByTime != null && frDueByTime.longValue() != frDueByTime_Old.longValue()){
            woRow.set("FR_DUETIME", frDueByTime); // No i18n
            // DUEBYTIME is written again with the chosen value so that both due columns are set
            // together whenever the first-response time changes.
            woRow.set("DUEBYTIME",dueByTime);
            Long respondedTime1 = (Long) woRow.get("RESPONDEDTIME"); // No i18n
            Long resolvedTime = (Long) woRow.get("RESOLVEDTIME"); // No i18n
            // RESPONDEDTIME and RESOLVEDTIME are unboxed here, so both must be non-null. The first
            // response is overdue if it came after frDueByTime, or if there is no response and
            // either the request was resolved after frDueByTime, or it is unresolved and
            // frDueByTime has passed.
            if(frDueByTime > 0 && (frDueByTime < respondedTime1 || (respondedTime1 <= 0 && resolvedTime <= 0 && frDueByTime < System.currentTimeMillis()) || (respondedTime1 <= 0 && frDueByTime < resolvedTime))){
                wosRow.set("IS_FR_OVERDUE", Boolean.TRUE);
            }
            else {              
                wosRow.set("IS_FR_OVERDUE", Boolean.FALSE);
            }         
            woDO.updateRow(wosRow);            
            woDO.updateRow(woRow);           
        }
        // The SLA columns are written last, after the due times derived from them have been
        // stored.
        if ((slaID_Old == null && slaID_New != null) || (slaID_Old != null && slaID_New == null) || (slaID_Old != null && slaID_New != null && slaID_Old.intValue() != slaID_New.intValue())) {
            woRow.set("SLAID", slaID_New);
            woRow.set("ACTUAL_SLA_RESOLUTION_TIME", slaTime_New);
            woRow.set("ACTUAL_SLA_RESPONSE_TIME", slaResTime_New);
            woDO.updateRow(woRow);
        }
        return isDueByTimeChanged;
    }
	
    /**
     * This returns the changed column names as keys, each mapped to the constant "PREV_VALUE". It
     * returns an empty Properties if the history is empty or reading it fails.
     */
    private Properties getModifiedProperties(DataObject historyDO) {
        Properties modProps =  new Properties();
        try {
            if(historyDO.isEmpty()){
                return modProps;
            }
            Iterator histItr = historyDO.getRows("WorkOrderHistoryDiff");
            while (histItr.hasNext()) {
                Row histDiffRow = (Row) histItr.next();
                modProps.put(histDiffRow.get("COLUMNNAME"), "PREV_VALUE"); //No i18n
            }            
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when getting modified properties from history object"); //No i18n
        }
        return modProps;
    }

    /**
     * This returns the technician's queue IDs. It returns null both when there is no
     * QueueDefinition table and when an exception occurs. An empty list is possible if the table
     * is present but has no rows.
     */
    public ArrayList getGroupListForTechnician(Long technicianID) {
        try {
            ArrayList groupList = new ArrayList();
            DataObject techQ = QueueUtil.getInstance().getTechnicianQueueDO(technicianID);
            if (techQ.containsTable("QueueDefinition")) {
                Iterator rows = techQ.getRows("QueueDefinition");
                while (rows.hasNext()) {
                    Row row = (Row) rows.next();
                    groupList.add((Long) row.get("QUEUEID"));
                }
                logger.log(Level.FINE,"---->>>>> Technician belongs to {0}",groupList);
            } else {
                logger.log(Level.FINE,"---->>>>> Technician does not belong to any group. groupList is NULL");
                groupList = null;
            }
            return groupList;
        } catch (Exception gglft) {
            logger.log(Level.SEVERE,"Exception occured while getting the group list for technician",gglft);
        }
        return null;
    }

 /**
  * If the name matches userID, that ID is returned. Otherwise the user is looked up by name and
  * created if absent. The result is null if creation returns no ID or any step throws.
  */
 public String checkForUser(Long userID, String userName) {

        String userIDStr = null;
        try {
            String name = sdUtil.getUserName(userID);
            if (name != null && name.equals(userName)) {
                userIDStr = userID.toString();
            } else {
                Long id = sdUtil.getUserID(userName );
                if (id == null) {
                    id = sdUtil.addNewUser(userName, "request");
                    if (id != null) {
                        userIDStr = id.toString();
                    }
                } else {
                    userIDStr = id.toString();
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checkForUser ",e);
        }
        return userIDStr;

    }
   
    /**
     * Only the first WorkOrder_Queue row is checked and deleted when the technician is not in that
     * group or in no group. A non-numeric technician string throws, and the exception is rethrown
     * after logging.
     */
    public boolean checkGroupOnTechChange(DataObject woDO, String technician) throws Exception {
        logger.log(Level.FINE,"checking group for Technician change");
        boolean queueDeleted = false;
        try {
            ArrayList techGroups = getGroupListForTechnician(new Long(technician));
            Row gRow = null;
            Long groupID = null;
            if (woDO.containsTable("WorkOrder_Queue")) {
                gRow = (Row) woDO.getFirstRow("WorkOrder_Queue");
                groupID = (Long) gRow.get("QUEUEID");
            }
            logger.log(Level.FINE,"---->>>>> qroupID is {0}",groupID);
            if (groupID != null) {
                logger.log(Level.FINE,"---->>>>> Technician groupList is {0}",techGroups);
                if (techGroups != null) {
                    if (techGroups.contains(groupID)) {
                        logger.log(Level.FINE,"---->>>>> workorder group matches with technician group ");
                    } else {
                        woDO.deleteRow(gRow);
                        queueDeleted = true;
                        logger.log(Level.INFO,"checkGroupOnTechChange >>> did not find a match with workorder group. removing workorder group");
                    }
                } else {
                    woDO.deleteRow(gRow);
                    queueDeleted = true;
                    logger.log(Level.INFO,"checkGroupOnTechChange >>>  removing workorder group. technician does not belong to any group");
                }
            } else {
                logger.log(Level.FINE,"---->>>>> Workorder group is already null");
            }
        } catch (Exception cgotc) {
            logger.log(Level.SEVERE,"Exception occured while checking group on tech change.",cgotc);
            throw cgotc;
        }
        return queueDeleted;
    }

    /**
     * Clears OWNERID and resets ASSIGNEDTIME to 0 when the old technician is not in the new group,
     * or in no group. Nothing changes when oldTechID is null.
     */
    public DataObject checkTechOnGroupChange(DataObject woDO, Long oldTechID, String group) throws Exception {
        logger.log(Level.FINE,"Checking technician for group change");

        try {

            if (oldTechID != null) {
                ArrayList groupTech = getGroupListForTechnician(oldTechID);
                Row wosRow = woDO.getRow("WorkOrderStates");
                if (groupTech != null) {
                    if (groupTech.contains(new Long(group))) {
                        logger.log(Level.FINE,"The technician belongs to the assigned group");
                    } else {
                        logger.log(Level.INFO,"checkTechOnGroupChange >> The technician does not belongs to the assigned group. Setting TECHNICIAN to NONE");
                        wosRow.set("OWNERID", null);
                        wosRow.set("ASSIGNEDTIME", new Long(0L));
                    }
                } else {
                    logger.log(Level.INFO,"checkTechOnGroupChange >> The Technician does not belongs to any group. Setting TECHNICIAN to NONE");
                    wosRow.set("OWNERID", null);
                    wosRow.set("ASSIGNEDTIME", new Long(0L));
                }
                woDO.updateRow(wosRow);
            }
        } catch (Exception ctogc) {
            logger.log(Level.SEVERE,"Exception occurred while checking tech on group change",ctogc);
            throw ctogc;
        }
        return woDO;

    }
    
    public void logDelete(Long woIDs[], String userName){
        logDelete(woIDs,userName,"delete");
	}
		 		
		/**
		 * Any operation other than "toTrash" is logged with the delete wording. Query or log
		 * failures are only logged here and are not thrown to the caller.
		 */
		public void logDelete(Long woIDs[], String userName,String operation){
			try{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
				selectQuery.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));					        						
                selectQuery.addSelectColumn(Column.getColumn("WorkOrder", "TITLE"));
                Criteria c = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), woIDs, 8); // IN
                selectQuery.setCriteria(c);
				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery); 		
				Iterator iter = dataObject.getRows("WorkOrder");		            
				StringBuilder delBuf = new StringBuilder();
				if(operation.equals("toTrash")){
					delBuf.append("User:").append(userName).append(" moving the following request(s) to Trash\n"); //No i18n
					while (iter.hasNext()) {
						Row row  = (Row)iter.next();
						delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n"); //No i18n						
					}
					sdUtil.populateSystemLog("Request","",delBuf.toString(),"" // No I18N
							,2,3);   // No I18N
				}
				else{
					delBuf.append("User:").append(userName).append(" trying to Delete the following request(s):\n"); //No i18n
					while (iter.hasNext()) {
						Row row  = (Row)iter.next();
						delBuf.append("ReqID:").append(row.get("WORKORDERID")).append("  Title:").append(row.get("TITLE")).append("\n"); //No i18n						
					}
					sdUtil.populateSystemLog("Request","",delBuf.toString(),"" // No I18N
							,2,3);   // No I18N
				}
					
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred while retrieving the WO from table in logDelete function. {0}", e); // No i18n
			}
		}
}
