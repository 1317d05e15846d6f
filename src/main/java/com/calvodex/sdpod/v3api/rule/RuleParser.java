/*
 * Parses criteria JSON into an Expression tree and builds criteria JSON objects. getRule wraps a
 * single object in an array; parseArray folds the array items together, and parseObject folds each
 * object's own condition with its children, all through join. Operators therefore apply strictly
 * left to right with no precedence, so a, OR b, AND c gives ((a OR b) AND c). parseCondition turns
 * one field, condition and values triple into an Operation of a Variable and a BaseType, checking
 * it with the validator when one is given. Malformed input raises RuleParserException.
 */
package com.calvodex.sdpod.v3api.rule;

import com.calvodex.sdpod.v3api.rulevalidator.RuleValidator;

import java.util.Collection;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the criteria JSON that rules, search criteria and filters store, and writes it.
 *
 * A criteria is an object {"field", "condition", "values" (or "value"), "logical_operator",
 * "children"} or an array of such objects. Each child, and each array item after the first, is
 * joined to what precedes it by its own logical_operator (AND when absent), left to right.
 */
public class RuleParser {

    private static final Logger LOGGER = Logger.getLogger(RuleParser.class.getName());

    private RuleParser() {
    }

    public static Rule getRule(JSONObject criteria) {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONArray criteria) {
        return getRule(criteria, null);
    }

    public static Rule getRule(JSONObject criteria, RuleValidator validator) {
        // A null object gives a null array, which parses to an empty rule that every entity meets.
        return getRule(criteria == null ? null : new JSONArray().put(criteria), validator);
    }

    /**
     * Parses the criteria and checks each field and condition with the validator (when given).
     */
    public static Rule getRule(JSONArray criteria, RuleValidator validator) {
        Rule rule = new Rule.Builder().withExpression(parseArray(criteria, validator)).build();
        // The same array instance is stored on the rule, and only after parsing and validation
        // have succeeded.
        rule.setCriteriaJSON(criteria);
        return rule;
    }

    /**
     * The expression of one criteria object and its children, without validation.
     */
    public static Expression fromJSONObject(JSONObject criteria) {
        return parseObject(criteria, null);
    }

    /**
     * The expression of a criteria array, without validation.
     */
    public static Expression fromJSONArray(JSONArray criteria) {
        return parseArray(criteria, null);
    }

    private static Expression parseArray(JSONArray criteria, RuleValidator validator) {
        Expression result = null;
        if (criteria == null) {
            return null;
        }
        for (int i = 0; i < criteria.length(); i++) {
            Object item = criteria.get(i);
            // Items that are not objects, such as strings or nested arrays, stop the parse.
            if (!(item instanceof JSONObject)) {
                throw new RuleParserException("Criteria entry is not an object : " + item); //No I18N
            }
            JSONObject obj = (JSONObject) item;
            // The first item's logical_operator is read but has no effect, because join returns
            // the right side when nothing precedes it.
            result = join(result, obj.optString("logical_operator", "and"), parseObject(obj, validator)); //No I18N
        }
        return result;
    }

    private static Expression parseObject(JSONObject criteria, RuleValidator validator) {
        if (criteria == null) {
            return null;
        }
        Expression result = null;
        // An object without "field" contributes only its children, so it acts as a pure group.
        // With neither a field nor children it yields null, which join skips.
        if (criteria.has("field")) {
            result = parseCondition(criteria, validator);
        }
        JSONArray children = criteria.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                JSONObject child = children.getJSONObject(i);
                // Each child's subtree is parsed completely before it is joined, so a child with
                // children of its own behaves like a parenthesized group.
                result = join(result, child.optString("logical_operator", "and"), parseObject(child, validator)); //No I18N
            }
        }
        return result;
    }

    private static Expression join(Expression left, String logicalOperator, Expression right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        // Any operator other than "or" (ignoring case and surrounding blanks), including unknown
        // words, becomes AND.
        Operation.Conditions logical = "or".equalsIgnoreCase(logicalOperator.trim()) ? Operation.Conditions.OR : Operation.Conditions.AND; //No I18N
        return new Operation(left, logical, right);
    }

    private static Expression parseCondition(JSONObject criteria, RuleValidator validator) {
        String field = criteria.optString("field", null);
        // A JSON null, empty or blank field is rejected.
        if (field == null || field.trim().isEmpty()) {
            throw new RuleParserException("Criteria field is missing", field); //No I18N
        }
        Object conditionObj = criteria.opt("condition");
        // The condition may already be a Conditions constant when the JSON was built in code. When
        // it is absent, it defaults to "is".
        Operation.Conditions condition = conditionObj instanceof Operation.Conditions ? (Operation.Conditions) conditionObj
                : Operation.Conditions.getValueForString(conditionObj == null ? "is" : conditionObj.toString()); //No I18N
        // AND and OR are valid lookups but are rejected here, because a comparison needs a
        // comparing condition.
        if (condition == null || condition.isLogical()) {
            throw new RuleParserException("Unknown condition : " + conditionObj, field); //No I18N
        }
        // "values" wins over "value" whenever the key is present, even when its value is null.
        Object values = criteria.has("values") ? criteria.opt("values") : criteria.opt("value");
        // A one-item array is unwrapped, so ["Open"] becomes "Open". Longer arrays stay arrays,
        // and compare treats them as any-of lists.
        if (values instanceof JSONArray && ((JSONArray) values).length() == 1) {
            values = ((JSONArray) values).get(0);
        }
        Variable variable = new Variable(field.trim());
        Operation operation = new Operation(variable, condition, new BaseType(values));
        // Validation runs after the operation is built, so isOperatorValid can inspect its
        // condition and values.
        if (validator != null) {
            if (!validator.isVariableValid(variable)) {
                throw new RuleParserException("Invalid field in criteria : " + field, field); //No I18N
            }
            if (!validator.isOperatorValid(variable, operation)) {
                throw new RuleParserException("Invalid condition " + condition.getKey() + " for field : " + field, field); //No I18N
            }
        }
        return operation;
    }

    /**
     * One criteria object for a field, a value (or array of values) and a query-builder
     * comparator (0 equal, 1 not equal, 8 in, 5 greater than...).
     */
    public static JSONObject getCriteriaObject(String field, Object value, int comparator) {
        Operation.Conditions condition = Operation.Conditions.getValueForComparator(comparator);
        if (condition == null) {
            // Unknown comparators fall back to IS. For example, 5 gives GT and the key "greater
            // than".
            condition = Operation.Conditions.IS;
        }
        JSONObject criteria = new JSONObject();
        criteria.put("field", field);
        criteria.put("condition", condition.getKey());
        if (value == null) {
            // A null value is stored as JSON null, which Operation.toList treats as no values, so
            // an IS criteria built this way tests for an empty field.
            criteria.put("values", JSONObject.NULL);
        } else if (value instanceof JSONArray || value instanceof Collection || value.getClass().isArray()) {
            // Arrays and collections are copied into a new JSON array.
            criteria.put("values", new JSONArray(Operation.toList(value)));
        } else {
            criteria.put("values", value);
        }
        return criteria;
    }

    /**
     * Joins the second criteria to the first with the logical operator ("AND", " OR "...), by
     * adding it to the first one's children; the first object is changed and returned.
     */
    public static JSONObject combine(JSONObject first, JSONObject second, String logicalOperator) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        JSONArray children = first.optJSONArray("children");
        if (children == null) {
            children = new JSONArray();
            first.put("children", children);
        }
        // The operator is trimmed and lowercased, so " OR " becomes "or"; this changes the second
        // object too. Repeated calls on the same first object append more children, each joined
        // after the earlier ones.
        second.put("logical_operator", logicalOperator.trim().toLowerCase());
        children.put(second);
        return first;
    }
}
