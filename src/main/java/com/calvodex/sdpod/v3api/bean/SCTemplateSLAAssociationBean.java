package com.calvodex.sdpod.v3api.bean;

/**
 * SCTemplateSLAAssociationBean: part of the v3 API entity framework.
 */
public class SCTemplateSLAAssociationBean extends EntityBeanObject
{
}
