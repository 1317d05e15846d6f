/*
 * Checks and normalizes worklog beans before they are saved. On update the computed cost keys stop
 * counting as modified fields, and an added entry must record at least a minute of work unless
 * null time entries are allowed. preProcess then reconciles start time, end time and time spent,
 * may apply timesheet rules, and recomputes the technician and total charges. All time arithmetic
 * goes through WorklogUtil with the include-non-operational-hours flag and the parent site ID. The
 * time fields are rewritten before calculateTotalCharge reads time spent, so that order matters.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.utils.TimesheetUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class WorklogValidator extends DefaultEntityValidator
{
	
	private static final Logger LOGGER = Logger.getLogger(WorklogValidator.class.getName());
	
	public WorklogValidator(Entity entity)
	{
		super(entity);
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
	{
		if(APIContext.getAPIRequest().operation == EntityOperation.UPDATE) {
			//cost fields are calculated, so they are not tracked as modified fields
			newBean.getTrackedJSONKeys().remove("owner_cost");
			newBean.getTrackedJSONKeys().remove("total_cost");
		}
		// When the transient "isFromLinkedRequest" value is set, the inherited validation is
		// skipped entirely and only the cost-key removal above applies.
		if(APIContext.getAPIRequest().getTransientValue("isFromLinkedRequest") == null){
			super.validateAndPreProcess(oldBean, newBean);
		}
	}
	
	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception
	{
		WorklogBean worklogBean = (WorklogBean) currentBean;
		
		// A time_spent key that is present but not a JSON object, such as null, is replaced with
		// the display form of zero milliseconds, so the checks below see a zero duration.
		if(currentBean.has("time_spent") && currentBean.optJSONObject("time_spent") == null) {
			worklogBean.setTimeSpentJSON(FieldType.TIMEDIFF.getValueToDisplay(0L, entity.getFieldByName("time_spent")));
		}
		// An explicit null start time is dropped on insert (diff is null) and restored to its old
		// value on update, so a request cannot clear start_time.
		if(currentBean.has("start_time") && currentBean.get("start_time") == JSONObject.NULL) {
			if(diff == null) {
				currentBean.remove("start_time");
			}
			else if(diff.containsKey("start_time")) {
				currentBean.put("start_time", diff.get("start_time").getOldValue());
			}
		}
		// An add is rejected when both times are present and less than 60000 ms apart, or when
		// they are present and time spent is under a minute. It is also rejected when there is no
		// start time, or start equals end, and time spent is zero. For example, start 10:00:00 and
		// end 10:00:30 give 30000 ms, which fails.
		if(apiRequest.operation == EntityOperation.ADD && !WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean)) {
			boolean invalid = (worklogBean.getStartTimeValue()!=null && worklogBean.getEndTimeValue()!=null && (Math.abs(worklogBean.getStartTimeValue() - worklogBean.getEndTimeValue()) < 60*1000L || worklogBean.getTimeSpentMilliSec()!=null && worklogBean.getTimeSpentMilliSec()<60*1000L));
			if((worklogBean.getStartTimeValue()==null || worklogBean.getStartTimeValue().equals(worklogBean.getEndTimeValue())) && worklogBean.getTimeSpentMilliSec().equals(0L) || invalid) {
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
			}
		}
		return super.doFieldValidation(diff, apiRequest, currentBean);
	}
	
	@Override
	public void preProcess(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		if(isTimeCalculationNeeded(diff, currentBean)) {
			handleTimeFields(diff, currentBean);
		}
		// Timesheet rules apply only when all three hold: the MSP/SCP check, the global timesheet
		// flag, and the "is_enabled" config value parsing as true.
		if(ServiceDeskUtil.isMSPOrSCP() && ServiceDeskUtil.IS_TIMESHEET_ENABLED && Boolean.parseBoolean(TimesheetUtil.getInstance().getTimesheetConfigValue("is_enabled"))){
			TimesheetUtil.getInstance().checkIsAllowedToAddOrUpdateWorklog(currentBean, diff);
		}
		calculateTotalCharge(currentBean);
	}
	
	protected void handleTimeFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		WorklogBean worklogBean = (WorklogBean) currentBean;
		Long endTime = worklogBean.getEndTimeValue();
		Long startTime = worklogBean.getStartTimeValue();
		Long timeSpent = worklogBean.getTimeSpentMilliSec();
		boolean includeNonOpHrs = worklogBean.getInclueNonOprHours();
		Long parentSiteID = WorklogUtil.getInstance().getParentSiteID();
		
		// For insert, the first branch that matches wins, and a non-zero time spent takes priority
		// over the given end time.
		if(diff == null)// insert
		{
			if(startTime == null && timeSpent.equals(0L)) {// start time null and timespent 0 --> start time = end time
				startTime = endTime;
			}
			else if(startTime!=null && timeSpent.equals(0L)) {// start time is there, timespent 0 --> calculate timespent
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			}
			else if(startTime!=null && !timeSpent.equals(0L)){// start time and timespent there --> end time is recalculated if needed
				// For example, start 09:00 and end 12:00 with 2 hours given: the calculated 3
				// hours differ, so end is recomputed as start plus 2 hours. Non-operational hours
				// are skipped unless the flag is set.
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if(!calculatedTimeSpent.equals(timeSpent)) {// if actual timespent is not equal to given timespent then endtime should be changed (consider only timespent, ignore endtime)
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			}
			else if(!timeSpent.equals(0L)) {// starttime is null, timespent not 0 --> calculate start time based on timespent
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			}
		}
		else
		{
			// On update, a time spent the user did not send is always recomputed from the current
			// start and end. In every other case the user's time spent is kept and a time is
			// adjusted around it.
			if(!worklogBean.isUserGivenField("time_spent")) {// time spent not given --> calculate it from start and end time
				timeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
			}
			else if(worklogBean.isUserGivenField("time_spent") && worklogBean.isUserGivenField("end_time") && !worklogBean.isUserGivenField("start_time")) {// time spent and end time given --> calculate start time
				startTime = WorklogUtil.getInstance().calculateStartTime(endTime, timeSpent, includeNonOpHrs, parentSiteID);
			}
			else if(worklogBean.isUserGivenField("time_spent") && !worklogBean.isUserGivenField("start_time") && !worklogBean.isUserGivenField("end_time") && timeSpent.equals(0L)) {// only zero time spent given --> end time = start time
				endTime = startTime;
			}
			else {
				Long calculatedTimeSpent = WorklogUtil.getInstance().calculateTimeSpent(startTime, endTime, includeNonOpHrs, parentSiteID);
				if(!calculatedTimeSpent.equals(timeSpent)) {
					endTime = WorklogUtil.getInstance().calculateEndTime(startTime, timeSpent, includeNonOpHrs, parentSiteID);
				}
			}
			
			// Only the update path rejects a zero result here; inserts are covered by the check in
			// doFieldValidation.
			if(!WorklogUtil.getInstance().isNullTimeEntryAllowed(currentBean) && timeSpent.equals(0L)) {
				throw new SDPAPIException("sdp.worklog.no.timespent.entry", 4001);
			}
		}
		// All three fields are written back, with time spent in its JSON display form, which
		// calculateTotalCharge reads next.
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON(timeSpent);
		
		currentBean.put("start_time", startTime);
		currentBean.put("end_time", endTime);
		currentBean.put("time_spent", timeSpentJSON);
	}
	
	/**
	 * Charges only the hours and minutes parts of time spent, at the owner's hourly cost from
	 * CommonUtil.
	 */
	protected void calculateTotalCharge(EntityBeanObject currentBean) throws Exception
	{
		WorklogBean worklogBean = (WorklogBean) currentBean;
		JSONObject timeSpentJSON = worklogBean.getTimeSpentJSON();
		Long timeSpentHrs = 0L, timeSpentMins=0L;
		if(timeSpentJSON.has("hours")){
			timeSpentHrs = timeSpentJSON.getLong("hours");
		}
		if(timeSpentJSON.has("minutes")){
			timeSpentMins = timeSpentJSON.getLong("minutes");
		}
		
		Long techID = worklogBean.getOwnerID();
		Double techChargePerHr = (Double) CommonUtil.getInstance().getUserCostMap(new ArrayList<>(Arrays.asList(new Long[] { techID }))).get(techID);
		// For example, 2 hours 30 minutes at 40.0 per hour gives 2*40 + 30*(40/60) = 80 + 20 =
		// 100.0.
		Double techCharge = timeSpentHrs * techChargePerHr + timeSpentMins * (techChargePerHr / 60);
		worklogBean.setTechCharge(techCharge);
		Double otherCharge = worklogBean.getOtherCharge();
		Double totalCharge = techCharge + otherCharge;
		worklogBean.setTotalCharge(totalCharge);
	}
	
	protected boolean isTimeCalculationNeeded(Map<String, FieldDiff> diff, EntityBeanObject currentBean) throws Exception
	{
		// An insert (null diff) always recalculates; an update recalculates only when start, end,
		// time spent or the non-operational-hours flag changed.
		if(diff != null && !diff.containsKey("start_time") && !diff.containsKey("end_time") && !diff.containsKey("time_spent") && !diff.containsKey("include_nonoperational_hours")) {
			return false;
		}
		return true;
	}
}
