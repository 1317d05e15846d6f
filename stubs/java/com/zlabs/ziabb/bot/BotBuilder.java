/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb.bot;

import com.zlabs.ziabb.Bot;
import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;

import org.json.JSONObject;

/**
 * Builds a bot from its flow JSON: "botId", "startNode", "nodes", "slash", "retry".
 */
public class BotBuilder {

    private final JSONObject json;

    private BotBuilder(JSONObject json) {
        this.json = json;
    }

    public static BotBuilder fromJSON(JSONObject json) {
        return new BotBuilder(json);
    }

    public Bot build(BotMemory memory, BotState state) {
        return new Bot(json, memory, state);
    }
}
