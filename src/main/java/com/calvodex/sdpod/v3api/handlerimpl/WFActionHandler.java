package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * WFActionHandler: part of the v3 API entity framework.
 */
public class WFActionHandler extends DefaultEntityHandler
{
}
