package com.calvodex.sdpod.v3api.bean;

/**
 * A dependency between two tasks. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class TaskDependencyBean extends EntityBeanObject
{
    public TaskDependencyBean()
    {
        super();
    }

    public Long getChildTaskId()
    {
        return beanLongValue("child_task");
    }

    public Long getParentTaskId()
    {
        return beanLongValue("parent_task");
    }
}
