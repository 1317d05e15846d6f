/*
 * When the timesheet "timezone" setting is "true" and both dates are present, aligns a timesheet's
 * range to whole periods. The start moves to midnight in the calendar that TimesheetUtil supplies.
 * The end is set one millisecond before the start plus one, seven or fourteen days. Both dates are
 * rewritten as a millisecond string value with a matching display value.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class TimeSheetTransformer extends EntityTransformer {

  
    public TimeSheetTransformer(Entity entity) {
        super(entity);
       
    }
  
    private long getStartOfDate(String time) throws Exception {
		Calendar cal = TimesheetUtil.getCalendarInstance();
		// The input is epoch milliseconds held as a string; a non-numeric value throws
		// NumberFormatException.
		cal.setTime(new Date(Long.valueOf(time)));
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
    
	private long getRelativeEndDate(long start, String end) throws IllegalArgumentException {
		// Whole days from the snapped start to the raw end at 86,400,000 ms per day, rounded down;
		// e.g. 6.5 days gives 6, which falls in 6 to 12 and maps to seven days, ending at start +
		// 7 days − 1 ms, while 16 or more days throws.
		long timesheet_period = (long) Math.floor((Long.valueOf(end)-start) / 8.64E07);
		if(timesheet_period > 15){
			throw new IllegalArgumentException("This transformer is not compatible to given timeperiod. Please correct");
		}
		if(timesheet_period < 6) {
			timesheet_period = 1;
		}
		else if (timesheet_period < 13) {
			timesheet_period = 7;
		}
		else {
			timesheet_period = 14;
		}
		return start + (86400000L * timesheet_period) - 1;
	}
	
	private static void updateDateJSON(JSONObject dateJSON, long modified_value) throws Exception {
		String modified_display_value = ServiceDeskUtil.getInstance().getTimeAsString(modified_value, "-");
		dateJSON.put("value", String.valueOf(modified_value));
		dateJSON.put("display_value", modified_display_value);
	}
	
    @Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		if("true".equals(TimesheetUtil.getInstance().getTimesheetConfigValue("timezone")) && entityJson.has("start_date") && entityJson.has("end_date")){
			JSONObject start_date_json = entityJson.getJSONObject("start_date");
			String start_value = start_date_json.getString("value");
			long modified_start_value = getStartOfDate(start_value);
			updateDateJSON(start_date_json, modified_start_value);
			
			JSONObject end_date_json = entityJson.getJSONObject("end_date");
			String end_value = end_date_json.getString("value");
			// The end is derived from the already snapped start, not from the original start
			// value.
			long modified_end_value = getRelativeEndDate(modified_start_value, end_value);
			updateDateJSON(end_date_json, modified_end_value);
		}
	}
    
}
