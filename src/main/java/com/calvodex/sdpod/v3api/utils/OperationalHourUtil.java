/*
 * Validates, converts and measures site working hours. API JSON uses {hours, minutes} pairs for
 * start, end, break start and break end; validateHoursOfOperation checks these, and they are
 * stored in an entity bean as "HH:mm:ss" strings that getHoursOfOperation turns back into pairs.
 * getOperData loads a site's stored definition into a nested map keyed by "COMMON_DETAILS" and by
 * weekday. The other methods take that map, loading the default site's map when given null, and
 * derive hour and minute strings, minutes per day, or millisecond instants for a given Calendar
 * day. Excluded weeks are matched against the Calendar's week of month, by number or by name.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationalHourUtil
{
	private static Logger logger = Logger.getLogger(OperationalHourUtil.class.getName());
	/**
	 * Holds the shared instance that getInstance creates on its first call.
	 */
	private static OperationalHourUtil operHrUtil = null;
	
	/**
	 * These keys name the fields of the API JSON: the four time objects, each with HOURS and
	 * MINUTES, plus the day and week descriptors.
	 */
	public static final String START_TIME 				= "start_time";
	public static final String END_TIME 				= "end_time";
	public static final String BREAK_START_TIME			= "break_start_time";
	public static final String BREAK_END_TIME 			= "break_end_time";
	public static final String HOURS 					= "hours";
	public static final String MINUTES 					= "minutes";
	public static final String HOURS_OF_OPERATION 		= "hours_of_operation";
	public static final String DAYS_OF_OPERATION 		= "days_of_operation";
	public static final String ID 						= "id";
	public static final String NAME 					= "name";
	public static final String SITE_TYPE				= "site_type";
	public static final String SITE						= "site";
	public static final String DAY_TYPE					= "day_type";
	public static final String EXCLUDE_WEEKS			= "exclude_weeks";
	public static final String IS_WORKING				= "is_working";
	public static final String WEEK_DAY					= "week_day";
	public static final String OPERATIONAL_DAY			= "operational_day";
	 
	/**
	 * These keys hold the entity bean's stored form of the four times, each an "HH:mm:ss" string
	 * built by getValidTime.
	 */
	public static final String START_TIME_INT 			= "start_time_internal";
	public static final String END_TIME_INT 			= "end_time_internal";
	public static final String BREAK_START_TIME_INT		= "break_start_time_internal";
	public static final String BREAK_END_TIME_INT 		= "break_end_time_internal";
	public static final String OPERATIONAL_HOUR_ID 		= "operational_hour_id";

	
	/**
	 * Creates the instance lazily on the first call and returns that same object on every later
	 * call.
	 */
	public static OperationalHourUtil getInstance() throws Exception
	{
		if(operHrUtil == null)
		{
			operHrUtil = new OperationalHourUtil();
		}
		return operHrUtil;
	}
	
	/**
	 * Turns one {hours, minutes} object into "HH:mm:00"; a null or JSON-null object, or a missing
	 * key, counts as 0, so an absent time becomes "00:00:00".
	 */
	public String setColumnDetails(JSONObject hoursOfOperation) throws Exception
	{
		int hours =0;
		int mins = 0;
		if(!JSONObject.NULL.equals(hoursOfOperation))
		{
			hours = hoursOfOperation.optInt(HOURS,0);
			mins = hoursOfOperation.optInt(MINUTES,0);
		}
		return getValidTime(hours,mins);
	}
	
	
	/**
	 * Writes the four internal time strings when a hours object is given. Any missing sub-object
	 * is stored as "00:00:00", not left out. A null or JSON-null hours object instead removes all
	 * four keys from the bean.
	 */
	public void populateHoursOfOperationInfoInBean(EntityBeanObject entityBean, JSONObject hoursOfOperation) throws Exception
	{
		if(!JSONObject.NULL.equals(hoursOfOperation) && entityBean != null)
		{	
			entityBean.put(START_TIME_INT, setColumnDetails(hoursOfOperation.optJSONObject(START_TIME)));
			entityBean.put(END_TIME_INT, setColumnDetails(hoursOfOperation.optJSONObject(END_TIME)));
			entityBean.put(BREAK_START_TIME_INT, setColumnDetails(hoursOfOperation.optJSONObject(BREAK_START_TIME)));
			entityBean.put(BREAK_END_TIME_INT, setColumnDetails(hoursOfOperation.optJSONObject(BREAK_END_TIME)));
		}
		else if(entityBean != null)
		{
			entityBean.remove(START_TIME_INT);
			entityBean.remove(END_TIME_INT);
			entityBean.remove(BREAK_START_TIME_INT);
			entityBean.remove(BREAK_END_TIME_INT);
		}
	}

	/**
	 * Returns working minutes per day for the default site: 1440 for a 24x7 site, otherwise span
	 * minus break. Example: 09:00 to 18:00 gives 1080 - 540 = 540, a 13:00 to 14:00 break gives
	 * 60, result 480.
	 */
	public Long getDefaultSiteOperationalTime() throws Exception{
		Long operMinPerDay  = new Long("1440");
		
		// With both arguments null, returnSiteCommonDetails loads the default site's map and
		// supplies "is24X7" along with the hour and minute strings.
		HashMap operHr = returnSiteCommonDetails(null,null); // for default site
		
		boolean is24X7 = (Boolean) operHr.get("is24X7");
		if(!is24X7){
			
			
			String startTimeHrs = (String) operHr.get("startTimeHrs");
			String startTimeMins = (String) operHr.get("startTimeMins");
			String endTimeHrs = (String) operHr.get("endTimeHrs");
			String endTimeMins = (String) operHr.get("endTimeMins");
			
			// The hour and minute parts are zero-padded strings such as "09", which Long.parseLong
			// reads as 9. A missing part is passed as null, and calculateTimeDifference treats it
			// as 0.
			Long overallTime = calculateTimeDifference(startTimeHrs!=null ? Long.parseLong(startTimeHrs) : null
					,startTimeMins!=null ? Long.parseLong(startTimeMins) : null , 
					endTimeHrs!=null ? Long.parseLong(endTimeHrs) : null , 
					endTimeMins!=null ? Long.parseLong(endTimeMins): null);
			
			String breakStartTimeHrs = (String) operHr.get("breakStartTimeHrs");
			String breakStartTimeMins = (String) operHr.get("breakStartTimeMins");
			String breakEndTimeHrs = (String) operHr.get("breakEndTimeHrs");
			String breakEndTimeMins = (String) operHr.get("breakEndTimeMins");
			
			Long breakTime = calculateTimeDifference(breakStartTimeHrs!=null ? Long.parseLong(breakStartTimeHrs) : null
					,breakStartTimeMins!=null ? Long.parseLong(breakStartTimeMins) : null ,
					breakEndTimeHrs!=null ? Long.parseLong(breakEndTimeHrs) : null ,
					breakEndTimeMins!=null ? Long.parseLong(breakEndTimeMins) : null);
			
			// With no break stored, all four break parts are null, breakTime is 0, and the whole
			// span counts.
			operMinPerDay = overallTime - breakTime;
		}
		return operMinPerDay;
	}
	/**
	 * Throws SDPAPIException on the first rule that fails and returns normally otherwise; nothing
	 * is checked when the hours object is null or JSON null. Error field paths start with the
	 * lower-cased weekDay, e.g. "monday.hours_of_operation.end_time". Hours and minutes missing
	 * inside a time object are read as 0.
	 */
	public void validateHoursOfOperation(JSONObject hoursOfOperation,String type,String weekDay) throws Exception
	{
		if(!JSONObject.NULL.equals(hoursOfOperation))
		{
			weekDay = weekDay.toLowerCase();
			
			// Getting the i18n string names for corresponding time tags.
			String startTimeI18N = SDPAPIUtil.getI18NString("sdp.admin.operatinghours.workingtime.starttime"); 
			String endTimeI18N = SDPAPIUtil.getI18NString("sdp.admin.operatinghours.workingtime.endtime");
			String breakStartTimeI18N = SDPAPIUtil.getI18NString("break.start.time");
			String breakEndTimeI18N = SDPAPIUtil.getI18NString("break.end.time");
			
			JSONObject startTime = hoursOfOperation.optJSONObject(START_TIME);
			JSONObject endTime = hoursOfOperation.optJSONObject(END_TIME);
			JSONObject breakStartTime = hoursOfOperation.optJSONObject(BREAK_START_TIME);
			JSONObject breakEndTime = hoursOfOperation.optJSONObject(BREAK_END_TIME);
			
			// Start and end must both be present, and break start and break end must come as a
			// pair. Only the first failing case in this chain is reported.
			if(JSONObject.NULL.equals(startTime) && JSONObject.NULL.equals(endTime))
			{
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), weekDay+"."+HOURS_OF_OPERATION);
			}
			else if(!JSONObject.NULL.equals(startTime) && JSONObject.NULL.equals(endTime))
			{
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+END_TIME);
			}
			else if(JSONObject.NULL.equals(startTime) && !JSONObject.NULL.equals(endTime))
			{
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+START_TIME);
			}
			else if(!JSONObject.NULL.equals(breakStartTime) && JSONObject.NULL.equals(breakEndTime))
			{
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_END_TIME);
			}
			else if(JSONObject.NULL.equals(breakStartTime) && !JSONObject.NULL.equals(breakEndTime))
			{
				throw new SDPAPIException(APICodes.CodeEnum.VALUE_MANDATORY.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME);
			}
			
			// A "24x7" day must run exactly 00:00 to 23:59, and a break, if given, may only be all
			// zeros.
			if("24x7".equals(type))
			{
				if(startTime.optInt(HOURS,0) != 0 || startTime.optInt(MINUTES,0) !=0 || endTime.optInt(HOURS,0) != 23 || endTime.optInt(MINUTES,0) !=59)
				{
					throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION);
				}
				else if(!JSONObject.NULL.equals(breakStartTime) && (breakStartTime.optInt(HOURS,0) != 0 || breakEndTime.optInt(MINUTES,0) !=0 || breakEndTime.optInt(HOURS,0) != 0 || breakStartTime.optInt(MINUTES,0) !=0))
				{
					throw new SDPAPIException(APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION);
				}
			}
			
			// The end must be strictly after the start: 09:00 to 09:00 fails on minutes, and 10:00
			// to 09:30 fails on hours.
			if(startTime.optInt(HOURS,0) > endTime.optInt(HOURS,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{startTimeI18N,endTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+START_TIME+"."+HOURS);
			}
			else if(startTime.optInt(HOURS,0) == endTime.optInt(HOURS,0) && startTime.optInt(MINUTES,0) >= endTime.optInt(MINUTES,0)) 
			{
				throw new SDPAPIException("time.validation.common",new Object[]{startTimeI18N,endTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+START_TIME+"."+MINUTES);
			}
			else if(JSONObject.NULL.equals(breakStartTime) || JSONObject.NULL.equals(breakEndTime) || (breakStartTime.optInt(HOURS,0) == 0 || breakEndTime.optInt(HOURS,0) == 0))
			{
				return;
			}
			else if(breakStartTime.optInt(HOURS,0) > breakEndTime.optInt(HOURS,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{breakStartTimeI18N,breakEndTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+HOURS);
			}
			else if(breakStartTime.optInt(HOURS,0) < startTime.optInt(HOURS,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{startTimeI18N,breakStartTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+HOURS);
			}
			else if(breakStartTime.optInt(HOURS,0) == startTime.optInt(HOURS,0) && breakStartTime.optInt(MINUTES,0) <= startTime.optInt(MINUTES,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{startTimeI18N,breakStartTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+MINUTES);
			}
			else if(breakStartTime.optInt(HOURS,0) == breakEndTime.optInt(HOURS,0) && breakStartTime.optInt(MINUTES,0) >= breakEndTime.optInt(MINUTES,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{breakStartTimeI18N,breakEndTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+MINUTES);
			}
			else if(breakEndTime.optInt(HOURS,0) > endTime.optInt(HOURS,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{breakEndTimeI18N,endTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+HOURS);
			}
			else if(breakEndTime.optInt(HOURS,0) == endTime.optInt(HOURS,0) && breakEndTime.optInt(MINUTES,0) > endTime.optInt(MINUTES,0))
			{
				throw new SDPAPIException("time.validation.common",new Object[]{breakEndTimeI18N,endTimeI18N},APICodes.CodeEnum.INVALID_FIELD_VALUE.getCode(), weekDay+"."+HOURS_OF_OPERATION+"."+BREAK_START_TIME+"."+MINUTES);
			}
		}
	}
	
	/**
	 * Rebuilds {hours, minutes} objects from the bean's internal strings; a missing or empty
	 * string counts as "00:00:00". Seconds are dropped, so "23:59:00" becomes hours 23, minutes
	 * 59.
	 */
	public JSONObject getHoursOfOperation(EntityBeanObject entityJson) throws Exception
	{
		String startTime = "00:00:00";
		if(entityJson.has(START_TIME_INT)  && entityJson.optString(START_TIME_INT) != null && !"".equals(entityJson.optString(START_TIME_INT)) )
		{
			startTime = entityJson.optString(START_TIME_INT);
		}
		String endTime = "00:00:00";
		if(entityJson.has(END_TIME_INT) && entityJson.optString(END_TIME_INT) != null && !"".equals(entityJson.optString(END_TIME_INT)))
		{
			endTime = entityJson.optString(END_TIME_INT);
		}
		String breakStartTime = "00:00:00";
		if(entityJson.has(BREAK_START_TIME_INT) && entityJson.optString(BREAK_START_TIME_INT) != null && !"".equals(entityJson.optString(BREAK_START_TIME_INT)))
		{
			breakStartTime = entityJson.optString(BREAK_START_TIME_INT);
		}
		String breakEndTime = "00:00:00";
		if(entityJson.has(BREAK_END_TIME_INT) && entityJson.optString(BREAK_END_TIME_INT) != null && !"".equals(entityJson.optString(BREAK_END_TIME_INT)))
		{
			breakEndTime = entityJson.optString(BREAK_END_TIME_INT);
		}
		
		// Parsing and the Calendar below both use the default time zone, so the hour read back
		// equals the hour in the string.
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		
		Date start_time =  dateFormat.parse(startTime);
		Date end_time	=  dateFormat.parse(endTime);
		Date break_start_time =  dateFormat.parse(breakStartTime);
		Date break_end_time	=  dateFormat.parse(breakEndTime);
		
		Calendar c =  Calendar.getInstance();
		c.setTime(start_time); 
		int start_hours = c.get(Calendar.HOUR_OF_DAY);
		int start_minutes =  c.get(Calendar.MINUTE);
		
		c.setTime(end_time); 
		int end_hours = c.get(Calendar.HOUR_OF_DAY);
		int end_minutes =  c.get(Calendar.MINUTE);
		
		c.setTime(break_start_time); 
		int break_start_hours = c.get(Calendar.HOUR_OF_DAY);
		int break_start_minutes =  c.get(Calendar.MINUTE);
		
		c.setTime(break_end_time); 
		int break_end_hours = c.get(Calendar.HOUR_OF_DAY);
		int break_end_minutes =  c.get(Calendar.MINUTE);
		
		JSONObject returnJson = new JSONObject();
		returnJson.put(START_TIME, (new JSONObject()).put(HOURS, start_hours).put(MINUTES, start_minutes));
		returnJson.put(END_TIME, (new JSONObject()).put(HOURS, end_hours).put(MINUTES, end_minutes));
		returnJson.put(BREAK_START_TIME, (new JSONObject()).put(HOURS, break_start_hours).put(MINUTES, break_start_minutes));
		returnJson.put(BREAK_END_TIME, (new JSONObject()).put(HOURS, break_end_hours).put(MINUTES, break_end_minutes));
		
		return returnJson;
		
	}
	
	/**
	 * Zero-pads both values to two digits and fixes seconds at 00, e.g. (9, 5) gives "09:05:00".
	 * Values of 100 or more keep all their digits.
	 */
	public String getValidTime(int key1, int key2) throws Exception
	{
		String time = null;
		DecimalFormat formatter = new DecimalFormat("00");
		time = formatter.format(key1)+":"+formatter.format(key2)+":00";
		return time;
	}
	
	/** 
	 * This method returns operational hours list for both 24*7 and 9-6 types.
	 * key 
	 * 		COMMON_DETAILS - This starttime,break_starttime,endtime,break_endtime, siteType.
	 * 		Each week day contains the following keys in the Hashmap
	 * 			ISWORKING - is working day or not 
	 * 			EXCLUDE_WEEKS - excluded weeks of the day
	 * 			DAY_TYPE - type of the day
	 * 			HOURS_OF_OPERATION - Hashmap contains STARTTIME,BREAK_STARTTIME,ENDTIME,BREAK_ENDTIME
	 * @param siteID
	 * @return operationalHoursList - (HashMap)
	 */
	public static HashMap getOperData(Long siteID) throws Exception
	{
		
		// The result maps "COMMON_DETAILS" to the site-wide times and type, and each WEEKDAY value
		// to that day's map. It stays empty when any of the three tables is missing from the
		// loaded data.
		HashMap<String,HashMap<String,Object>> hMap = new HashMap();
		// A site ID falls back to the default site only when the site is not active and has no
		// OperationalHoursDef rows; an inactive site that has its own definition keeps its ID.
		if(siteID != null && !ServiceDeskUtil.getInstance().isActiveSite(siteID) && DataAccessUtil.getInstance().get("OperationalHoursDef", new Criteria(Column.getColumn("OperationalHoursDef", "SITEID"), siteID,QueryConstants.EQUAL)).isEmpty()) {
				siteID = null;							// If Invalid siteID passed, default site ID will be assigned
		}
		DataObject dataObject = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteID);
		if(!dataObject.isEmpty() && dataObject.containsTable("OperationalHoursDef") && dataObject.containsTable("DaysOfOperation") && dataObject.containsTable("HoursOfOperation"))
		{
			Row operHrsRow = dataObject.getRow("OperationalHoursDef");		// operational hours common details  

			Iterator dayItr = dataObject.getRows("DaysOfOperation");		// week day details
			
			HashMap<String,Object> commonDetails = new HashMap();
			commonDetails.put("STARTTIME",operHrsRow.getString("STARTTIME"));
			commonDetails.put("BREAK_STARTTIME",operHrsRow.getString("BREAK_STARTTIME"));
			commonDetails.put("ENDTIME",operHrsRow.getString("ENDTIME"));
			commonDetails.put("BREAK_ENDTIME",operHrsRow.getString("BREAK_ENDTIME"));
			commonDetails.put("SITETYPE",operHrsRow.getString("SITETYPE"));
			hMap.put("COMMON_DETAILS", commonDetails);
				
			while(dayItr.hasNext()) {
				Row dayRow = (Row) dayItr.next();
			
				HashMap<String,Object> weekDayDetails = new HashMap();
				weekDayDetails.put("ISWORKING", (Boolean)dayRow.get("ISWORKING"));
				weekDayDetails.put("EXCLUDE_WEEKS", dayRow.getString("EXCLUDE_WEEKS"));
				weekDayDetails.put("DAY_TYPE", dayRow.getString("DAYTYPE"));
				// Each day's times are looked up by its DAYSOFOPERATIONID. A day with no matching
				// row gets no "HOURS_OF_OPERATION" entry, and callers then treat that day as
				// having no hours.
				Row timeRow = dataObject.getRow("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation","DAYSOFOPERATIONID"), dayRow.getLong("DAYSOFOPERATIONID"),QueryConstants.EQUAL));
				if(timeRow != null) {
					HashMap<String,Object> hoursOfOperation = new HashMap();
					hoursOfOperation.put("STARTTIME",timeRow.getString("STARTTIME"));
					hoursOfOperation.put("BREAK_STARTTIME",timeRow.getString("BREAK_STARTTIME"));
					hoursOfOperation.put("ENDTIME",timeRow.getString("ENDTIME"));
					hoursOfOperation.put("BREAK_ENDTIME",timeRow.getString("BREAK_ENDTIME"));
					weekDayDetails.put("HOURS_OF_OPERATION", hoursOfOperation);	
				}
				// Keyed by the stored WEEKDAY string; a later row with the same weekday replaces
				// an earlier one.
				hMap.put(dayRow.getString("WEEKDAY"),weekDayDetails);
			}
		}
		logger.log(Level.FINE, "getOperData :{0}",hMap);
		return hMap;	
	}


	/**
	 * Maps Calendar DAY_OF_WEEK values (SUNDAY = 1 through SATURDAY = 7) to uppercase day names.
	 * Day lookups in the getOperData map succeed only when the stored WEEKDAY values are these
	 * names.
	 */
	public HashMap<Integer, String> getDayVsCalendarDayMap() {
		HashMap<Integer, String> map =  new HashMap();

		map.put(Calendar.MONDAY, "MONDAY");
		map.put(Calendar.TUESDAY, "TUESDAY");
		map.put(Calendar.WEDNESDAY, "WEDNESDAY");
		map.put(Calendar.THURSDAY, "THURSDAY");
		map.put(Calendar.FRIDAY, "FRIDAY");
		map.put(Calendar.SATURDAY, "SATURDAY");
		map.put(Calendar.SUNDAY, "SUNDAY");

		return map;
	}

	/**
	 * Loads the site's map, or the default site's map, only when none is passed in. It returns
	 * false when "COMMON_DETAILS" is absent, as it is for an empty map.
	 */
	public Boolean checkIs24X7Site(HashMap operationalHours, Long siteId) throws Exception{
		Boolean	is24X7 = false;
		if(operationalHours == null ) {
			if(siteId == null) {
				siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
			}
			operationalHours = getOperData(siteId);
		}
		HashMap commonDetails = (HashMap) operationalHours.get("COMMON_DETAILS");
				
		// SITETYPE is matched against "24X7" with case ignored.
		if(commonDetails != null && commonDetails.containsKey("SITETYPE") && ("24X7").equalsIgnoreCase((String) commonDetails.get("SITETYPE"))) {
			is24X7 = true;
		}
		
		return is24X7;
	}
	
	/**
	 * This method returns starttimehrs,starttimemin, etc of that particular day.
	 * @param operationalHours operational hours hashmap
	 * @param siteId 
	 * @param givenTime
	 * @return
	 * @throws Exception
	 */
	public HashMap returnSpecificDayOperationalDetails(HashMap operationalHours, Long siteId , Long givenTime) throws Exception{
		// The day of week comes from givenTime in the default time zone.
		Calendar cl =  Calendar.getInstance(Locale.US);
		cl.setTimeInMillis(givenTime);
		HashMap returnMap = new HashMap();
		
		// Returns an empty map when no operational map is given or the weekday has no hours.
		// Otherwise it holds that day's hour and minute strings.
		if(operationalHours != null){
			int dayNo = cl.get(Calendar.DAY_OF_WEEK);

			HashMap dayDetails = (HashMap) operationalHours.get(getDayVsCalendarDayMap().get(dayNo));
			if(dayDetails != null && dayDetails.get("HOURS_OF_OPERATION") != null){
				HashMap hoursOfOperation = (HashMap) dayDetails.get("HOURS_OF_OPERATION");	
				appendSiteSpecificDetailsInMap(hoursOfOperation,returnMap);
			}
		}
		return returnMap;
	}

	/**
	 * Splits each non-empty "HH:mm:ss" value on ":" and keeps the first two parts as strings, e.g.
	 * "09:30:00" gives "09" and "30". A null or empty time adds no keys, and each time is handled
	 * on its own.
	 */
	private void appendSiteSpecificDetailsInMap(HashMap operationalDetails , HashMap returnMap) throws Exception{
		String startTime = (String) operationalDetails.get("STARTTIME");
		String endTime = (String) operationalDetails.get("ENDTIME");
		String breakStartTime = (String) operationalDetails.get("BREAK_STARTTIME");
		String breakEndTime = (String) operationalDetails.get("BREAK_ENDTIME");

		String[] timeArr = null;
		if(startTime != null && !("").equals(startTime)) {
			timeArr = startTime.split(":");
			returnMap.put("startTimeHrs", timeArr[0]);
			returnMap.put("startTimeMins", timeArr[1]);
		}

		if(endTime != null &&  !("").equals(endTime)){
			timeArr = endTime.split(":");
			returnMap.put("endTimeHrs", timeArr[0]);
			returnMap.put("endTimeMins", timeArr[1]);
		}

		if(breakStartTime != null && !("").equals(breakStartTime)){
			timeArr = breakStartTime.split(":");
			returnMap.put("breakStartTimeHrs", timeArr[0]);
			returnMap.put("breakStartTimeMins", timeArr[1]);
		}

		if(breakEndTime != null && !("").equals(breakEndTime)) {
			timeArr = breakEndTime.split(":");
			returnMap.put("breakEndTimeHrs", timeArr[0]);
			returnMap.put("breakEndTimeMins", timeArr[1]);
		}		
	}


	
	/**
	 * This method returns starttimehrs,starttimemin, etc of the site's common operational hours, along with is24X7.
	 * @param operationalDetails operational hours hashmap
	 * @param siteId 
	 * @return
	 * @throws Exception
	 */
	public HashMap returnSiteCommonDetails(HashMap operationalDetails , Long siteId ) throws Exception{
		// The "is24X7" flag is set only when "COMMON_DETAILS" exists, and it is true only for
		// SITETYPE exactly "24x7", case-sensitive. checkIs24X7Site, by contrast, ignores case.
		HashMap returnMap = new HashMap();
		
		if(operationalDetails == null) {
			if(siteId == null) {
				siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
			}
			operationalDetails = getOperData(siteId);		
		}
		HashMap commonDetails = (HashMap) operationalDetails.get("COMMON_DETAILS");

		if(commonDetails != null){
			appendSiteSpecificDetailsInMap(commonDetails,returnMap);
			returnMap.put("is24X7", "24x7".equals((String) commonDetails.get("SITETYPE")));
		}
		return returnMap;
	}

	/**
	 * This method returns all the operationalhours based details in milliseconds.
	 * calendar , starttime , endtime , breakStartTime , breakEndTime , isBreakAvailable (break time available or not) , is24X7
	 * @param operationalDetails operational hours hashmap
	 * @param siteId 
	 * @param createdTime
	 * @param timeZone
	 * @param isOverrideOH
	 * @return returnMap
	 */
	public HashMap returnSiteCommonDetailsInMs(HashMap operationalDetails , Long siteId , Long createdTime, TimeZone timeZone, Boolean isOverrideOH) throws Exception{
		
		// The Calendar is set to createdTime in the given zone, or in the default zone when none
		// is given. Its date supplies the day on which the site-wide times are placed.
		GregorianCalendar c1 = null;
		if(timeZone != null) {
			c1 =  (GregorianCalendar) Calendar.getInstance(timeZone,Locale.US);
		}else {
			c1 = (GregorianCalendar) Calendar.getInstance(Locale.US);	
		}
		c1.setTimeInMillis(createdTime);
		
		if(operationalDetails == null) {
			if(siteId == null) {
				siteId = ServiceDeskUtil.getInstance().getDefaultSiteId();
			}
			operationalDetails = getOperData(siteId);		
		}
		
		if(operationalDetails != null){ 
			HashMap<String,Object> commonDetails = (HashMap) operationalDetails.get("COMMON_DETAILS");
			Boolean is24x7 = Boolean.FALSE;
			// isOverrideOH forces full-day treatment even when the site type is not "24x7".
			if("24x7".equals(commonDetails.get("SITETYPE")) || isOverrideOH) {
				is24x7 = true;
			}
			return appendDaySpecificDetailsInMs(commonDetails , c1 , is24x7);
		}	
		return null;
	}	


	/**
	 * Uses the Calendar's weekday to pick that day's hours and its DAY_TYPE. When the day has no
	 * hours, the returned map holds only the unchanged Calendar, with no timing keys.
	 */
	public HashMap getDayOperationalHoursInMs(HashMap operationalDetails , Calendar c1) throws Exception{

		HashMap<Integer, String> dayMap = OperationalHourUtil.getInstance().getDayVsCalendarDayMap();
		HashMap<String,Object> weekDayDetails = (HashMap) operationalDetails.get(dayMap.get(c1.get(Calendar.DAY_OF_WEEK)));

		if(dayMap != null  && weekDayDetails != null && weekDayDetails.get("HOURS_OF_OPERATION") != null) {
			return appendDaySpecificDetailsInMs((HashMap) weekDayDetails.get("HOURS_OF_OPERATION") , c1 , "24x7".equals(weekDayDetails.get("DAY_TYPE")));
		}else {
			HashMap<String,Object> dayDetails = new HashMap<>();
			dayDetails.put("Calendar",c1);
			return dayDetails; 
		}
	}

	/**
	 * Moves the given Calendar to 00:00:00.000 and then to 23:59:59.999 of its own day, and
	 * records both instants. The Calendar stays at the day's end. The operational time is a full
	 * 24 hours, 86,400,000 ms, not closure minus start.
	 */
	public HashMap populate24x7DetailsInMap(Calendar c) throws Exception{
		HashMap<String,Object> details = new HashMap<>();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		details.put("dayStartTime", c.getTimeInMillis());
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 999);
		details.put("dayClosureTime", c.getTimeInMillis());
		details.put("dayOperationalTime",new Long(86400000));
		details.put("isBreakAvailable", false);
		details.put("is24X7", true);
		details.put("Calendar", c);
		
		return details;
	}


	/**
	 * The one Calendar is moved to each time in turn and read right after each move, so the order
	 * of the sets and reads decides the values. The same Calendar object, left at the break end,
	 * is returned under "Calendar". Example: 09:00:00 to 18:00:00 with a break 13:00:00 to
	 * 14:00:00 gives 9 h - 1 h = 28,800,000 ms.
	 */
	private HashMap appendDaySpecificDetailsInMs(HashMap hoursOfOperation , Calendar c1 , Boolean is24x7) throws Exception{
		if(hoursOfOperation != null && c1 != null) {	
			HashMap<String,Object> dayDetails = new HashMap<>(); 	
			if(is24x7) {
				dayDetails = populate24x7DetailsInMap(c1);
			}else {
				String startTime = (String) hoursOfOperation.get("STARTTIME");
				String endTime = (String) hoursOfOperation.get("ENDTIME");
				String breakStartTime = (String) hoursOfOperation.get("BREAK_STARTTIME");
				String breakEndTime = (String) hoursOfOperation.get("BREAK_ENDTIME");

				// A time that is null, empty or has no ":" leaves the Calendar where it was, so
				// that instant repeats the previous one.
				setHrsMinsInCalendar(startTime, c1);
				Long dayStartTimeInMs = c1.getTimeInMillis();
				dayDetails.put("dayStartTime", dayStartTimeInMs);

				setHrsMinsInCalendar(endTime, c1);
				Long dayEndTimeInMs = c1.getTimeInMillis();
				dayDetails.put("dayClosureTime", dayEndTimeInMs);

				setHrsMinsInCalendar(breakStartTime, c1);
				Long breakStartTimeInMs = c1.getTimeInMillis();
				dayDetails.put("breakStartTime", breakStartTimeInMs);

				setHrsMinsInCalendar(breakEndTime, c1);
				Long breakEndTimeInMs = c1.getTimeInMillis();
				dayDetails.put("breakEndTime", breakEndTimeInMs);

				Long dayOperationTime = (dayEndTimeInMs - dayStartTimeInMs) - (breakEndTimeInMs - breakStartTimeInMs);
				dayDetails.put("dayOperationalTime", dayOperationTime);	
				// A break counts as present unless both of its strings are exactly "00:00:00".
				dayDetails.put("isBreakAvailable", !("00:00:00".equals(breakStartTime) && "00:00:00".equals(breakEndTime))); 
				dayDetails.put("is24X7", is24x7);	

				dayDetails.put("Calendar", c1);
			}
			return dayDetails;
		}
		return null;
	}


	/**
	 * Sets hour, minute and second from an "HH:mm:ss" string. Milliseconds are left as they were,
	 * so instants on one day share the same millisecond part, and their differences do not change.
	 */
	private void setHrsMinsInCalendar(String time, Calendar c) throws Exception{
		if(time != null && !("").equals(time) && time.contains(":")){
			String[] timeArr = time.split(":");
			c.set(Calendar.HOUR_OF_DAY,  Integer.valueOf(timeArr[0]));
			c.set(Calendar.MINUTE,  Integer.valueOf(timeArr[1]));
			c.set(Calendar.SECOND,  Integer.valueOf(timeArr[2]));
		}
	}


	/**
	 * The range includes its start and excludes its end: a time equal to breakEndTime is outside
	 * the break.
	 */
	public Boolean isTimeFallsInBreakHrs(Long timeToCheck ,Long breakStartTime, Long breakEndTime) throws Exception{
		if(timeToCheck >= breakStartTime && timeToCheck <breakEndTime) {
			return true;
		}
		return false;
	}

	/**
	 * Returns minutes from start to end, with null parts treated as 0. Example: 09:30 to 17:15
	 * gives 1035 - 570 = 465. An end before the start gives a negative result.
	 */
	public Long calculateTimeDifference(Long startTimeHr, Long startTimeMins, Long endTimeHrs, Long endTimeMins) throws Exception {
		startTimeHr 	= startTimeHr 	== null ? 0 : startTimeHr;
		startTimeMins 	= startTimeMins == null ? 0 : startTimeMins;
		endTimeHrs 		= endTimeHrs 	== null ? 0 : endTimeHrs;
		endTimeMins 	= endTimeMins 	== null ? 0 : endTimeMins;

		return (endTimeHrs * 60 + endTimeMins) - (startTimeHr * 60 + startTimeMins);
	}

	/**
	 * Maps week names to week-of-month numbers. "last" maps to 5, which isWorkingWeek treats
	 * specially.
	 */
	public HashMap weekNoToStringMap() throws Exception{
		HashMap<String,Integer> map = new HashMap();
		map.put("first",1);
		map.put("second",2);
		map.put("third",3);
		map.put("fourth",4);
		map.put("last",5);
		return map;
	}

	/**
	 * Returns false when the Calendar's WEEK_OF_MONTH matches a listed week, so the array names
	 * weeks to exclude, and true for a null or empty array. An entry is matched by a non-zero
	 * "id", or else by "name" through weekNoToStringMap. Week 5, "last", also matches the month's
	 * highest actual week. Example: if a month's actual maximum is 6, a date in week 6 matches
	 * "last".
	 */
	public Boolean isWorkingWeek(JSONArray workingWeeks, Calendar c) throws Exception{
		if(workingWeeks == null || workingWeeks.length() == 0 ) {
			return true;
		}
		// The week is read from a copy, so the caller's Calendar is not touched by the computation
		// that reading triggers.
		Calendar c2 = (Calendar) c.clone();
		int weekToCheck = c2.get(Calendar.WEEK_OF_MONTH);
		HashMap<String,Integer> map = weekNoToStringMap();

		JSONObject week;
		for(int i =0; i < workingWeeks.length(); i++) {
			week = workingWeeks.optJSONObject(i);
			if(!(JSONObject.NULL.equals(week)) ) {
				if(!(week.has(ID)) || week.optInt(ID, 0) == 0) { // check if id is missing
					if( (week.has(NAME)) && week.optString(NAME) != null) {
						int weekId =  map.get(week.optString(NAME));
						if(weekId == weekToCheck) {
							return false;
						}else if(weekId == 5 && c.getActualMaximum(Calendar.WEEK_OF_MONTH) == weekToCheck){
							return false;
						}
					} 					
				}else { 
					if(weekToCheck ==  week.optInt(ID)) {
						return false;		
					}else if(week.optInt(ID) == 5 && c.getActualMaximum(Calendar.WEEK_OF_MONTH) == weekToCheck){
						return false;
					}
				}
			}	
		}
		return true;
	}

	/**
	 * Fills in the missing half of each week entry: {"id":2} gains "name":"second" and
	 * {"name":"last"} gains "id":5. Entries that already have both, or an id of 0 with no name,
	 * stay as they are. Returns null for a null or empty string.
	 */
	public JSONArray populateIdNameForWorkingWeeks(String workingWeeksStr) throws Exception{
		if(workingWeeksStr != null && !("").equals(workingWeeksStr)) {
			JSONArray workingWeeks =  new JSONArray(workingWeeksStr);
			HashMap<String,Integer> map = weekNoToStringMap();
			// The inverse map cannot hit a duplicate key, because every week number in the forward
			// map is distinct.
			Map<Integer,String> mapInversed = map.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, e -> e.getKey()));
		
			JSONObject week;
			for(int i = 0; i <workingWeeks.length() ; i++) {

				week = workingWeeks.optJSONObject(i);
				if(!(JSONObject.NULL.equals(week))) {
					if((week.has(ID)) && week.optInt(ID, 0) != 0 && !week.has(NAME)) {
						week.put(NAME, mapInversed.get(week.optInt(ID))); 
					}else if( (week.has(NAME)) && week.optString(NAME) != null && !week.has(ID)) {
						week.put(ID,map.get(week.optString(NAME)));
					}
				}
			}
			return workingWeeks;
		}
		return null;
	}
	
}
