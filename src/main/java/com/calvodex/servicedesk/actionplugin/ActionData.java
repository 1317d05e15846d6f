/*
 * Holds the id, name, executor type and executor of one action as a value set only in the
 * constructor; none of the four is checked, so each may be null.
 */
package com.calvodex.servicedesk.actionplugin;

/**
 * One configured action of a module's action menu: its id, name, executor type and the executor
 * (class or script) that runs it.
 */
public class ActionData {

	private Long actionId = null;
	private String actionName = null;
	private String executorType = null;
	private String executor = null;

	public ActionData(Long actionId, String actionName, String executorType, String executor) {
		this.actionId = actionId;
		this.actionName = actionName;
		this.executorType = executorType;
		this.executor = executor;
	}

	public Long getActionId() {
		return actionId;
	}

	public String getActionName() {
		return actionName;
	}

	public String getExecutorType() {
		return executorType;
	}

	public String getExecutor() {
		return executor;
	}
}
