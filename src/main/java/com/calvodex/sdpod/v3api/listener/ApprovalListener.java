package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the Approval entities.
 */
public class ApprovalListener implements EntityListener
{
    public ApprovalListener()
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
