/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.builder.bot.iotypes.BotSlashCommand. */
package com.zlabs.ziabb.builder.bot.iotypes;

/** BotSlashCommand. */
public class BotSlashCommand {
}
