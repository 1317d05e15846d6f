/*
 * Kinds of write a listener hears, with two ways to get one: from an API request or from an
 * operation.
 */
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;

/**
 * The kind of database event a listener hears: a row added, updated, deleted or moved to trash.
 */
public enum EventType
{
    ADD, UPDATE, DELETE, MARKED_AS_DELETED;

    /** The event type of an API call's operation (GET gives null). */
    public static EventType getEventType(APIRequest request)
    {
        // A missing request or operation gives null rather than failing.
        if (request == null || request.operation == null) {
            return null;
        }
        switch (request.operation) {
            case ADD:
                return ADD;
            case UPDATE:
                return UPDATE;
            case DELETE:
                return DELETE;
            // Only add, update and delete map to an event type. MARKED_AS_DELETED never comes from
            // either method.
            default:
                return null;
        }
    }

    public static EventType getEventType(EntityOperation operation)
    {
        // Compared with ==, so a null operation falls through to null.
        if (operation == EntityOperation.ADD) {
            return ADD;
        }
        if (operation == EntityOperation.UPDATE) {
            return UPDATE;
        }
        if (operation == EntityOperation.DELETE) {
            return DELETE;
        }
        return null;
    }
}
