package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A node of a parsed rule: a variable, a constant or an operation on two nodes.
 */
public abstract class Expression {

    /**
     * Evaluates this node against the values of an entity. Variables read the holder; constants
     * give their value; operations give a Boolean.
     */
    public abstract Object evaluate(EntityDOHolder bindings) throws Exception;
}
