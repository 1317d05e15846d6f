package com.calvodex.sdpod.v3api.bean;

/**
 * ZIAModel: part of the v3 API entity framework.
 */
public class ZIAModel extends EntityBeanObject
{
}
