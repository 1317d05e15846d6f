package com.calvodex.sdpod.v3api.bean;

/**
 * An action of a workflow. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class WorkflowActionBean extends EntityBeanObject
{
    public WorkflowActionBean()
    {
        super();
    }

    public String getActionType()
    {
        return getStringValue("type");
    }

    public String getModuleName()
    {
        return getStringValue("module");
    }

    public String getTaskTemplateName()
    {
        return getStringValue("task_template");
    }
}
