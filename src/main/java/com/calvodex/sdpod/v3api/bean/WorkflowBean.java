package com.calvodex.sdpod.v3api.bean;

/**
 * WorkflowBean: part of the v3 API entity framework.
 */
public class WorkflowBean extends EntityBeanObject
{
}
