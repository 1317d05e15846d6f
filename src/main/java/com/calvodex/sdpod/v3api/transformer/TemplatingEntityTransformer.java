/*
 * A DefaultEntityTransformer subtype for templating entities with no overrides, so the output is
 * exactly the default transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base transformer of the TemplatingEntity entities.
 */
public class TemplatingEntityTransformer extends DefaultEntityTransformer
{
    public TemplatingEntityTransformer()
    {
        super();
    }

    public TemplatingEntityTransformer(Entity entity)
    {
        super(entity);
    }
}
