package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of attachment-field entities.
 */
public class AttachmentFieldHandler extends DefaultEntityHandler
{
    public AttachmentFieldHandler(Entity entity)
    {
        super(entity);
    }
}
