/*
 * Adds nothing to DefaultEntityTransformer, so workflow rule records get the default
 * transformation.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base transformer of the WFRule entities.
 */
public class WFRuleTransformer extends DefaultEntityTransformer
{
    public WFRuleTransformer()
    {
        super();
    }

    public WFRuleTransformer(Entity entity)
    {
        super(entity);
    }
}
