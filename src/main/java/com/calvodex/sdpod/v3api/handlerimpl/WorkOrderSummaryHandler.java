/*
 * Computes per-work-order summary counts (tasks, checklists, dependencies, notes, linked requests,
 * purchase orders and requests, worklogs) for the summary API. A bulk call to getSummary first
 * checks the caller and field list, then fetchBulkDataFromDB loads the task, checklist and
 * dependency maps for every ID in one pass and stores them on the current APIRequest as transient
 * values under "tasksHash", "checklistsHash" and "depRequestHash". getSummaryData then builds one
 * JSON object per work order through getSummaryInfo, whose lookup helpers reuse those maps or,
 * when absent, load a one-ID map and store it under the same key. Non-technicians get only the
 * fields that getRequesterFields allows.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.servlet.util.RequestSummaryUtil;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.RequestDependencyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handler.SummaryAPIHandler;
import com.calvodex.sdpod.v3api.utils.ChecklistUtil;
import com.calvodex.sdpod.v3api.utils.WorklogUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkOrderSummaryHandler extends SummaryAPIHandler{
	
	private static Logger logger = Logger.getLogger(WorkOrderSummaryHandler.class.getName());
	
	/**
	 * Whitelist used by getFieldsToReturn whenever the list info names fields, whether or not the
	 * call is bulk; a requested name outside this list is dropped from the response.
	 */
	private static List<String> supportedFieldsForBulkOperation = Arrays.asList("task_pending_count", "task_completed_count", "task_total_count", 
			"my_task_pending_count", "my_task_completed_count", "has_pending_dependency", "checklists_completed_count", "checklists_pending_count", "checklists_total_count");

	public WorkOrderSummaryHandler(Entity entity) {
		super(entity);
	}
	
	/**
	 * The parent operation is set to GET before either branch, so the superclass check treats a
	 * summary read as a read of the parent; bulk operations return true without that check.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		info.parentOpertionToCheck = EntityOperation.GET;
		if(apiRequest.isBulkOperation()) {
			return true;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	/**
	 * Only the bulk path does extra work here; a single-record call goes straight to the
	 * superclass. Bulk calls fail with 4002 when not from the client and with 4001 when no list
	 * info or required-field list is given.
	 */
	@Override
	public APIResult getSummary(APIRequest request) throws Exception {
		InputData inputData = request.inputData;
		Long[] ids = null;
		if (request.isBulkOperation()) {
			ids = inputData.getEntityIDs();
			if(request.requestPolicy.fromClient == false){
				throw new SDPAPIException(4002);
			}
			ListInfo listInfo = inputData.getListInfo();
			if(listInfo == null || listInfo.getRequiredFields() == null) {
				throw new SDPAPIException(4001);
			}else {
				List<String> summaryFieldNames = listInfo.getRequiredFields();
				// The IDs are copied into an ArrayList because the validation call takes and
				// returns that type; its returned list, not the raw IDs, drives the preload.
				ArrayList<Long> requestsList = new ArrayList<>(Arrays.asList(ids));
				requestsList = RequestSummaryUtil.getInstance().validateSummaryAPIForRequests(requestsList);
				fetchBulkDataFromDB(requestsList, summaryFieldNames);
			}
		}
		return super.getSummary(request); 
	}
	
	/**
	 * Each map is fetched only when at least one field needing it was requested, and is stored on
	 * the request so the per-ID lookups find it instead of querying one ID at a time.
	 */
	private void fetchBulkDataFromDB(ArrayList<Long> requestIdArr, List<String> summaryFieldNames) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();

		if(summaryFieldNames.contains("dependency_count") || summaryFieldNames.contains("has_pending_dependency")) {
			HashMap depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
			apiRequest.setTransientValue("depRequestHash", depRequestHash);
		}
		
		if(summaryFieldNames.contains("task_pending_count") || summaryFieldNames.contains("task_completed_count") || 
				summaryFieldNames.contains("task_total_count") || summaryFieldNames.contains("my_task_pending_count") || summaryFieldNames.contains("my_task_completed_count")) {
			HashMap tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
			apiRequest.setTransientValue("tasksHash", tasksHash);
		}
		if(summaryFieldNames.contains("checklists_completed_count") || summaryFieldNames.contains("checklists_pending_count") || 
				summaryFieldNames.contains("checklists_total_count")) {
			HashMap checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
			apiRequest.setTransientValue("checklistsHash", checklistsHash);
		}
	}
	
	/**
	 * An empty field list yields an empty object, without even the "id" key. Fields a requester
	 * may not see are left out entirely rather than returned as null; for example a requester
	 * asking for note_count and dependency_count gets only note_count.
	 */
	public JSONObject getSummaryData(Long woID, NavigationInfo parentInfo, ListInfo listInfo, List<Field> requiredFields) throws Exception {
		if(requiredFields.size() == 0){
			return new JSONObject();
		}
		JSONObject returnJson = new JSONObject();
		Boolean isTechnician = HdServiceDeskUtil.getInstance().isTechnician();
		List requesterFields = null;
		// requesterFields stays null for technicians; the short-circuit on isTechnician below
		// keeps it from being dereferenced.
		if(!isTechnician){
			requesterFields = getRequesterFields(woID);
		}
		for(Field field : requiredFields){
			String fieldName = field.getName();
			if(isTechnician || requesterFields.contains(fieldName)) {
				returnJson.put(field.getName(), getSummaryInfo(woID, fieldName, isTechnician));
			}
		}

		// Bulk responses carry the ID so each summary object can be matched to its work order.
		if(APIContext.getAPIRequest().isBulkOperation()) {
			returnJson.put("id", woID);
		}
		return returnJson;
	}
	
	/**
	 * The returned array is read by getSummaryInfo as index 0 pending, 1 completed, 2 the caller's
	 * pending and 3 the caller's completed task counts. When no map was preloaded, a map for this
	 * ID alone is loaded and cached, so a second task field for the same work order reuses it.
	 */
	private Long[] getTasksForID(Long woID) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		HashMap tasksHash = (HashMap)apiRequest.getTransientValue("tasksHash");
		if(tasksHash == null) {
			ArrayList requestIdArr = new ArrayList();
			requestIdArr.add(woID);
			tasksHash = WorkOrderUtil.getInstance().getTasksForRequests(requestIdArr);
			apiRequest.setTransientValue("tasksHash", tasksHash);
		}
		// A work order with no entry yields null, which the callers turn into a count of 0.
		if(tasksHash.containsKey(woID)){
			return (Long[])tasksHash.get(woID);
		}
		return null;
	}
	
	/**
	 * Same cache-or-load pattern as getTasksForID, for the checklist map; each value is a JSON
	 * object holding "pending", "completed" and "all" counts.
	 */
	private JSONObject getChecklistsForID(Long woID) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		
		HashMap checklistsHash = (HashMap)apiRequest.getTransientValue("checklistsHash");
		if(checklistsHash == null) {
			ArrayList requestIdArr = new ArrayList();
			requestIdArr.add(woID);
			checklistsHash = ChecklistUtil.getChecklistsForRequest(requestIdArr);
			apiRequest.setTransientValue("checklistsHash", checklistsHash);
		}
		if(checklistsHash.containsKey(woID)){
			return (JSONObject)checklistsHash.get(woID);
		}
		return null;
	}

	/**
	 * Field names are matched in order and the first match returns. An unmatched name, or any
	 * exception from a lookup, ends in JSONObject.NULL, so one failing field does not abort the
	 * others.
	 */
	private Object getSummaryInfo(Long woID, String fieldName, Boolean isTechnician){
		try {
			if ("task_pending_count".equals(fieldName)) {
				Long tasksPendingCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					tasksPendingCount = tasks[0];
				}
				return tasksPendingCount;
			}
			if ("task_completed_count".equals(fieldName)) {
				Long tasksCompletedCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					tasksCompletedCount = tasks[1];
				}
				return tasksCompletedCount;
			}
			// The total is the sum of pending and completed; for example an entry of {3, 5, ...}
			// gives 8.
			if ("task_total_count".equals(fieldName)) {
				Long tasksTotalCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					tasksTotalCount = tasks[0] + tasks[1];
				}
				return tasksTotalCount;
			}
			if ("task_total_count".equals(fieldName)) {
				Long tasksTotalCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					tasksTotalCount = tasks[0] + tasks[1];
				}
				return tasksTotalCount;
			}
			if ("my_task_pending_count".equals(fieldName)) {
				Long myTasksPendingCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					myTasksPendingCount = tasks[2];
				}
				return myTasksPendingCount;
			}
			if ("my_task_completed_count".equals(fieldName)) {
				Long myTasksCompletedCount = 0L;
				Long[] tasks = getTasksForID(woID);
				if(tasks != null) {
					myTasksCompletedCount = tasks[3];
				}
				return myTasksCompletedCount;
			}
			if ("purchase_order_count".equals(fieldName)) {
				return RequestSummaryUtil.getInstance().getAssociatedPOCount(woID);
			}
			if ("purchase_request_count".equals(fieldName)) {
				return RequestSummaryUtil.getInstance().getAssociatedPRCount(woID);
			}
			if ("dependency_count".equals(fieldName)) {
				return RequestSummaryUtil.getInstance().getDependencyCount(woID);
			}
			// Uses the same cache-or-load pattern as the task and checklist helpers, keyed by
			// "depRequestHash".
			if ("has_pending_dependency".equals(fieldName)) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				HashMap depRequestHash = (HashMap)apiRequest.getTransientValue("depRequestHash");
				if(depRequestHash == null) {
					ArrayList requestIdArr = new ArrayList();
					requestIdArr.add(woID);
					depRequestHash = RequestDependencyUtil.getInstance().getDependencyReqDetails(requestIdArr);
					apiRequest.setTransientValue("depRequestHash", depRequestHash);
				}
				Boolean hasPendingDepRequests = (Boolean) depRequestHash.get(woID);
				// A work order missing from the map is reported as having no pending dependency
				// rather than null.
				hasPendingDepRequests = (hasPendingDepRequests == null) ? false : hasPendingDepRequests.booleanValue();
				return hasPendingDepRequests;
			}
			if ("note_count".equals(fieldName)) {
				return RequestSummaryUtil.getInstance().getAssociatedNotesCount(woID,isTechnician);
			}
			if ("link_request_count".equals(fieldName)) {
				return RequestSummaryUtil.getInstance().getLinkedRequestCount(woID);
			}
			if ("checklists_pending_count".equals(fieldName)) {
				Long checklistsPendingCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj != null) {
					// getLong throws when the key is missing, which the catch below turns into
					// JSONObject.NULL.
					checklistsPendingCount = jObj.getLong("pending");	
				}
				return checklistsPendingCount;
			}
			if ("checklists_completed_count".equals(fieldName)) {
				Long checklistsCompletedCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj != null) {
					checklistsCompletedCount = jObj.getLong("completed");	
				}
				return checklistsCompletedCount;
			}
			if ("checklists_total_count".equals(fieldName)) {
				Long checklistsTotalCount = 0L;
				JSONObject jObj = getChecklistsForID(woID);
				if(jObj != null) {
					checklistsTotalCount = jObj.getLong("all");	
				}
				return checklistsTotalCount;
			}

			// worklog_count is answered only when both the deployment check and the feature flag
			// pass; otherwise the name falls through to JSONObject.NULL.
			if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.IS_WORKLOG_COUNT_ENABLED && "worklog_count".equals(fieldName)){
				int worklog_count = WorklogUtil.getInstance().getWorklogCount("request",woID);
				return worklog_count;
			}
		}
		catch (Exception e) {
			// The exception is logged at INFO and its stack trace printed, and the method carries
			// on to return JSONObject.NULL.
			logger.log(Level.INFO, "Exception while getting request summary data. Message ---> "+e.getMessage());
			e.printStackTrace();
		}
		return JSONObject.NULL;
	}

	/**
	 * note_count is always allowed. The three task counts are added only for single-record calls
	 * where the requester may view this work order's tasks; if that check throws, the list stays
	 * at note_count alone.
	 */
	private ArrayList getRequesterFields(Long woId){
		ArrayList requesterFields = new ArrayList();
		requesterFields.add("note_count");
		try{
			APIRequest apiRequest = APIContext.getAPIRequest();

			if (!apiRequest.isBulkOperation() && TaskScopeUtils.getInstance().canRequesterViewTasks(woId)) {
				requesterFields.add("task_total_count");
				requesterFields.add("task_completed_count");
				requesterFields.add("task_pending_count");
			}
		} catch (Exception ex){
			logger.log(Level.INFO, "Exception while getting can Requester View Tasks", ex);
		}
		return requesterFields;
	}
	
	/**
	 * With list info, the result keeps only whitelisted names that resolve to an entity field, in
	 * the order requested; list info with no required fields gives an empty list. Without list
	 * info, every entity field is returned, except that has_pending_dependency is dropped outside
	 * bulk operations.
	 */
	@Override
	protected List<Field> getFieldsToReturn(ListInfo listInfo) {
		Boolean isBulkOperation = APIContext.getAPIRequest().isBulkOperation();
		List<Field> summaryFields = new ArrayList<Field>();
		if(listInfo != null) {
			List<String> summaryFieldNames = listInfo.getRequiredFields();
			if(summaryFieldNames != null) {
				for(String fieldName : summaryFieldNames) {
					if(supportedFieldsForBulkOperation.contains(fieldName)) {
						Field field = EntityFields.getFieldByName(entity, fieldName);
						if(field != null) {
							summaryFields.add(field);
						}
					}
				}
			}
		} else if(summaryFields.isEmpty()){
			for(Field field : EntityFields.getFields(entity)) {
				if(!isBulkOperation && field.getName().equals("has_pending_dependency")) {
					continue;
				}
				summaryFields.add(field);
			}
		}
		return summaryFields;
	}
}
