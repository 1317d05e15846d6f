/*
 * Adds two public approval-level fields to ExecutorData, and both constructors leave them null. A
 * caller that has levels must assign them after construction. Otherwise the constructors pass
 * their arguments to the base ones unchanged.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Executor data of a workflow (request life cycle or approval) external action, which also
 * carries the approval level that was approved and the current level.
 */
public class ExternalActionExecutorData extends ExecutorData {

	/**
	 * Public and mutable, unlike the base fields; null means no level was given.
	 */
	public Integer approvedStage = null;
	public Integer currentStage = null;

	public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson) {
		super(additionalProps, dataJSON, diffJSON, htmlDataJson);
	}

	public ExternalActionExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldDataJSON, JSONObject htmlDataJson) {
		super(additionalProps, dataJSON, diffJSON, oldDataJSON, htmlDataJson);
	}
}
