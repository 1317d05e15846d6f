/*
 * A DefaultEntityTransformer subtype for notifications that overrides nothing;
 * RequestNotificationTransformer extends it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base transformer of the Notification entities.
 */
public class NotificationTransformer extends DefaultEntityTransformer
{
    public NotificationTransformer()
    {
        super();
    }

    public NotificationTransformer(Entity entity)
    {
        super(entity);
    }
}
