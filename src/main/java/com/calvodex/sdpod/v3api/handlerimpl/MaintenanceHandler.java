package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of scheduled maintenance entities.
 */
public class MaintenanceHandler extends DefaultEntityHandler
{
    public MaintenanceHandler(Entity entity)
    {
        super(entity);
    }
}
