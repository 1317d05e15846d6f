package com.calvodex.sdpod.v3api.entity;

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

    public static APIHandler getEntityHandler(Entity entity)
    {
        return entity == null ? null : entity.getHandlerInstance();
    }

    /** Parses a path such as /requests/5/notes/7/close (the /api/v3 prefix may be present). */
    public static URIParseResult getURIParseResult(String path)
    {
        return URIParseResult.parse(path);
    }
}
