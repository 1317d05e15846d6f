package com.calvodex.sdpod.v3api.notification;

/**
 * NotificationConvenienceOperations: part of the v3 API entity framework.
 */
public enum NotificationConvenienceOperations
{
    ;
}
