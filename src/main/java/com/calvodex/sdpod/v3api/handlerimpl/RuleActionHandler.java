/*
 * Binds rule action entities to the default entity handling, adding no behaviour of its own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of rule action entities.
 */
public class RuleActionHandler extends DefaultEntityHandler
{
    public RuleActionHandler(Entity entity)
    {
        super(entity);
    }
}
