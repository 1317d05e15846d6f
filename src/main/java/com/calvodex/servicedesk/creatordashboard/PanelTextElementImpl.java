/*
 * Serves a dashboard text panel by mostly delegating to SDPElementsImpl. getConfig copies selected
 * panel parameters into the panel's config object. getSummaryWidget turns a request or task type
 * into a count string, using getRequestCount, which calls the requests total-count API with a
 * named filter. getProcessedTextData returns translated panel text.
 */
package com.calvodex.servicedesk.creatordashboard;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.handlerimpl.CreatorDashboardHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.dashboard.common.params.PanelTextParam;
import com.zoho.dashboard.element.SDPElementsImpl;
import com.zoho.dashboard.proxy.PanelTextProxy;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

public class PanelTextElementImpl implements PanelTextProxy {
	SDPElementsImpl elementsImpl = new SDPElementsImpl();

	/**
	 * Maps each config key to the panel parameter it is read from; both "display" and "id" take
	 * the "display" parameter.
	 */
	private static Map<String, String> textConfig = Stream
			.of(new String[][] { { "display", "display" }, { "id", "display" }, { "textType", "type" }, { "requestsType", "requestsType" }, { "value", "value" }, })
			.collect(Collectors.toMap(data -> data[0], data -> data[1]));

	@Override
	public JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		return elementsImpl.updateLinkDataEdit(panelTextParam, contextMap);
	}

	@Override
	public JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		return elementsImpl.getLinkDataFromInlineMeta(panelTextParam);
	}

	@Override
	public JSONObject getConfig(PanelTextParam panelTextParam, Map<String, Object> contextMap) throws JSONException {
		// Writes into the config object the parameter holds and returns that same object, so
		// callers and the parameter share the changes.
		JSONObject configStr = (JSONObject) panelTextParam.getParam("config");
		for (String configKey : textConfig.keySet()) {
			configStr.put(configKey, panelTextParam.getParam(textConfig.get(configKey)));
		}
		return configStr;
	}

	@Override
	public String getSummaryWidget(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
		// Request types map to named list filters counted through the API; any other or missing
		// value leaves the count at 0.
		String requestType = (String) panelTextParam.getParam("requestsType");
		String taskType = (String) panelTextParam.getParam("tasksType");
		long count = 0;
		if (requestType != null) {
			switch (requestType) {
			case "pending":
				count = getRequestCount("All_Pending_Requester");
				break;
			case "onhold":
				count = getRequestCount("Onhold_Requester");
				break;
			case "completed":
				count = getRequestCount("All_Completed_Requester");
				break;
			case "awaiting_update":
				count = getRequestCount("My_Pending_Request_Awaiting_approval");
				break;
			}
		}
		// Checked after the request type, so a matching task type replaces the request count with
		// the fixed value 25, 30 or 35.
		if (taskType != null) {
			switch (taskType) {
			case "pending":
				count = 25;
				break;
			case "onhold":
				count = 30;
				break;
			case "completed":
				count = 35;
				break;
			}
		}
		return String.valueOf(count);
	}

	/**
	 * Sends {"list_info":{"filter_by":{"name":filterType}}} to /requests/_total_count and reads
	 * _total_count.requests; any failure returns 0.
	 */
	public long getRequestCount(String filterType) {
		try {
			JSONObject filter_by = new JSONObject();
			filter_by.put("name", filterType);
			JSONObject listInfo = new JSONObject();
			listInfo.put("filter_by", filter_by);
			APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation("request", null, "/requests/_total_count", EntityOperation.GET, // NO I18N
					new JSONObject().put("list_info", listInfo), null, "_total_count", null, true, true, false, false, null, Boolean.FALSE);
			JSONObject apiResult = apiRequest.result.er.getResultJSON(EntityOperation.GET);
			Long count = apiResult.getJSONObject("_total_count").getLong("requests"); // NO I18N
			return count;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return 0;
	}

	@Override
	public String getProcessedTextData(JSONObject config, Map<String, Object> contextMap) {
		// optString yields an empty string for a missing "id" or "text", so the translation lookup
		// always receives non-null arguments.
		return CreatorDashboardHandler.getTranslatedText(config.optString("id"), config.optString("text"));
	}
}
