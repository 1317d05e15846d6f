/*
 * Wraps v3 API calls for the old API. Request details and assets are read as v3 JSON for the
 * current user, and notes are added through the request_note entity on the request's notes path.
 * Replies and conversations are built from Properties into a notification added under the request.
 * Failures are raised as SDPAPIException, with 4001 for a bad or unknown request id and 4000 when
 * a call does not succeed. A single shared instance is made lazily under the class lock.
 */
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request operations of the old API and of the integrations: the request's details, its
 * resources, a reply (notification of type "reply") and a requester's conversation
 * (notification of type "conversation") under /requests/{id}/notifications, and notes.
 */
public class SDPAPIRequestUtil {

	private static SDPAPIRequestUtil instance = null;

	public static synchronized SDPAPIRequestUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIRequestUtil();
		}
		return instance;
	}

	/** Fails when no request has the id. */
	public void validateRequest(String requestId) throws Exception {
		Long id;
		try {
			// The id is trimmed before parsing, and text that is not a number fails with the same
			// 4001 as an unknown id. A null id throws NullPointerException here.
			id = Long.valueOf(requestId.trim());
		} catch (NumberFormatException e) {
			throw new SDPAPIException("Invalid request id " + requestId, 4001);
		}
		if (DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, QueryConstants.EQUAL)).isEmpty()) {
			throw new SDPAPIException("Invalid request id " + requestId, 4001);
		}
	}

	/**
	 * The request's fields (as the v3 API shows them to the current user) in a map, nested
	 * objects as maps.
	 */
	public LinkedHashMap getRequestDetails(String requestId) throws Exception {
		// A non-numeric id throws NumberFormatException here, not SDPAPIException.
		JSONObject request = SDPAPIUtil.getJSONObjectForEntity("request", Long.valueOf(requestId.trim()), EntityOperation.GET, null, null, Boolean.FALSE, null);
		if (request == null) {
			throw new SDPAPIException("Invalid request id " + requestId, 4001);
		}
		// toMap turns nested JSON objects into maps and nested arrays into lists.
		return new LinkedHashMap(request.toMap());
	}

	/**
	 * The entity JSON text with the request's assets (resources) added under "resources".
	 */
	public String getResourceInfoInJSON(String requestId, String entityJSONString) throws Exception {
		JSONObject entity = new JSONObject(entityJSONString);
		JSONObject request = SDPAPIUtil.getJSONObjectForEntity("request", Long.valueOf(requestId.trim()), EntityOperation.GET, null, null, Boolean.FALSE, null);
		JSONArray resources = request == null ? null : request.optJSONArray("assets");
		// A request that cannot be read or has no assets gives an empty array, and any existing
		// resources key in the entity is replaced.
		entity.put("resources", resources == null ? new JSONArray() : resources);
		return entity.toString();
	}

	/**
	 * Sends a reply on the request (woID) to its to/cc/bcc addresses (comma separated) with the
	 * given subject and description.
	 */
	public JSONObject replyRequest(Properties props) throws Exception {
		return addNotification(props, "reply");
	}

	/**
	 * Adds a conversation of the requester on the request (woID).
	 */
	public JSONObject addConversation(Properties props) throws Exception {
		return addNotification(props, "conversation");
	}

	/**
	 * Adds a note (notestext, ispublic) to the request as the given user; returns the note's id.
	 */
	public Long addNote(String requestId, Properties notesProp, Long userId) throws Exception {
		JSONObject note = new JSONObject();
		note.put("description", notesProp.getProperty("notestext", ""));
		// Absent properties give an empty description and a note hidden from the requester.
		note.put("show_to_requester", Boolean.parseBoolean(notesProp.getProperty("ispublic", "false")));
		NavigationInfo navInfo = SDPAPIUtil.getNavigationInfo("/requests/" + requestId.trim() + "/notes");
		APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_note", null, EntityOperation.ADD, new JSONObject().put("request_note", note), navInfo, null, null, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, userId, Boolean.FALSE, null, Boolean.FALSE);
		// The call runs as userId; an unsuccessful call throws with 4000.
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			throw new SDPAPIException("Note not added to request " + requestId, 4000);
		}
		JSONObject result = apiRequest.result.getResultJSON(EntityOperation.ADD);
		JSONObject added = result.optJSONObject("request_note");
		// Gives null when the result has no request_note; a note without an id gives 0 from
		// optLong.
		return added == null ? null : added.optLong("id");
	}

	private JSONObject addNotification(Properties props, String type) throws Exception {
		Object woId = props.get("woID");
		if (woId == null) {
			throw new SDPAPIException("Request id is required", 4001);
		}
		JSONObject notification = new JSONObject();
		notification.put("type", type);
		// Every property except woID is copied into the notification, so a property named type
		// replaces the type set above.
		Iterator it = props.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			String key = String.valueOf(entry.getKey());
			Object value = entry.getValue();
			if ("woID".equals(key) || value == null) {
				continue;
			}
			// For example, a to value of "a, ,b" becomes ["a","b"]: it is split on commas and
			// trimmed, and blanks are dropped. Non-text values are copied as they are.
			if (("to".equals(key) || "cc".equals(key) || "bcc".equals(key)) && value instanceof String) {
				JSONArray addresses = new JSONArray();
				for (String address : ((String) value).split(",")) {
					if (!address.trim().isEmpty()) {
						addresses.put(address.trim());
					}
				}
				notification.put(key, addresses);
			} else {
				notification.put(key, value);
			}
		}
		// The path is built as two steps, requests with the id and then notifications, for an add
		// call.
		LinkedList navigation = new LinkedList();
		HashMap parent = new HashMap();
		parent.put("entity", "requests");
		parent.put("id", woId.toString());
		navigation.add(parent);
		HashMap target = new HashMap();
		target.put("entity", "notifications");
		navigation.add(target);
		JSONObject response = SDPAPIV2Util.getInstance().makeInternalAPIV3Call("add", navigation, new JSONObject().put("notification", notification));
		// A null response or a response_status of failed throws; any other response is returned as
		// it is.
		if (response == null || (response.optJSONObject("response_status") != null && "failed".equals(response.getJSONObject("response_status").optString("status")))) {
			throw new SDPAPIException("The " + type + " was not added to request " + woId, 4000);
		}
		return response;
	}
}
