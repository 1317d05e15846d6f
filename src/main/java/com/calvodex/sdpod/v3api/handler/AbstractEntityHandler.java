/*
 * Holds the served entity for handlers and turns search rules into database criteria. getCriteria
 * gives the rule an EntityCriteriaRuleConvertor; the rule calls convert on each comparison, and
 * and/or to combine the results. Joins needed for sub-fields of references are added to the given
 * query as a side effect of conversion. Any failure that is not an SDPAPIException is reported as
 * error 4001 on search_criteria.
 */
package com.calvodex.sdpod.v3api.handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.RuleConvertor;
import com.calvodex.sdpod.v3api.rule.Variable;

/**
 * Root of the entity handlers: holds the entity served.
 */
public abstract class AbstractEntityHandler implements EntityHandler
{
    /**
     * Turns the comparisons of a search rule on an entity into query criteria: a field's column,
     * a reference field's id column (also for "field.id"), or "field.name" and other sub-fields
     * of a reference through a join to the referred table.
     */
    public static class EntityCriteriaRuleConvertor implements RuleConvertor<Criteria>
    {
        private final Entity entity;
        private final SelectQuery query;

        public EntityCriteriaRuleConvertor(Entity entity, SelectQuery query)
        {
            this.entity = entity;
            this.query = query;
        }

        /** The convertor of a handler for another entity's rule (the holder gives that entity's values, unused for criteria). */
        public EntityCriteriaRuleConvertor(AbstractEntityHandler handler, Entity entity, SelectQuery query, com.calvodex.sdpod.v3api.workflow.EntityDOHolder holder)
        {
            this(entity, query);
        }

        @Override
        public Criteria convert(Operation operation) throws Exception
        {
            Expression left = operation.getLeftOperand();
            Expression right = operation.getRightOperand();
            if (!(left instanceof Variable)) {
                throw new SDPAPIException(4001, "search_criteria");
            }
            String name = ((Variable) left).getName();
            // A dotted name such as status.name splits into the field and one sub-field; parts
            // after the second are not read.
            String[] parts = name.split("\\.");
            Field field = EntityFields.getFieldByName(entity, parts[0]);
            if (field == null || field.getColumnName() == null) {
                throw new SDPAPIException(4001, name);
            }
            // A right operand that is not a plain value (another variable, for instance) converts
            // as null.
            Object value = right instanceof BaseType ? ((BaseType) right).getValue() : null;
            Column column;
            Field valueField = field;
            Entity ref = field.getRefEntity();
            // Only a sub-field other than id on a reference goes through a join. A bare field,
            // field.id, or a sub-field on a field that is not a reference all compare the field's
            // own column.
            if (ref != null && parts.length > 1 && !"id".equals(parts[1])) {
                Field sub = EntityFields.getFieldByName(ref, parts[1]);
                if (sub == null || sub.getColumnName() == null) {
                    throw new SDPAPIException(4001, name);
                }
                // The alias is the field name plus the referred table, so a field owner referring
                // to table T gives owner_T; two sub-fields of the same reference share one alias.
                String alias = field.getName() + "_" + ref.getTableName();
                // With no query, no join is added, yet the column below still names the alias.
                if (query != null) {
                    Field refId = ref.getIdentifierField();
                    // A left join from the field's column to the referred entity's identifier
                    // column keeps rows whose reference is empty.
                    query.addJoin(new Join(field.getTableName(), ref.getTableName(), new String[] { field.getColumnName() }, new String[] { refId.getColumnName() }, field.getTableName(), alias, Join.LEFT_JOIN));
                }
                column = Column.getColumn(alias, sub.getColumnName());
                valueField = sub;
            } else {
                column = Column.getColumn(field.getTableName(), field.getColumnName());
            }
            int comparator = operation.getCondition().getComparator();
            // The value is converted by the field finally compared: the sub-field when joined,
            // else the field itself.
            Object stored = toStored(valueField, value);
            // The value counts as text when it is a String, or an array whose first element is a
            // String; an empty array is not text.
            boolean text = stored instanceof String || (stored instanceof Object[] && ((Object[]) stored).length > 0 && ((Object[]) stored)[0] instanceof String);
            // Comparators 12 and 13 become the pattern *value* under comparators 2 and 3. For
            // example, abc with 12 gives *abc* under 2; 10 gives abc* and 11 gives *abc, both
            // under 2.
            if (comparator == 12 || comparator == 13) {
                return new Criteria(column, "*" + stored + "*", comparator == 12 ? 2 : 3, false);
            }
            if (comparator == 10) {
                return new Criteria(column, stored + "*", 2, false);
            }
            if (comparator == 11) {
                return new Criteria(column, "*" + stored, 2, false);
            }
            // Other comparators pass through unchanged: text uses the four-argument form with
            // false, and other values use the three-argument form.
            return text ? new Criteria(column, stored, comparator, false) : new Criteria(column, stored, comparator);
        }

        /**
         * Arrays and collections become an Object[] of converted elements, with each Map element
         * turned into a JSONObject first; a single value is converted as it is. For example, the
         * JSONArray [1,2] gives a two-element Object[].
         */
        private static Object toStored(Field field, Object value)
        {
            if (value != null && value.getClass().isArray()) {
                // values put into the criteria as a Java array (WorkOrderUtil.checkUserPermissionForList)
                value = new JSONArray(value);
            }
            if (value instanceof JSONArray || value instanceof Collection) {
                List<Object> values = new ArrayList<>();
                Iterable<?> it = value instanceof JSONArray ? ((JSONArray) value).toList() : (Collection<?>) value;
                for (Object v : it) {
                    values.add(FieldTypes.valueOf(field, v instanceof java.util.Map ? new org.json.JSONObject((java.util.Map<?, ?>) v) : v));
                }
                return values.toArray();
            }
            return FieldTypes.valueOf(field, value);
        }

        @Override
        public Criteria and(Criteria left, Criteria right) throws Exception
        {
            // A null side drops out, so a branch that yields no criteria still combines; two nulls
            // give null.
            return left == null ? right : right == null ? left : left.and(right);
        }

        @Override
        public Criteria or(Criteria left, Criteria right) throws Exception
        {
            return left == null ? right : right == null ? left : left.or(right);
        }
    }

    protected Entity entity;

    protected AbstractEntityHandler(Entity entity)
    {
        this.entity = entity;
    }

    public Entity getEntity()
    {
        return entity;
    }

    /** The query criteria of a search rule on the entity. */
    public Criteria getCriteria(com.calvodex.sdpod.v3api.rule.Rule rule, SelectQuery query) throws SDPAPIException
    {
        // No rule gives null criteria, which the caller receives in place of a filter.
        if (rule == null) {
            return null;
        }
        try {
            return rule.getAsCriteria(new EntityCriteriaRuleConvertor(entity, query));
        } catch (SDPAPIException e) {
            throw e;
        } catch (Exception e) {
            throw new SDPAPIException(4001, "search_criteria");
        }
    }
}
