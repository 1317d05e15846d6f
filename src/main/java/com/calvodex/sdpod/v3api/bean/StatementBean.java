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

    public WorkflowBean getWorkflow()
    {
        JSONObject w = optJSONObject("workflow");
        if (w == null) {
            return null;
        }
        if (w instanceof WorkflowBean) {
            return (WorkflowBean) w;
        }
        WorkflowBean bean = new WorkflowBean();
        bean.setEntityOrRelationName("workflow");
        for (String k : w.keySet()) {
            bean.putInternal(k, w.get(k));
        }
        return bean;
    }

    public String getKey()
    {
        return beanStringValue("key");
    }

    public EntityBeanObject getModule()
    {
        return getEntityBeanObject("module");
    }

    public EntityBeanObject getType()
    {
        return getEntityBeanObject("type");
    }
}
