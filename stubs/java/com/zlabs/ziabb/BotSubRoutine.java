/* Stand-in for outside code that no registry serves: com.zlabs.ziabb.BotSubRoutine. */
package com.zlabs.ziabb;

/** BotSubRoutine. */
public interface BotSubRoutine {
}
