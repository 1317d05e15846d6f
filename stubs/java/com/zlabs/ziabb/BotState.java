/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.BotState. */
package com.zlabs.ziabb;

/** BotState. */
public interface BotState {
}
