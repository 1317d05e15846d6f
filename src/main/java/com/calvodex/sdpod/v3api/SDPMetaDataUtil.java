package com.calvodex.sdpod.v3api;

/**
 * SDPMetaDataUtil: part of the v3 API entity framework.
 */
public class SDPMetaDataUtil
{
}
