/*
 * Typed view of an SLA-to-template association's JSON: the template and SLA references come back
 * as beans, the default flag as a Boolean, and the user group count can be written.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * An association of an SLA with a service template. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class SCTemplateSLAAssociationBean extends EntityBeanObject
{
    public SCTemplateSLAAssociationBean()
    {
        super();
    }

    public EntityBeanObject getTemplate() throws Exception
    {
        return getEntityBeanObject("template");
    }

    public EntityBeanObject getSLA() throws Exception
    {
        return getEntityBeanObject("sla");
    }

    public Boolean getIsDefaultSla()
    {
        return beanBooleanValue("is_default_sla");
    }

    public void setUserGroupsCount(String value)
    {
        // A null count is stored as JSON null, so the key stays present rather than being removed
        // by org.json's put.
        put("user_groups_count", value == null ? JSONObject.NULL : value);
    }
}
