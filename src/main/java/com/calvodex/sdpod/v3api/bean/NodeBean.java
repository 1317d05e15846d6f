package com.calvodex.sdpod.v3api.bean;

/**
 * NodeBean: part of the v3 API entity framework.
 */
public class NodeBean extends EntityBeanObject
{
}
