/*
 * Converts a rule tree bottom-up: Rule.getAsCriteria calls convert for each comparison, and and or
 * to join the results of both subtrees.
 */
package com.calvodex.sdpod.v3api.rule;

/**
 * Turns the comparisons of a rule into another form, such as a query criteria, and joins them.
 */
public interface RuleConvertor<T> {

    /**
     * The form of one comparison (its left operand is a Variable, its right a BaseType).
     */
    T convert(Operation operation) throws Exception;

    T and(T left, T right) throws Exception;

    T or(T left, T right) throws Exception;
}
