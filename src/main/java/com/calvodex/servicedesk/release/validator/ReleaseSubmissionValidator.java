/*
 * Overrides only validate, adding the schedule check; the mandatory and closure rule checks come
 * unchanged from the base class, and the one validator is created on the first getInstance call.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Validator of the release's submission stage: the schedule the release is submitted with ends
 * no earlier than it starts; the mandatory and closure rule fields of the stage are checked as
 * {@link ReleaseBaseValidator} does.
 */
public class ReleaseSubmissionValidator extends ReleaseBaseValidator {

	private static ReleaseSubmissionValidator validator = null;

	private ReleaseSubmissionValidator() {
	}

	public static ReleaseSubmissionValidator getInstance() {
		if (validator == null) {
			validator = new ReleaseSubmissionValidator();
		}
		return validator;
	}

	@Override
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
		// The end field is passed first and the start field second; diff, apiRequest and
		// templateProperties are not read, so the check runs on the current bean whatever has
		// changed.
		ReleaseUtil.getInstance().validateGreaterEqualDate("scheduled_end_time", "scheduled_start_time", "api.release.validation.scheduled_time", currentBean);
	}
}
