/*
 * Makes a condition out of criteria JSON parsed into a Rule, optionally negated. Evaluation runs
 * the rule against the entity holder and flips the result when negated.
 */
package com.calvodex.sdpod.v3api.workflow.condition;

import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import org.json.JSONArray;

/**
 * A condition on the entity's field values, given as criteria JSON; met when the criteria match
 * (or, when negated, when they do not). An empty criteria is always met.
 */
public class FieldCriteria extends WorkFlowCondition {

    private final Rule rule;
    private final boolean negate;

    public FieldCriteria(JSONArray criteria, boolean negate, RuleValidator validator) {
        // A null or empty array leaves the rule null, which evaluate treats as matched.
        this.rule = criteria == null || criteria.length() == 0 ? null : RuleParser.getRule(criteria, validator);
        this.negate = negate;
    }

    public FieldCriteria(Rule rule, boolean negate) {
        this.rule = rule;
        this.negate = negate;
    }

    public Rule getRule() {
        return rule;
    }

    @Override
    public boolean evaluate(EntityDOHolder bindings) throws Exception {
        boolean matched = rule == null || rule.eval(bindings);
        // XOR of matched and negate: a match without negate gives true, while a negated empty
        // criteria, always matched, gives false.
        return negate != matched;
    }
}
