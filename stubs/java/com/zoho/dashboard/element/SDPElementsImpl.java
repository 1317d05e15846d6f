/* Stand-in for the vendor's dashboard framework (com.zoho.dashboard), which no registry serves. */
package com.zoho.dashboard.element;

import com.zoho.dashboard.common.params.PanelTextParam;

import java.util.Map;

import org.json.JSONObject;

/**
 * Link data of dashboard text panels: kept in the panel's inline meta (parameter "inlineMeta",
 * key "linkData") and changed by an edit (parameter "linkData").
 */
public class SDPElementsImpl {

    /** The link data kept in the panel's inline meta; empty when it has none. */
    public JSONObject getLinkDataFromInlineMeta(PanelTextParam panelTextParam) {
        JSONObject inlineMeta = toJSON(panelTextParam.getParam("inlineMeta"));
        JSONObject linkData = inlineMeta.optJSONObject("linkData");
        return linkData != null ? linkData : new JSONObject();
    }

    /** The link data after an edit: the inline meta's link data with the edited keys replaced. */
    public JSONObject updateLinkDataEdit(PanelTextParam panelTextParam, Map<String, Object> contextMap) {
        JSONObject linkData = getLinkDataFromInlineMeta(panelTextParam);
        JSONObject edited = toJSON(panelTextParam.getParam("linkData"));
        for (String key : edited.keySet()) {
            linkData.put(key, edited.get(key));
        }
        return linkData;
    }

    private static JSONObject toJSON(Object value) {
        if (value instanceof JSONObject) {
            return new JSONObject(value.toString());
        }
        return value != null ? new JSONObject(value.toString()) : new JSONObject();
    }
}
