package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the Notes entities.
 */
public class NotesListener implements EntityListener
{
    public NotesListener()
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
