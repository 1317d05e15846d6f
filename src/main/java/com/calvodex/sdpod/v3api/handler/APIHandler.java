package com.calvodex.sdpod.v3api.handler;

/**
 * APIHandler: part of the v3 API entity framework.
 */
public interface APIHandler
{
}
