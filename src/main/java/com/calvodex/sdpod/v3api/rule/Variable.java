/*
 * A rule expression that names a field by its dotted path. Evaluating it asks the holder for the
 * bound value and unwraps a BaseType to its plain value.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

/**
 * A field reference in a rule, named by its xpath ("status.name", "new.priority", "udf_fields.x").
 */
public class Variable extends Expression {

    private final String name;

    public Variable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Gives the plain value the holder has for this variable, or null.
     */
    @Override
    public Object evaluate(EntityDOHolder bindings) throws Exception {
        // The holder resolves the path. Anything it returns other than a BaseType, null included,
        // is passed through unchanged.
        Object value = bindings.getValue(this);
        if (value instanceof BaseType) {
            return ((BaseType) value).getValue();
        }
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
