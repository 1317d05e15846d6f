package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * PreDefaultEntityHandler: part of the v3 API entity framework.
 */
public class PreDefaultEntityHandler extends com.calvodex.sdpod.v3api.handler.AbstractEntityHandler
{
}
