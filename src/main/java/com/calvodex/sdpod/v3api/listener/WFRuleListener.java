package com.calvodex.sdpod.v3api.listener;

/**
 * Base listener of the workflow RuleListener entities: the database events run beforeDBProcess and
 * afterDBProcess, which subclasses extend.
 */
public class WFRuleListener implements EntityListener
{
    public WFRuleListener()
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

    public void beforeDBProcess(EntityEvent event) throws Exception
    {
    }

    public void afterDBProcess(EntityEvent event) throws Exception
    {
    }
}
