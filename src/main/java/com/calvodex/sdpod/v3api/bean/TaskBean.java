package com.calvodex.sdpod.v3api.bean;

/**
 * TaskBean: part of the v3 API entity framework.
 */
public class TaskBean extends EntityBeanObject
{
}
