/*
 * Evaluates the comparison nodes and AND / OR nodes of a parsed rule against an entity's values,
 * and maps condition words to query-builder comparators. evaluate walks the tree: logical nodes
 * short-circuit on their children's Boolean results, and comparison nodes evaluate both operands
 * and pass them to compare. compare turns the right side into a list with toList. anyMatch,
 * matches and scalarMatches then handle multi-valued fields, JSON objects and scalars, while
 * compareOrdered handles the ordering conditions. Two values are compared as BigDecimal when both
 * parse as numbers, and otherwise as case-insensitive text.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An operation of a rule: a comparison of a variable with constant values, or the AND / OR of two
 * expressions.
 */
public class Operation extends Expression {

    /**
     * The conditions a criteria JSON may name, each with its key, the other spellings accepted and
     * the query-builder comparator it stands for.
     */
    public enum Conditions {
        IS("is", 0, "=", "eq", "equals", "is_equal"),
        ISNOT("is not", 1, "!=", "<>", "neq", "is_not", "not equals", "isnot"),
        IN("in", 8),
        NOTIN("not in", 9, "not_in", "notin"),
        LIKE("like", 12, "contains"),
        NOTLIKE("not like", 13, "not_like", "notlike", "not contains", "not_contains"),
        SW("starts with", 10, "starts_with", "sw", "startswith"),
        EW("ends with", 11, "ends_with", "ew", "endswith"),
        GT("greater than", 5, ">", "gt"),
        GTE("greater or equal", 4, ">=", "gte", "greater than or equal"),
        LT("lesser than", 7, "<", "lt", "less than"),
        LTE("lesser or equal", 6, "<=", "lte", "less than or equal"),
        BETWEEN("between", 14),
        NOTBETWEEN("not between", 15, "not_between"),
        /**
         * AND and OR share the comparator -1, which isLogical tests and getValueForComparator
         * skips, so neither can be looked up by comparator.
         */
        AND("and", -1),
        OR("or", -1);

        private final String key;
        private final int comparator;
        private final String[] aliases;

        Conditions(String key, int comparator, String... aliases) {
            this.key = key;
            this.comparator = comparator;
            this.aliases = aliases;
        }

        public String getKey() {
            return key;
        }

        /**
         * The query-builder comparator (0 equal, 1 not equal, 8 in...), -1 for AND / OR.
         */
        public int getComparator() {
            return comparator;
        }

        public boolean isLogical() {
            return comparator == -1;
        }

        /**
         * Finds a condition by key, name or alias, ignoring case and surrounding blanks; null when
         * none fits.
         */
        public static Conditions getValueForString(String str) {
            if (str == null) {
                return null;
            }
            // Constants are tried in declaration order, and the first whose key, enum name or
            // alias matches wins. For example, " gte " trims to "gte" and matches the enum name
            // GTE, while "<>" matches an alias of ISNOT.
            String s = str.trim();
            for (Conditions c : values()) {
                if (c.key.equalsIgnoreCase(s) || c.name().equalsIgnoreCase(s)) {
                    return c;
                }
                for (String alias : c.aliases) {
                    if (alias.equalsIgnoreCase(s)) {
                        return c;
                    }
                }
            }
            return null;
        }

        public static Conditions getValueForComparator(int comparator) {
            for (Conditions c : values()) {
                // Returns the first non-logical constant with that comparator, so -1 or any
                // comparator not listed gives null.
                if (c.comparator == comparator && !c.isLogical()) {
                    return c;
                }
            }
            return null;
        }

        @Override
        public String toString() {
            // Operation.toString relies on this to print the lowercase key, such as "not in",
            // rather than the enum name.
            return key;
        }
    }

    private final Conditions condition;
    private final Expression leftOperand;
    private final Expression rightOperand;

    public Operation(Expression leftOperand, Conditions condition, Expression rightOperand) {
        this.leftOperand = leftOperand;
        this.condition = condition;
        this.rightOperand = rightOperand;
    }

    public Conditions getCondition() {
        return condition;
    }

    /**
     * The condition's key as written in criteria JSON ("is", "like"...).
     */
    public String getSymbol() {
        return condition.getKey();
    }

    public Expression getLeftOperand() {
        return leftOperand;
    }

    public Expression getRightOperand() {
        return rightOperand;
    }

    public boolean isLogical() {
        return condition.isLogical();
    }

    @Override
    public Object evaluate(EntityDOHolder bindings) throws Exception {
        // The right operand is evaluated only when the left one gives Boolean.TRUE. Through
        // isTrue, anything else, including null or the string "true", counts as false.
        if (condition == Conditions.AND) {
            return isTrue(leftOperand.evaluate(bindings)) && isTrue(rightOperand.evaluate(bindings));
        }
        // OR evaluates the right operand only when the left one is not Boolean.TRUE.
        if (condition == Conditions.OR) {
            return isTrue(leftOperand.evaluate(bindings)) || isTrue(rightOperand.evaluate(bindings));
        }
        Object left = leftOperand.evaluate(bindings);
        // A missing right operand becomes null, which toList turns into an empty list. Under IS
        // this tests whether the entity value is empty.
        Object right = rightOperand == null ? null : rightOperand.evaluate(bindings);
        return compare(left, condition, right);
    }

    private static boolean isTrue(Object o) {
        return Boolean.TRUE.equals(o);
    }

    /**
     * Compares an entity value with the condition's values. A list of values matches when any of
     * them does; the negated conditions match when none does.
     */
    public static boolean compare(Object left, Conditions condition, Object right) {
        // Example: IS with the values ["a", "b"] and a left value of "B" goes to anyMatch and then
        // to scalarMatches. Neither side parses as a number, so the values are compared as text,
        // and "B" equals "b" ignoring case, giving true.
        List<Object> values = toList(right);
        switch (condition) {
            case IS:
            case IN:
                // An empty value list means "is empty" for IS and IN, and "is not empty" for ISNOT
                // and NOTIN.
                return values.isEmpty() ? isEmptyValue(left) : anyMatch(left, values, Conditions.IS);
            case ISNOT:
            case NOTIN:
                return values.isEmpty() ? !isEmptyValue(left) : !anyMatch(left, values, Conditions.IS);
            case LIKE:
            case SW:
            case EW:
                // With an empty list, LIKE, SW and EW have nothing to match and return false.
                return anyMatch(left, values, condition);
            case NOTLIKE:
                // NOTLIKE with an empty list returns true, because no value matches.
                return !anyMatch(left, values, Conditions.LIKE);
            case GT:
            case GTE:
            case LT:
            case LTE:
                if (values.isEmpty()) {
                    return false;
                }
                // Only the first value is used. For example, GT with a left value of "10" and the
                // values [9, 20] compares 10 with 9, so c is 1 and the result is true.
                Integer c = compareOrdered(left, values.get(0));
                if (c == null) {
                    // A null comparison means one side was empty, so an empty entity value never
                    // satisfies an ordering condition.
                    return false;
                }
                return condition == Conditions.GT ? c > 0 : condition == Conditions.GTE ? c >= 0 : condition == Conditions.LT ? c < 0 : c <= 0;
            case BETWEEN:
            case NOTBETWEEN:
                // BETWEEN needs two bounds; with fewer, both BETWEEN and NOTBETWEEN return false.
                if (values.size() < 2) {
                    return false;
                }
                Integer low = compareOrdered(left, values.get(0));
                Integer high = compareOrdered(left, values.get(1));
                // Both bounds are inclusive: a left value of 5 against [5, 10] gives low 0 and
                // high -1, so it is between. If either comparison is null, between is false, which
                // makes NOTBETWEEN true for an empty entity value.
                boolean between = low != null && high != null && low >= 0 && high <= 0;
                return condition == Conditions.BETWEEN ? between : !between;
            default:
                // AND and OR land here only when compare is called directly, because evaluate
                // handles them first.
                return false;
        }
    }

    private static boolean anyMatch(Object left, List<Object> values, Conditions how) {
        // A JSON array on the left, as from a multi-valued field, matches when any of its items
        // matches any value, checked one item at a time through recursion. An empty JSON array has
        // no items and so matches nothing here.
        if (left instanceof JSONArray) {
            for (Object item : (JSONArray) left) {
                if (anyMatch(item, values, how)) {
                    return true;
                }
            }
            return false;
        }
        for (Object value : values) {
            if (matches(left, value, how)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object left, Object value, Conditions how) {
        // An empty value (null, JSON null, an empty string or an empty JSON array) matches only an
        // empty entity value, and only under IS.
        if (isEmptyValue(value)) {
            return how == Conditions.IS && isEmptyValue(left);
        }
        if (isEmptyValue(left)) {
            return false;
        }
        if (left instanceof JSONObject) {
            JSONObject l = (JSONObject) left;
            if (value instanceof JSONObject) {
                JSONObject v = (JSONObject) value;
                // When both sides are objects, they are compared by id if both carry one.
                // Otherwise the first of name, value and internal_name that both carry decides,
                // even when its values differ.
                if (v.has("id") && l.has("id")) {
                    return scalarMatches(l.get("id"), v.get("id"), how);
                }
                for (String key : new String[]{"name", "value", "internal_name"}) {
                    if (v.has(key) && l.has(key)) {
                        return scalarMatches(l.get(key), v.get(key), how);
                    }
                }
                return false;
            }
            // An object against a scalar matches when any of these keys is present, non-null and
            // matches the scalar. For example, {"id":5,"name":"High"} matches "high" through name
            // after id fails.
            for (String key : new String[]{"id", "name", "value", "internal_name", "email_id"}) {
                if (l.has(key) && !l.isNull(key) && scalarMatches(l.get(key), value, how)) {
                    return true;
                }
            }
            return false;
        }
        if (value instanceof JSONObject) {
            JSONObject v = (JSONObject) value;
            // A scalar against an object uses only the first non-null key among id, name and
            // value.
            for (String key : new String[]{"id", "name", "value"}) {
                if (v.has(key) && !v.isNull(key)) {
                    return scalarMatches(left, v.get(key), how);
                }
            }
            return false;
        }
        return scalarMatches(left, value, how);
    }

    private static boolean scalarMatches(Object left, Object value, Conditions how) {
        if (how == Conditions.IS) {
            // Under IS, "5.0" and 5 are equal because BigDecimal.compareTo ignores scale. Values
            // that are not both numbers are compared as trimmed text, ignoring case.
            BigDecimal l = toNumber(left);
            BigDecimal v = toNumber(value);
            if (l != null && v != null) {
                return l.compareTo(v) == 0;
            }
            return String.valueOf(left).trim().equalsIgnoreCase(String.valueOf(value).trim());
        }
        // For the other conditions, the text is lowercased but not trimmed. Any condition other
        // than SW or EW falls through to contains, which is the path LIKE takes.
        String l = String.valueOf(left).toLowerCase();
        String v = String.valueOf(value).toLowerCase();
        if (how == Conditions.SW) {
            return l.startsWith(v);
        }
        if (how == Conditions.EW) {
            return l.endsWith(v);
        }
        return l.contains(v);
    }

    private static Integer compareOrdered(Object left, Object value) {
        // plain unwraps objects carrying a value, or else an id, so ordering uses the raw value
        // rather than the object.
        left = plain(left);
        value = plain(value);
        if (isEmptyValue(left) || isEmptyValue(value)) {
            return null;
        }
        BigDecimal l = toNumber(left);
        BigDecimal v = toNumber(value);
        if (l != null && v != null) {
            return l.compareTo(v);
        }
        // The fallback is a case-insensitive lexical comparison, so "b" sorts after "A". When both
        // sides are numeric, "10" and "9" are compared as numbers instead.
        return String.valueOf(left).compareToIgnoreCase(String.valueOf(value));
    }

    /**
     * Date and time values come as {value, display_value}: the comparison uses the value.
     */
    private static Object plain(Object o) {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.has("value")) {
                return j.opt("value");
            }
            if (j.has("id")) {
                return j.opt("id");
            }
        }
        return o;
    }

    private static BigDecimal toNumber(Object o) {
        if (o instanceof Number) {
            // Going through toString keeps a double's decimal text, so 0.1 becomes exactly 0.1
            // rather than its binary expansion.
            return new BigDecimal(o.toString());
        }
        if (o instanceof String) {
            try {
                // Strings are trimmed before parsing; a string that does not parse gives null, so
                // callers fall back to comparing text.
                return new BigDecimal(((String) o).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    static boolean isEmptyValue(Object o) {
        // A string of blanks does not count as empty, and neither does an empty Java collection;
        // only an empty JSON array does.
        return o == null || JSONObject.NULL.equals(o) || (o instanceof String && ((String) o).isEmpty())
                || (o instanceof JSONArray && ((JSONArray) o).isEmpty());
    }

    /**
     * A value list from a single value, an array, a collection or a JSON array.
     */
    static List<Object> toList(Object right) {
        // The result is always a new mutable list. A single value, including a JSONObject, becomes
        // a one-item list.
        List<Object> values = new ArrayList<>();
        if (right == null || JSONObject.NULL.equals(right)) {
            return values;
        }
        if (right instanceof JSONArray) {
            for (Object o : (JSONArray) right) {
                values.add(o);
            }
        } else if (right instanceof Collection) {
            values.addAll((Collection) right);
        } else if (right.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(right); i++) {
                values.add(Array.get(right, i));
            }
        } else {
            values.add(right);
        }
        return values;
    }

    @Override
    public String toString() {
        if (isLogical()) {
            // Logical nodes print in parentheses with an uppercase key, and each operand prints
            // through its own toString, so nested groups show their full structure.
            return "(" + leftOperand + " " + condition.getKey().toUpperCase() + " " + rightOperand + ")";
        }
        return leftOperand + " " + condition.getKey() + " " + rightOperand;
    }
}
