package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * CachedEntityHandler: part of the v3 API entity framework.
 */
public class CachedEntityHandler extends AdminEntityHandler
{
}
