package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.workorder.util.WorkOrderTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.utils.OperationalHourUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WorkOrderUtil
{

	private static DBUtilities dbUtils = null;
	private HdServiceDeskUtil sdUtil = null;
	private ResourcesUtil rUtil = null;
	private static Logger logger = Logger.getLogger(WorkOrderUtil.class.getName());
	
	public boolean checkSurveyCreated(final Long woID){
    	try{
    		//To check whether a survey has already been created to this request,check SurveyPerRequest table
    		Long surID = (Long)dbUtils.getResultObject("SurveyPerRequest", new Criteria(Column.getColumn("SurveyPerRequest", "WORKORDERID"), woID, 0), "SURVEYID");
    		if ( surID == null ){
    			return false;
    		}
    		else{
    			// An existing survey is logged as an error and reported as true.
    			sdUtil.populateErrorLog("Helpdesk", "Survey for this request has already been created. Hence could not create survey for this request again.","");
    			return true;
    		}
    	}
    	catch( Exception e ){
    		e.printStackTrace();
    		logger.log(Level.SEVERE," Exception while trying check whether the surver for the request has already be created.");
    		// A lookup failure is reported as no survey created.
    		return false;
    	}
    }
	
	public boolean checkOperationalTime(long givenTime , Long siteId) throws Exception
	{
		// Holidays are not considered in this check.
		return checkOperationalTime(givenTime, siteId, false);
	}
	/**
	 * 
	 * @param givenTime 
	 * 	 Time which needs to be checked.
	 * @param siteId
	 * 	 SiteId of the operational hour to be checked
	 * @param checkForHoliday
	 * 	 true if we need to consider holiday for computation
	 * @return
	 * 	 true if givenTime lies in the site operational time
	 */
	public boolean checkOperationalTime(long givenTime , Long siteId, boolean checkForHoliday) throws Exception 	
	{
		// The day is taken from givenTime in the default time zone.
		GregorianCalendar cl = (GregorianCalendar) Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(givenTime);	
		// A null site falls back to the default site's hours.
		if(siteId == null){
			siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
		}
		// A non-working day returns false without reading that day's hours.
		if( WorkOrderTimerUtil.getInstance().isWorkingDay(cl, siteId, false, !checkForHoliday, false) )
		{
			HashMap dayDetails = OperationalHourUtil.getInstance().getDayOperationalHoursInMs(OperationalHourUtil.getInstance().getOperData(siteId), cl);    
			Long startTime = (Long) dayDetails.get("dayStartTime");		
			Long endTime = (Long) dayDetails.get("dayClosureTime");		
			Long breakStartTime = (Long) dayDetails.get("breakStartTime");			
			Long breakEndTime = (Long) dayDetails.get("breakEndTime");		
			Boolean isBreakAvailable = (Boolean) dayDetails.get("isBreakAvailable");	
			
			// Both ends of the day's hours count as open, so a time exactly at opening or closing
			// passes.
			if ( startTime <= givenTime && givenTime <= endTime )
			{
				// A time inside the break returns false even though it lies within the day's
				// hours.
				if(!isBreakAvailable || (isBreakAvailable && ( !OperationalHourUtil.getInstance().isTimeFallsInBreakHrs(givenTime, breakStartTime, breakEndTime)))){
					return true;
				}	
			}
		}
		return false;
	}

	/**
	 * The month is 1-based. True is returned only for the day and month pairs checked below.
	 */
	public static boolean check4PreviousDay(int day , int month , int year)
	{
		// The calendar is used only for isLeapYear, which depends on the year argument alone.
		GregorianCalendar grC = new GregorianCalendar( day , month-1 , year );

		//Calendar UI gives month from 1 - 12
		//But GregorianCalendar is 0 Based , that is 0-11 mean January to December
		// so we need to deduct 1 on month .
		if ( month == 1 && day == 1 ){
			return true;
		}
		if ( month == 2 && day == 1 ){
			return true;
		}
		if ( month == 2 && day == 28 && !(grC.isLeapYear(year)) ){

			//If month is February and day is 28 and if its NOT Leap Year
			return true;
		}
		if ( month == 2 && day == 29 && ( grC.isLeapYear(year) ))
		{

			//If month is February and day is 29 and if its Leap Year
			return true;
		}
		if ( month == 4 && day == 30 )
		{
			return true;
		}
		if ( month == 5 && day == 31 )
		{
			return true;
		}
		if ( month == 6 && day == 30 )
		{
			return true;
		}
		if ( month == 7 && day == 31 )
		{
			return true;
		}
		if ( month == 8 && day == 31 )
		{
			return true;
		}
		if ( month == 9 && day == 30 )
		{
			return true;
		}
		if ( month == 10 && day == 31 )
		{
			return true;
		}
		if ( month == 11 && day == 30 )
		{
			return true;
		}
		if ( month == 12 && day == 31 )
		{
			return true;
		}
		return false;
	}

	//this method will take long time  i.e.time in ms as argument and outputs String  in format Hrs min 
	public static String getDisplayTime ( long time ) {
		
		logger.log(Level.FINE," getDisplayTime : time {0} " , time);
		final long millifactor = 1000;
		final long minfactor = 60;

		long sec , min , hrTime=0;

		// Integer division drops leftover seconds and milliseconds, e.g. 5,430,000 ms gives 5430
		// sec, then 90 min, shown as "1hrs 30min".
		sec = time / millifactor;
		min = sec/minfactor;

		logger.log(Level.FINE," time : {0} sec : {1}  min : {2}" , new Object []{ time , sec , min });

		// Hours have no upper limit and are never split into days, so 25 hours shows as "25hrs
		// 0min".
		while ( min >= 60) {
			logger.log(Level.FINE," inside min");

			hrTime = hrTime + 1;
			min = min - 60;

			logger.log(Level.FINE," hrTime :  {0} min : {1}" , new Object []{hrTime,min});

		}
		String timeStr =  hrTime+"hrs "+min+"min" ;
		logger.log(Level.FINE," getDisplayTime : {0} " , timeStr);

		return timeStr;
	}

	/**
	* Computes the time in milliseconds spent on the request from creation till completed time,
	* delegating to WorkOrderTimerUtil.
	* @param createdTime Time Request Created (in milliseconds)
	* @param completedTime Time Request Completed (in milliseconds)
	* @param woID Workorder ID
	* @param siteId SiteID
	* @param slaID SLA ID
	* @return Total Time in milliseconds
	* @throws Exception
	*/

	public long getTimeSpentOnReq(long createdTime , long completedTime , Long woID, Long siteId,Long slaID ) throws Exception
	{
		return WorkOrderTimerUtil.getInstance().getTimeSpentOnReq(createdTime, completedTime, woID, siteId,slaID);  
	}

	public boolean is24X7WorkHour(Long slaId, Long siteId) {
		try {
			HashMap operHours = new HashMap();
			if(siteId == null || "null".equals(siteId)) {
				operHours = OperationalHourUtil.getInstance().getOperData(ServiceDeskUtil.getInstance().getDefaultSiteId());
			}
			else {
				operHours = OperationalHourUtil.getInstance().getOperData(siteId);
			}
			// A failure while reading the hours makes the result false.
			return is24X7WorkHour(slaId, operHours);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception determining 24x7 work hour", e);
		}
		return false;
	}

	public boolean is24X7WorkHour(Long slaId, HashMap operHours) {
		boolean result = false;
		try {
			DataObject slaDefDO= getSLAInformation(slaId);
			if(slaDefDO!=null){
				Row slaDefRow = slaDefDO.getFirstRow("SLADefinition");
				// When SLA data exists, its OVERRIDEOH flag alone decides, and the site hours are
				// not consulted.
				result = (Boolean)slaDefRow.get("OVERRIDEOH");
			} else {
				OperationalHourUtil opUtil = OperationalHourUtil.getInstance();
				result = opUtil.checkIs24X7Site(operHours, null);
			}
		} catch (Exception e) {
			// Any failure, including a missing OVERRIDEOH value, is reported as not 24x7.
			logger.log(Level.SEVERE, "Exception determining 24x7 work hour", e);
			result = false;
		}
		return result;
	}

	public Hashtable getTechAndReqNames() throws Exception{
		Hashtable hash = null;
		List tableNames = new ArrayList();
		tableNames.add("AaaUser");
		// The cache entry is tied to the AaaUser table, and a null result means the map must be
		// rebuilt.
		hash = (Hashtable)CacheManager.getCacheRepository().getFromCache("TECH_REQ_NAMES",tableNames,true);
		if(hash == null){
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaUser"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
			sql.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
			sql.addJoin(new Join("AaaUser","SDUser", new String[] { "USER_ID" }, new String[] { "USERID" } , 2));
			// Only ACTIVE service desk users are kept, further narrowed by the MDH user criteria.
			Criteria cri = new Criteria(Column.getColumn("SDUser", "STATUS") , "ACTIVE" ,0);
			cri = cri.and(MDHSettings.getInstance().getUserCriteria("AaaUser"));							
			sql.setCriteria(cri);
			DataObject dataObject = rUtil.get(sql);
			Row row = null;
			Iterator iter = dataObject.getRows("AaaUser");
			hash = new Hashtable();
			while(iter.hasNext())
			{
				row = (Row)iter.next();
				// Hashtable rejects nulls, so a user with no FIRST_NAME throws here and nothing is
				// cached.
				hash.put(row.get("USER_ID"),row.get("FIRST_NAME"));
			}
			CacheManager.getCacheRepository().addToCache("TECH_REQ_NAMES",hash,tableNames);
		}
		logger.log(Level.FINE," getTechAndReqNames : {0}",hash);
		return hash;
	}


	public void getUpdatedData(DataObject input, DataObject output)throws Exception{
		getUpdatedData(input, output, (Map)null);
	}

	
	public void getUpdatedData(DataObject input, DataObject output, Long qID)throws Exception{
		Map<String, Object> details = new HashMap<>(1);
		details.put("group", qID);
		// The queue ID is passed under the key "group".
		getUpdatedData(input, output, details);
	}

}
