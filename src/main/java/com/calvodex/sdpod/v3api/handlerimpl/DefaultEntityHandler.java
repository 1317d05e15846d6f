package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * DefaultEntityHandler: part of the v3 API entity framework.
 */
public class DefaultEntityHandler extends PreDefaultEntityHandler
{
}
