package com.calvodex.sdpod.v3api.entity.validator;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WFActionBean;
import com.calvodex.sdpod.v3api.bean.WFNotificationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldTypes;

/**
 * Base validator of rule actions: field updates must name existing editable fields of the module
 * with values of their type; notification actions must name recipients.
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
        if (field == null) {
            return null;
        }
        JSONObject meta = fieldMeta != null ? fieldMeta.optJSONObject(fieldName) : null;
        return Pair.of(field, meta != null ? meta : field.getMetaInfo(null, null));
    }

    public void validateFieldValue(String fieldName, Entity moduleEntity, Object fieldValue, Field f, JSONObject metaObject, Map<String, Object> validatedFieldMap, JSONObject updateConfig) throws Exception
    {
        if (f == null || f.isReadOnly()) {
            throw new SDPAPIException(4001, fieldName);
        }
        try {
            Object stored = FieldTypes.valueOf(f, fieldValue);
            validatedFieldMap.put(fieldName, stored);
        } catch (RuntimeException e) {
            throw new SDPAPIException(4001, fieldName);
        }
    }

    public void validateFieldUpdateActions(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
    {
        JSONObject config = actionBean.optJSONObject("configuration");
        if (config == null) {
            return;
        }
        JSONArray fields = config.optJSONArray("fields");
        if (fields == null) {
            return;
        }
        Entity module = actionBean.getModuleEntity();
        for (int i = 0; i < fields.length(); i++) {
            JSONObject fu = fields.getJSONObject(i);
            String name = fu.optString("name", null);
            Pair<Field, JSONObject> pair = module == null ? null : isValidField(name, name, module, null, new java.util.HashMap<>());
            if (pair == null) {
                throw new SDPAPIException(4001, name);
            }
        }
    }

    public void validateNotificationAction(WFActionBean actionBean, Map<String, FieldDiff> diff, APIRequest apiRequest) throws Exception
    {
        JSONObject config = actionBean.optJSONObject("configuration");
        if (config != null && config.has("to") && config.optJSONArray("to") != null && config.getJSONArray("to").length() == 0) {
            throw new SDPAPIException(4012, "to");
        }
    }

    /** A notification action needs a subject. */
    protected void validateNotificationTemplate(Map<String, FieldDiff> diff, APIRequest apiRequest, WFNotificationBean notificationAction, WFActionBean bean) throws Exception
    {
        if (notificationAction != null && notificationAction.has("subject") && notificationAction.optString("subject").trim().isEmpty()) {
            throw new SDPAPIException(4012, "subject");
        }
    }
}
