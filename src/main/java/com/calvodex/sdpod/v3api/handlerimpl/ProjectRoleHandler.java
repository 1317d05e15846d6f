package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * ProjectRoleHandler: part of the v3 API entity framework.
 */
public class ProjectRoleHandler extends DefaultEntityHandler
{
}
