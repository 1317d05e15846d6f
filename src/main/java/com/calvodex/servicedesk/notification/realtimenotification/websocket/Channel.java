/*
 * Tracks one page channel as a map from user id to that user's set of session ids.
 * NotificationUtil creates channels, calls addUser and removeUser, and drops a channel once
 * isEmpty is true. Every access to the map goes through a synchronized method, so the counts
 * returned always match the state at that moment.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The users who have one page open (e.g. request##5, the page of request 5), each with the sessions in
 * which they have it open.
 */
public class Channel
{
    private final String name;
    /**
     * Insertion-ordered, so getUsers lists users in the order they first opened the page; a
     * repeated session id for the same user counts only once.
     */
    private final Map<String, Set<String>> userSessions = new LinkedHashMap<>();

    public Channel(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    /** Adds the user's session; returns how many sessions the user now has on the page. */
    synchronized int addUser(String userId, String sessionId)
    {
        Set<String> sessions = userSessions.computeIfAbsent(userId, k -> new LinkedHashSet<>());
        sessions.add(sessionId);
        return sessions.size();
    }

    /** Removes the user's session; returns how many sessions the user still has on the page. */
    synchronized int removeUser(String userId, String sessionId)
    {
        Set<String> sessions = userSessions.get(userId);
        if (sessions == null) {
            return 0;
        }
        sessions.remove(sessionId);
        // Dropping the user when the last session leaves is what lets isEmpty turn true, so the
        // owner can remove the channel.
        if (sessions.isEmpty()) {
            userSessions.remove(userId);
            return 0;
        }
        return sessions.size();
    }

    synchronized boolean isEmpty()
    {
        return userSessions.isEmpty();
    }

    /** The ids (text) of the users on the page. */
    public synchronized Object[] getUsers()
    {
        // Returns a snapshot array, so callers can loop over it while other users join or leave.
        return userSessions.keySet().toArray();
    }
}
