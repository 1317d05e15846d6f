package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * TemplateHandler: part of the v3 API entity framework.
 */
public class TemplateHandler extends DefaultEntityHandler
{
}
