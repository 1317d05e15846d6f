/*
 * A plain base type that behaves exactly like the default entity handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of admin (configuration) entities.
 */
public class AdminEntityHandler extends DefaultEntityHandler
{
    public AdminEntityHandler(Entity entity)
    {
        super(entity);
    }
}
