/*
 * Builds a JSON input from the executor data and hands it, with a function id, to
 * CustomFunctionUtil.executeScript, whose JSON result is returned unchanged.
 */
package com.calvodex.servicedesk.actionplugin;

import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.actionplugin.executor.ActionInterface;
import com.calvodex.servicedesk.actionplugin.executor.ExecutorData;

import org.json.JSONObject;

/**
 * Runs the custom function of an action (additional property custom_function_id) with the
 * entity's data, its diff and its old data as input, and returns the function's result.
 */
public class CustomFunctionScriptExecutor implements ActionInterface {

	@Override
	public JSONObject execute(ExecutorData executorData) throws Exception {
		Object functionId = executorData.getAdditionalProps().get("custom_function_id");
		// A missing id gives a failure result instead of an exception.
		if (functionId == null) {
			return new JSONObject().put("result", "failure").put("message", "No custom function given");
		}
		JSONObject input = new JSONObject();
		// Null parts become empty objects, so the function always receives all three keys.
		input.put("data", executorData.getDataJSON() == null ? new JSONObject() : executorData.getDataJSON());
		input.put("diff", executorData.getDiffJSON() == null ? new JSONObject() : executorData.getDiffJSON());
		input.put("old_data", executorData.getOldDataJSON() == null ? new JSONObject() : executorData.getOldDataJSON());
		// The id may be stored as a number or as text; toString followed by Long.valueOf reads
		// either, and non-numeric text throws NumberFormatException.
		return CustomFunctionUtil.executeScript(Long.valueOf(functionId.toString()), input);
	}
}
