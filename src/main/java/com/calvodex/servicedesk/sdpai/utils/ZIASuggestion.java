/*
 * Holds one suggestion record: the ids of the request and of the people, category and template
 * involved, and the prediction JSON. It also holds three JSON arrays telling which suggestions a
 * user applied, which a user discarded and which were applied automatically. All fields start null
 * and are set one at a time. The setters keep the given JSON objects themselves, so later changes
 * to those objects show through the getters.
 */
package com.calvodex.servicedesk.sdpai.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One AI suggestion made on a new request and what was done with it: the request, requester,
 * technician, category and template it got, the prediction, and the suggestions the user applied
 * or discarded and those applied automatically.
 */
public class ZIASuggestion {

	private Long workOrderId = null;
	private Long requesterId = null;
	private Long technicianId = null;
	private Long categoryId = null;
	private Long templateId = null;
	private JSONObject prediction = null;
	/**
	 * Each list is set on its own; a list never set reads as null, not as an empty array.
	 */
	private JSONArray userAppliedList = null;
	private JSONArray userDiscardList = null;
	private JSONArray ziaAppliedList = null;

	public Long getWorkOrderId() {
		return workOrderId;
	}

	public void setWorkOrderId(Long workOrderId) {
		this.workOrderId = workOrderId;
	}

	public Long getRequesterId() {
		return requesterId;
	}

	public void setRequesterId(Long requesterId) {
		this.requesterId = requesterId;
	}

	public Long getTechnicianId() {
		return technicianId;
	}

	public void setTechnicianId(Long technicianId) {
		this.technicianId = technicianId;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public JSONObject getPrediction() {
		return prediction;
	}

	public void setPrediction(JSONObject prediction) {
		this.prediction = prediction;
	}

	public JSONArray getUserAppliedList() {
		return userAppliedList;
	}

	public void setUserAppliedList(JSONArray userAppliedList) {
		this.userAppliedList = userAppliedList;
	}

	public JSONArray getUserDiscardList() {
		return userDiscardList;
	}

	public void setUserDiscardList(JSONArray userDiscardList) {
		this.userDiscardList = userDiscardList;
	}

	public JSONArray getZiaAppliedList() {
		return ziaAppliedList;
	}

	public void setZiaAppliedList(JSONArray ziaAppliedList) {
		this.ziaAppliedList = ziaAppliedList;
	}
}
