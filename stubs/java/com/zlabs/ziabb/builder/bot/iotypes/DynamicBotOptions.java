/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.builder.bot.iotypes.DynamicBotOptions. */
package com.zlabs.ziabb.builder.bot.iotypes;

/** DynamicBotOptions. */
public interface DynamicBotOptions {
}
