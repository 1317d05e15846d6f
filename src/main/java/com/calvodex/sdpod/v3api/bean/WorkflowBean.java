/*
 * Typed holder for a workflow's JSON, adding nothing to the base bean's accessors.
 */
package com.calvodex.sdpod.v3api.bean;

/**
 * A workflow. Bean of the v3 API: its values are the entity's JSON keys.
 */
public class WorkflowBean extends EntityBeanObject
{
    public WorkflowBean()
    {
        super();
    }

}
