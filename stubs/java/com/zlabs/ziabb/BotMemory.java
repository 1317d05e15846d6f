/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.BotMemory. */
package com.zlabs.ziabb;

/** BotMemory. */
public interface BotMemory {
}
