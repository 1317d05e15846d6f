package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * DynamicEntityHandler: part of the v3 API entity framework.
 */
public class DynamicEntityHandler extends DefaultEntityHandler
{
}
