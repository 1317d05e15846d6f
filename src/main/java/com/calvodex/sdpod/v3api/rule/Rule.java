/*
 * Holds the root expression of a parsed criteria and evaluates it against an entity. It also lists
 * the rule's comparisons and variables and converts it through a RuleConvertor. getExpressions and
 * getVariables flatten the tree by walking AND / OR nodes depth first, left before right. A null
 * root is an empty rule.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A parsed criteria: one expression tree of comparisons joined by AND / OR. Built by RuleParser or
 * by Rule.Builder.
 */
public class Rule {

    private final Expression expression;
    /**
     * Set only through the package-private setter, which RuleParser calls, so it stays null for
     * rules made directly with Builder.
     */
    private JSONArray criteriaJSON;

    private Rule(Expression expression) {
        this.expression = expression;
    }

    public Expression getExpression() {
        return expression;
    }

    /**
     * The comparisons of the rule, left to right, without the AND / OR nodes that join them.
     */
    public List<Expression> getExpressions() {
        List<Expression> list = new ArrayList<>();
        collect(expression, list);
        return list;
    }

    private static void collect(Expression exp, List<Expression> list) {
        // Example: ((a AND b) OR c) yields [a, b, c]; the grouping and the operators are dropped.
        if (exp instanceof Operation && ((Operation) exp).isLogical()) {
            collect(((Operation) exp).getLeftOperand(), list);
            collect(((Operation) exp).getRightOperand(), list);
        } else if (exp != null) {
            list.add(exp);
        }
    }

    /**
     * The variables the rule reads, in order.
     */
    public List<Variable> getVariables() {
        List<Variable> vars = new ArrayList<>();
        for (Expression exp : getExpressions()) {
            // Only comparisons with a Variable on the left contribute, and a variable used twice
            // is listed twice.
            if (exp instanceof Operation && ((Operation) exp).getLeftOperand() instanceof Variable) {
                vars.add((Variable) ((Operation) exp).getLeftOperand());
            }
        }
        return vars;
    }

    /**
     * The criteria JSON the rule was parsed from, when it came from RuleParser.
     */
    public JSONArray getCriteriaJSON() {
        return criteriaJSON;
    }

    void setCriteriaJSON(JSONArray criteriaJSON) {
        this.criteriaJSON = criteriaJSON;
    }

    /**
     * True when the entity's values meet the rule; an empty rule is always met.
     */
    public Boolean eval(EntityDOHolder bindings) throws Exception {
        // Anything other than Boolean.TRUE from the root, including null, makes the rule fail.
        return expression == null || Boolean.TRUE.equals(expression.evaluate(bindings));
    }

    /**
     * Turns the rule into another form (a query criteria...) through the convertor, keeping its
     * AND / OR structure; null for an empty rule.
     */
    public <T> T getAsCriteria(RuleConvertor<T> convertor) throws Exception {
        return convert(expression, convertor);
    }

    private static <T> T convert(Expression exp, RuleConvertor<T> convertor) throws Exception {
        if (exp == null) {
            return null;
        }
        // Every node is cast to Operation, so the tree may hold only comparisons and AND / OR
        // nodes.
        Operation op = (Operation) exp;
        if (op.getCondition() == Operation.Conditions.AND) {
            return convertor.and(convert(op.getLeftOperand(), convertor), convert(op.getRightOperand(), convertor));
        }
        if (op.getCondition() == Operation.Conditions.OR) {
            return convertor.or(convert(op.getLeftOperand(), convertor), convert(op.getRightOperand(), convertor));
        }
        return convertor.convert(op);
    }

    @Override
    public String toString() {
        return String.valueOf(expression);
    }

    /**
     * Builds a rule from expressions; several are joined with AND.
     */
    public static class Builder {

        private Expression expression;

        public Builder withExpression(Expression exp) {
            // Each new expression becomes the right side of an AND whose left side is everything
            // added so far, so adding a, b and c builds ((a AND b) AND c).
            expression = expression == null ? exp : new Operation(expression, Operation.Conditions.AND, exp);
            return this;
        }

        public Rule build() {
            return new Rule(expression);
        }
    }
}
