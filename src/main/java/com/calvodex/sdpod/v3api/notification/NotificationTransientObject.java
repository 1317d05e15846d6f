package com.calvodex.sdpod.v3api.notification;

/**
 * NotificationTransientObject: part of the v3 API entity framework.
 */
public class NotificationTransientObject
{
}
