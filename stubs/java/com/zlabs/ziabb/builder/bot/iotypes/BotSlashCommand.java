/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb.builder.bot.iotypes;

import org.json.JSONObject;

/**
 * A slash command of the flow: id, name, the subroutine that handles it and the node it leads to.
 */
public class BotSlashCommand {

    private final JSONObject definition;

    public BotSlashCommand(JSONObject definition) {
        this.definition = definition;
    }

    public String getId() {
        return definition.optString("id");
    }

    public String getName() {
        return definition.optString("name");
    }

    public String getSubRoutine() {
        return definition.optString("value");
    }

    public String getForward() {
        return definition.optString("forward");
    }
}
