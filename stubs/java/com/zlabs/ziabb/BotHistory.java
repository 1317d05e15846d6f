/* Stand-in for the vendor's bot framework (com.zlabs.ziabb), which no registry serves: a plain flow engine. */
package com.zlabs.ziabb;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How often each user answered the node they are at.
 */
public class BotHistory {

    private final Map<String, String> nodeOfUser = new ConcurrentHashMap<>();
    private final Map<String, Integer> attempts = new ConcurrentHashMap<>();

    /** Counts an answer of the user at a node. */
    void record(String userId, String node) {
        if (!node.equals(nodeOfUser.put(userId, node))) {
            attempts.put(userId, 0);
        }
        attempts.merge(userId, 1, Integer::sum);
    }

    void clear(String userId) {
        nodeOfUser.remove(userId);
        attempts.remove(userId);
    }

    /** True when the user answers the same node again (a retry). */
    public boolean checkRetryAttempts(String userId) {
        return attempts.getOrDefault(userId, 0) > 1;
    }

    public int getAttempts(String userId) {
        return attempts.getOrDefault(userId, 0);
    }
}
