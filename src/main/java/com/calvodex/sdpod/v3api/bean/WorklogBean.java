/*
 * Wraps a JSON record of a worklog, reading its times, costs, owner and flags. Start and end times
 * are objects whose value key holds milliseconds. Time spent is converted between its JSON form
 * and milliseconds through the time_spent field of the worklog entity.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

import org.json.JSONObject;

public class WorklogBean extends EntityBeanObject{
	
	public Long getStartTimeValue() {
		Long startTime = null;
		// A missing start_time key and a null value both give null.
		if(has("start_time")) {  
			JSONObject startTimeJSON = getJSONObject("start_time");
			startTime = startTimeJSON.get("value").equals(JSONObject.NULL) ? null :Long.valueOf(startTimeJSON.getLong("value")); 
		}	
		return startTime;
	}
	
	// A missing end time value means the worklog is still running, so the current time is used
	public Long getEndTimeValue() {
		Long endTime = null;
		// If end_time is absent altogether, the result is null, not the current time.
		if(has("end_time")) {  
			JSONObject endTimeJSON = getJSONObject("end_time");
			endTime = endTimeJSON.get("value").equals(JSONObject.NULL) ? System.currentTimeMillis() :endTimeJSON.getLong("value"); 
		}	
		return endTime;
	}
	
	public JSONObject getTimeSpentJSON() {
		return has("time_spent") ? getJSONObject("time_spent") : null;
	}
	
	public void setTimeSpentJSON(Object timeSpentJSON) {
		put("time_spent", timeSpentJSON);
	}
	
	
	/**
	 * An absent time_spent gives 0, and a negative converted value is clamped to 0, so the result
	 * is never negative.
	 */
	public Long getTimeSpentMilliSec() throws Exception {
		JSONObject timeSpentJSON = getTimeSpentJSON();
		Long timeSpentMilliSec = timeSpentJSON != null ? new Long(FieldTypes.valueOf(Entity.getByName("worklog").getFieldByName("time_spent"),timeSpentJSON).toString()) : 0L;
		timeSpentMilliSec =  timeSpentMilliSec < 0 ? 0L : timeSpentMilliSec;
		return timeSpentMilliSec;
	}
	
	/**
	 * Does the reverse of getTimeSpentMilliSec, building the display JSON for a millisecond count.
	 */
	public JSONObject getTimeSpentJSON(Long timeSpentMilliSec) throws Exception {
		Field timeSpentField = Entity.getByName("worklog").getFieldByName("time_spent");
		JSONObject timeSpentJSON = (JSONObject)(timeSpentField.getFieldType().getValueToDisplay(timeSpentMilliSec, timeSpentField));
		return timeSpentJSON;
	}
	
	/**
	 * A missing other_cost counts as 0.0, so it can be summed without a null check.
	 */
	public Double getOtherCharge() {
		return has("other_cost") ? getDouble("other_cost") : 0d;
	}
	
	/**
	 * Unlike getOtherCharge, there is no fallback here, so owner must be present as an object with
	 * an id.
	 */
	public Long getOwnerID() {
		return getJSONObject("owner").getLong("id");
	}
	
	public Long getCreatedByID() {
		return getJSONObject("created_by").getLong("id");
	}
	
	public boolean getInclueNonOprHours() {
		return getBoolean("include_nonoperational_hours");
	}
	
	public void setTechCharge(Double techCharge) {
		put("owner_cost", techCharge);
	}
		
	public void setTotalCharge(Double totalCharge) {
		put("total_cost", totalCharge);
	}
	public boolean isAddTimeForLinkedRequests(){
		return getBoolean("add_time_for_linked_requests");
	}
	public boolean ismarkFirstResponse() {
		return getBoolean("mark_first_response");
	}
	public Long getWorklogTypeId() {
		return getReferEntityID("type");
	}
	/**
	 * An id of 0 is treated as unset and returned as null.
	 */
	private Long getReferEntityID(String attributeName) {
		EntityBeanObject beanObject = getEntityBeanObject(attributeName);
		if (beanObject == null) {
			return null;
		}
		Long returnLong = beanObject.optLong("id");
		if (returnLong != null && Long.valueOf(0).equals(returnLong)) {
			returnLong = null;
		}
		return returnLong;
	}
	
}
