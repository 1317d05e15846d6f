/*
 * Typed view of a workflow rule action's JSON. It reads the action's type, active flag and field
 * updates. The module it acts on is resolved to an Entity, and its notification is copied into a
 * WFNotificationBean.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * An action of a workflow rule. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class WFActionBean extends EntityBeanObject
{
    public WFActionBean()
    {
        super();
    }

    /** The entity of the module the action acts on (the "module" of the action, else of its rule). */
    public Entity getModuleEntity()
    {
        String module = beanStringValue("module");
        // Only the action's own "module" key is read; without it the result is null.
        return module == null ? null : Entity.getByName(module);
    }

    public WFNotificationBean getNotificationAction()
    {
        JSONObject n = optJSONObject("notification");
        if (n == null) {
            return null;
        }
        // A new bean is built on each call, so changes to it do not reach this action's
        // notification JSON.
        WFNotificationBean bean = new WFNotificationBean();
        bean.setEntityOrRelationName("notification");
        for (String k : n.keySet()) {
            bean.putInternal(k, n.get(k));
        }
        return bean;
    }

    public String getActionType()
    {
        return beanStringValue("type");
    }

    public JSONArray getFieldUpdateActions()
    {
        return optJSONArray("field_update");
    }

    public Boolean getIsActive()
    {
        return beanBooleanValue("is_active");
    }

    public void setSetSLAAction(JSONObject value)
    {
        // Null is kept as JSON null so the key stays present.
        put("set_sla", value == null ? JSONObject.NULL : value);
    }
}
