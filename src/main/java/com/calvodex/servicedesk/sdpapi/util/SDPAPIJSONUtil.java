/*
 * Reads one named object of JSON input as flat string properties and builds the JSON responses of
 * operations. getElementAsProperties parses the text and lets findElement search nested objects
 * depth first. Both response builders put a result object with statuscode 200 under "operation",
 * and getJSONResponseString adds to it the details map as converted by toJSON.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.calvodex.servicedesk.sdpapi.SDPAPIException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON input and output of the old API: {"operation":{"details":{...}}} input elements as
 * properties, and the operation response {"operation":{"result":{...},"details":...}}.
 */
public class SDPAPIJSONUtil {

	private static SDPAPIJSONUtil instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized SDPAPIJSONUtil getInstance() {
		if (instance == null) {
			instance = new SDPAPIJSONUtil();
		}
		return instance;
	}

	public Properties getElementAsProperties(String inputJSON, String elementName) throws Exception {
		// Blank input fails with code 4000 before parsing; text that is not a JSON object makes
		// the constructor throw.
		if (inputJSON == null || inputJSON.trim().isEmpty()) {
			throw new SDPAPIException("Input data is empty", 4000);
		}
		JSONObject input = new JSONObject(inputJSON);
		JSONObject element = findElement(input, elementName);
		Properties props = new Properties();
		if (element != null) {
			Iterator<String> keys = element.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = element.get(key);
				// JSON null becomes an empty string and every other value its text, so
				// {"subject":"x","priority":null} gives subject=x and priority=""; when no object
				// matches, the properties stay empty.
				props.setProperty(key, JSONObject.NULL.equals(value) ? "" : value.toString());
			}
		}
		return props;
	}

	/**
	 * The response of a successful operation on a module record, e.g. "Request 5 repli(ed)".
	 */
	public String getJSONResponse(String entityId, String operation, String module) throws Exception {
		JSONObject result = new JSONObject();
		result.put("status", "Success");
		result.put("statuscode", 200);
		// "ed" is added only after an operation ending in "i": module "Request", operation "add"
		// and id "5" give "Request add successfully for id 5".
		result.put("message", module + " " + operation + (operation.endsWith("i") ? "ed" : "") + " successfully for id " + entityId);
		return new JSONObject().put("operation", new JSONObject().put("result", result)).toString();
	}

	public String getJSONResponseString(LinkedHashMap details, String status) throws Exception {
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("statuscode", 200);
		JSONObject operation = new JSONObject();
		operation.put("result", result);
		operation.put("details", toJSON(details));
		return new JSONObject().put("operation", operation).toString();
	}

	/**
	 * Recurses through maps (keys turned into strings) and iterables; null becomes JSONObject.NULL
	 * so the key stays in the output.
	 */
	private Object toJSON(Object value) {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Object e : ((Map) value).entrySet()) {
				Map.Entry entry = (Map.Entry) e;
				obj.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
			}
			return obj;
		}
		if (value instanceof Iterable) {
			JSONArray arr = new JSONArray();
			for (Object o : (Iterable) value) {
				arr.put(toJSON(o));
			}
			return arr;
		}
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * Returns the first object-valued key matching the name without case, checking each key before
	 * descending into its value; values inside arrays are not searched.
	 */
	private JSONObject findElement(JSONObject json, String name) {
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = json.get(key);
			if (key.equalsIgnoreCase(name) && value instanceof JSONObject) {
				return (JSONObject) value;
			}
			if (value instanceof JSONObject) {
				JSONObject found = findElement((JSONObject) value, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
