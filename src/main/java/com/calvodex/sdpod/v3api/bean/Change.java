package com.calvodex.sdpod.v3api.bean;

/**
 * Change: part of the v3 API entity framework.
 */
public class Change extends EntityBeanObject
{
}
