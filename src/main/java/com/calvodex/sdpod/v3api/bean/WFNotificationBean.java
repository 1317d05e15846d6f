/*
 * Typed view of a rule action's notification, giving its template both as the raw JSON object and
 * as an id.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The notification of a workflow rule action. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class WFNotificationBean extends EntityBeanObject
{
    public WFNotificationBean()
    {
        super();
    }

    public JSONObject getNotificationTemplate()
    {
        return optJSONObject("template");
    }

    public Long getNotificationTemplateID()
    {
        return beanLongValue("template");
    }
}
