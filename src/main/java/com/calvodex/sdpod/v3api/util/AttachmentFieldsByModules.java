package com.calvodex.sdpod.v3api.util;

/**
 * AttachmentFieldsByModules: part of the v3 API entity framework.
 */
public class AttachmentFieldsByModules
{
}
