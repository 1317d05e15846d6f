package com.calvodex.sdpod.v3api.bean;

/**
 * ConnectorBean: part of the v3 API entity framework.
 */
public class ConnectorBean extends EntityBeanObject
{
}
