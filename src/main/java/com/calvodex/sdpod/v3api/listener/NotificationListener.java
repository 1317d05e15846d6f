package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the Notification entities.
 */
public class NotificationListener implements EntityListener
{
    public NotificationListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
    }
}
