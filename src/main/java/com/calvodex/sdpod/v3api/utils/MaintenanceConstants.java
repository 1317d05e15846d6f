package com.calvodex.sdpod.v3api.utils;

/**
 * MaintenanceConstants: part of the v3 API entity framework.
 */
public class MaintenanceConstants
{
}
