/*
 * Checks a rule's actions before they are saved. validateFieldUpdateActions walks the field
 * updates and finds each named field on the action's module with isValidField. It checks each
 * value with validateFieldValue, which records resolved values into one map shared by the whole
 * walk. validateNotificationAction checks the recipient object and then the template through
 * validateNotificationTemplate. Every check throws SDPAPIException at the first bad entry instead
 * of collecting errors.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

/**
 * Base validator of rule actions: field updates must name existing editable fields of the module
 * with values those fields can take; notification actions must name their template and recipients.
 */
public class RuleActionValidator extends DefaultEntityValidator
{
    public RuleActionValidator(Entity entity)
    {
        super(entity);
    }

    /** The module field (and its meta) a field-update action names; null when the module has no such field. */
    public Pair<Field, JSONObject> isValidField(String currentName, String fieldName, Entity fieldEntity, JSONObject fieldMeta, Map<String, Object> validatedFieldMap)
    {
        Field field = EntityFields.getFieldByName(fieldEntity, fieldName);
        // Null here is turned by the caller into 4001 on field_update.name.
        if (field == null) {
            return null;
        }
        // Meta given for this field name takes precedence; otherwise the field's own meta info is
        // built.
        JSONObject meta = fieldMeta != null ? fieldMeta.optJSONObject(fieldName) : null;
        return Pair.of(field, meta != null ? meta : field.getMetaInfo(null, null));
    }

    /**
     * A value the field can take: a placeholder ("$..." read from the entity when the action runs)
     * or nothing; a reference naming an existing record of the referred entity by id or name; else a
     * value of the field's type.
     */
    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, JSONObject updateConfig) throws Exception
    {
        // An unknown or read-only field fails before its value is looked at, reported with the
        // field name rather than the field_update.value key.
        if (f == null || f.isReadOnly()) {
            throw new SDPAPIException(4001, fieldName);
        }
        // Empty values and placeholders such as "$x" pass without any check.
        if (fieldValue == null || JSONObject.NULL.equals(fieldValue) || "".equals(fieldValue) || String.valueOf(fieldValue).startsWith("$")) {
            return;
        }
        try {
            if (f.getRefEntity() != null && f.getRefEntity().getHandlerInstance() instanceof EntityHandler) {
                // A single value is wrapped into an array, so single and multiple references go
                // through one loop.
                JSONArray values = fieldValue instanceof JSONArray ? (JSONArray) fieldValue : new JSONArray().put(fieldValue);
                for (Object value : values) {
                    String text = String.valueOf(value).trim();
                    // Text made only of digits is taken as an id and anything else as a name: "12"
                    // becomes {"id":"12"} and "High" becomes {"name":"High"}. A JSONObject is
                    // passed as given.
                    JSONObject ref = value instanceof JSONObject ? (JSONObject) value
                            : text.matches("\\d+") ? new JSONObject().put("id", text) : new JSONObject().put("name", text);
                    // Checked against the module entity with no record id and no current value.
                    Long id = ((EntityHandler) f.getRefEntity().getHandlerInstance()).checkAllowedValueAndGetID(moduleEntity, f, null, ref, null);
                    if (id == null) {
                        throw new SDPAPIException(4001);
                    }
                    // For a list of references, the map ends up holding the id of the last one.
                    validatedFieldMap.put(fieldName, id);
                }
            } else {
                // Other fields store the value converted to the field's type; any exception from
                // the conversion ends in the catch below.
                validatedFieldMap.put(fieldName, FieldTypes.valueOf(f, fieldValue));
            }
        } catch (Exception e) {
            // Every failure inside the try, including the 4001 thrown above, is reported as
            // field_update.value with the field key.
            throw new SDPAPIException(4001, "field_update.value", new JSONObject().put("field_key", fieldName));
        }
    }

    /** Each field update names a field of the module the action acts on, with a value it can take. */
    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
    {
        JSONArray updates = actionBean.getFieldUpdateActions();
        // A missing or empty list throws 4012 on field_update.
        if (updates == null || updates.length() == 0) {
            throw new SDPAPIException(4012, "field_update");
        }
        Entity module = actionBean.getModuleEntity();
        // One map serves all updates, so a later update of the same field overwrites the earlier
        // value.
        Map<String, Object> validated = new HashMap<>();
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.getJSONObject(i);
            String name = update.optString("name", null);
            // No module or no name gives null, which is reported like an unknown field; the name
            // is passed as both the current name and the field name.
            Pair<Field, JSONObject> pair = module == null || name == null ? null : isValidField(name, name, module, null, validated);
            if (pair == null) {
                // String.valueOf turns a missing name into "null" in the error details.
                throw new SDPAPIException(4001, "field_update.name", new JSONObject().put("field_key", String.valueOf(name)));
            }
            validateFieldValue(name, module, update.opt("value"), pair.getLeft(), pair.getRight(), validated, update.optJSONObject("update_config"));
        }
    }

    /** A notification action names its template and at least one recipient when it gives the list. */
    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
    {
        WFNotificationBean notification = actionBean.getNotificationAction();
        if (notification == null) {
            throw new SDPAPIException(4012, "notification");
        }
        JSONObject to = notification.optJSONObject("to");
        // An absent "to" passes; only one given as an empty object fails.
        if (to != null && to.length() == 0) {
            throw new SDPAPIException(4012, "to");
        }
        validateNotificationTemplate(diff, apiRequest, notification, actionBean);
    }

    /** A notification action names an existing notification template. */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean bean) throws Exception
    {
        Object template = notificationAction.opt("template");
        // The template may be an object with an id or the id itself: {"id":"7"} and 7 both give 7.
        Object id = template instanceof JSONObject ? ((JSONObject) template).opt("id") : template;
        // Missing or non-digit ids fail with 4012 before any lookup, so Long.valueOf below only
        // ever gets digits.
        if (id == null || !String.valueOf(id).matches("\\d+")) {
            throw new SDPAPIException(4012, "notification.template");
        }
        // An id with no NotificationContent row fails with 4001.
        if (DataAccessUtil.getInstance().get("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"), Long.valueOf(id.toString()), 0)).isEmpty()) {
            throw new SDPAPIException(4001, "notification.template");
        }
    }
}
