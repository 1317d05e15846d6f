package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * EscalateToHandler: part of the v3 API entity framework.
 */
public class EscalateToHandler extends DefaultEntityHandler
{
}
