package com.calvodex.sdpod.v3api.notification;

/**
 * NotificationV3APIUtil: part of the v3 API entity framework.
 */
public class NotificationV3APIUtil
{
}
