/*
 * Typed view of a dependency between task templates, reading the ids of its parent and child
 * template references; it has no setters.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A dependency between two task templates. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TaskTemplateDependencyBean extends EntityBeanObject
{
    public TaskTemplateDependencyBean()
    {
        super();
    }

    public Long getChildTaskTemplateId()
    {
        return beanLongValue("child_task_template");
    }

    public Long getParentTaskTemplateId()
    {
        return beanLongValue("parent_task_template");
    }
}
