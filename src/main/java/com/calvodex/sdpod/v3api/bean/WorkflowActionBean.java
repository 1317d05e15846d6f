/*
 * Typed view of a workflow action's JSON: its type, its module name, and the task template name
 * read from the action's own name.
 */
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
        return beanStringValue("type");
    }

    public String getModuleName()
    {
        return beanStringValue("module");
    }

    /** The name of a task action's task template: that of the action. */
    public String getTaskTemplateName()
    {
        return beanStringValue("name");
    }
}
