/*
 * A concrete EntityTransformer that adds no behaviour. Both constructors forward to the framework
 * base, and the other transformers in this package extend it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/**
 * The transformer of entities whose metadata names none, and base of the project's transformers.
 */
public class DefaultEntityTransformer extends EntityTransformer
{
    public DefaultEntityTransformer()
    {
        super();
    }

    public DefaultEntityTransformer(Entity entity)
    {
        super(entity);
    }
}
