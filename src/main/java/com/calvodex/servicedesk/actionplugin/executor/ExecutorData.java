/*
 * Holds what an action plugin receives: a property map and four JSON objects, set once in a
 * constructor and only read afterwards. The four-argument constructor passes null old data to the
 * five-argument one. A null property map is replaced with an empty map, so getAdditionalProps
 * never returns null, while any of the JSON getters can.
 */
package com.calvodex.servicedesk.actionplugin.executor;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The data handed to an action plugin: the additional properties of the invocation (executor
 * class, script name, menu, user...), the entity as JSON, its diff, its old data (webhooks and
 * custom functions only) and the data posted by the action's HTML form.
 */
public class ExecutorData {

	private HashMap additionalProps = null;
	private JSONObject dataJSON = null;
	private JSONObject diffJSON = null;
	private JSONObject oldDataJSON = null;
	private JSONObject htmlDataJson = null;

	public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject htmlDataJson) {
		// Old data is null here; only the five-argument form carries it.
		this(additionalProps, dataJSON, diffJSON, null, htmlDataJson);
	}

	public ExecutorData(HashMap additionalProps, JSONObject dataJSON, JSONObject diffJSON, JSONObject oldDataJSON, JSONObject htmlDataJson) {
		// A null map becomes a new empty HashMap, so plugins can call get on the result without a
		// null check.
		this.additionalProps = additionalProps == null ? new HashMap() : additionalProps;
		this.dataJSON = dataJSON;
		this.diffJSON = diffJSON;
		this.oldDataJSON = oldDataJSON;
		this.htmlDataJson = htmlDataJson;
	}

	public HashMap getAdditionalProps() {
		return additionalProps;
	}

	public JSONObject getDataJSON() {
		return dataJSON;
	}

	public JSONObject getDiffJSON() {
		return diffJSON;
	}

	public JSONObject getOldDataJSON() {
		return oldDataJSON;
	}

	public JSONObject getHtmlDataJson() {
		return htmlDataJson;
	}
}
