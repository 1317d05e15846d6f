/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The flow of a bot: its id, start node and nodes (keyed "botId:::nodeId").
 */
public class BotFlow {

    private final String botId;
    private final String startNode;
    private final int retry;
    private final Map<String, BotNode> nodes = new LinkedHashMap<>();

    BotFlow(JSONObject json) {
        this.botId = json.getString("botId");
        this.startNode = json.optString("startNode");
        this.retry = json.optInt("retry", 3);
        JSONArray list = json.optJSONArray("nodes") != null ? json.getJSONArray("nodes") : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            BotNode node = new BotNode(botId, list.getJSONObject(i));
            nodes.put(node.getKey(), node);
        }
    }

    public String getBotId() {
        return botId;
    }

    /** The start node's id (without the bot id). */
    public String getStartNode() {
        return startNode;
    }

    public int getRetry() {
        return retry;
    }

    public Map<String, BotNode> getBotNodes() {
        return nodes;
    }

    public BotNode getBotNode(String key) {
        return nodes.get(key);
    }
}
