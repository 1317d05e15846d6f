/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import com.zlabs.ziabb.utils.BotException;

import org.json.JSONObject;

/**
 * Product code the flow calls: replies of "java" validations (by keyword), slash commands, node
 * checks ("allow", or "forward" to another node) and script replies.
 */
public interface BotSubRoutine {

    JSONObject slashCommand(BotMemory memory, BotState state, String userId, String input, String action, String forward) throws BotException;

    JSONObject reply(BotMemory memory, BotState state, String userId, String input, String action) throws BotException;

    JSONObject nodeValidator(BotMemory memory, BotState state, String userId, String nodeName, String nodeId, String nodeFallback,
            String conditionFallback, String nextNode) throws BotException;

    JSONObject replyWithJS(BotMemory memory, BotState state, String userId, String input);
}
