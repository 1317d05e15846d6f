package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * WFNotificationHandler: part of the v3 API entity framework.
 */
public class WFNotificationHandler extends DefaultEntityHandler
{
}
