/*
 * Typed view of an SLA's JSON, exposing whether it is a service SLA and a writable count of
 * associated templates.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An SLA. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class SLABean extends EntityBeanObject
{
    public SLABean()
    {
        super();
    }

    public boolean isServiceSLA()
    {
        // A missing or null flag counts as false.
        return Boolean.TRUE.equals(beanBooleanValue("is_service_sla"));
    }

    public void setAssociatedTmplCount(String value)
    {
        put("associated_templates_count", value == null ? JSONObject.NULL : value);
    }
}
