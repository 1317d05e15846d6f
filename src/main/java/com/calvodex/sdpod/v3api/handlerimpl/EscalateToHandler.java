/*
 * Handler for escalate-to entities that adds nothing of its own to CachedEntityHandler and passes
 * its entity straight to it.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Base handler of escalate-to entities (the users an escalation notifies).
 */
public class EscalateToHandler extends CachedEntityHandler
{
    public EscalateToHandler(Entity entity)
    {
        super(entity);
    }
}
