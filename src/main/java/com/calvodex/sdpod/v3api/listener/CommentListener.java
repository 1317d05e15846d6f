/*
 * Comment listener that does nothing before or after a write, so subclasses override only the
 * events they need.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the Comment entities.
 */
public class CommentListener implements EntityListener
{
    public CommentListener()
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
