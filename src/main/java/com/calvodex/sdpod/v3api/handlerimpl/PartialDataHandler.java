package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * PartialDataHandler: part of the v3 API entity framework.
 */
public class PartialDataHandler extends DefaultEntityHandler
{
}
