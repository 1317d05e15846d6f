/*
 * Lists the six custom triggers of tasks, with criteria taken from the task entity and the select
 * query reading TaskDetails. The order is fixed: created, edited, both, deleted, triggered and
 * schedule changed. The first three reuse the request auto-action resource keys and the last three
 * use task-specific keys. Criteria handling is inherited from EntityCustomTriggerConfig, and the
 * single instance is made on the first getInstance call.
 */
package com.calvodex.servicedesk.actionplugin.config;

import com.adventnet.servicedesk.utils.SDResourceBundle;

import org.json.JSONArray;

/**
 * Custom trigger configuration of tasks. Triggers: 1 created, 2 edited, 3 created or edited,
 * 4 deleted, 5 triggered, 6 schedule changed.
 */
public class TaskCustomTriggerImpl extends EntityCustomTriggerConfig {

	/**
	 * Created on the first getInstance call and then shared by all callers.
	 */
	private static TaskCustomTriggerImpl instance = null;

	private TaskCustomTriggerImpl() {
		// "task" names the v3 entity whose fields form the criteria, and TaskDetails is the table
		// that the select query reads.
		super("task", "TaskDetails");
	}

	public static TaskCustomTriggerImpl getInstance() {
		if (instance == null) {
			instance = new TaskCustomTriggerImpl();
		}
		return instance;
	}

	public JSONArray getOperationsInfo() throws Exception {
		SDResourceBundle bnd = ChangeCustomTriggerImpl.getBundle();
		JSONArray triggerInfo = new JSONArray();
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_CREATE", "sdp.request.externalaction.autoaction.create.tooltip", "sdp.admin.brule.whentoexec.created", "sdp.request.externalaction.autoaction.executeaction.created"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_EDIT", "sdp.request.externalaction.autoaction.edit.tooltip", "sdp.admin.brule.whentoexec.edited", "sdp.request.externalaction.autoaction.executeaction.edited"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_BOTH", "sdp.request.externalaction.autoaction.both.tooltip", "sdp.admin.brule.whentoexec.createdandedited", "sdp.request.externalaction.autoaction.executeaction.both"));
		// From this entry on, every key is task-specific: the tooltip, the list name and the
		// select name each sit under sdp.task.externalaction.autoaction.
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_DELETE", "sdp.task.externalaction.autoaction.delete.tooltip", "sdp.task.externalaction.autoaction.delete", "sdp.task.externalaction.autoaction.executeaction.delete"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_TRIGGERED", "sdp.task.externalaction.autoaction.triggered.tooltip", "sdp.task.externalaction.autoaction.triggered", "sdp.task.externalaction.autoaction.executeaction.triggered"));
		triggerInfo.put(ChangeCustomTriggerImpl.trigger(bnd, "TASK_SCHEDULE_CHANGE", "sdp.task.externalaction.autoaction.schedulechange.tooltip", "sdp.task.externalaction.autoaction.schedulechange", "sdp.task.externalaction.autoaction.executeaction.schedulechange"));
		return triggerInfo;
	}
}
