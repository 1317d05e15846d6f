package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base transformer of the RuleAction entities.
 */
public class RuleActionTransformer extends DefaultEntityTransformer
{
    public RuleActionTransformer()
    {
        super();
    }

    public RuleActionTransformer(Entity entity)
    {
        super(entity);
    }
}
