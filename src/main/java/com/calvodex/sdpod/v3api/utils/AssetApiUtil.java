package com.calvodex.sdpod.v3api.utils;

/**
 * AssetApiUtil: part of the v3 API entity framework.
 */
public class AssetApiUtil
{
}
