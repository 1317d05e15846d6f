package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base validator of entities created from templates.
 */
public class TemplatingEntityValidator extends DefaultEntityValidator
{
    public TemplatingEntityValidator(Entity entity)
    {
        super(entity);
    }
}
