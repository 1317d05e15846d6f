package com.calvodex.sdpod.v3api.transformer;

/**
 * NotificationTransformer: part of the v3 API entity framework.
 */
public class NotificationTransformer extends DefaultEntityTransformer
{
}
