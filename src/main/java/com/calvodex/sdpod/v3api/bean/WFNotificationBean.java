package com.calvodex.sdpod.v3api.bean;

/**
 * WFNotificationBean: part of the v3 API entity framework.
 */
public class WFNotificationBean extends EntityBeanObject
{
}
