/*
 * Defaults time_type on new downtimes and, for release_downtime requests, limits which scheduled
 * or actual time fields a caller may set. Both paths use the DowntimeModuleInterface
 * implementation stored under this validator's entity name, asking it whether the request may edit
 * schedule times only or actual times only. validateAndPreProcess stamps the bean before calling
 * the parent class, while validate lets the parent run first and adds its checks only if the
 * parent passed.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.util.DowntimeModuleInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DowntimeValidator extends DefaultEntityValidator {
	
	private static final Logger LOGGER = Logger.getLogger(DowntimeValidator.class.getName());
	/**
	 * Static, so each constructor call replaces the map shared by all instances with a fresh
	 * result of getDowntimesImpl.
	 */
	private static HashMap<String,DowntimeModuleInterface> downtimesImplMap;
	
	public DowntimeValidator(Entity entity) throws Exception {
		super(entity);
		downtimesImplMap = DowntimeModuleInterface.getDowntimesImpl();
	}
	
	@Override
	public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		// Runs before the parent call so the parent already sees time_type on the new bean.
		preProcessData(newBean);
        super.validateAndPreProcess(oldBean, newBean);
	}

	protected void preProcessData(EntityBeanObject newBean) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
		if(EntityOperation.ADD.equals(apiRequest.operation)) {
			
			// Schedule-only is asked first, so if both checks hold the bean gets SCHEDULED_ACTUAL;
			// on other operations, or when neither holds, time_type is left as given.
			if(downTimesImpl.canEditScheduleOnly(apiRequest)) {
				newBean.put("time_type", "SCHEDULED_ACTUAL");
			} else if(downTimesImpl.canEditActualOnly(apiRequest)) {
				newBean.put("time_type", "ACTUAL");
			}
		}
		
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		boolean validated = super.validate(diff, currentBean, apiRequest);
		// Extra checks run only when the parent passed and the request targets release_downtime;
		// they report failure by throwing, since the returned flag is always the parent's.
		if(validated && apiRequest.entity.getName().equals("release_downtime")) {
			validateInvalidFields(diff, currentBean, apiRequest);
			DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
			downTimesImpl.validate(diff, currentBean, apiRequest);
		}
		return validated;
	}

	private void validateInvalidFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
			throws Exception {
		DowntimeModuleInterface downTimesImpl = downtimesImplMap.get(entity.getName());
		
		EntityOperation operation = apiRequest.operation;
		
		if(downTimesImpl.canEditScheduleOnly(apiRequest)) {
			List<String> nonEditableFields = Arrays.asList("actual_start_time","actual_end_time");
			checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
		} else if (downTimesImpl.canEditActualOnly(apiRequest)){
			// True only when the transient value exists and its text reads true, ignoring case.
			Boolean isCopyOperation = apiRequest.getTransientValue("IS_COPY_OPERATION") != null && Boolean.valueOf(apiRequest.getTransientValue("IS_COPY_OPERATION").toString());
			List<String> nonEditableFields = Arrays.asList("scheduled_start_time","scheduled_end_time");
			checkNonEditableFields(diff, currentBean, operation, nonEditableFields);
			if(isCopyOperation || apiRequest.operation.equals(EntityOperation.ADD)) {
				List<String> mandatoryFields = Arrays.asList("actual_start_time","actual_end_time");
				List<String> validFields = new ArrayList<>();
				// Example: a copy with actual_start_time set but actual_end_time null collects
				// only actual_end_time and throws the copy message; an ADD in that state throws
				// 4012 listing that field.
				for (String field : mandatoryFields) {
					if(currentBean.isNull(field)) {
						validFields.add(field);
					}
				}
				if(!validFields.isEmpty()) {
					if(isCopyOperation) {
						throw new SDPAPIException("api.downtime.copy.errormsg",4012);
					}
					throw new SDPAPIException(4012,validFields);
				}
			}
		}
	}

	protected void checkNonEditableFields(Map<String, FieldDiff> diff, EntityBeanObject currentBean,
			EntityOperation operation, List<String> nonEditableFields) throws Exception {
		List<String> invalidFields = new ArrayList<String>();
		
		for (String field : nonEditableFields) {
			// On ADD a field counts only if the caller supplied it with a non-null value; on
			// UPDATE any diff entry for it counts; other operations never flag a field.
			if((operation.equals(EntityOperation.ADD) && (currentBean.isUserGivenField(field) && ! currentBean.isNull(field)))
					|| (operation.equals(EntityOperation.UPDATE) && diff.containsKey(field))) {
				invalidFields.add(field);
			}
		}
		
		if(!invalidFields.isEmpty()) {
			throw new SDPAPIException(4009,invalidFields);
		}
	}
}
