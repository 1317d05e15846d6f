package com.calvodex.sdpod.v3api.handler;

/**
 * SummaryAPIHandler: part of the v3 API entity framework.
 */
public abstract class SummaryAPIHandler extends com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler
{
}
