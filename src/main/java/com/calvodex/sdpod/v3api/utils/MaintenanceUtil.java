package com.calvodex.sdpod.v3api.utils;

/**
 * MaintenanceUtil: part of the v3 API entity framework.
 */
public class MaintenanceUtil
{
}
