package com.calvodex.sdpod.v3api.bean;

/**
 * NotificationTemplateBean: part of the v3 API entity framework.
 */
public class NotificationTemplateBean extends EntityBeanObject
{
}
