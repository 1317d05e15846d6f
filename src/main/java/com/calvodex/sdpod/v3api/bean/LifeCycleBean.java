/*
 * Exposes a life cycle entity's enabled flag, id and template list as typed reads over the JSON
 * keys held by its EntityBeanObject base, with no setters.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONArray;

/**
 * A request life cycle. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class LifeCycleBean extends EntityBeanObject
{
    public LifeCycleBean()
    {
        super();
    }

    public Boolean getIsEnabled()
    {
        return beanBooleanValue("is_enabled");
    }

    public Long getLifeCycleID()
    {
        return beanLongValue("id");
    }

    public JSONArray getTemplateAssociation()
    {
        return optJSONArray("templates");
    }
}
