/* Stand-in for the vendor's dashboard framework (com.zoho.dashboard), which no registry serves. */
package com.zoho.dashboard.proxy;

import com.zoho.dashboard.common.params.PanelTextParam;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the product supplies for the text panels of a dashboard.
 */
public interface PanelTextProxy {

    JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap);

    JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam, Map<String, Object> contextMap);

    JSONObject getConfig(PanelTextParam panelTextParam, Map<String, Object> contextMap) throws JSONException;

    String getSummaryWidget(PanelTextParam panelTextParam, Map<String, Object> contextMap);

    String getProcessedTextData(JSONObject config, Map<String, Object> contextMap);
}
