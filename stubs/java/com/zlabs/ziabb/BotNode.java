/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A node of the flow: its sections (what it says and asks), validations (where the answer
 * leads), next node and fallback node, the latter as "botId:::nodeId".
 */
public class BotNode {

    private final String key;
    private final JSONObject definition;
    private String nextNode;
    private final String fallback;

    BotNode(String botId, JSONObject definition) {
        this.key = botId + ":::" + definition.getString("id");
        this.definition = definition;
        this.nextNode = definition.has("nextNode") ? botId + ":::" + definition.getString("nextNode") : null;
        this.fallback = definition.has("fallback") ? botId + ":::" + definition.getString("fallback") : null;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return definition.optString("name");
    }

    public String getNextNode() {
        return nextNode;
    }

    public void setNextNode(String nextNode) {
        this.nextNode = nextNode;
    }

    public String getFallback() {
        return fallback;
    }

    public JSONArray getSections() {
        return definition.optJSONArray("sections") != null ? definition.getJSONArray("sections") : new JSONArray();
    }

    public JSONArray getValidations() {
        return definition.optJSONArray("validations") != null ? definition.getJSONArray("validations") : new JSONArray();
    }
}
