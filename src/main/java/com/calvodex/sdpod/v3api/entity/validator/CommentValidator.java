/*
 * Applies the default entity validation to comment entities and adds no rules of its own.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base validator of comment entities.
 */
public class CommentValidator extends DefaultEntityValidator
{
    public CommentValidator(Entity entity)
    {
        super(entity);
    }
}
