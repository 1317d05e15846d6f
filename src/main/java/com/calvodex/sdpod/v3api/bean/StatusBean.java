package com.calvodex.sdpod.v3api.bean;

/**
 * StatusBean: part of the v3 API entity framework.
 */
public class StatusBean extends EntityBeanObject
{
}
