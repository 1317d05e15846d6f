package com.calvodex.sdpod.v3api.bean;

/**
 * WorkflowActionBean: part of the v3 API entity framework.
 */
public class WorkflowActionBean extends EntityBeanObject
{
}
