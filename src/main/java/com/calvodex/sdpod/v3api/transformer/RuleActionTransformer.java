/*
 * After the default transformation, enriches a workflow action bean's field-update list in place.
 * Each entry gets a display_name from the module field its name resolves to. An entry that has a
 * value also gets a display_value, with reference ids shown as the referred record's display
 * field. Other beans get only the base transformation. transformActionsGetList takes the module as
 * both the resolving entity and the rule's module, and passes both to two protected hooks that
 * subclasses may override.
 */
package com.calvodex.sdpod.v3api.transformer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

/**
 * Base transformer of rule actions: each field of a field-update action is shown with its field's
 * display name and its value's display value (a reference as the referred record's name).
 */
public class RuleActionTransformer extends DefaultEntityTransformer
{
    public RuleActionTransformer()
    {
        super();
    }

    public RuleActionTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        if (entityJSON instanceof WFActionBean) {
            WFActionBean action = (WFActionBean) entityJSON;
            Entity module = action.getModuleEntity();
            // Here both entity arguments are the action's module.
            transformActionsGetList(action, listInfo, additionalInfo, navInfo, module, module);
        }
    }

    /** Adds display_name and display_value to each field of the action's field updates. */
    public void transformActionsGetList(WFActionBean actionBean, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, Entity moduleEntity, Entity ruleModuleEntity) throws Exception
    {
        JSONArray fields = actionBean.getFieldUpdateActions();
        // With no field updates or no module there is nothing to resolve.
        if (fields == null || moduleEntity == null) {
            return;
        }
        for (int i = 0; i < fields.length(); i++) {
            JSONObject fu = fields.optJSONObject(i);
            // Entries that are not objects are skipped and left unchanged.
            if (fu == null) {
                continue;
            }
            // A missing name stays null, so no field is looked up and display_name gets null,
            // which makes org.json's put remove the key.
            String name = fu.optString("name", null);
            // Dotted names such as status.name are followed through references.
            Field field = name == null ? null : APIFrameworkUtil.getFieldForXPath(moduleEntity, name);
            fu.put("display_name", getDisplayName(field, name, moduleEntity, ruleModuleEntity));
            if (fu.has("value")) {
                Object dv = getDisplayValue(field, name, fu.get("value"), moduleEntity, ruleModuleEntity);
                // A null display value is stored as JSONObject.NULL so the key stays present; put
                // with a plain null would remove it.
                fu.put("display_value", dv == null ? JSONObject.NULL : dv);
            }
        }
    }

    protected String getDisplayName(Field field, String inputFieldName, Entity moduleEntity, Entity ruleModuleEntity)
    {
        // An unresolved name falls back to the raw name given in the action.
        return field != null ? field.getDisplayValue() : inputFieldName;
    }

    /** A reference's value (an id or {"id"}) as the referred record's name; other values as they are. */
    protected Object getDisplayValue(Field field, String inputFieldName, Object fieldValue, Entity moduleEntity, Entity ruleModuleEntity) throws Exception
    {
        // Non-reference fields, unresolved names and null values are returned unchanged.
        if (field == null || fieldValue == null || JSONObject.NULL.equals(fieldValue) || field.getRefEntity() == null) {
            return fieldValue;
        }
        Object id = fieldValue instanceof JSONObject ? ((JSONObject) fieldValue).opt("id") : fieldValue;
        // Only all-digit ids are looked up. For example, 5 or {"id":"5"} is looked up, while
        // {"name":"Open"} or "abc" is returned as it is.
        if (id == null || !id.toString().matches("\\d+")) {
            return fieldValue;
        }
        EntityBeanObject partial = APIFrameworkUtil.getRefEntityPartialData(field.getRefEntity(), Long.valueOf(id.toString()));
        // When the handler gives no partial data, the raw value is kept.
        if (partial == null) {
            return fieldValue;
        }
        String nameField = field.getRefEntity().getDisplayFieldName();
        // If the partial data has no display field, the whole partial object is shown.
        return nameField != null && partial.has(nameField) ? partial.get(nameField) : partial;
    }
}
