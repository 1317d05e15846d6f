/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import java.util.Map;

/**
 * What the bot remembers per user: variable name to value. load(user) gives the user's live map.
 */
public interface BotMemory {

    Map<String, String> load(String userId);

    String load(String userId, String variable);

    void save(String userId, String variable, String value);
}
