/* Stand-in for the vendor's dashboard framework (com.zoho.dashboard), which no registry serves. */
package com.zoho.dashboard.common.params;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a text panel of a dashboard (its configuration, link data, filters).
 */
public class PanelTextParam {

    private final Map<String, Object> params;

    public PanelTextParam(Map<String, Object> params) {
        this.params = params != null ? new HashMap<>(params) : new HashMap<>();
    }

    public Object getParam(String name) {
        return params.get(name);
    }
}
