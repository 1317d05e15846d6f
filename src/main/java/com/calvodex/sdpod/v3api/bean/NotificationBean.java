package com.calvodex.sdpod.v3api.bean;

/**
 * NotificationBean: part of the v3 API entity framework.
 */
public class NotificationBean extends EntityBeanObject
{
}
