package com.calvodex.sdpod.v3api.bean;

/**
 * LifeCycleBean: part of the v3 API entity framework.
 */
public class LifeCycleBean extends EntityBeanObject
{
}
