package com.calvodex.sdpod.v3api.utils;

/**
 * WorkflowNotificationUtil: part of the v3 API entity framework.
 */
public class WorkflowNotificationUtil
{
}
