/*
 * Checks parsed criteria against an entity's metadata. A variable is valid when its dotted path
 * resolves to a field, and an operator is refused only when a LIKE, NOTLIKE, SW or EW condition
 * targets a DATE or DATETIME field. With no entity, everything is accepted. Subclasses change how
 * paths resolve by overriding getFieldForXPath, which both checks use.
 */
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.rule.Expression;
import com.calvodex.sdpod.v3api.rule.Operation;
import com.calvodex.sdpod.v3api.rule.Variable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lets a criteria use the fields of an entity (followed through references, "udf_fields.x" and
 * the like) and, on numbers and dates, no text-only conditions.
 */
public class EntityRuleValidator implements RuleValidator {

    /**
     * The conditions that apply to text.
     */
    public static final Set<String> TEXT_SYMBOLS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            Operation.Conditions.IS.getKey(), Operation.Conditions.ISNOT.getKey(), Operation.Conditions.IN.getKey(), Operation.Conditions.NOTIN.getKey(),
            Operation.Conditions.LIKE.getKey(), Operation.Conditions.NOTLIKE.getKey(), Operation.Conditions.SW.getKey(), Operation.Conditions.EW.getKey())));

    /**
     * A null entity turns every check below into an accept.
     */
    protected final Entity entity;
    protected final EntityBeanObject beanObject;

    public EntityRuleValidator(Entity entity, EntityBeanObject beanObject) {
        this.entity = entity;
        this.beanObject = beanObject;
    }

    public Entity getEntity() {
        return entity;
    }

    /**
     * The field an xpath names, followed through references; null when there is none. Dynamic
     * parts (udf_fields.x) resolve to their holder field.
     */
    protected Field getFieldForXPath(String varName) {
        if (entity == null) {
            return null;
        }
        Entity current = entity;
        Field field = null;
        // Walks the path through references; for example, "status.name" finds status on the
        // entity, then name on the entity that status refers to.
        for (String part : varName.split("\\.")) {
            // The path is longer than the reference chain, so the last field found is returned and
            // the remaining parts are ignored.
            if (current == null) {
                return field;
            }
            Field next = EntityFields.getFieldByName(current, part);
            if (next == null) {
                // An unknown part is accepted only after a UDF holder or dynamic field, and that
                // field is returned; for example, "udf_fields.x" resolves to the holder. An
                // unknown first part gives null.
                return field != null && (field.isUDFFieldHolder() || field.isDynamicField() || field.getRefEntity() == null) ? field : null;
            }
            field = next;
            current = next.getRefEntity();
        }
        return field;
    }

    @Override
    public boolean isVariableValid(Variable var) {
        // With no metadata to check against, every variable passes.
        return entity == null || getFieldForXPath(var.getName()) != null;
    }

    @Override
    public boolean isOperatorValid(Expression exp, Operation operator) {
        // Only a bare variable can be typed; other expressions, and validators without an entity,
        // pass.
        if (!(exp instanceof Variable) || entity == null) {
            return true;
        }
        Field field = getFieldForXPath(((Variable) exp).getName());
        // Unresolved or untyped fields are not refused here; for an unresolved path,
        // isVariableValid is the check that returns false.
        if (field == null || field.getFieldType() == null) {
            return true;
        }
        boolean textOnly = operator.getCondition() == Operation.Conditions.LIKE || operator.getCondition() == Operation.Conditions.NOTLIKE
                || operator.getCondition() == Operation.Conditions.SW || operator.getCondition() == Operation.Conditions.EW;
        FieldType type = field.getFieldType();
        // For example, LIKE on a DATETIME field gives false, while LIKE on a text field or IS on a
        // date gives true.
        return !(textOnly && (type == FieldType.DATE || type == FieldType.DATETIME));
    }
}
