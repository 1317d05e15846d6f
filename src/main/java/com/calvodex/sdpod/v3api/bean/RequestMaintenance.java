package com.calvodex.sdpod.v3api.bean;

/**
 * RequestMaintenance: part of the v3 API entity framework.
 */
public class RequestMaintenance extends EntityBeanObject
{
}
