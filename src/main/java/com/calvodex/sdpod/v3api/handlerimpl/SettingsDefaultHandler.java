package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * SettingsDefaultHandler: part of the v3 API entity framework.
 */
public class SettingsDefaultHandler extends DefaultEntityHandler
{
}
