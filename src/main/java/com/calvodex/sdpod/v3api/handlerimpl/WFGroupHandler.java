package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * WFGroupHandler: part of the v3 API entity framework.
 */
public class WFGroupHandler extends DefaultEntityHandler
{
}
