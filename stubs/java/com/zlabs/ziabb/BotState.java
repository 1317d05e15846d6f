/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

/**
 * The node each user is at, as "botId:::nodeId".
 */
public interface BotState {

    String getState(String userId);

    void setState(String userId, String state);
}
