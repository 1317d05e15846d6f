package com.calvodex.sdpod.v3api.bean;

/**
 * ProductTypeBean: part of the v3 API entity framework.
 */
public class ProductTypeBean extends EntityBeanObject
{
}
