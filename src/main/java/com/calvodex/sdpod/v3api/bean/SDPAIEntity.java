package com.calvodex.sdpod.v3api.bean;

/**
 * SDPAIEntity: part of the v3 API entity framework.
 */
public class SDPAIEntity extends EntityBeanObject
{
}
