/*
 * The contract a criteria parser consults: one check for each referenced field path and one for
 * each condition applied to an expression.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Decides which fields and conditions a criteria may use while it is parsed.
 */
public interface RuleValidator {

    boolean isVariableValid(Variable var);

    boolean isOperatorValid(Expression exp, Operation operator);
}
