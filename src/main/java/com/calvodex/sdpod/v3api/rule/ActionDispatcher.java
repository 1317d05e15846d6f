/*
 * Contract for running one rule action against the entity values that a holder carries.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * Runs one action of a rule on the entity held by the bindings.
 */
public interface ActionDispatcher {

    void fire(EntityDOHolder bindings) throws Exception;
}
