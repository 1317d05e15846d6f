package com.calvodex.sdpod.v3api.handler;

/**
 * EntityHandler: part of the v3 API entity framework.
 */
public interface EntityHandler extends APIHandler
{
}
