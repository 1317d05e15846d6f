package com.calvodex.sdpod.v3api.bean;

/**
 * TaskTemplateBean: part of the v3 API entity framework.
 */
public class TaskTemplateBean extends EntityBeanObject
{
}
