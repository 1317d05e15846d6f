/*
 * Wraps a fixed value so that a rule's constant operand evaluates to that value whatever the
 * bindings are. It also prints the value when a rule is shown as text.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * A constant in a rule, or a value read for a variable: a string, number, boolean, JSON object or
 * array of them.
 */
public class BaseType extends Expression {

    private final Object value;

    public BaseType(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public Object evaluate(EntityDOHolder bindings) {
        return value;
    }

    /**
     * A list of values prints as "[a,b]", anything else as its plain text.
     */
    @Override
    public String toString() {
        // Only Java arrays, collections and JSON arrays go through toList. A JSON object or a
        // scalar prints through String.valueOf, so a null value prints as "null".
        List<Object> values = value != null && (value instanceof JSONArray || value instanceof Collection || value.getClass().isArray()) ? Operation.toList(value) : null;
        if (values == null) {
            return String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            // Items are joined with bare commas, with no spaces or quotes, so the values "a" and 2
            // print as "[a,2]".
            sb.append(i > 0 ? "," : "").append(values.get(i));
        }
        return sb.append("]").toString();
    }
}
