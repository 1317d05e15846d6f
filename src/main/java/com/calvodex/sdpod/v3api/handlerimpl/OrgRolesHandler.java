/*
 * Binds organisational role entities to the default entity handling, adding no behaviour of its
 * own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of organisational role entities.
 */
public class OrgRolesHandler extends DefaultEntityHandler
{
    public OrgRolesHandler(Entity entity)
    {
        super(entity);
    }
}
