/*
 * Contract for looking up the entities that v2 fields refer to. resolveReferEntities in
 * SDPAPIV2ModuleExecutor calls getReferEntityID through SDPAPIV2Util to turn a value given by name
 * into an id. The other two methods list the allowed values and show a stored id with its name.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Allowed values, display objects and ids of the entities that v2 API fields refer to (users,
 * statuses, sites...). The type is a field type of {@link SDPAPIFieldTypeConstants} or a
 * "ReferEntity_..." name.
 */
public interface APIReferEntityInterface {

	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception;

	/**
	 * args[0] is the id; the result is {"id","name"} of that value, or null when it is not allowed.
	 */
	public JSONObject getReferEntityDisplayJson(String referEntityType, Object[] args) throws Exception;

	/**
	 * args[0] is a JSON object naming the value by "name" (or "email_id"); the result is its id or
	 * null.
	 */
	public Object getReferEntityID(String referEntityType, Object[] args) throws Exception;
}
