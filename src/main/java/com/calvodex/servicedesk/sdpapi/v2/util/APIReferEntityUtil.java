/*
 * Looks up refer-entity values. The allowed values of a type come as an array of {"id","name"}
 * objects, and both the display lookup and the id lookup scan that array. A subclass that widens
 * getReferEntityAllowedValues therefore widens the other two with it. Only the user types are
 * answered here, from ServiceDeskUtil's map of all users.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.APIReferEntityInterface;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIFieldTypeConstants;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the refer-entity utilities of the v2 API: the allowed values of the user types
 * (all users), the allowed values of a map as [{"id","name"}], and the display object and id
 * of a value looked up in a type's allowed values. Subclasses add the other types.
 */
public class APIReferEntityUtil implements APIReferEntityInterface {

	protected static SDPAPIDeclarationsUtil apiDeclUtil = null;

	/**
	 * The allowed values of the user types; null for any other type.
	 */
	@Override
	public JSONArray getReferEntityAllowedValues(String referEntityType, SDPBaseForm apiForm) throws Exception {
		if ("users".equals(referEntityType) || SDPAPIFieldTypeConstants.REFER_ENTITY_USER.equals(referEntityType)
				|| SDPAPIFieldTypeConstants.REQUEST_APPROVERS.equals(referEntityType)) {
			return restructureAllowedValuesJson(ServiceDeskUtil.getInstance().getAllUser());
		}
		return null;
	}

	@Override
	public JSONObject getReferEntityDisplayJson(String referEntityType, Object[] args) throws Exception {
		// Without a first argument there is no id to match, so no lookup is done.
		if (args == null || args.length == 0 || args[0] == null) {
			return null;
		}
		String id = args[0].toString();
		// The form is passed as null, so every type this lookup serves must answer without a form.
		JSONArray values = getReferEntityAllowedValues(referEntityType, null);
		for (int i = 0; values != null && i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			// Ids are compared as text: an id argument of 5L matches the entry "5" that
			// restructureAllowedValuesJson writes.
			if (id.equals(value.optString("id"))) {
				return value;
			}
		}
		return null;
	}

	@Override
	public Object getReferEntityID(String referEntityType, Object[] args) throws Exception {
		if (args == null || args.length == 0 || !(args[0] instanceof JSONObject)) {
			return null;
		}
		JSONObject input = (JSONObject) args[0];
		// The name is taken from "name", else from "email_id"; with neither there is nothing to
		// match.
		String name = input.optString("name", input.optString("email_id", null));
		if (name == null) {
			return null;
		}
		JSONArray values = getReferEntityAllowedValues(referEntityType, null);
		for (int i = 0; values != null && i < values.length(); i++) {
			JSONObject value = values.getJSONObject(i);
			// Names match case-insensitively and the first match wins, e.g. "guest" finds
			// {"id":"7","name":"Guest"} and returns 7L.
			if (name.equalsIgnoreCase(value.optString("name"))) {
				return Long.valueOf(value.getString("id"));
			}
		}
		return null;
	}

	/**
	 * A map of id to name as [{"id": id, "name": name}] in the map's order.
	 */
	protected JSONArray restructureAllowedValuesJson(Map map) throws Exception {
		// An absent map gives an empty array, so callers that scan it find nothing rather than
		// fail.
		JSONArray values = new JSONArray();
		if (map == null) {
			return values;
		}
		Iterator it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			// Keys are written as text, which is why the lookups above compare ids as strings; a
			// null value stays as JSON null.
			values.put(new JSONObject().put("id", String.valueOf(entry.getKey())).put("name", entry.getValue() == null ? JSONObject.NULL : entry.getValue().toString()));
		}
		return values;
	}
}
