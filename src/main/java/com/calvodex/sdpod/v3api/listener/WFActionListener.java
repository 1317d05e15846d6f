/*
 * Forwards each database event to the overridable hook of the same phase. The hooks do nothing
 * here, so subclasses override them instead of the events.
 */
package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the workflow ActionListener entities: the database events run beforeDBProcess and
 * afterDBProcess, which subclasses extend.
 */
public class WFActionListener implements EntityListener
{
    public WFActionListener()
    {
    }

    @Override
    public void beforeDBEvent(EntityEvent event) throws Exception
    {
        beforeDBProcess(event);
    }

    @Override
    public void afterDBEvent(EntityEvent event) throws Exception
    {
        afterDBProcess(event);
    }

    /**
     * Called for every event type, before the write.
     */
    public void beforeDBProcess(EntityEvent event) throws Exception
    {
    }

    public void afterDBProcess(EntityEvent event) throws Exception
    {
    }
}
