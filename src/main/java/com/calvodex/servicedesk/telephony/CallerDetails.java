/*
 * Holds one incoming call's caller data and turns it into the JSON for a technician's pop-up.
 * Everything is fixed at construction except the pop-up flag, and missing values become explicit
 * markers in the JSON.
 */
package com.calvodex.servicedesk.telephony;

import org.json.JSONObject;

/**
 * The caller of an incoming call as the technician's call pop-up shows it: the number, the
 * requester found for it (-1 when none), the caller's name, the call history id (event id) and
 * whether the technician closed the pop-up.
 */
public class CallerDetails {

	private String callerNumber = null;
	private Long requesterId = null;
	private String callerName = null;
	/**
	 * -1 marks a call with no event id, and the constructor maps a null id to it.
	 */
	private long eventId = -1L;
	private String callerNumberStr = null;
	private boolean popupClosed = false;

	public CallerDetails(String callerNumber, Long requesterId, String callerName, Long eventId, String callerNumberStr) {
		this.callerNumber = callerNumber;
		this.requesterId = requesterId;
		this.callerName = callerName;
		this.eventId = eventId == null ? -1L : eventId;
		this.callerNumberStr = callerNumberStr;
	}

	public String getCallerNumber() {
		return callerNumber;
	}

	public String getCallerNumberStr() {
		return callerNumberStr;
	}

	public Long getRequesterId() {
		return requesterId;
	}

	public String getCallerName() {
		return callerName;
	}

	public long getEventId() {
		return eventId;
	}

	public boolean getPopupClosed() {
		return popupClosed;
	}

	public void setPopupClosed(boolean popupClosed) {
		this.popupClosed = popupClosed;
	}

	/**
	 * The call pop-up data for the technician the call rings at.
	 */
	public JSONObject getCallerJSON(Long techId) {
		JSONObject json = new JSONObject();
		// A null callerNumber leaves this key out, because org.json's put removes a key that is
		// given null.
		json.put("callerNumber", callerNumber);
		// JSONObject.NULL keeps the key present with a JSON null, so the pop-up always receives
		// callerNumberStr and callerName.
		json.put("callerNumberStr", callerNumberStr == null ? JSONObject.NULL : callerNumberStr);
		json.put("callerName", callerName == null ? JSONObject.NULL : callerName);
		// A missing requester is sent as -1, the same marker used for a missing event id.
		json.put("requesterId", requesterId == null ? -1L : requesterId);
		json.put("eventId", eventId);
		json.put("techId", techId);
		return json;
	}

	@Override
	public String toString() {
		return callerName + " <" + callerNumber + "> event " + eventId;
	}
}
