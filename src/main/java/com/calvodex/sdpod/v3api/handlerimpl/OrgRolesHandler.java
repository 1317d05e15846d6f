package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * OrgRolesHandler: part of the v3 API entity framework.
 */
public class OrgRolesHandler extends DefaultEntityHandler
{
}
