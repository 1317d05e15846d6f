/*
 * Default handler for workflow notification entities; it changes only how JSON-typed fields are
 * written out and keeps the field-difference check on every edit.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;

import org.json.JSONObject;

/**
 * Base handler of workflow NotificationHandler entities: the receivers (notify_to, notify_cc) are
 * kept as JSON text and read as JSON.
 */
public class WFNotificationHandler extends DefaultEntityHandler
{
    public WFNotificationHandler(Entity entity)
    {
        super(entity);
    }

    /**
     * A JSON field whose stored value is text is parsed into a JSONObject, so that text must hold
     * a JSON object. Other fields and values go to the default conversion.
     */
    @Override
    protected Object toJSONValue(Field f, Object v) throws Exception
    {
        return v instanceof String && f.getFieldType() == FieldType.JSON ? new JSONObject((String) v) : super.toJSONValue(f, v);
    }

    /** Whether an edit may skip the field-difference check (the input repeats the stored action); no by default. */
    protected boolean skipFieldDiffValidationForUpdate(EntityBeanObject entityBeanObj, EntityBeanObject inputBeanObj) throws Exception
    {
        return false;
    }
}
