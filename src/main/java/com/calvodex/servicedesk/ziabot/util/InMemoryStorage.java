/*
 * Keeps each user's bot variables in maps held inside this server, one map per user id. Both
 * load(user, variable) and save go through load(user), so reading any variable of an unknown user
 * creates an empty map for that user.
 */
package com.calvodex.servicedesk.ziabot.util;

import com.zlabs.ziabb.BotMemory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bot memory kept in this server's memory: per user bot id, a map of variable name to value.
 * load(user) gives the user's live map, created on first use, so callers change it in place.
 */
public class InMemoryStorage implements BotMemory {

    private final Map<String, Map<String, String>> memory = new ConcurrentHashMap<>();

    @Override
    public Map<String, String> load(String userId) {
        // computeIfAbsent on the ConcurrentHashMap makes concurrent first calls for one user get
        // the same map. synchronizedMap locks each get and put, but a caller iterating the
        // returned map must lock it itself.
        return memory.computeIfAbsent(userId, k -> Collections.synchronizedMap(new HashMap<>()));
    }

    @Override
    public String load(String userId, String variable) {
        return load(userId).get(variable);
    }

    @Override
    public void save(String userId, String variable, String value) {
        load(userId).put(variable, value);
    }
}
