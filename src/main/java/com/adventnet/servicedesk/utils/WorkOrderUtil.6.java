package com.adventnet.servicedesk.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.CompareImpl;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;

public class WorkOrderUtil {
		
	private HdServiceDeskUtil sdUtil= null ;
	private StringUtil strUtil = new StringUtil();
	private ResourcesUtil rUtil= null;
	private static Logger logger=Logger.getLogger(WorkOrderUtil.class.getName());
	
	/**
	 * Returns false when the event/mode pair has no match, and when any lookup throws, because the
	 * outer catch only logs. Events and modes are matched by exact, case-sensitive strings.
	 */
	public boolean checkNotifyEnabled(String notify,String mode,Long woID) throws Exception{
		
		logger.log(Level.FINE, "in checkNotifyEnabled >>> notify={0}  mode={1}", new Object[]{notify, mode});
		// DefaultConfigValue is cached with its table name so the cache entry is tied to that
		// table. Only its first row is read.
		DataObject defaultConfigDO = (DataObject)  CacheUtil.getFromCache("DEFAULT_CONFIG");
		if( defaultConfigDO == null ){
			SelectQueryImpl sqlImpl = new SelectQueryImpl( new Table("DefaultConfigValue")  );
			sqlImpl.addSelectColumn(Column.getColumn("DefaultConfigValue", "*"));
			defaultConfigDO = DataAccessUtil.getInstance().get(sqlImpl);
			ArrayList tableNames = new ArrayList();
			tableNames.add("DefaultConfigValue");
			CacheUtil.addToCache("DEFAULT_CONFIG", defaultConfigDO,tableNames);
		}
		Row defaultConfigRow = defaultConfigDO.getRow( "DefaultConfigValue" );
		
		boolean value = false;
		try{
			if(notify.equals("RequestCloseTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestCloseTechNotify_E-Mail");
				}
			}else if("E-Mail".equals(mode) && ( "ReqOnRequestingCancel".equals(notify) || "ReqOnRevertCancel".equals(notify) || "ReqOnCancelled".equals(notify) ||
					"TechOnRequestingCancel".equals(notify)	|| "TechOnRevokeCancel".equals(notify) || "TechOnCancelled".equals(notify) || 
					"RequestingForCancelAll".equals(notify) || "RevertCancelRequestAll".equals(notify) || "TechsOnRequestCancelled".equals(notify)) ){
				// Here the key is built from both inputs, for example "ReqOnCancelled" and
				// "E-Mail" give "ReqOnCancelled_E-Mail".
				value = NotificationUtil.getInstance().isNotificationEnabled(notify + "_" + mode);
			}else if(notify.equals("RequestResolved")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestResolved_E-Mail");
				}
			}else if(notify.equals("RequestReOpened")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestReOpened_E-Mail");
				}
			}else if(notify.equals("RequesterInfo")){
				if(mode.equals("E-Mail")){
					// A null column value fails unboxing and lands in the outer catch, leaving
					// false.
					value = (Boolean)defaultConfigRow.get( "EMAILREQONCLOSE" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSREQONCLOSE" );
				}
				
			}else if(notify.equals("RequesterAck")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILREQONCREATE" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSREQONCREATE" );
				}
			}else if(notify.equals("RequesterAck_Thread")){
				Criteria criteria = null;
				if(mode.equals("E-Mail")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_E-Mail",0);
				}else if(mode.equals("SMS")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"RequesterAck_Thread_SMS",0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
			    String strValue = null;
				if(row1 != null){
			    	strValue = (String)row1.get("PARAMVALUE");
			    }
			    // Only the exact string "true" enables this. A missing row or any other value
			    // gives false.
			    if(strValue != null && strValue.equals("true")){
			    	value = true;
			    }else {
			    	value = false;
			    }
			}else if(notify.equals("RequesterUpdate")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILREQONUPDATE" );
				}else if(mode.equals("SMS")){
					value = false;
				}
			}else if(notify.equals("Technician")){				
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILTECHONASSIGN" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSTECHONASSIGN" );
				}
			}else if(notify.equals("Technician_Thread")){
				Criteria criteria = null;
				if(mode.equals("E-Mail")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_E-Mail",0);
				}else if(mode.equals("SMS")){
					criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"Technician_Thread_SMS",0);
				}
				criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"EMailNotification",0));
				DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
				Row row1 = globalConfigDO.getRow("GlobalConfig", criteria);
			    String strValue = null;
				if(row1 != null){
			    	strValue = (String)row1.get("PARAMVALUE");
			    }
			    if(strValue != null && strValue.equals("true")){
			    	value = true;
			    }else {
			    	value = false;
			    }
			}else if(notify.equals("TechIntimation")){
				if(mode.equals("E-Mail")){
					value = (Boolean)defaultConfigRow.get( "EMAILADMINFORNEWREQ" );
				}else if(mode.equals("SMS")){
					value = (Boolean)defaultConfigRow.get( "SMSADMINFORNEWREQ" );
				}
			}else if(notify.equals("EmailCCUsers_NewRequest")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_NewRequest_E-Mail");
				}
			}else if(notify.equals("EmailCCUsers_ReqResolved")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqResolved_E-Mail");
				}
			}else if(notify.equals("EmailCCUsers_ReqClosed")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("EmailCCUsers_ReqClosed_E-Mail");
				}
			}else if(notify.equals("RequestAssignReqrNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("RequestAssignReqrNotify_E-Mail");
				}else if(mode.equals("SMS")){
					value = false;
				}
			}else if(notify.equals("Notify_Req_On_Tech_Thread")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Notify_Req_On_Tech_Thread_E-Mail");
				}
			}else if(notify.equals("Technician_RequesterEdit")){
				if(mode.equals("E-Mail") && HdServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("EMailNotification","Technician_RequesterEdit_E-Mail")){
					value = true;
				}
			}else if(notify.equals("Share_Tech")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_Tech_E-Mail");
				}
			}else if(notify.equals("Share_User")){
				if(mode.equals("E-Mail")){
					value = NotificationUtil.getInstance().isNotificationEnabled("Share_User_E-Mail");
				}
			}else if("ServiceSLAUpdate_Requester".equals(notify) || "ServiceSLAUpdate_Technician".equals(notify)) {
				// These two keys accept any mode, not just E-Mail and SMS.
				value = NotificationUtil.getInstance().isNotificationEnabled(notify+"_"+mode);
			}else if(notify.equals("QueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqAddToQ");
				}
			}else if(notify.equals("EditQueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = NotificationStringParser.getInstance().isNotificationEnabled("EMail_Tech_On_ReqEditToQ");
				}
			}else if(notify.equals("UnpickedQueueReqTechNotify")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("AddedNotes") || 
					notify.equals("Request_Notes_Mention")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("TechSLAEscalation") || 
					notify.equals("TechFRSLAEscalation")){
				if(mode.equals("E-Mail")){
					value = true;
				}
			}else if(notify.equals("NotifyOnOrgRoleUnResolved")){
				if(mode.equals("E-Mail")){
					// This key uses the suffix "_Email", not "_E-Mail" as the other keys here do.
					value = NotificationUtil.getInstance().isNotificationEnabled("NotifyOnOrgRoleUnResolved_Email");
				}
			}else if(notify.equals("notifyReqOnRequestMove")){
				if(mode.equals("E-Mail")){
					// The key is the event name itself with no mode suffix.
					value = NotificationUtil.getInstance().isNotificationEnabled("notifyReqOnRequestMove");
				}
			}else{
				// Any other event is looked up by its bare name for E-Mail only. A failure there
				// is swallowed and the result stays false.
				try {
					if(mode.equals("E-Mail")){
						value = NotificationUtil.getInstance().isNotificationEnabled(notify);
					}
				}catch(Exception e) {

				}
			}
		}catch(Exception e){
			e.printStackTrace();
			String msg = "Exception while trying to check whether to send notification for request closure to the requester.";
			logger.log(Level.SEVERE, msg, e );
		}
		
		return value;
	}
	

	public TreeMap getWONotes(Long woID, boolean getAll) throws Exception{
    	
    	// Entries are keyed by NOTESID and ordered by CompareImpl, so the returned order follows
    	// that comparator, not the UPDATEDTIME sort on the query.
    	TreeMap treeMap = new TreeMap(new CompareImpl());
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("Notes"));
		Join workorderNotesJoin = new Join("Notes","WorkOrderNotes",new String[]{"NOTESID"},new String[]{"NOTESID"},2);
		sq.addJoin(workorderNotesJoin);
		
		Criteria criteria =  new Criteria(Column.getColumn("WorkOrderNotes", "WORKORDERID"), woID,0);
		
		// Without getAll only notes with ISPUBLIC true are returned.
		if (!getAll) {
			Criteria publicCriteria = new Criteria(Column.getColumn("WorkOrderNotes", "ISPUBLIC"), Boolean.TRUE, 0);
			criteria = criteria.and(publicCriteria);
		}
		
		sq.setCriteria(criteria);
		SortColumn sc = new SortColumn(Column.getColumn("Notes", "UPDATEDTIME"),false); 
		
		sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDBY"));
		sq.addSelectColumn(Column.getColumn("Notes", "NOTESID"));
		sq.addSelectColumn(Column.getColumn("Notes", "UPDATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Notes", "CREATEDBY"));
		sq.addSelectColumn(Column.getColumn("Notes", "CREATEDTIME"));
		sq.addSelectColumn(Column.getColumn("Notes", "NOTESTEXT"));
		sq.addSelectColumn(Column.getColumn("WorkOrderNotes", "*"));
		sq.addSortColumn(sc);
    	
	
		DataObject noteDO = DataAccessUtil.getInstance().get(sq);
		Iterator it = noteDO.getRows("Notes");
		while(it.hasNext()){
			Row row = (Row)it.next();
			logger.log(Level.FINE, " row {0}", row);
			Properties prop = new Properties();
			// A note that was never edited has no UPDATEDBY or UPDATEDTIME, so the creator and
			// creation time stand in.
			Long userID = (Long) row.get("UPDATEDBY");
			if(userID == null) {
				userID = (Long) row.get("CREATEDBY");
			}
			Long time =  (Long)row.get("UPDATEDTIME");
			if(time == null) {
				time =  (Long)row.get("CREATEDTIME");
			}
			String notesText = (String) row.get("NOTESTEXT");
			Criteria noteIdCrit = new Criteria(Column.getColumn("WorkOrderNotes", "NOTESID"), row.get("NOTESID"), 0);
			// ISPUBLIC is read per note from the same fetched DataObject, matched by NOTESID.
			String isPublic =  noteDO.getValue("WorkOrderNotes", "ISPUBLIC",noteIdCrit).toString();
			
			String userName = sdUtil.getUserName(userID);
			prop.put("NOTESUSERID", userID.toString());
			prop.put("USERNAME", userName);
			prop.put("NOTESDATE", time.longValue()+"");
			// Newlines become <br> so the text can be shown as HTML.
			prop.put("NOTESTEXT", strUtil.replaceSomeString(notesText,"\n", "<br>"));
			prop.put("ISPUBLIC",  isPublic);
			treeMap.put(row.get("NOTESID"), prop);
		}
		
		logger.log(Level.FINE, " treeMap {0}", treeMap);
    	
    	return treeMap;
    }
	
	/**
	 * month is 1-12 and day is the day of the month. The holiday list and weekly schedule both
	 * come from the given site.
	 */
	public boolean checkForWorkingDay(int year, int month, int day,Long siteId) throws Exception{  
		String monthStr = null;
		switch (month){
			case 1 : monthStr = "Jan";
					 break;
			case 2 : monthStr = "Feb";
					 break;
			case 3 : monthStr = "Mar";
					 break;
			case 4 : monthStr = "Apr";
					 break;
			case 5 : monthStr = "May";
					 break;
			case 6 : monthStr = "Jun";
					 break;
			case 7 : monthStr = "Jul";
					 break;
			case 8 : monthStr = "Aug";
					 break;
			case 9 : monthStr = "Sep";
					 break;
			case 10 : monthStr = "Oct";
					  break;
			case 11 : monthStr = "Nov";
					  break;
			case 12 : monthStr = "Dec";
					  break;
		}
		
		String nextDay = null;
		if(day < 10){
			// Used only for logging; for example day 5, month 3, year 2024 gives "05 Mar 2024".
			nextDay = "0"+day+" "+monthStr+" "+year;
		}else{
			nextDay = day+" "+monthStr+" "+year;
		}
		// Local midnight of the date, matched against HOLIDAYDATE.
		GregorianCalendar gCalender = new GregorianCalendar(year,month-1,day);
		long inLong = gCalender.getTimeInMillis();
		
		Criteria c3 = new Criteria(Column.getColumn("HolidayDefinition", "HOLIDAYDATE"), new Date(inLong),
		0);
		
		DataObject holidayDO = HdServiceDeskUtil.getInstance().getHolidayDO(siteId);
		String desc = (String)holidayDO.getValue("HolidayDefinition", "DESCRIPTION", c3);
		
		
		String dayOfWeek = null;
		Calendar c = Calendar.getInstance( Locale.US );
		c.set( year, month - 1, day );
		// Calendar numbers days 1 (Sunday) through 7 (Saturday), which the switch below follows.
		int dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK); 
		
		switch(dayOfWeekInt){
			case 1: dayOfWeek = "SUNDAY";
					break;
			case 2: dayOfWeek = "MONDAY";
					break;
			case 3: dayOfWeek = "TUESDAY";
					break;
			case 4: dayOfWeek = "WEDNESDAY";
					break;
			case 5: dayOfWeek = "THURSDAY";
					break;
			case 6: dayOfWeek = "FRIDAY";
					break;
			case 7: dayOfWeek = "SATURDAY";
					break;
		}
		Hashtable daysOfOperation = getDaysOfOperation(siteId);
		// An empty map means every day is a working day. This return comes before the holiday
		// check, so a configured holiday still counts as working in that case.
		if(daysOfOperation.size() <= 0 ){//every day is working day
			return true;
		}
		logger.log(Level.FINE, " nextDay {0} dayOfWeekInt {1} dayOfWeek {2} daysOfOperation {3} ", new Object[]{
			nextDay, dayOfWeekInt,dayOfWeek,daysOfOperation});
		boolean temp = false;
		// A weekday missing from the map counts as non-working. A working weekday can still be
		// dropped when its EXCLUDE_WEEKS JSON array marks the week that holds c.
		if(daysOfOperation.get(dayOfWeek) != null){
		    HashMap<String, Object> dayDetails = (HashMap<String, Object>) daysOfOperation.get(dayOfWeek);
		    temp = (Boolean) dayDetails.get("ISWORKING");
		    if (temp) {
                            String weekStr = (String) dayDetails.get("EXCLUDE_WEEKS");
                            if(weekStr != null && !OperationalHourUtil.getInstance().isWorkingWeek(new JSONArray(weekStr),c)) {
				temp=false;
			    }else{
			    	temp=true;
			    }
                    }
		}
		logger.log(Level.FINE, "Holiday desc: {0}\n working day: {1}", new Object[]{desc, temp});
		// True only when no holiday is defined for the date and the weekday is working.
		if(desc==null && temp){
			return true;
		}else{
			return false;
		}
	}
    
    /**
     * Left-pads to two characters: "" gives "00", "7" gives "07", and longer strings are returned
     * unchanged.
     */
    private String checkForSize(String str){
    	 if(str.length() == 0){
    	    	str = "00";
    	    }
    	    else if(str.length() == 1){
    	    	str = "0" + str;
    	    }
     	return str;
    }

	/**
	 * The request argument is not read; the user comes from HdServiceDeskUtil.
	 */
	public DataObject addWOHistory(HttpServletRequest request, Long woID, String operation) throws Exception
	{
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistory(userID, woID, operation);
	}
	
	public DataObject addWOHistory(Long loggedUserID, Long woID, String operation) throws Exception
	{
		return addWOHistory(loggedUserID, woID, operation, null);
	}
	
	/**
	 * The operation time is the server clock at the moment of the call. DESCRIPTION is set only
	 * when desc is not null.
	 */
	public DataObject addWOHistory(Long loggedUserID, Long woID, String operation, String desc) throws Exception
	{
		Long createdTime = new Long(System.currentTimeMillis());
		Long userID = loggedUserID;
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		
		historyRow.set("WORKORDERID", woID);
		historyRow.set("OPERATIONOWNERID", userID);
		historyRow.set("OPERATION", operation);
		historyRow.set("OPERATIONTIME", createdTime);
		if(desc!=null) {
			historyRow.set("DESCRIPTION", desc);
		}
		historyDO.addRow(historyRow);
		
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDO);
		return addedHistory;
	}
        
        public DataObject addWOHistoryWithDiff(HttpServletRequest request, DataObject toBeUpdatedDO, Long requestID, String operation) throws Exception
	{
		Long userID = HdServiceDeskUtil.getInstance().getUserId();
		return addWOHistoryWithDiff(userID, toBeUpdatedDO, requestID, operation);
	}
	
	public void addWOHistoryAndDiff(Long userID, Long workorderID, String operation, String columnName, String previousValue, String currentValue, String description) throws Exception {
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = createHistoryRow(workorderID, userID, operation, description);
		historyDO.addRow(historyRow);
		// The diff row takes HISTORYID from the history row before anything is stored, so both
		// rows must stay in this one DataObject and go in with a single add call for the link to
		// hold.
		historyDO.addRow(createHistoryDiffRow( historyRow.get("HISTORYID"), columnName, previousValue, currentValue));
		ResourcesUtil.getInstance().add(historyDO);
	}
        
	public DataObject addWOHistoryWithDiff(Long userID, DataObject toBeUpdatedDO, Long requestID, String operation) throws Exception
	{
		Long createdTime = new Long(System.currentTimeMillis());
		
		DataObject historyDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyRow = new Row("WorkOrderHistory");
		
		historyRow.set("WORKORDERID", requestID);
		historyRow.set("OPERATIONOWNERID", userID);
		historyRow.set("OPERATIONTIME", createdTime);
		historyRow.set("OPERATION", operation);
		
		historyDO.addRow(historyRow);
                
                getUpdatedData( toBeUpdatedDO, historyDO);
                // This must follow getUpdatedData, because the diff rows it points at this history
                // row only exist in historyDO after that call. Nothing is stored here; the caller
                // adds the returned DataObject.
                historyDO.set("WorkOrderHistoryDiff", "HISTORYID", historyRow.get("HISTORYID") );
                logger.log(Level.FINE,"History of Request is going to be logged : {0}", historyDO);
		return historyDO;
	}
        
        /**
         * Stores the row immediately with only the current value; no previous value is recorded.
         */
        public DataObject addWOHistoryDiff(Long historyID, String columnName, String currentValue) throws Exception
	{
		DataObject historyDiffDO = DataAccessUtil.getInstance().constructDataObject();
		Row historyDiffRow = new Row("WorkOrderHistoryDiff");
		
		historyDiffRow.set("HISTORYID", historyID);
		historyDiffRow.set("COLUMNNAME", columnName);
		historyDiffRow.set("CURRENT_VALUE", currentValue);
		
		historyDiffDO.addRow(historyDiffRow);
		
		DataObject addedHistory = ResourcesUtil.getInstance().add(historyDiffDO);
		return addedHistory;
	}

	// Returns true when the day is one past the last day of the given month.
	public static boolean checkDay(int day, int month, int year){
        // Only isLeapYear(year) is used from grC, and it takes the year as its own argument. For
        // example, (29, 2, 2023) gives true, (29, 2, 2024) gives false and (30, 2, 2024) gives
        // true. A day more than one past the month's end gives false.
        GregorianCalendar grC = new GregorianCalendar(day, month-1, year);
                if(month == 1 && day == 32){
                        return true;
                }
                if(month == 2 && day == 29 && !grC.isLeapYear(year)){
                        return true;
                }
                if(month == 2 && day == 30 && grC.isLeapYear(year)){
                        return true;
                }
                if(month == 3 && day == 32){
                        return true;
                }
                if(month == 4 && day == 31){
                        return true;
                }
                if(month == 5 && day == 32){
                        return true;
                }
                if(month == 6 && day == 31){
                        return true;
                }
                if(month == 7 && day == 32){
                        return true;
                }
                if(month == 8 && day == 32){
                        return true;
                }
                if(month == 9 && day == 31){
                        return true;
                }
                if(month == 10 && day == 32){
                        return true;
                }
                if(month == 11 && day == 31){
                        return true;
                }
                if(month == 12 && day == 32){
                        return true;
                }
                return false;
         }
    
    /**
     * Returns null if creating the row fails. Otherwise the SURVEYID is read from the row after
     * the add.
     */
    public Long createSurveyForRequest(Long woID)
    {
    	Long surID = null;
    	try
    	{
			DataObject surDO = DataAccessUtil.getInstance().constructDataObject();
			Row surRow = new Row("SurveyPerRequest");
			surRow.set("WORKORDERID", woID);
			surDO.addRow(surRow);
			rUtil.add(surDO);
			surID = (Long)surRow.get("SURVEYID");
		}
    	catch(Exception e)
    	{
			e.printStackTrace();
			logger.log(Level.SEVERE,"Exception while trying to create a survey for the request : {0} ",woID.toString());
		}
		logger.log(Level.FINE," surID :: {0} ",surID);
		return surID;
    }

}
