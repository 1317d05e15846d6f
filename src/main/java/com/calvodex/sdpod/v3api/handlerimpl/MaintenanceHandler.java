package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * MaintenanceHandler: part of the v3 API entity framework.
 */
public class MaintenanceHandler extends DefaultEntityHandler
{
}
