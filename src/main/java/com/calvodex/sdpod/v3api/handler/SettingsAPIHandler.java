package com.calvodex.sdpod.v3api.handler;

/**
 * SettingsAPIHandler: part of the v3 API entity framework.
 */
public interface SettingsAPIHandler extends APIHandler
{
}
