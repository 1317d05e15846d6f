/*
 * Holds one v2 API call for the servlet and the module executors. SDPAPIV2Servlet fills in the
 * path parts, operation, user and input through the setters. setAPIInputData must run before
 * setEntityInput, which the executor calls with its singular module name, because the entity input
 * is cut out of the stored input. Executors then read the inputs and write into output and
 * operationStatus; one form serves one call.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.form.StatusMessageForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The parsed input and the collected output of one v2 API call. The URL gives the module (entity)
 * with its id and, for a sub-module, the parent module with its id; the input_data JSON gives the
 * entity input (one object or an array under the singular module name), the list info and the
 * fields required. Executors add their output and one operation status per record.
 */
public class SDPAPIForm extends SDPBaseForm {

	private String entity = null;
	private Long entityID = null;
	/**
	 * Record ids given in the input's "ids" array; never null, since the setter replaces null with
	 * an empty list.
	 */
	private List entityIDs = new ArrayList();
	private String parentEntity = null;
	private Long parentEntityID = null;
	private String operationName = null;
	private String sophisticatedOperation = null;
	private Long technicianID = null;
	private boolean systemUser = false;
	/**
	 * Never null: the setter replaces null with an empty object.
	 */
	private JSONObject apiInputData = new JSONObject();
	private String apiInputString = null;
	/**
	 * Filled by setEntityInput; holds one JSON object per record to act on.
	 */
	private JSONArray entityInputArray = new JSONArray();
	private JSONObject listInfoJson = null;
	private boolean listInfoRequired = true;
	private List fieldsRequired = new ArrayList();
	private HttpServletRequest httpRequest = null;
	private String realPath = null;
	private boolean forMoveRequest = false;
	private boolean fromApproval = false;
	private String approvalKey = null;
	private boolean mobileClient = false;
	private SDPAPIV2ModuleExecutor executor = null;
	private JSONObject output = new JSONObject();
	/**
	 * Keyed by record id as a string, in the order the ids were first added, each id holding all
	 * statuses recorded for it.
	 */
	private LinkedHashMap<String, List<StatusMessageForm>> operationStatus = new LinkedHashMap<>();

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public Long getEntityID() {
		return entityID;
	}

	public void setEntityID(Long entityID) {
		this.entityID = entityID;
	}

	public List getEntityIDs() {
		return entityIDs;
	}

	public void setEntityIDs(List entityIDs) {
		// null becomes an empty list so callers such as execute can call isEmpty without a null
		// check.
		this.entityIDs = entityIDs == null ? new ArrayList() : entityIDs;
	}

	public String getParentEntity() {
		return parentEntity;
	}

	public void setParentEntity(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public Long getParentEntityID() {
		return parentEntityID;
	}

	public void setParentEntityID(Long parentEntityID) {
		this.parentEntityID = parentEntityID;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/** A named operation below the module, e.g. meta_info in /request_templates/meta_info. */
	public String getSophisticatedOperation() {
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation) {
		this.sophisticatedOperation = sophisticatedOperation;
	}

	public Long getTechnicianID() {
		return technicianID;
	}

	public void setTechnicianID(Long technicianID) {
		this.technicianID = technicianID;
	}

	public boolean getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(boolean systemUser) {
		this.systemUser = systemUser;
	}

	public JSONObject getAPIInputData() {
		return apiInputData;
	}

	/**
	 * Takes the whole input: the entity input is the object or array under the singular module
	 * name (or the whole input when there is none), the list info comes from list_info and the
	 * fields required from list_info.fields_required.
	 */
	public void setAPIInputData(JSONObject inputData) {
		// The old entity input is cleared here, so setEntityInput must run again after new input
		// is set.
		this.apiInputData = inputData == null ? new JSONObject() : inputData;
		this.entityInputArray = new JSONArray();
		// A list_info that is missing or is not an object leaves listInfoJson null.
		this.listInfoJson = apiInputData.optJSONObject("list_info");
		if (listInfoJson != null && listInfoJson.optJSONArray("fields_required") != null) {
			// fieldsRequired is replaced only when fields_required is an array; otherwise the
			// earlier list stays.
			this.fieldsRequired = listInfoJson.getJSONArray("fields_required").toList();
		}
	}

	/**
	 * Sets the entity input given under the module's singular name.
	 */
	public void setEntityInput(String singularName) {
		// With singular name "request", {"request":{"subject":"x"}} gives one record and
		// {"request":[{...},{...}]} gives two.
		Object input = singularName == null ? null : apiInputData.opt(singularName);
		entityInputArray = new JSONArray();
		if (input instanceof JSONArray) {
			entityInputArray = (JSONArray) input;
		} else if (input instanceof JSONObject) {
			entityInputArray.put(input);
		} else if (apiInputData.length() > 0) {
			// Without an entry under that name, the whole input minus list_info is one record; it
			// is copied through its text first so that removing list_info leaves apiInputData
			// unchanged. An empty input gives no records.
			JSONObject rest = new JSONObject(apiInputData.toString());
			rest.remove("list_info");
			entityInputArray.put(rest);
		}
	}

	public String getApiInputString() {
		return apiInputString;
	}

	public void setApiInputString(String apiInputString) {
		this.apiInputString = apiInputString;
	}

	public JSONArray getEntityInputArray() {
		return entityInputArray;
	}

	/** The i-th entity input as a map (empty when there is none). */
	public Map getEntityInputMap(int index) {
		JSONObject input = entityInputArray.optJSONObject(index);
		// Returns a new map, so changes to it do not reach the JSON input; an index past the end
		// gives an empty map.
		return input == null ? new HashMap() : new HashMap(input.toMap());
	}

	public JSONObject getListInfoJson() {
		return listInfoJson;
	}

	public void setListInfoJson(JSONObject listInfoJson) {
		this.listInfoJson = listInfoJson;
	}

	public boolean isListInfoRequired() {
		return listInfoRequired;
	}

	public void setListInfoRequired(boolean listInfoRequired) {
		this.listInfoRequired = listInfoRequired;
	}

	public List getFieldsRequired() {
		return fieldsRequired;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public HttpServletRequest getHttpWrapper() {
		// Returns the same request as getHttpRequest.
		return httpRequest;
	}

	public String getRealPath() {
		return realPath;
	}

	public void setRealPath(String realPath) {
		this.realPath = realPath;
	}

	public boolean getForMoveRequest() {
		return forMoveRequest;
	}

	public void setForMoveRequest(boolean forMoveRequest) {
		this.forMoveRequest = forMoveRequest;
	}

	public boolean getFromApproval() {
		return fromApproval;
	}

	public void setFromApproval(boolean fromApproval) {
		this.fromApproval = fromApproval;
	}

	public String getApprovalKey() {
		return approvalKey;
	}

	public void setApprovalKey(String approvalKey) {
		this.approvalKey = approvalKey;
	}

	public boolean isMobileClient() {
		return mobileClient;
	}

	public void setMobileClient(boolean mobileClient) {
		this.mobileClient = mobileClient;
	}

	/** The executor running the call. */
	public SDPAPIV2ModuleExecutor getExecutor() {
		return executor;
	}

	public void setExecutor(SDPAPIV2ModuleExecutor executor) {
		this.executor = executor;
	}

	/** Merges the keys of the given JSON into the output. */
	public void addOutput(JSONObject json) {
		if (json == null) {
			return;
		}
		for (String key : json.keySet()) {
			// A key already in the output is overwritten by the new value.
			output.put(key, json.get(key));
		}
	}

	public void addOutput(String key, Object value) {
		// null is stored as JSONObject.NULL so the key is kept, where put with null would remove
		// it.
		output.put(key, value == null ? JSONObject.NULL : value);
	}

	public JSONObject getOutput() {
		return output;
	}

	/** Records the status of the operation on one record ("0" when it concerns no record). */
	public void addOperationStatus(String id, StatusMessageForm status) {
		// A null id is filed under "0", the key the executor uses for errors that concern the
		// whole call.
		operationStatus.computeIfAbsent(id == null ? "0" : id, k -> new ArrayList<>()).add(status);
	}

	/** Adds the status messages that a page request holds: one message or a list of them. */
	public void addOperationStatus(String id, Object status) {
		// Every element of a list must be a StatusMessageForm or the cast fails; null adds
		// nothing.
		if (status instanceof List) {
			for (Object message : (List) status) {
				addOperationStatus(id, (StatusMessageForm) message);
			}
		} else if (status != null) {
			addOperationStatus(id, (StatusMessageForm) status);
		}
	}

	public Map<String, List<StatusMessageForm>> getOperationStatus() {
		// Returns the form's own map, so callers can add or clear statuses directly.
		return operationStatus;
	}

	@Override
	public String toString() {
		// A call on /requests/5/notes/7 prints "SDPAPIForm[GET requests/5/notes/7]"; unset parts
		// print as null.
		return "SDPAPIForm[" + operationName + " " + parentEntity + "/" + parentEntityID + "/" + entity + "/" + entityID + "]";
	}
}
