/*
 * Uses the default entity handling unchanged; it only gives comment entities their own handler
 * type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of comment entities.
 */
public class CommentHandler extends DefaultEntityHandler
{
    public CommentHandler(Entity entity)
    {
        super(entity);
    }
}
