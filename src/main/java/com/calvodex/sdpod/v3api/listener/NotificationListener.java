package com.calvodex.sdpod.v3api.listener;

/**
 * NotificationListener: part of the v3 API entity framework.
 */
public class NotificationListener implements EntityListener
{
}
