package com.calvodex.sdpod.v3api.bean;

/**
 * TaskTemplateDependencyBean: part of the v3 API entity framework.
 */
public class TaskTemplateDependencyBean extends EntityBeanObject
{
}
