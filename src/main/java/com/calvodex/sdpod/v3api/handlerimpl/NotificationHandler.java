package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * NotificationHandler: part of the v3 API entity framework.
 */
public class NotificationHandler extends DefaultEntityHandler
{
}
