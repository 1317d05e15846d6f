package com.calvodex.sdpod.v3api.bean;

/**
 * TaskDependencyBean: part of the v3 API entity framework.
 */
public class TaskDependencyBean extends EntityBeanObject
{
}
