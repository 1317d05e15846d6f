package com.calvodex.sdpod.v3api.handlerimpl;

/**
 * AttachmentFieldHandler: part of the v3 API entity framework.
 */
public class AttachmentFieldHandler extends DefaultEntityHandler
{
}
