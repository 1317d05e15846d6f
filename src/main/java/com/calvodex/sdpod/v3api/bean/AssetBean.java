package com.calvodex.sdpod.v3api.bean;

/**
 * AssetBean: part of the v3 API entity framework.
 */
public class AssetBean extends EntityBeanObject
{
}
