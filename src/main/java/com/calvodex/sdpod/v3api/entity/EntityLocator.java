/*
 * Static entry points that turn an Entity into its APIHandler and a v3 API path into a
 * URIParseResult, delegating to Entity.getHandlerInstance and URIParseResult.parse.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;

/**
 * Finds the handler of an entity and parses v3 API paths.
 */
public class EntityLocator
{
    private EntityLocator()
    {
    }

    /** The entity's handler; a handler class that cannot be made is reported as an unchecked failure. */
    public static APIHandler getEntityHandler(Entity entity)
    {
        // A null entity yields null rather than an exception.
        if (entity == null) {
            return null;
        }
        try {
            return entity.getHandlerInstance();
        } catch (SDPAPIException e) {
            // Wraps the checked SDPAPIException so that callers need no throws clause, and keeps
            // it as the cause.
            throw new IllegalStateException("No handler for entity " + entity.getName(), e);
        }
    }

    /** Parses a path such as /requests/5/notes/7/close (the /api/v3 prefix may be present). */
    public static URIParseResult getURIParseResult(String path)
    {
        return URIParseResult.parse(path);
    }
}
