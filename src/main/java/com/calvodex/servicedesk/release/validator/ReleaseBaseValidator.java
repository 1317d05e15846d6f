/*
 * Stage validators inherit two empty hooks and two checks that return the names of fields left
 * empty; an empty set means the stage passes. Both checks look up the stage's field list in a map
 * keyed by stage name and return at once when there is none. Each listed field is then tested with
 * isEmpty, except the closure fields for stage data, tasks, downtimes and plans, which
 * isClosureFieldEmpty resolves through ReleaseUtil.
 */
package com.calvodex.servicedesk.release.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.servicedesk.release.utils.ReleaseConstants;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stage-wise validation of a release: extra checks of a stage, sub-entity deletion, the
 * stage's mandatory fields of the template layout and the stage's closure rule fields.
 */
public abstract class ReleaseBaseValidator {

	/**
	 * Does nothing here; a stage with checks of its own overrides it.
	 */
	public void validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties) throws Exception {
	}

	public void validateSubEntityDeletion(EntityBeanObject releaseBean, APIRequest apiRequest, AuthInfo info) throws Exception {
	}

	/**
	 * The mandatory fields of the stage's layout (template property LAYOUT_WISE_MANDATORY_FIELDS,
	 * keyed by stage internal name) that neither the release nor the template defaults fill.
	 */
	public HashSet getMandatoryViolatedFields(String stagename, EntityBeanObject currentBean, APIRequest apiRequest, HashMap templateProperties, JSONObject templateDefaultJSON) throws Exception {
		// For stage planning with mandatory {impact, risk}, a release with impact "High" and risk
		// "  " yields an empty set if a template default gives risk a value, and {risk} if it does
		// not.
		HashSet<String> violated = new HashSet<>();
		// A null property map, a missing LAYOUT_WISE_MANDATORY_FIELDS entry or no entry for the
		// stage all give an empty set.
		HashMap mandatoryMap = templateProperties == null ? null : (HashMap) templateProperties.get("LAYOUT_WISE_MANDATORY_FIELDS");
		Set mandatoryFields = mandatoryMap == null ? null : (Set) mandatoryMap.get(stagename);
		if (mandatoryFields == null) {
			return violated;
		}
		for (Object o : mandatoryFields) {
			String field = (String) o;
			// A field counts only when it is empty in the release and, if template defaults are
			// given, empty there as well.
			if (isEmpty(currentBean, field) && (templateDefaultJSON == null || isEmpty(templateDefaultJSON, field))) {
				violated.add(field);
			}
		}
		return violated;
	}

	/**
	 * The closure rule fields of the stage (stage internal name to column names) that the release
	 * leaves empty.
	 */
	public HashSet<String> checkForClosureRuleViolation(String stageName, EntityBeanObject currentBean, HashMap templateProperties, APIRequest apiRequest, HashMap stagewiseClosureFields) throws Exception {
		HashSet<String> violated = new HashSet<>();
		// With no closure field list for the stage, or no map at all, the set is empty; any list
		// found must be an ArrayList of strings, or the casts below throw.
		Object fields = stagewiseClosureFields == null ? null : stagewiseClosureFields.get(stageName);
		if (fields == null) {
			return violated;
		}
		for (Object o : (ArrayList) fields) {
			String field = (String) o;
			if (isClosureFieldEmpty(stageName, currentBean, field)) {
				violated.add(field);
			}
		}
		return violated;
	}

	/**
	 * Whether the release leaves a closure rule field empty: the stage's own details, the stage's
	 * tasks (one still in progress) and the downtimes (one without its actual times) are read from
	 * the release's records, a plan from its description; any other field from the release.
	 */
	private boolean isClosureFieldEmpty(String stageName, EntityBeanObject currentBean, String field) throws Exception {
		ReleaseUtil releaseUtil = ReleaseUtil.getInstance();
		if (ReleaseConstants.RELEASE_STAGE_DATA.equals(field)) {
			// A release without an id has no stored stage details, so this field counts as empty.
			return currentBean.getId() == null || releaseUtil.isStageDataDescriptionEmpty(stageName, currentBean.getId());
		} else if ("tasks".equals(field)) {
			// Tasks and downtimes count as empty only for a release that has an id; one without an
			// id never violates them.
			return currentBean.getId() != null && !releaseUtil.isAllTaskCompleted(currentBean.getId(), stageName);
		} else if ("downtimes".equals(field)) {
			return currentBean.getId() != null && !releaseUtil.isActualDowntimeSet(currentBean);
		} else if (ReleaseConstants.DESCRIPTIVE_FIELDS_IN_BASE_RELEASE.contains(field)) {
			JSONObject plan = currentBean.optJSONObject(field);
			// A plan counts as empty when it is missing or when isHTMLNull judges its description
			// empty, whatever its name.
			return plan == null || releaseUtil.isHTMLNull(plan.optString("description", null));
		}
		return isEmpty(currentBean, field);
	}

	/**
	 * JSON null, an absent key or a null bean counts as empty, as do a blank string, an empty
	 * array and an empty object; numbers and booleans never do, so 0 or false fills a field.
	 */
	protected boolean isEmpty(JSONObject bean, String field) {
		if (bean == null || !bean.has(field) || bean.isNull(field)) {
			return true;
		}
		Object value = bean.opt(field);
		if (value instanceof String) {
			return ((String) value).trim().isEmpty();
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).length() == 0;
		}
		if (value instanceof JSONObject) {
			return ((JSONObject) value).length() == 0;
		}
		return false;
	}
}
