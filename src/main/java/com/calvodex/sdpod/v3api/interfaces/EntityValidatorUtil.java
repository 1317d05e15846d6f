/*
 * Returns the validator that the given entity holds; the entity must not be null.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;

/**
 * Gives the validator the metadata names for an entity.
 */
public class EntityValidatorUtil
{
    private EntityValidatorUtil()
    {
    }

    public static DefaultEntityValidator getEntityValidatorInstance(Entity entity)
    {
        return entity.getValidator();
    }
}
