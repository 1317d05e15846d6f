package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base transformer of the Comment entities.
 */
public class CommentTransformer extends DefaultEntityTransformer
{
    public CommentTransformer()
    {
        super();
    }

    public CommentTransformer(Entity entity)
    {
        super(entity);
    }
}
