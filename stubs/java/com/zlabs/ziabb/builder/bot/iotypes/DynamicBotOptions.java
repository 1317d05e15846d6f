/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb.builder.bot.iotypes;

import com.zlabs.ziabb.BotMemory;
import com.zlabs.ziabb.BotState;
import com.zlabs.ziabb.utils.BotException;

import org.json.JSONObject;

/**
 * Product code that fills the "dynamic" sections of nodes.
 */
public interface DynamicBotOptions {

    JSONObject getDynamicSections(String userId, BotMemory memory, BotState state, String variable) throws BotException;

    String getTitle(String userId, BotMemory memory, BotState state, String variable);

    boolean isMultiselect(String userId, BotMemory memory, BotState state, String variable);
}
