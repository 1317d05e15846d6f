/*
 * Records task custom-action triggers and their results in history, and applies the follow-up
 * operations an action returns. handlePreInvokeAction logs a TRIGGER_ entry before the action
 * runs. handleReturnOperation runs returned UPDATE_TASK, ADD_COMMENTS and ADD_WORKLOG operations
 * through SDPAPIUtil, counts failures and logs a RESULT_ entry carrying the action's message. Both
 * derive a module name from associated_entity and the operation, and pass it to
 * populateTaskHistory, which writes parent history for project or milestone task deletes, a system
 * log for general task deletes, and task or project-task history otherwise. Entity data comes from
 * new_JSON or old_JSON in the props, and diffs are delegated to CustomTriggerUtil.
 */
package com.calvodex.servicedesk.actionplugin.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.actionplugin.ActionExecutor;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskActionExecutor extends ActionExecutor {
	/**
	 * Shared literal used as the path entity, as the input_data key for updates, and in failure
	 * checks.
	 */
	private String task="task";
	private CustomTriggerUtil ctUtil=CustomTriggerUtil.getInstance();
    public TaskActionExecutor(String module) 
    {
        super(module);
    }
    
    @Override
	protected JSONObject fetchOldDataObjectAsJSON(DataObject dataObj,
			String taskid) {
    	// Returns null for every input; entity data is supplied by fetchEntityAsJSON instead.
    	return null;
	}
    
    @Override
	public JSONObject getAllowedMenus(HashMap additionalProps){
    	// Always returns null regardless of the props given.
    	return null;
    	
    }
    
	@Override
	public void handleReturnOperation(Long entityId,JSONObject returnJSON, ExecutorData executorData) {
		try {
			int failedCount = 0;
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Map<String,String> triggerResult=new HashMap(); 
			JSONObject entityJSON=executorData.getDataJSON();
			String parentEntity= entityJSON.getString("associated_entity");
			String actionName=executorData.getAdditionalProps().get("actionName").toString();
			String operation=executorData.getAdditionalProps().get("operation").toString();
			// Example: parent "milestone" with operation "Delete" gives
			// "deletemilestonetaskcustomaction", recorded as
			// "RESULT_deletemilestonetaskcustomaction"; parent "general" always gives
			// "taskcustomaction".
			String moduleName="milestone".equals(parentEntity)?"milestonetaskcustomaction":"taskcustomaction";
			
			if("Delete".equalsIgnoreCase(operation) && ("milestone".equals(parentEntity) || "project".equals(parentEntity))){
				moduleName="milestone".equals(parentEntity)?"deletemilestonetaskcustomaction":"deleteprojecttaskcustomaction";
			}
			
			if(returnJSON.has("message")){
				// The action's message becomes a "Result" entry, later written as a history diff
				// row or appended to the system log text.
				triggerResult.put("Result", returnJSON.getString("message"));
			}
			if(returnJSON.has("operations")){
				String taskEntityPath = TaskUtil.getInstance().getFullPath(task, entityId);
				JSONArray operationArr = returnJSON.getJSONArray("operations");
				for (int i = 0; i < operationArr.length(); i++) {
					// Each entry must carry operation_name and input_data; if one lacks them, a
					// JSONException skips the remaining operations and the history entry, and the
					// outer catch handles it.
					JSONObject jsonObj = (JSONObject) operationArr.get(i);
					String operationName = jsonObj.getString("operation_name");
					JSONObject inputData= jsonObj.getJSONObject("input_data");
					APIRequest req = null;
					if ("UPDATE_TASK".equalsIgnoreCase(operationName) && inputData.has(task)) {
						// general maps to "task"; milestone and project both map to
						// "project_task"; any other parent such as "change" gives "change_task".
						String entityName="general".equals(parentEntity)?task: "milestone".equals(parentEntity)? "project_task" : (parentEntity+"_"+task); 
						req = SDPAPIUtil.invokeUpdateAPI(entityName, entityId, taskEntityPath, inputData.getJSONObject(task), userId, false, false, true, false, null, false, Boolean.FALSE);
					} else if ("ADD_COMMENTS".equalsIgnoreCase(operationName) && inputData.has("comment")) {
						req = SDPAPIUtil.invokeAddAPI("comment", taskEntityPath+"/comments", inputData.getJSONObject("comment"), userId, false, false, true, false, null, false, Boolean.FALSE);
					} else if ("ADD_WORKLOG".equalsIgnoreCase(operationName) && inputData.has("worklog")) {
						req = SDPAPIUtil.invokeAddAPI("worklog", taskEntityPath+"/worklogs", inputData.getJSONObject("worklog"), userId, false, false, true, false, null, false, Boolean.FALSE);
					}
					// An unknown operation name or missing input key leaves req null when it is
					// checked here.
					if(ctUtil.isReturnOperationFailed(req, operationName, task)){
						failedCount++;
					}
				}
			}
			// Only one failure line is added, however many operations failed.
			if(failedCount > 0){
				SDResourceBundle bnd=new SDResourceBundle(userId);
				triggerResult.put("Return operations result", bnd.getString("sdp.common.failed")+" : "+bnd.getString("sdp.task.history.trigger.returnoperation.logs"));
			}
			// The result entry is written even when no operations were returned.
			populateTaskHistory(entityId,entityJSON,"RESULT_"+moduleName,operation,actionName,triggerResult);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject fetchEntityAsJSON(Long entityId, HashMap additionalProps) {
		try {
			// new_JSON wins over old_JSON; with neither key, or with null props, null is returned.
			if (additionalProps == null) {
				return null;
			}
			JSONObject obj = (JSONObject) (additionalProps.containsKey("new_JSON") ? additionalProps.get("new_JSON") : additionalProps.get("old_JSON"));
			return obj;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected JSONObject getDiffJSONObject(JSONObject oldJSON, JSONObject newJSON) {
		try {
			return ctUtil.getJSONDiff(oldJSON, newJSON);
		} catch(Exception e) {
			e.printStackTrace();
			// A diff failure yields an empty object rather than null.
			return new JSONObject();
		}
	}

	@Override
	public void handlePreInvokeAction(Long entityId,
			ExecutorData executorData) {
		try {
			JSONObject entityJSON=executorData.getDataJSON();
			String actionName=executorData.getAdditionalProps().get("actionName").toString();
			String operation=executorData.getAdditionalProps().get("operation").toString();
			String parentEntity= entityJSON.getString("associated_entity");
			String moduleName="milestone".equals(parentEntity)?"milestonetaskcustomaction":"taskcustomaction";
			
			if("Delete".equalsIgnoreCase(operation) && ("milestone".equals(parentEntity) || "project".equals(parentEntity))){
				moduleName="milestone".equals(parentEntity)?"deletemilestonetaskcustomaction":"deleteprojecttaskcustomaction";
			}
			
			// The trigger entry passes no result map, so only the action name is recorded.
			populateTaskHistory(entityId,entityJSON,"TRIGGER_"+moduleName,operation,actionName,null);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	private void populateTaskHistory(Long entityID, JSONObject entityJSON, String operation, String entityOperation, String actionName, Map<String,String> triggerResult) throws Exception {
		String parentEntity= entityJSON.getString("associated_entity");
		Long technicianID=ServiceDeskUtil.getInstance().getSystemUser();
		String projectId=null;
		String milestoneId=null;
		// Column of the new history row whose value links each diff row to that row.
		String historyId = "HISTORYID";
			
		DataObject historyDO = ResourcesUtil.getInstance().constructDataObject();
		// On delete, history goes to the parent entity; if the parent object or its history table
		// is missing, no rows are added.
		if("Delete".equalsIgnoreCase(entityOperation)){
			if(!"general".equals(parentEntity)) {
				// Entries [0] and [1] feed fillHistoryRow, and [2] names the diff table.
				String[] historyTable=ctUtil.getHistoryTableDetails(parentEntity);
				if(entityJSON.has(parentEntity) && historyTable!=null){
					JSONObject parententityJSON=entityJSON.getJSONObject(parentEntity);
					if("milestone".equals(parentEntity) && entityJSON.has("project")){
						// For milestone parents the project id comes from the project object,
						// while milestoneId stays null.
						projectId=entityJSON.getJSONObject("project").getString("id");
					} 
					Row historyRow = ctUtil.fillHistoryRow(historyTable[0], technicianID, operation, historyTable[1], parententityJSON.getLong("id"), projectId, milestoneId);
					historyDO.addRow(historyRow);
					Row historyDiffRow0 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), "TaskID", entityID.toString(), null);
					historyDO.addRow(historyDiffRow0);
					Row historyDiffRow1 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), "Title", entityJSON.getString("title"), null);
					historyDO.addRow(historyDiffRow1);
					Row historyDiffRow2 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), "Action", actionName, null);
					historyDO.addRow(historyDiffRow2);
					
					if(triggerResult != null) {
						for (Map.Entry<String, String> entry : triggerResult.entrySet()) {
							Row historyDiffRow3 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), entry.getKey(), entry.getValue(), null);
							historyDO.addRow(historyDiffRow3);
						}
					}
				}
			} else if("general".equals(parentEntity)){
				// Example log text: "TaskID:42, Title:Fix, Action:Notify, Result:done".
				String log="TaskID:"+entityID.toString()+", Title:"+entityJSON.get("title")+", Action:"+actionName;
				if(triggerResult != null){
					for (Map.Entry<String, String> entry : triggerResult.entrySet()) {
						log+=", " + entry.getKey()+":"+entry.getValue();
					}
				}
				ServiceDeskUtil.getInstance().populateSystemLog("GENERALTASK", "Custom Action triggers", log, entityOperation+"_Task", 2, 7, technicianID);
			}
		} else {
			// Project and milestone tasks switch to the projecttask tables and need a project
			// object, since getJSONObject throws without it; milestone is optional.
			String[] historyTable=ctUtil.getHistoryTableDetails("task");
			if("project".equals(parentEntity) || "milestone".equals(parentEntity)) {
				if(entityJSON.has("milestone") && entityJSON.optJSONObject("milestone")!=null){
					milestoneId=entityJSON.getJSONObject("milestone").getString("id");
				}
				projectId=entityJSON.getJSONObject("project").getString("id");
				historyTable=ctUtil.getHistoryTableDetails("projecttask");
			}
			// Outside deletes, the history row is keyed on the task itself.
			Row historyRow = ctUtil.fillHistoryRow(historyTable[0], technicianID, operation, historyTable[1], entityID, projectId, milestoneId);
			historyDO.addRow(historyRow);
			Row historyDiffRow0 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), "Action", actionName, null);
			historyDO.addRow(historyDiffRow0);
			
			if(triggerResult != null) {
				for (Map.Entry<String, String> entry : triggerResult.entrySet()) {
					Row historyDiffRow1 = ctUtil.fillHistoryDiffRow(historyTable[2], historyRow.get(historyId), entry.getKey(), entry.getValue(), null);
					historyDO.addRow(historyDiffRow1);
				}
			}
		}
		// Runs even when no rows were added, as in general task deletes, which only write the
		// system log.
		ResourcesUtil.getInstance().add(historyDO);
	 }
}
