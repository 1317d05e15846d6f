/*
 * Sets the contract of an action plugin: a single execute call takes the ExecutorData and returns
 * the plugin's result JSON.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import org.json.JSONObject;

/**
 * An action plugin: runs with the executor data of an entity and returns the result JSON
 * ("result" and "message", plus what the plugin hands back for the entity).
 */
public interface ActionInterface {

	public JSONObject execute(ExecutorData executorData) throws Exception;
}
