package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * AdminEntityHandler: part of the v3 API entity framework.
 */
public class AdminEntityHandler extends DefaultEntityHandler
{
}
