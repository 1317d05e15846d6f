/*
 * Validates a change's downtime records on top of the generic downtime checks. The fields a
 * request may touch depend on whether it may edit only the scheduled window or only the actual
 * window. The validator registered for the request's user-given stage then checks the supplied
 * data, and the actual times are compared with the parent change's release actual window. On add,
 * preProcessData tags the new bean with a time type chosen by the same two edit modes. The request
 * must carry USER_GIVEN_STAGE as a transient value.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.changes.util.ChangeODAPIUtil;
import com.calvodex.servicedesk.changes.validator.CMBaseValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ChangeDowntimeValidator extends DowntimeValidator {

	/**
	 * The change utility singleton and the stage validators below are fetched once per validator
	 * instance and reused for every request it validates.
	 */
	private ChangeODAPIUtil chgODUtil = ChangeODAPIUtil.getInstance();
	/**
	 * Stage validators keyed by stage internal name, as looked up in validate.
	 */
	private HashMap<String, CMBaseValidator> stageValidatorMap = chgODUtil.getStageValidators();
	private static final Logger LOGGER = Logger.getLogger(ChangeDowntimeValidator.class.getName());
	public ChangeDowntimeValidator(Entity entity) throws Exception {
		super(entity);
	}

	
	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		// Only the base result is returned; the later checks report problems by throwing
		// SDPAPIException, so their order decides which error the caller sees first.
		boolean validated = super.validate(diff, currentBean, apiRequest);
		validateInvalidFields(diff, currentBean, apiRequest);
		// The stage object must carry internal_name and a validator must be registered under it,
		// since the lookup result is used directly.
		JSONObject user_given_stage = (JSONObject) apiRequest.getTransientValue("USER_GIVEN_STAGE");
		stageValidatorMap.get(user_given_stage.getString("internal_name")).validateUserGivenData(diff, currentBean, apiRequest);
		validateDowntimeWithParentSchedule(diff, currentBean, apiRequest);
		return validated;
		
	}
	
	
	private void validateInvalidFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
		EntityOperation operation = apiRequest.operation;
		// The two edit modes are tested in this order, so a request that qualifies for both is
		// treated as schedule-only; if neither applies, no field restrictions are enforced here.
		if(chgODUtil.canEditDowntimeScheduleOnly(apiRequest)) {
			
			List<String> nonEditableFieldList = Arrays.asList("actual_start_time", "actual_end_time");
			super.checkNonEditableFields(diff, currentBean, operation, nonEditableFieldList);
	
		}
		else if(chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
			// An absent transient value counts as false; otherwise its string form is parsed, so
			// anything but "true" in any letter case is false.
			Boolean isCopyOperation =(apiRequest.getTransientValue("IS_COPY_OPERATION")==null)?false:Boolean.valueOf(apiRequest.getTransientValue("IS_COPY_OPERATION").toString());
			List<String> nonEditableFieldList = Arrays.asList("scheduled_start_time", "scheduled_end_time", "description", "downtime_type");
			super.checkNonEditableFields(diff, currentBean, operation, nonEditableFieldList);
			
			// On add or copy both actual times must be present in the resulting bean; for example,
			// a bean with actual_start_time set and actual_end_time null yields a 4012 error
			// listing actual_end_time.
			if(isCopyOperation || apiRequest.operation.equals(EntityOperation.ADD)) {
				List<String> mandatoryFields = Arrays.asList("actual_start_time","actual_end_time");
				List<String> validFields = new ArrayList<String>();
				for(String field : mandatoryFields) {
					if(currentBean.isNull(field))
					{
						validFields.add(field);
					}
				}
				if(!validFields.isEmpty()) {
					// Copies get a fixed message instead of the list of missing field names.
					if(isCopyOperation) {
						throw new SDPAPIException("api.downtime.copy.errormsg", 4012);	
					}
					throw new SDPAPIException(4012,validFields);
				}
			}
		}
	
	}
	
	public void validateDowntimeWithParentSchedule(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception {
		
		LOGGER.log(Level.INFO, "in validateDowntimeWithParentSchedule :: {0}",new Object[]{currentBean});
		
		// The parent change's release_actual_start and release_actual_end bound the downtime's
		// actual times; each bound applies only when both it and the downtime time are present.
		JSONObject change =  chgODUtil.getParentChangeJSON(apiRequest, null, Boolean.TRUE);
		JSONObject scheduledStart = currentBean.optJSONObject("scheduled_start_time");
		JSONObject scheduledEnd = currentBean.optJSONObject("scheduled_end_time");
		JSONObject actualStart = currentBean.optJSONObject("actual_start_time");
		JSONObject actualEnd = currentBean.optJSONObject("actual_end_time");
		
		JSONObject releaseScheduledStart = change.optJSONObject("release_scheduled_start");
		JSONObject releaseScheduledEnd = change.optJSONObject("release_scheduled_end");
		
		ArrayList<JSONObject> fields = new ArrayList<JSONObject>();
		
		JSONObject releaseActualStart = change.optJSONObject("release_actual_start");
		JSONObject releaseActualEnd = change.optJSONObject("release_actual_end");
		
		// The actual start must lie between release actual start and release actual end,
		// boundaries included, comparing the long "value" of each time object; for example,
		// release start 1000 and actual start 900 fails on actual_start_time.
		if(actualStart!=null) {
			
			
			if(releaseActualStart !=null && releaseActualStart.getLong("value")>actualStart.getLong("value")) {
				fields.add(actualStart);
				fields.add(releaseActualStart);
				
				throw new SDPAPIException("change.release.downtime.validate.time_with_release_time",4001, "actual_start_time");
			}
			if(releaseActualEnd !=null && releaseActualEnd.getLong("value")<actualStart.getLong("value")) {
				fields.add(actualStart);
				fields.add(releaseActualEnd);
				
				throw new SDPAPIException("change.release.downtime.validate.time_with_release_time",4001, "actual_start_time");
			}
			
		}
		
		
		// The same window applies to the actual end; for example, release end 5000 and actual end
		// 5001 fails on actual_end_time, while 5000 passes.
		if(actualEnd!=null) {
			
			if(releaseActualStart !=null && releaseActualStart.getLong("value") > actualEnd.getLong("value")) {
				fields.add(actualEnd);
				fields.add(releaseActualStart);
				
				throw new SDPAPIException("change.release.downtime.validate.time_with_release_time",4001, "actual_end_time");
			}
			if(releaseActualEnd !=null && actualEnd.getLong("value") > releaseActualEnd.getLong("value")) {
				fields.add(actualEnd);
				fields.add(releaseActualEnd);
				throw new SDPAPIException("change.release.downtime.validate.time_with_release_time",4001, "actual_end_time");
			}
			
		}
	
		
		
	}
	
	@Override
	protected void preProcessData(EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		// Only adds get a time_type. A schedule-only editor creates SCHEDULED_ACTUAL records and
		// an actual-only editor ACTUAL ones; with neither mode the field is left unset.
		if(EntityOperation.ADD.equals(apiRequest.operation)) {
			if(chgODUtil.canEditDowntimeScheduleOnly(apiRequest)) {
				newBean.put("time_type", "SCHEDULED_ACTUAL");
				
			}
			else if(chgODUtil.canEditDowntimeActualOnly(apiRequest)) {
				newBean.put("time_type", "ACTUAL");
			}
		}
	}
	
	
}
