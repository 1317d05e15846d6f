package com.calvodex.sdpod.v3api.bean;

/**
 * WFActionBean: part of the v3 API entity framework.
 */
public class WFActionBean extends EntityBeanObject
{
}
