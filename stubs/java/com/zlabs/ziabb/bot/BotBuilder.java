/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.bot.BotBuilder. */
package com.zlabs.ziabb.bot;

/** BotBuilder. */
public class BotBuilder {
}
