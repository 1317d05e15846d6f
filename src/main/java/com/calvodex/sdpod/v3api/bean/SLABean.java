package com.calvodex.sdpod.v3api.bean;

/**
 * SLABean: part of the v3 API entity framework.
 */
public class SLABean extends EntityBeanObject
{
}
