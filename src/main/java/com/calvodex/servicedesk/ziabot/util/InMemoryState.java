/*
 * Keeps each user's bot state in a ConcurrentHashMap inside this server, so the states last only
 * as long as the instance and are not seen by other servers.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bot state kept in this server's memory: the node ("botId:::nodeId") each user bot id is at;
 * null for a user who has not started.
 */
public class InMemoryState implements BotState {

    private final Map<String, String> states = new ConcurrentHashMap<>();

    @Override
    public String getState(String userId) {
        return states.get(userId);
    }

    @Override
    public void setState(String userId, String state) {
        // ConcurrentHashMap rejects null values, so a null state removes the entry instead.
        // getState then returns null again, as it does for a user who has not started.
        if (state == null) {
            states.remove(userId);
        } else {
            states.put(userId, state);
        }
    }
}
