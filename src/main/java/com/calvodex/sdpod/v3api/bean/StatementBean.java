package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * A statement (node) of a workflow. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class StatementBean extends EntityBeanObject
{
    public StatementBean()
    {
        super();
    }

    public EntityBeanObject getWorkflow() throws Exception
    {
        return getEntityBeanObject("workflow");
    }

    public String getKey()
    {
        return getStringValue("key");
    }

    public JSONObject getModule()
    {
        return optJSONObject("module");
    }

    public JSONObject getType()
    {
        return optJSONObject("type");
    }
}
