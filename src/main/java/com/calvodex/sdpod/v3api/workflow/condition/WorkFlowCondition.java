/*
 * Base of the rule conditions; and and or build new conditions that evaluate both sides lazily at
 * each call.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A condition a rule or rule group puts on the entity; conditions join with AND and OR.
 */
public abstract class WorkFlowCondition {

    public abstract boolean evaluate(EntityDOHolder bindings) throws Exception;

    public WorkFlowCondition and(WorkFlowCondition other) {
        WorkFlowCondition self = this;
        return new WorkFlowCondition() {
            @Override
            public boolean evaluate(EntityDOHolder bindings) throws Exception {
                // Short-circuits on a false left side, and a null other counts as true.
                return self.evaluate(bindings) && (other == null || other.evaluate(bindings));
            }
        };
    }

    public WorkFlowCondition or(WorkFlowCondition other) {
        WorkFlowCondition self = this;
        return new WorkFlowCondition() {
            @Override
            public boolean evaluate(EntityDOHolder bindings) throws Exception {
                // Short-circuits on a true left side, and a null other counts as false.
                return self.evaluate(bindings) || (other != null && other.evaluate(bindings));
            }
        };
    }
}
